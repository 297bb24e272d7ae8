/*
 * Builds the dependency-injection context for the task subsystem. It adds one worker sub-context
 * per queue name and one external-worker context, then registers singleton and per-request
 * factories for the task registries, the task-run store, the queue set, the servlet, the executor,
 * the RMI client, the invoker, the monitor and the stats client. Each factory gets its
 * collaborators from the DiSession when it builds, so TaskRunDao pulls in TaskRegistry and
 * TaskStats, and AwsTaskInvoker pulls in most of the other registrations. Static helpers build the
 * dotted config keys for per-queue worker pools and switch which pools process tasks.
 */
package welmevia.shared.task;

import welmevia.shared.collection.KeyTuple;
import welmevia.shared.concurrent.AllowOnlyOneGate;
import welmevia.shared.concurrent.Gate;
import welmevia.shared.config.MutableConfigSet;
import welmevia.shared.di.DiContext;
import welmevia.shared.di.DiFactory;
import welmevia.shared.di.DiFactoryStartup;
import welmevia.shared.di.DiLookup;
import welmevia.shared.di.DiSession;
import welmevia.shared.di.DiTransientException;
import welmevia.shared.di.MutableDiContext;
import welmevia.shared.dynamodb.DynamoDb;
import welmevia.shared.functor.Fn1;
import welmevia.shared.http.HttpRequestFactory;
import welmevia.shared.io.DiskSpaceManager;
import welmevia.shared.io.filestore.FileStore;
import welmevia.shared.jdbc.orm.DbSessionSource;
import welmevia.shared.keyvaluestore.FileStoreKeyValueStore;
import welmevia.shared.queue.RawQueue;
import welmevia.shared.reflect.parameter.ParameterSetMapper;
import welmevia.shared.rmi.RmiContext;
import welmevia.shared.rmi.client.RmiClient;
import welmevia.shared.serialization.old.SerializationManager;
import welmevia.shared.stats.StatClient;
import welmevia.shared.transform.Transformer;
import welmevia.shared.util.TimeDelta;

import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class TaskDiContext {
    
    protected static final Logger log = Logger.getLogger(TaskDiContext.class);

    /**
     * Optional Fn1 used as the TaskServlet argument formatter. It is read with tryInstance, so
     * when it is absent the servlet keeps its own default.
     */
    public static final KeyTuple<Fn1> KEY_FORMATTER = KeyTuple.from("output.ui.formatter", Fn1.class);
    //-- config --
    public static final String KEY_CLUSTER = "cluster";
    public static final String KEY_AUTOSCALING_BASE_NAME = "autoScalingGroupBaseName";
    public static final String KEY_AWS_CREDS_PROVIDER = "awsCredsProvider";
    /**
     * Read as a live Boolean ref for the TaskMonitor, defaulting to false when unset.
     */
    public static final String KEY_TASK_MONITOR_ENABLED = "taskMonitorEnabled";
    /**
     * Injected into every per-queue worker sub-context under the local name allowProcessTask.
     */
    public static final String KEY_TASK_PROCESS_TASK_ALLOWED = "processTaskAllowed";
    /**
     * Injected into each worker sub-context as "host" and passed to AwsTaskInvoker as its callback
     * address.
     */
    public static final String KEY_TASK_CALLBACK_URL = "callbackHost";
    /**
     * FileStore shared by RmiContext and by AwsTaskInvoker as its local temp file store.
     */
    public static final String KEY_TASK_TEMP_STORE = "tempStore";
    /**
     * FileStore whose "task-monitor" sub-store backs the TaskMonitor gate.
     */
    public static final String KEY_KEY_STORE_FILE_STORE = "keyStore.store";
    /**
     * Optional flag passed to AwsTaskInvoker; defaults to false when absent.
     */
    public static final String KEY_DEV_MODE = "devMode";
    
    //External Task calling
    public static final String TASK_RMI = "taskRmi";

    //Regarding worker pools
    public static final String TASK_POOL_PREFIX = "pool";
    
    /**
     * Example: namespace "app", queue "email" gives "app.pool.email".
     */
    public static String keyPoolNamespaced(String namespace, String queueName){
        return String.format("%s.%s.%s", namespace, TASK_POOL_PREFIX, queueName);
    }
    
    /**
     * Example: ("app", "email", "threadCount") gives "app.pool.email.threadCount", the form
     * enableOnlyOneWorkerPool writes.
     */
    public static String keyPoolNamespaced(String namespace, String queueName, String key){
        return String.format("%s.%s.%s.%s", namespace, TASK_POOL_PREFIX, queueName, key);
    }    

    /**
     * Un-namespaced form. keyPool("email", "queue") gives "pool.email.queue", which matches the
     * "pool.<queue>" prefix the worker sub-contexts are registered under.
     */
    public static String keyPool(String queueName, String key){
        return String.format("%s.%s.%s", TASK_POOL_PREFIX, queueName, key);
    }

    /**
     * Selects the TaskRunDao backend. The configured value is lower-cased and matched by prefix
     * against the three values below, so ":JDBC:main" selects the JDBC store.
     */
    public static final String KEY_TASK_DB_NAME = "taskDb";
    public static final String VALUE_DB_NAME_JDBC = ":jdbc:";
    public static final String VALUE_DB_DYNAMO = ":dynamo:";
    public static final String VALUE_DB_BOTH = ":both:";

    /**
     * Delegates with a blank selected queue and zero threads. Every queue whose name differs from
     * that blank gets processTask=false, and no threadCount key is written.
     */
    public static void disableAllWorkers(MutableConfigSet configSet, String namespace, Set<String> queueNames){
        enableOnlyOneWorkerPool(configSet, namespace, queueNames, "", 0);
    }

    /**
     * Writes only keys for the queues in queueNames; other pools' config is untouched. Example:
     * queues {a, b}, selected "A", 4 threads sets app.pool.a.processTask=true and
     * app.pool.a.threadCount=4, and sets app.pool.b.processTask=false. A threadCount of zero or
     * less keeps the existing thread setting.
     */
    public static void enableOnlyOneWorkerPool(MutableConfigSet configSet, String namespace, Set<String> queueNames, String selectedQueue, int threadCount){
        for(String queue : queueNames){
            String enabledKey = TaskDiContext.keyPoolNamespaced(namespace, queue, "processTask");
            String threadKey = TaskDiContext.keyPoolNamespaced(namespace, queue, "threadCount");
            if(queue.equalsIgnoreCase(selectedQueue)){
                configSet.set(enabledKey, "true");
                if(threadCount > 0) {
                    configSet.set(threadKey, String.valueOf(threadCount));
                }
            } else {
                configSet.set(enabledKey, "false");
            }
        }
    }
    
    /**
     * queueNames drives both the worker sub-contexts and the TaskQueueSet. defaultQueue is
     * captured by the queue-set factory and handed to TaskQueueSet.load.
     */
    public static DiContext build(String usage, Set<String> queueNames, final String defaultQueue){
        MutableDiContext context = new MutableDiContext(TaskDiContext.class, usage);

        // Each queue gets a sub-context under "pool.<queue>". The parent's DAO, runner, queue set
        // and disk manager are shared into it, and two config values are renamed on the way in.
        for(String queueName : queueNames){
            context.dependOn(TASK_POOL_PREFIX+"."+queueName, TaskWorkerDiContext.build(usage, queueName))
                .inject(TaskRunDao.class)
                .inject(TaskRunner.class)
                .inject(TaskQueueSet.class)
                .inject(DiskSpaceManager.class)
                .inject(KEY_TASK_PROCESS_TASK_ALLOWED, Boolean.class, "allowProcessTask")
                .inject(KEY_TASK_CALLBACK_URL, String.class, "host")
            ;
        }
        // Added once, not per queue. Its KEY_QUEUE binding is what AwsTaskInvoker turns into the
        // ExternalTaskRequest queue.
        context.dependOn(ExternalTaskWorkerDiContext.build(usage));
        // FileTask is registered with a directly built implementation. Then every type annotated
        // with TaskInterface is registered through its factory source, so those types are built by
        // the container rather than here.
        context.registerSingleton(TaskRegistry.class, new DiFactory<TaskRegistry>() {
            @Override
            public TaskRegistry newInstance(DiSession session)
                throws DiTransientException {
                TaskRegistry registry = new TaskRegistry(
                    session.getInstance(Transformer.class),
                    session.getInstance(ParameterSetMapper.class)
                );
                registry.registerTask(FileTask.class, new FileTask.Impl());
                return registry;
            }
        }).forEachAnnotation(TaskInterface.class, (key, type, factorySource, registry)->{
            registry.registerTask(factorySource);
        });
        // Unlike TaskRegistry, this registry receives each TaskExternal-annotated type as a class,
        // not as a factory source.
        context.registerSingleton(ExternalTaskRegistry.class, new DiFactory<ExternalTaskRegistry>() {
            @Override
            public ExternalTaskRegistry newInstance(DiSession session)
                throws DiTransientException {
                return new ExternalTaskRegistry(
                    session.getInstance(Transformer.class)
                );
            }
        }).forEachAnnotation(TaskExternal.class, (key, type, factorySource, registry)->{
            registry.register(type);
        });
        // Both cluster and the db name are required here. An unmatched db name throws
        // IllegalArgumentException, with the value quoted in the message. Every TaskDaoListener
        // class is added to the DAO this factory returns, which for ":both:" is the routing
        // wrapper.
        context.registerSingleton(TaskRunDao.class, new DiFactory<TaskRunDao>() {
            @Override
            public TaskRunDao newInstance(DiSession session)
                throws DiTransientException {
                String cluster = session.getInstance(KEY_CLUSTER, String.class);
                String dbname = session.getInstance(KEY_TASK_DB_NAME, String.class);
                TaskRegistry registry = session.getInstance(TaskRegistry.class);
                TaskStats taskStats = session.getInstance(TaskStats.class);
                TaskRunDao taskRunDao;
                if(dbname.toLowerCase().startsWith(VALUE_DB_NAME_JDBC)) {
                    DbSessionSource dbSource = session.getInstance(DbSessionSource.class);
                    taskRunDao = new JdbcTaskRunDao(dbSource, registry, cluster, taskStats);
                } else if(dbname.toLowerCase().startsWith(VALUE_DB_DYNAMO)){
                    DynamoDb dynamoDb = session.getInstance(DynamoDb.class);
                    taskRunDao = new DyTaskRunDao(registry, dynamoDb, taskStats, cluster);
                } else if (dbname.toLowerCase().startsWith(VALUE_DB_BOTH)) {
                    DbSessionSource dbSource = session.getInstance(DbSessionSource.class);
                    JdbcTaskRunDao jdbcTaskRunDao = new JdbcTaskRunDao(dbSource, registry, cluster, taskStats);
                    DynamoDb dynamoDb = session.getInstance(DynamoDb.class);
                    DyTaskRunDao dyTaskRunDao = new DyTaskRunDao(registry, dynamoDb, taskStats, cluster);
                    // Both backends share the same registry, stats and cluster. The Dynamo DAO is
                    // passed first and the JDBC DAO second.
                    taskRunDao = new RoutingTaskRunDao(dyTaskRunDao, jdbcTaskRunDao);
                } else {
                    throw new IllegalArgumentException("Unknown "+KEY_TASK_DB_NAME+":\""+dbname+"\"");
                }
                
                return taskRunDao;
            }
        }).forEachClass(TaskDaoListener.class, (key, type, factorySource, taskRunDao)->{
            taskRunDao.addListener(factorySource);
        });
        
        // Resolves one RawQueue per configured queue name through a lookup local to this session.
        context.registerSingleton(TaskQueueSet.class, new DiFactory<TaskQueueSet>() {
            @Override
            public TaskQueueSet newInstance(DiSession session)
                throws DiTransientException {
                // Produces the pattern "pool.%s.queue", matching the per-queue sub-context prefix
                // plus the "queue" key.
                String template = keyPool("%s", "queue");
                DiLookup<RawQueue> lookup = DiLookup.fromLocal(session, template, RawQueue.class, "task-queue-lookup");
                return TaskQueueSet.load(queueNames, defaultQueue, lookup);
            }
        });

        // Most collaborators are passed as factory sources rather than instances, so they are
        // resolved when the servlet uses them. The queue set is resolved immediately.
        context.registerSingleton(TaskServlet.class, new DiFactory<TaskServlet>() {
            @Override
            public TaskServlet newInstance(DiSession session)
                throws DiTransientException {
                TaskServlet servlet = new TaskServlet(
                    session.getFactorySource(TaskRegistry.class),
                    session.getFactorySource(TaskRunDao.class),
                    session.getFactorySource(TaskExecutor.class),
                    session.getFactorySource(AwsTaskInvoker.class),
                    session.getFactorySource(HttpRequestFactory.class),
                    session.getInstance(TaskQueueSet.class)
                );
             servlet.argumentFormatter = session.tryInstance(KEY_FORMATTER, servlet.argumentFormatter);
                return servlet;
            }
        }); 
        // AwsTaskInvoker serves as the executor's TaskCaller, so newTask builders go through it.
        // Submitted runs and sends go to the separately bound TaskInvoker.
        context.registerSingleton(TaskExecutor.class, new DiFactory<TaskExecutor>() {
            @Override
            public TaskExecutor newInstance(DiSession session)
                throws DiTransientException {
                return new TaskExecutor(
                    session.getInstance(TaskInvoker.class),
                    session.getInstance(AwsTaskInvoker.class)
                    );
            }
        });

        // Registered per request and built from the serializer, the HTTP request factory and the
        // task temp store.
        context.registerRequest(RmiContext.class, new DiFactory<RmiContext>() {
            @Override
            public RmiContext newInstance(@NotNull DiSession session)
                throws DiTransientException {
                return new RmiContext(
                    session.getInstance(SerializationManager.class),
                    session.getInstance(HttpRequestFactory.class),
                    session.getInstance(KEY_TASK_TEMP_STORE, FileStore.class)
                );
            }
        });

        // Named per-request RmiClient that targets TaskRemoteCallbackApi. Its 200 ms connect
        // timeout keeps a callback to an unreachable host from blocking long.
        context.registerRequest(TASK_RMI, RmiClient.class, new DiFactory<RmiClient>() {
            @Override
            public RmiClient newInstance(DiSession session)
                throws DiTransientException {
                RmiClient client = new RmiClient<>(session.getInstance(RmiContext.class), TaskRemoteCallbackApi.class);
                client.setTimeoutConnecting(TimeDelta.mills(200));
                return client;
            }
        });

        // Startup factory. The external queue binding is converted to a typed queue of
        // ExternalTaskRequest, and every TaskInvokeListener class is added as a listener after
        // construction.
        context.registerSingleton(AwsTaskInvoker.class, new DiFactoryStartup<AwsTaskInvoker>() {
            @Override
            public AwsTaskInvoker newInstance(DiSession session)
                throws DiTransientException {
                AwsTaskInvoker invoker = new AwsTaskInvoker(
                    session.getInstance(Transformer.class),
                    session.getInstance(TaskRegistry.class),
                    session.getInstance(ExternalTaskRegistry.class),
                    session.getInstance(ExternalTaskWorkerDiContext.KEY_QUEUE).toSQueue(ExternalTaskRequest.class),
                    session.getInstance(TaskQueueSet.class),
                    session.getInstance(TaskRunDao.class),
                    session.getInstance(TASK_RMI, RmiClient.class),
                    session.getInstance(KEY_TASK_CALLBACK_URL, String.class),
                    session.getInstance(KEY_CLUSTER, String.class)
                );
                invoker.setDevMode(session.tryInstance(KEY_DEV_MODE, false));
                invoker.setLocalTempFileStore(session.getInstance(KEY_TASK_TEMP_STORE, FileStore.class));
                return invoker;
            }
        }).forEachClass(TaskInvokeListener.class, (key, listener, factorySource, handler)->{
            handler.addListener(factorySource);
        });

        // The gate is backed by a key-value store in the "task-monitor" sub-store. The monitor
        // starts in onStartup and stops in onShutdown, so start and stop follow the container's
        // lifecycle rather than construction.
        context.registerSingleton(TaskMonitor.class, new DiFactoryStartup<TaskMonitor>() {
            @Override
            public TaskMonitor newInstance(DiSession session)
                throws DiTransientException {
                Gate gate = new AllowOnlyOneGate(new FileStoreKeyValueStore(
                    session.getInstance(KEY_KEY_STORE_FILE_STORE, FileStore.class)
                    .getStore("task-monitor")));
                return new TaskMonitor(
                    session.getFactorySource(TaskRunDao.class),
                    session.getFactorySource(TaskExecutor.class),
                    gate,
                    session.getInstance(TaskQueueSet.class),
                    session.getRef(KEY_TASK_MONITOR_ENABLED, Boolean.class, false, "TaskMonitor.enabled")
                );
            }

            @Override
            public void onStartup(DiSession session, TaskMonitor instance)
                throws DiTransientException {
                instance.start();
            }

            @Override
            public void onShutdown(TaskMonitor instance)
                throws DiTransientException {
                instance.stop();
            }
        });

        // Registered per request and tagged with the cluster name and the fixed label "default".
        context.registerRequest(TaskStats.class, new DiFactory<TaskStats>() {
            @Override
            public TaskStats newInstance(DiSession session)
                throws DiTransientException {
                return new TaskStats(
                    session.getInstance(StatClient.class),
                    session.getInstance(KEY_CLUSTER, String.class),
                    "default"
                );
            }
        });

        return context;
    }

}
