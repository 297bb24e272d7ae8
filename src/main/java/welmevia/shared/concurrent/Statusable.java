package welmevia.shared.concurrent;

/**
 * A runnable that reports whether it is still alive, so a monitor can replace it.
 */
public interface Statusable {

    enum Status {
        ALIVE(true),
        DEAD(false);

        private final boolean alive;

        Status(boolean alive) {
            this.alive = alive;
        }

        public boolean isAlive() {
            return alive;
        }
    }

    Status getStatus();
}
