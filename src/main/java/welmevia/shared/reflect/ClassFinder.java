/*
 * Composable predicate over classes built on a PredicateNode. Each where method wraps a small test
 * in a Predicate and passes it to addPredicate, which returns a new ClassFinder over the node that
 * PredicateNode gives back. or and not likewise wrap the nodes PredicateNode returns, and
 * PredicateNode decides how the tests combine. matches and both filter methods all evaluate that
 * node, the filters through PredicateUtil.
 */
package welmevia.shared.reflect;

import welmevia.shared.predicate.Predicate;
import welmevia.shared.predicate.PredicateNode;
import welmevia.shared.predicate.PredicateUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Util for finding classes
 */
@SuppressWarnings({"unchecked"})
public class ClassFinder implements Predicate<Class> {

    private final PredicateNode<Class> node;

    public ClassFinder() {
        this(new PredicateNode<Class>());
    }

    private ClassFinder(PredicateNode<Class> node) {
        this.node = node;
    }

    public ClassFinder or() {
        return new ClassFinder(node.or());
    }

    public ClassFinder not() {
        return new ClassFinder(node.not());
    }

    public ClassFinder addPredicate(Predicate<? super Class> predicate) {
        PredicateNode<Class> newNode = node.addPredicate(predicate);
        return new ClassFinder(newNode);
    }

    // Matches the type itself and its subtypes, so whereIsA(Number.class) matches both Number and
    // Integer.
    public ClassFinder whereIsA(final Class type) {
        return addPredicate(new Predicate<Class>() {
            @Override
            public boolean matches(Class test) {
                return type.isAssignableFrom(test);
            }
        });
    }

    // Exact class equality, so subclasses do not match.
    public ClassFinder whereTypeEquals(final Class type) {
        return addPredicate(new Predicate<Class>() {
            @Override
            public boolean matches(Class test) {
                return type.equals(test);
            }
        });
    }

    // The pattern is compiled on every call, and an invalid expression throws
    // PatternSyntaxException here.
    public ClassFinder whereNamePattern(String regexpPattern) {
        Pattern pattern = Pattern.compile(regexpPattern);
        return whereNamePattern(pattern);
    }

    public ClassFinder whereIsInstancable() {
        return addPredicate(new Predicate<Class>() {
            @Override
            public boolean matches(Class test) {
                int mod = test.getModifiers();
                // Interfaces also carry the abstract modifier, so the first test already excludes
                // them.
                return !Modifier.isAbstract(mod) && !Modifier.isInterface(mod);
            }
        });
    }

    public ClassFinder whereNamePattern(final Pattern regexpPattern) {
        return addPredicate(new Predicate<Class>() {
            @Override
            public boolean matches(Class test) {
                // The whole simple name must match, without its package: ".*Service" matches
                // FooService.
                return regexpPattern.matcher(test.getSimpleName()).matches();
            }
        });
    }

    public ClassFinder whereHasAnnotation(final Class<? extends Annotation> annotationType) {
        return addPredicate(new Predicate<Class>() {
            @Override
            public boolean matches(Class test) {
                // Only annotations kept at runtime are visible here, plus inherited ones marked
                // @Inherited.
                return test.isAnnotationPresent(annotationType);
            }
        });
    }

    @Override
    public boolean matches(Class test) {
        return node.matches(test);
    }

    public List<Class> filter(Collection<Class> classes) {
        return PredicateUtil.filter(classes, this);
    }

    public List<Class> filter(Class[] classes) {
        // The array is wrapped as a fixed-size list view before filtering.
        return PredicateUtil.filter(Arrays.asList(classes), this);
    }
}
