/*
 * Builds a test for reflected fields by chaining where* calls. Each call wraps the node returned
 * by PredicateNode in a new FieldFinder, and PredicateNode decides how the tests combine. The
 * search methods walk from the given class up through getSuperclass until it returns null, reading
 * getDeclaredFields at each level. This means fields of any access, including inherited private
 * ones, are candidates, and a subclass's fields are always tried before its superclass's.
 */
package welmevia.shared.reflect;

import welmevia.shared.predicate.Predicate;
import welmevia.shared.predicate.PredicateNode;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FieldFinder implements Predicate<Field> {
    private final PredicateNode<Field> predicateNode;

    public FieldFinder() {
        this(new PredicateNode<Field>());
    }

    private FieldFinder(PredicateNode<Field> predicateNode) {
        this.predicateNode = predicateNode;
    }

    @NotNull
    public FieldFinder or() {
        return new FieldFinder(predicateNode.or());
    }

    @NotNull
    public FieldFinder not() {
        return new FieldFinder(predicateNode.not());
    }

    @NotNull
    public FieldFinder addPredicate(Predicate<? super Field> predicate) {
        PredicateNode<Field> predicateNode = this.predicateNode.addPredicate(predicate);
        return new FieldFinder(predicateNode);
    }

    @NotNull
    public FieldFinder whereNameEndsWith(final String nameEnding) {
        return addPredicate(new Predicate<Field>() {
            public boolean matches(Field field) {
                return field.getName().endsWith(nameEnding);
            }
        });
    }

    @NotNull
    public FieldFinder whereNameEquals(final String name) {
        return addPredicate(new Predicate<Field>() {
            public boolean matches(Field field) {
                return field.getName().equals(name);
            }
        });
    }

    /**
     * Arrays.sort reorders the caller's varargs array in place, which binarySearch needs. Passing
     * {"b","a"} leaves the caller's array as {"a","b"}.
     */
    public FieldFinder whereNameIsIn(final String... possibleNames) {
        Arrays.sort(possibleNames);
        return addPredicate(new Predicate<Field>() {
            public boolean matches(Field field) {
                return Arrays.binarySearch(possibleNames, field.getName()) >= 0;
            }
        });
    }

    @NotNull
    public FieldFinder whereStatic() {
        return addPredicate(new Predicate<Field>() {
            public boolean matches(Field field) {
                return Modifier.isStatic(field.getModifiers());
            }
        });

    }

    /**
     * Relies on PredicateNode applying the negation from not() to the static test added after it.
     */
    @NotNull
    public FieldFinder whereNotStatic() {
        return not().whereStatic();
    }

    @NotNull
    public FieldFinder wherePredicate(Predicate<? super Field> predicate) {
        return addPredicate(predicate);
    }

    @NotNull
    public FieldFinder whereAnnotated(final Class<? extends Annotation> annType) {
        return addPredicate(new Predicate<Field>() {
            public boolean matches(Field field) {
                return field.isAnnotationPresent(annType);
            }
        });
    }

    /**
     * The field's type must be the given class or a subtype: an ArrayList field passes
     * whereTypeIsA(List.class), but an int field does not pass Integer.class.
     */
    @NotNull
    public FieldFinder whereTypeIsA(final Class fieldType) {
        return addPredicate(new Predicate<Field>() {
            public boolean matches(Field field) {
                return fieldType.isAssignableFrom(field.getType());
            }
        });
    }

    @NotNull
    public FieldFinder whereTypeEquals(final Class fieldType) {
        return addPredicate(new Predicate<Field>() {
            public boolean matches(Field field) {
                return fieldType.equals(field.getType());
            }
        });
    }


    /**
     * The loop ends after Object, whose superclass is null, or at once for an interface.
     */
    public Field findFirst(Class fromClass) {
        Class searchClass = fromClass;
        while (searchClass != null) {
            for (Field field : searchClass.getDeclaredFields()) {
                if (matches(field)) return field;
            }
            searchClass = searchClass.getSuperclass();
        }
        return null;
    }

    /**
     * Within one class the names are tried in the order given and compared ignoring case, and the
     * field must also pass the finder's tests. The hierarchy level still comes first. With names
     * ("id","key"), a subclass field KEY beats a superclass field id.
     */
    public Field findFirstByName(Class fromClass, String... names) {
        Class searchClass = fromClass;
        while (searchClass != null) {
            Field[] fields = searchClass.getDeclaredFields();
            for (String name : names) {
                for (Field field : fields) {
                    if (name.equalsIgnoreCase(field.getName()) && matches(field)) {
                        return field;
                    }
                }
            }
            searchClass = searchClass.getSuperclass();
        }
        return null;
    }

    /**
     * Fields shadowed by a subclass are still collected, so two fields of the same name can both
     * appear, the subclass one first.
     */
    @NotNull
    public List<Field> findAll(Class fromClass) {
        List<Field> fields = new LinkedList<Field>();
        Class searchClass = fromClass;
        while (searchClass != null) {
            for (Field field : searchClass.getDeclaredFields()) {
                if (matches(field)) {
                    fields.add(field);
                }
            }
            searchClass = searchClass.getSuperclass();
        }
        return fields;
    }

    public boolean matches(Field test) {
        return predicateNode.matches(test);
    }
}
