/*
 * An action with no arguments that may throw; NULL does nothing.
 */
package welmevia.shared.predicate;

public interface Block {

    Block NULL = new Block() {
        @Override
        public void call() throws Exception {}
    };

	void call() throws Exception;
}
