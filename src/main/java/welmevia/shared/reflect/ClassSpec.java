/*
 * Describes a class together with an ordered list of generic-argument specs, which are themselves
 * ClassSpecs, so a spec such as Map<String,List<*>> forms a tree. Object.class serves as the
 * wildcard, and a null type is stored as that wildcard. The generic and replaceWithWildCard
 * methods build new instances instead of altering this one. All construction ends in the private
 * list constructor, which rejects more generic specs than the class declares. isMatch and
 * isCompletelySpecified walk the generic tree recursively.
 */
package welmevia.shared.reflect;

import welmevia.shared.collection.CollectionUtil;
import welmevia.shared.util.Separator;

import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ClassSpec<T> {
    /**
     * Because the wildcard is Object.class itself, a spec for a real Object type cannot be told
     * apart from "any type".
     */
    public static final Class WILDCARD = Object.class;

    public static boolean isWildcard(Class type) {
        return WILDCARD.equals(type);
    }

    /**
     * Each class becomes a spec with no generics, and a null entry becomes a wildcard spec through
     * the null handling in the list constructor.
     */
    private static ClassSpec[] toClassSpec(Class[] classArray) {
        ClassSpec[] specArray = new ClassSpec[classArray.length];
        for (int i = 0; i < classArray.length; i++) {
            specArray[i] = new ClassSpec(classArray[i]);
        }
        return specArray;
    }

    /**
     * With no extra classes the spec gets the shared empty list, so forClass(List.class) is the
     * raw List with no generic specs.
     */
    public static <T> ClassSpec<T> forClass(Class<T> type, Class... generics) {
        if (generics.length > 0)
            return new ClassSpec<T>(type, generics);
        else
            return new ClassSpec<T>(type);
    }

    public static ClassSpec WILDCARD_SPEC = new ClassSpec<Object>(WILDCARD);
    private final Class<T> type;
    private final List<ClassSpec> genericList;

    public ClassSpec(Class<T> type) {
        this(type, Collections.<ClassSpec>emptyList());
    }

    public ClassSpec(Class<T> type, Class... genericTypes) {
        this(type, toClassSpec(genericTypes));
    }

    public ClassSpec(Class<T> type, ClassSpec... genericSpecs) {
        this(type, Arrays.asList(genericSpecs));
    }

    /**
     * The count check reads the parameter type rather than this.type, so a null (wildcard) spec
     * accepts any number of generics. For example, List.class with String and Integer gives 2
     * specs against 1 declared variable (E) and throws, naming <String,Integer> and <E>.
     */
    private ClassSpec(Class<T> type, List<ClassSpec> generics) {
        this.type = type == null ? WILDCARD : type;
        this.genericList = generics;
        if (type != null && type.getTypeParameters().length < generics.size()) {
            throw new IllegalArgumentException(String.format("More generics specified (%s) then allowed to by definition (%s) for Class %s", toStringGenericSpec(generics), toStringGenericDef(type.getTypeParameters()), type.getSimpleName()));
        }
    }

    public Class<T> getType() {
        return type;
    }

    /**
     * Appends to the existing generics, so Map<String> followed by generic(Integer.class) yields
     * Map<String,Integer>. Appending past the declared count throws in the constructor.
     */
    public ClassSpec<T> generic(ClassSpec... specArray) {
        List<ClassSpec> newGenericList = new ArrayList<ClassSpec>(this.genericList.size() + specArray.length);
        newGenericList.addAll(this.genericList);
        for (ClassSpec spec : specArray) {
            newGenericList.add(spec);
        }
        return new ClassSpec(this.type, newGenericList);
    }

    public ClassSpec<T> generic(Class... classArray) {
        ClassSpec[] specArray = toClassSpec(classArray);
        return generic(specArray);
    }

    /**
     * The copied list has the entry at pos replaced with new ClassSpec(null), which the
     * constructor turns into a wildcard.
     */
    public ClassSpec<T> replaceWithWildCard(int pos) {
        List<ClassSpec> newGenericList = new ArrayList<ClassSpec>(this.genericList);
        CollectionUtil.replace(newGenericList, pos, new ClassSpec(null));
        return new ClassSpec(this.type, newGenericList);
    }

    /**
     * Appends one wildcard generic, so List becomes List<*>.
     */
    public ClassSpec<T> genericAny() {
        return generic(WILDCARD);
    }

    public List<ClassSpec> getGenericSpecs() {
        return Collections.unmodifiableList(genericList);
    }

    public int getGenericSpecCount() {
        return this.genericList.size();
    }

    public boolean isWildcard() {
        return isWildcard(this.type);
    }

    /**
     * True only when the type is concrete and every declared type variable has a spec that is
     * itself complete. A raw List gives 0 != 1 and is false, List<String> is true, and List<*> is
     * false.
     */
    public boolean isCompletelySpecified() {
        if (isWildcard(this.type)) return false;
        if (this.type.getTypeParameters().length != this.genericList.size()) return false;
        for (ClassSpec genericSpec : this.genericList) {
            if (!genericSpec.isCompletelySpecified()) return false;
        }
        return true;
    }

    /**
     * A wildcard on either side matches anything. Only the first min(left, right) generics are
     * compared, so absent generics act like wildcards. For example, Map<String> against
     * Map<String,Integer> compares one pair, String against String, and returns true.
     */
    public boolean isMatch(ClassSpec right) {
        if (isWildcard() || right.isWildcard()) {
            return true;
        }
        if (!ReflectUtil.isSameType(this.type, right.getType())) {
            return false;
        }
        int max = Math.min(getGenericSpecCount(), right.getGenericSpecCount());
        List<ClassSpec> rightGenericList = right.getGenericSpecs();
        for (int i = 0; i < max; i++) {
            ClassSpec leftGeneric = this.genericList.get(i);
            ClassSpec rightGeneric = rightGenericList.get(i);
            if (!leftGeneric.isMatch(rightGeneric)) {
                return false;
            }
        }
        return true;

    }


    public String toString() {
        StringBuilder builder = new StringBuilder();
        // A wildcard prints as "*", so replaceWithWildCard(1) on Map<String,Integer> prints
        // Map<String,*>.
        if (isWildcard(this.type)) builder.append("*");
        else builder.append(this.type.getSimpleName());
        builder.append(toStringGenericSpec(this.genericList));
        return builder.toString();
    }


    /**
     * The generic lists are compared with List.equals, element by element through this equals, so
     * equal specs need equal types at every level of the tree.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ClassSpec classSpec = (ClassSpec) o;

        if (genericList != null ? !genericList.equals(classSpec.genericList) : classSpec.genericList != null)
            return false;
        if (type != null ? !type.equals(classSpec.type) : classSpec.type != null) return false;

        return true;
    }


    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (genericList != null ? genericList.hashCode() : 0);
        return result;
    }

    /**
     * An empty list yields an empty string, so specs without generics print with no angle
     * brackets.
     */
    public static String toStringGenericSpec(List<ClassSpec> specList) {
        StringBuilder builder = new StringBuilder();
        if (!specList.isEmpty()) {
            builder.append("<");
            Separator separator = new Separator(",");
            for (ClassSpec genericSpec : specList) {
                builder.append(separator.getNext());
                builder.append(genericSpec.toString());
            }
            builder.append(">");
        }
        return builder.toString();
    }

    /**
     * Lists the declared type-variable names, such as <K,V> for Map. The constructor uses this in
     * its error message.
     */
    public static String toStringGenericDef(TypeVariable[] typeArray) {
        StringBuilder builder = new StringBuilder();
        if (typeArray.length > 0) {
            builder.append("<");
            Separator separator = new Separator(",");
            for (TypeVariable type : typeArray) {
                builder.append(separator.getNext());
                builder.append(type.getName());
            }
            builder.append(">");
        }
        return builder.toString();
    }

}
