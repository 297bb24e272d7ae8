/*
 * Adapts a Block to Callable: call runs the block, then returns the result given at construction,
 * or null if none was given.
 */
package welmevia.shared.predicate;

import java.util.concurrent.Callable;

public class CallableBlock<T> implements Callable<T> {

    private final Block block;
    private final T result;

    public CallableBlock(Block block) {
        this(block, null);
    }

    public CallableBlock(Block block, T result) {
        this.block = block;
        this.result = result;
    }

    @Override
    public T call() throws Exception {
        block.call();
        return result;
    }
}
