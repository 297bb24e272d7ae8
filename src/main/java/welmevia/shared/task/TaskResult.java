/*
 * Holds the outcome of one task run: its id, an optional exception trace and a returned value.
 * Success means only that the trace is null. Live results keep the returned object as produced,
 * while deserialize rebuilds a Serialized result that keeps the returned model and converts it
 * only when getReturned is asked for a type. getForwardChainReturned turns a result into the value
 * handed to a chained task, unwrapping TaskFuture returns.
 */
package welmevia.shared.task;

import welmevia.shared.node.SModel;
import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.node.SNodeMap;
import welmevia.shared.reflect.ExceptionTrace;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.serialization.Serialize;
import welmevia.shared.serialization.SerializeWith;
import welmevia.shared.transform.TransformException;
import welmevia.shared.transform.Transformer;
import welmevia.shared.util.FatalException;

/**
 * The results of an Task, it contains properties:
 * <ul>
 * <li>taskRunId: the id of the task run</li>
 * <li>success/failure: true if task completed without exception</li>
 * <li>returned: the value returned</li>
 * <li>exceptionTrace: the exception thrown when failure </li>
 * </ul>
 */
@Serialize
public abstract class TaskResult {

    /**
     * Results created in process are always Live.
     */
    public static TaskResult wrap(TaskRunId taskRunId, Object result, ExceptionTrace exceptionTrace) {
        return new Live(taskRunId, result, exceptionTrace);
    }

    @Serialize
    public SNodeMap serialize(SNodeBuilder builder) throws TransformException {
        SNodeMap map = builder.newMap();
        map.put("id", taskRunId);
        map.put("ex", exceptionTrace);
        // Writes the raw returned value: the object for a Live result, the model for a Serialized
        // one.
        map.put("returned", getReturnedRaw());
        return map;
    }

    @Serialize
    public static TaskResult deserialize(SNodeMap data) throws TransformException {
        TaskRunId taskRunId = data.get("id", TaskRunId.class);
        SModel returned = data.get("returned").getModel();
        ExceptionTrace ex = data.get("ex", ExceptionTrace.class);
        // Deserialized results keep the returned value as a model together with the data's
        // transformer, so conversion is deferred to getReturned.
        return new Serialized(data.getTransformer(), taskRunId, returned, ex);
    }

    /**
     * Passed forward in place of a value when this result failed.
     */
    public static class ChainedFailure {

        public final ExceptionTrace ex;

        public ChainedFailure(ExceptionTrace ex) {
            this.ex = ex;
        }
    }

    /**
     * Passed forward when the returned future has not completed yet; it carries that future's run
     * id.
     */
    public static class ChainedIncomplete {

        public final TaskRunId taskRunId;

        public ChainedIncomplete(TaskRunId taskRunId) {
            this.taskRunId = taskRunId;
        }
    }

    private final TaskRunId taskRunId;
    private final ExceptionTrace exceptionTrace;

    protected TaskResult(TaskRunId taskRunId, ExceptionTrace exceptionTrace) {
        this.taskRunId = taskRunId;
        this.exceptionTrace = exceptionTrace;
    }

    public TaskRunId getTaskRunId() {
        return taskRunId;
    }

    public boolean isSuccess() {
        return getExceptionTrace() == null;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public ExceptionTrace getExceptionTrace() {
        return exceptionTrace;
    }

    /**
     * Failure wins first, then a plain value is passed as is. A completed future recurses into its
     * own result, so nested futures are followed until a plain value, a failure or an incomplete
     * future is reached.
     */
    public Object getForwardChainReturned() {
        if (isFailure()) {
            return new ChainedFailure(exceptionTrace);
        }
        Object raw = getReturnedRaw();
        if (!(raw instanceof TaskFuture)) {
            return raw;
        }
        TaskFuture future = (TaskFuture) raw;
        if (!future.isComplete()) {
            return new ChainedIncomplete(future.getTaskRunId());
        }
        return future.getResult().getForwardChainReturned();
    }

    public abstract String getReturnedAsString();

    public abstract <T> T getReturned(Class<T> type);

    public abstract Object getReturnedRaw();

    @Override
    public String toString() {
        if (isSuccess()) {
            return String.format("Success(id:%s):%s",
                    taskRunId,
                    getReturnedAsString());
        }
        return String.format("Failure(id:%s):%s",
                taskRunId,
                ReflectUtil.toString(getExceptionTrace()));
    }

    @SerializeWith(TaskResult.class)
    public static class Live extends TaskResult {

        private final Object returned;

        public Live(TaskRunId taskRunId, Object returned, ExceptionTrace exceptionTrace) {
            super(taskRunId, exceptionTrace);
            this.returned = returned;
        }

        @Override
        public <T> T getReturned(Class<T> type) {
            if (returned == null) {
                return null;
            }
            // A null returned value gives null for any requested type.
            return ReflectUtil.castSafe(returned, type);
        }

        @Override
        public String getReturnedAsString() {
            if (returned != null) {
                return returned.toString();
            }
            return "";
        }

        @Override
        public Object getReturnedRaw() {
            return returned;
        }
    }

    @SerializeWith(TaskResult.class)
    public static class Serialized extends TaskResult {

        private final Transformer transformer;
        private final SModel model;

        public Serialized(Transformer transformer, TaskRunId taskRunId, SModel model, ExceptionTrace exceptionTrace) {
            super(taskRunId, exceptionTrace);
            this.transformer = transformer;
            this.model = model;
        }

        @Override
        public <T> T getReturned(Class<T> type) {
            if (model == null) {
                return null;
            }
            try {
                return transformer.transformTo(model, type);
            } catch (TransformException e) {
                // A model that cannot be converted to the requested type surfaces as an unchecked
                // FatalException.
                throw new FatalException("Cannot deserialize model:" + model, e);
            }
        }

        @Override
        public String getReturnedAsString() {
            // A null model prints as an empty string, the same as a null Live value.
            if (model == null) {
                return "";
            }
            return model.toString();
        }

        @Override
        public Object getReturnedRaw() {
            return model;
        }
    }
}
