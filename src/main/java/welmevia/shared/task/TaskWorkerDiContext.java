/*
 * Builds a DI context that wires a worker pool, per-request workers, a shared shutdown breaker and
 * the worker queue set, all tied to the given default queue name. The pool is a startup singleton
 * whose startup hook starts worker threads and whose shutdown hook stops them. Each worker is
 * built per request and pulls its host, runner, dao source, queue set and the shutdown breaker
 * from the same session.
 */
package welmevia.shared.task;

import welmevia.shared.concurrent.Breaker;
import welmevia.shared.di.DiContext;
import welmevia.shared.di.DiFactory;
import welmevia.shared.di.DiFactoryStartup;
import welmevia.shared.di.DiSession;
import welmevia.shared.di.DiTransientException;
import welmevia.shared.di.MutableDiContext;
import welmevia.shared.io.DiskSpaceManager;

public class TaskWorkerDiContext {
    public static final String KEY_THREAD_COUNT = "threadCount";
    public static final String KEY_QUEUE_DEF = "queue";
    public static final String KEY_PROCESS_TASK = "processTask";
    public static final String KEY_ALLOW_PROCESS_TASK = "allowProcessTask";
    public static final String KEY_HOST = "host";

    public static DiContext build(String usage, String queueDefault) {
        final MutableDiContext context = new MutableDiContext(TaskWorkerDiContext.class, usage);
        context.registerSingleton(TaskWorkerPool.class, new DiFactoryStartup<TaskWorkerPool>() {
            @Override
            public TaskWorkerPool newInstance(DiSession session) throws DiTransientException {
                // The thread count falls back to 0 when threadCount is not bound.
                return new TaskWorkerPool(queueDefault, session.getFactorySource(TaskWorker.class),
                        session.tryInstance(KEY_THREAD_COUNT, Integer.class, 0), session.getInstance(DiskSpaceManager.class));
            }

            @Override
            public void onStartup(DiSession session,
                                  TaskWorkerPool workerPool) throws DiTransientException {
                // Threads start only when processTask is set true, since it defaults to false;
                // allowProcessTask defaults to true and can veto the start when set false.
                if ((boolean) session.tryInstance(KEY_PROCESS_TASK, false)
                        && (boolean) session.tryInstance(KEY_ALLOW_PROCESS_TASK, true)) {
                    workerPool.startWorkerThreads();
                }
            }

            @Override
            public void onShutdown(
                    TaskWorkerPool workerPool) throws DiTransientException {
                workerPool.shutdownWorkerThreads();
            }
        });

        context.registerRequest(TaskWorker.class, new DiFactory<TaskWorker>(){
            @Override
            public TaskWorker newInstance(DiSession session) throws DiTransientException {
                // The breaker is requested by the name shutdown, matching the singleton below, so
                // workers from one context share one breaker and any of them can stop the rest.
                return new TaskWorker(session.getInstance(KEY_HOST, String.class),
                        session.getInstance(TaskRunner.class),
                        session.getFactorySource(TaskRunDao.class),
                        session.getInstance(TaskWorkerQueueSet.class),
                        session.getInstance("shutdown", Breaker.class));
            }
        });

        context.registerSingleton("shutdown", Breaker.class, new DiFactory<Breaker>(){

            @Override
            public Breaker newInstance(DiSession session) throws DiTransientException {
                return new Breaker(queueDefault);
            }
        });
        
        context.registerRequest(TaskWorkerQueueSet.class, new DiFactory<TaskWorkerQueueSet>(){
            @Override
            public TaskWorkerQueueSet newInstance(DiSession session) throws DiTransientException {
                // Each request gets the worker queue set for the default queue from the
                // TaskQueueSet in the session.
                return session.getInstance(TaskQueueSet.class).getWorkerQueueSet(queueDefault);
            }
        });
        return context;
    }
}
