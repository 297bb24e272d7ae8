/*
 * Basic predicate parts: a constant true, negation, and And, Or and Xor nodes over two predicates,
 * plus static factories that build them. And and Or skip the right predicate once the left one
 * decides the result; Xor always evaluates both sides.
 */
package welmevia.shared.predicate;

import welmevia.shared.collection.ArrayUtil;

/**
 * Utilities for working with Predicates
 *
 */
public class Predicates {

    public static final Predicate<Object> TRUE = new True<Object>();
    /**
     * FALSE is a negated TRUE rather than a separate class.
     */
    public static final Predicate<Object> FALSE = new Not<Object>(TRUE);

    public static class True<T> implements Predicate<T> {
        @Override
        public boolean matches(T test) {
            return true;
        }
    }

    public static  class And<T> implements Predicate<T> {
        private final Predicate<? super T> last;
        private final Predicate<? super T> p;

        public And(Predicate<? super T> last, Predicate<? super T> p) {
            this.last = last;
            this.p = p;
        }
        @Override
        public boolean matches(T test) {
            return last.matches(test) && p.matches(test);
        }
    }

    public static  class Or<T> implements Predicate<T> {
        private final Predicate<? super T> last;
        private final Predicate<? super T> p;

        public Or(Predicate<? super T> last, Predicate<? super T> p) {
            this.last = last;
            this.p = p;
        }
        @Override
        public boolean matches(T test) {
            return last.matches(test) || p.matches(test);
        }
    }

    public static class Xor<T> implements Predicate<T> {

        private final Predicate<? super T> last;
        private final Predicate<? super T> p;

        public Xor(Predicate<? super T> last, Predicate<? super T> p) {
            this.last = last;
            this.p = p;
        }

        @Override
        public boolean matches(T test) {
            return last.matches(test) ^ p.matches(test);
        }
    }

    public static class Not<T> implements Predicate<T> {

        private final Predicate<? super T> p;

        public Not(Predicate<? super T> p) {
            this.p = p;
        }
        @Override
        public boolean matches(T test) {
            return !p.matches(test);
        }
    }

    /***********************************************************************************************************************
    *
    * STATIC METHODS
    *
    **********************************************************************************************************************/


    @SuppressWarnings("unchecked")
    public static <T> Predicate<T> and(Predicate<? super T>... predicates) {
        // A null or empty argument list yields a new True, so an empty conjunction accepts
        // everything.
        if (predicates == null || predicates.length == 0) {
            return new True<T>();
        }

        Predicate<T> head = (Predicate<T>)predicates[0];
        // A single predicate is returned as it is, without an And wrapper.
        if (predicates.length == 1) {
            return head;
        }

		Predicate[] tail = ArrayUtil.tail(predicates);
        // A True head adds nothing to a conjunction, so it is dropped instead of wrapped.
        // Otherwise the result nests to the right as And(head, and(tail)).
        if (head instanceof True) {
            return and(tail);
        }
        return new And<T>(head, and(tail));
    }

    /**
     * Create a disjunction of predicates
     */
    public static <T> Predicate<T> or(Predicate<? super T> left, Predicate<? super T> right) {
        return new Or<T>(left, right);
    }

    /**
     * Create an exclusive disjunction of predicates
     */
    public static <T> Predicate<T> xor(Predicate<? super T> left, Predicate<? super T> right) {
        return new Xor<T>(left, right);
    }

    /**
     * Create a negation of a predicate
     */
    public static <T> Predicate<T> not(Predicate<? super T> left) {
        return new Not<T>(left);
    }


    /**
     * Each call builds a new True, whereas the shared TRUE constant is typed for Object only.
     */
    public static <T> Predicate<T> truePredicate() {
        return new Predicates.True<T>();
    }
    /**
     * Built as a Not over a new True, so it returns false for every value.
     */
    public static <T> Predicate<T> falsePredicate() {
        return Predicates.not(truePredicate());
    }



}
