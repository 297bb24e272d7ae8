/*
 * Maps one TaskFuture to another; NULL is the identity filter that returns its input unchanged.
 */
package welmevia.shared.task;

public interface PreconditionFilter {

    public static final PreconditionFilter NULL = new PreconditionFilter() {
        @Override
        public TaskFuture filter(TaskFuture future) {
            return future;
        }
    };

    public TaskFuture filter(TaskFuture future);
}
