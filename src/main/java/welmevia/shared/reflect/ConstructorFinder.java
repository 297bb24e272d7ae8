/*
 * Builds a reusable test for reflected constructors by chaining where* calls. Each call hands a
 * predicate to PredicateNode.addPredicate and wraps the node it returns in a new
 * ConstructorFinder, and or() and not() wrap the nodes that PredicateNode produces. How the
 * collected predicates combine is decided by PredicateNode. matches applies that node to one
 * constructor. findFirst applies it over the declared constructors of any access, and findAll
 * applies it over public constructors only.
 */
package welmevia.shared.reflect;

import welmevia.shared.predicate.Predicate;
import welmevia.shared.predicate.PredicateNode;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.util.LinkedList;
import java.util.List;

public class ConstructorFinder implements Predicate<Constructor> {
    private final PredicateNode<Constructor> predicateNode;

    public ConstructorFinder() {
        this(new PredicateNode<Constructor>());
    }

    private ConstructorFinder(PredicateNode<Constructor> predicateNode) {
        this.predicateNode = predicateNode;
    }

    public ConstructorFinder or() {
        return new ConstructorFinder(predicateNode.or());
    }

    public ConstructorFinder not() {
        return new ConstructorFinder(predicateNode.not());
    }

    public ConstructorFinder addPredicate(Predicate<? super Constructor> predicate) {
        PredicateNode<Constructor> predicateNode = this.predicateNode.addPredicate(predicate);
        return new ConstructorFinder(predicateNode);
    }

    public ConstructorFinder wherePredicate(Predicate<? super Constructor> predicate) {
        return addPredicate(predicate);
    }

    /**
     * isAnnotationPresent sees only annotations retained at runtime, so an annotation without
     * RUNTIME retention never matches.
     */
    public ConstructorFinder whereAnnotated(final Class<? extends Annotation> annType) {
        return addPredicate(new Predicate<Constructor>() {
            public boolean matches(Constructor constructor) {
                return constructor.isAnnotationPresent(annType);
            }
        });
    }

    public ConstructorFinder whereParameterCount(final int count) {
        return addPredicate(new Predicate<Constructor>() {
            public boolean matches(Constructor constructor) {
                return constructor.getParameterTypes().length == count;
            }
        });

    }

    /**
     * Matches any constructor that takes at least one parameter.
     */
    public ConstructorFinder whereHasParameters() {
        return addPredicate(new Predicate<Constructor>() {
            public boolean matches(Constructor constructor) {
                return constructor.getParameterTypes().length > 0;
            }
        });
    }

    /**
     * Reuses the exact-type check with an empty array, so only a constructor with zero parameters
     * passes.
     */
    public ConstructorFinder whereNoParameters() {
        return whereParameters(new Class[]{});
    }

    /**
     * Like whereParameters, the counts must be equal. Each position is then checked with
     * ReflectUtil.isAssignableFrom, expected type first, rather than by strict class equality.
     */
    public ConstructorFinder whereParametersLike(final Class... expectedTypes) {
        return addPredicate(new Predicate<Constructor>() {
            public boolean matches(Constructor constructor) {
                Class[] argTypes = constructor.getParameterTypes();
                if (argTypes.length != expectedTypes.length) return false;
                for (int i = 0; i < expectedTypes.length; i++) {
                    if (!ReflectUtil.isAssignableFrom(expectedTypes[i], argTypes[i])) return false;
                }
                return true;
            }
        });

    }


    /**
     * Needs identical classes at every position, so int.class does not match a constructor
     * parameter declared as Integer.
     */
    public ConstructorFinder whereParameters(final Class... expectedTypes) {
        return addPredicate(new Predicate<Constructor>() {
            public boolean matches(Constructor constructor) {
                Class[] argTypes = constructor.getParameterTypes();
                if (argTypes.length != expectedTypes.length) return false;
                for (int i = 0; i < expectedTypes.length; i++) {
                    if (!argTypes[i].equals(expectedTypes[i])) return false;
                }
                return true;
            }
        });
    }

    /**
     * Each entry from Parameter.getParameters must carry the annotation. When that yields no
     * entries the loop never runs and the constructor matches.
     */
    public ConstructorFinder whereParametersAllAnnotated(final Class<? extends Annotation> annType) {
        return addPredicate(new Predicate<Constructor>() {
            public boolean matches(Constructor test) {
                Parameter[] parameters = Parameter.getParameters(test);
                for (Parameter parameter : parameters) {
                    if (!parameter.isAnnotationPresent(annType)) return false;
                }
                return true;
            }
        });
    }


    /**
     * The count check runs first so that param.position can index paramPredicates. With two
     * predicates and a constructor taking (String, int), predicate 0 tests the String parameter
     * and predicate 1 tests the int.
     */
    public ConstructorFinder whereParameters(final Predicate<Parameter>... paramPredicates) {
        return addPredicate(new Predicate<Constructor>() {
            public boolean matches(Constructor constructor) {
                if (constructor.getParameterTypes().length != paramPredicates.length) return false;
                for (Parameter param : Parameter.getParameters(constructor)) {
                    if (!paramPredicates[param.position].matches(param)) return false;
                }
                return true;
            }
        });
    }

    /**
     * Passes vacuously when there are no parameters.
     */
    public ConstructorFinder whereAllParameters(final Predicate<Parameter> paramPredicate) {
        return addPredicate(new Predicate<Constructor>() {
            public boolean matches(Constructor test) {
                Parameter[] parameters = Parameter.getParameters(test);
                for (Parameter param : parameters) {
                    if (!paramPredicate.matches(param)) return false;
                }
                return true;
            }
        });
    }

    /**
     * Fails when there are no parameters, since nothing can satisfy the predicate.
     */
    public ConstructorFinder whereAnyParameters(final Predicate<Parameter> paramPredicate) {
        return addPredicate(new Predicate<Constructor>() {
            public boolean matches(Constructor test) {
                Parameter[] parameters = Parameter.getParameters(test);
                for (Parameter param : parameters) {
                    if (paramPredicate.matches(param)) return true;
                }
                return false;
            }
        });
    }


    /**
     * getDeclaredConstructors includes private and protected constructors and returns them in no
     * guaranteed order, so with several matches the one returned may vary. Returns null when none
     * match.
     */
    public Constructor findFirst(Class fromClass) {
        for (Constructor constructor : fromClass.getDeclaredConstructors()) {
            if (matches(constructor)) return constructor;
        }
        return null;
    }

    /**
     * getConstructors returns only public constructors, so a non-public match that findFirst would
     * return is never listed here.
     */
    public List<Constructor> findAll(Class fromClass) {
        List<Constructor> constructorList = new LinkedList<Constructor>();
        for (Constructor constructor : fromClass.getConstructors()) {
            if (matches(constructor)) {
                constructorList.add(constructor);
            }
        }
        return constructorList;
    }

    public boolean matches(Constructor test) {
        return predicateNode.matches(test);
    }
}
