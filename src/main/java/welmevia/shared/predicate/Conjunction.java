/*
 * Ways to join an accumulated predicate with the next one, as used by PredicateNode. AND, OR and
 * XOR build the matching Predicates node, with the accumulated predicate on the left.
 */
package welmevia.shared.predicate;

public abstract class Conjunction {

    public static final Conjunction AND = new Conjunction() {
        @Override
        public <T> Predicate<T> combine(Predicate<T> last, Predicate<T> next) {
            return new Predicates.And<T>(last, next);
        }
    };

    public static final Conjunction OR = new Conjunction() {
        @Override
        public <T> Predicate<T> combine(Predicate<T> last, Predicate<T> next) {
            return new Predicates.Or<T>(last, next);
        }
    };

    public static final Conjunction XOR = new Conjunction() {
        @Override
        public <T> Predicate<T> combine(Predicate<T> last, Predicate<T> next) {
            return new Predicates.Xor<T>(last, next);
        }
    };

    public abstract <T> Predicate<T> combine(Predicate<T> last, Predicate<T> next);

    /**
     * Negates only the incoming predicate, not the combined result. not(OR).combine(a, b) gives a
     * || !b, and not applied twice gives back the plain test.
     */
    public static Conjunction not(final Conjunction conjunction) {
        return new Conjunction() {
            @Override
            public <T> Predicate<T> combine(Predicate<T> last, final Predicate<T> next) {
                Predicate<T> predicate = new Predicate<T>() {
                    @Override
                    public boolean matches(T test) {
                        return !next.matches(test);
                    }
                };
                return conjunction.combine(last, predicate);
            }
        };
    }
}
