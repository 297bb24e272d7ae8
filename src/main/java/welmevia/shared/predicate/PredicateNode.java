/*
 * Builds predicates left to right; each node is immutable. addPredicate joins the accumulated
 * predicate with a new one using the chosen conjunction, then resets to AND. There is no
 * precedence, so adding a, calling or(), adding b, calling and() and adding c gives (a || b) && c.
 */
package welmevia.shared.predicate;

public class PredicateNode<T> implements Predicate<T> {

    private final Predicate<T> prev;
    private final Conjunction conjunction;

    public PredicateNode() {
        this(new Predicates.True<T>(), Conjunction.AND);
    }

    public PredicateNode(Predicate<T> prev) {
        this(prev, Conjunction.AND);
    }
    private PredicateNode(Predicate<T> prev, Conjunction conjunction) {
        this.prev = prev;
        this.conjunction = conjunction;
    }



    public PredicateNode<T> and() {
        return new PredicateNode<T>(prev, Conjunction.AND);
    }

    public PredicateNode<T> or() {
        return new PredicateNode<T>(prev, Conjunction.OR);
    }

    public PredicateNode<T> xor() {
        return new PredicateNode<T>(prev, Conjunction.XOR);
    }

    /**
     * Wraps the current conjunction so that the next predicate is negated. Calling and(), or() or
     * xor() afterwards replaces the conjunction and drops the negation.
     */
    public PredicateNode<T> not() {
        return new PredicateNode<T>(prev, Conjunction.not(conjunction));
    }

    public PredicateNode<T> addPredicate(Predicate<? super T> predicate) {
        @SuppressWarnings("unchecked")
		Predicate<T> temp = (Predicate<T>)predicate;
        Predicate<T> next = conjunction.combine(prev, temp);
        return new PredicateNode<T>(next);
    }



    @Override
    public boolean matches(T test) {
        return prev.matches(test);
    }
}
