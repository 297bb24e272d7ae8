/*
 * Static front for one shared TransformLocator: single values, string arrays, collections and
 * arrays are converted by finding a Transform for the source and result classes and applying it to
 * each element. Methods ending in Safe run the same conversions but turn TransformException into
 * an unchecked exception or, in one case, into a default value. Collection and array conversions
 * pick one Transform from the first element or from the array's component type, while the var-args
 * overload picks a target type per position and accepts any Transformer. The iterable and iterator
 * wrappers convert lazily, only as elements are read.
 */
package welmevia.shared.transform;

import welmevia.shared.collection.Iterables;
import welmevia.shared.util.StringUtil;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Transform static utilities - helpful for aliasing
 */
public class TransformUtil {

    /**
     * Every static lookup and conversion here goes through this one locator, so what it has
     * registered decides every result.
     */
    public static final TransformLocator TRANSFORMER = TransformDiContext.LOCATOR;


    public static <T> Transform<T, ?> findTransform(Class<T> type){
        return TRANSFORMER.findFirstTransform(type);
    }

    public static <S, R> Transform<S, R> findTransform(Class<S> source, Class<R> result){
        return TRANSFORMER.findTransform(source, result);
    }

    public static <T> List<Transform<T, ?>> findTransforms(Class<T> type){
        return TRANSFORMER.findTransforms(type);
    }

    /**
     * A missing transform becomes an IllegalArgumentException, such as "Transform Not Found for
     * (String->Integer)", so callers never receive null.
     */
    public static <S, R> Transform<S, R> requireTransform(Class<S> source, Class<R> result){
        Transform<S, R> transform = TransformUtil.findTransform(source, result);
        if( transform == null ){
            throw new IllegalArgumentException(String.format("Transform Not Found for (%s->%s)", source.getSimpleName(),
                                                             result.getSimpleName()));
        }
        return transform;
    }

    public static <T> T transformTo(final Object input, Class<T> type) throws TransformException {
        return TRANSFORMER.transformTo(input, type);
    }

    /**
     * The target class is the runtime class of defValue, so defValue must not be null; a null
     * conversion result falls back to defValue, so with a transform to Integer that yields null,
     * transformTo(x, 5) returns 5.
     */
    public static <T> T transformTo(final Object input, T defValue) throws TransformException{
        T value = (T) TRANSFORMER.transformTo(input, defValue.getClass());
        if( value == null ){
            return defValue;
        }
        return value;
    }

    /**
     * A TransformException and a null result both give defValue, and defValue must be non-null for
     * getClass, so whenever this returns, it returns a non-null value.
     */
    public static <T> T transformToSafe(final Object input, final T defValue){
        T value;
        try {
            value = (T) TRANSFORMER.transformTo(input, defValue.getClass());
        } catch( TransformException ex ){
            value = null;
        }
        if( value == null ){
            value = defValue;
        }
        return value;
    }

    /**
     * Failure is rethrown as an unchecked IllegalArgumentException naming both simple class names,
     * so callers need no throws clause.
     */
    public static <T> T transformToSafe(final Object input, Class<T> type){
        try {
            return transformTo(input, type);
        } catch( TransformException ex ){
            throw new IllegalArgumentException(String.format("Transform(%s->%s) failed",
                                                             input.getClass().getSimpleName(), type.getSimpleName()), ex);
        }
    }

    public static <T> List<T> transformToSafe(final Collection<?> coll, Class<T> type){
        try {
            return transformTo(coll, type);
        } catch( TransformException ex ){
            throw new RuntimeException(ex);
        }
    }
    public static <T> List<T> transformTo(String[] items, Class<T> type) throws TransformException {
        // A null array gives an immutable empty list rather than an exception, and each element is
        // converted by its own lookup.
        if( items == null ){
            return Collections.emptyList();
        }
        final List<T> list = new ArrayList<T>(items.length);
        for( String item : items ){
            list.add(transformTo(item, type));
        }
        return list;
    }

    /**
     * Assume coll contains items that can be converted to type using a single Transform
     */
    @NotNull
    static public <T> List<T> transformTo(final Collection<?> coll,
                                          final Class<T> type) throws TransformException {
        if( coll.isEmpty() ){
            return Collections.emptyList();
        }
        // Only the first element's runtime class picks the transform; any later element of another
        // class is handed to that same transform.
        final Object item1 = coll.iterator().next();
        final Transform<Object, T> transform = (Transform<Object, T>) requireTransform(item1.getClass(), type);
        // The Transform is passed as the Converter argument of transform(Collection, Converter),
        // the only two-argument overload that fits.
        return transform((Collection<Object>) coll, transform);
    }


    public static <S, T> List<T> transformSafe(Collection<S> source,
                                               Converter<S, T> converter){
        try {
            return transform(source, converter);
        } catch( TransformException ex ){
            throw new RuntimeException(ex);
        }
    }


    /**
     * The output keeps the source's iteration order and size, and the first converter failure
     * aborts the whole list.
     */
    public static <S, T> List<T> transform(Collection<S> source,
                                           Converter<S, T> converter) throws TransformException {
        final List<T> results = new ArrayList<T>(source.size());
        for( S input : source ){
            T element = converter.fromSource(input);
            results.add(element);
        }
        return results;
    }


    public static <S, T> T[] transformToArraySafe(S[] sourceArray, Class<T> type){
        try {
            return transformToArray(sourceArray, type);
        } catch( TransformException ex ){
            throw new RuntimeException(ex);
        }
    }

    @SuppressWarnings({"unchecked"})
    public static <S, T> T[] transformToArray(S[] sourceArray,
                                              Class<T> resultType) throws TransformException {
        // An empty array still gets a correctly typed result array of length zero.
        if( sourceArray.length == 0 ){
            return (T[]) Array.newInstance(resultType, 0);
        }

        Transform<Object, T> transform = null;
        // A declared component type of Object says nothing about the elements, so no shared
        // transform is looked up and each element is matched by its own class instead.
        if( !sourceArray.getClass().getComponentType().equals(Object.class) ){
            // a specific component type lets a single transform serve every element
            transform = (Transform<Object, T>) requireTransform(sourceArray.getClass().getComponentType(), resultType);
        }

        // This is set once before the loop: for a String[] one lookup serves all elements, while
        // Object[]{"a", 1} needs two lookups, one for String and one for Integer.
        boolean transformEach = transform == null;
        final T[] resultsArray = (T[]) Array.newInstance(resultType, sourceArray.length);
        int i = 0;
        for( Object input : sourceArray ){

            if( transformEach ){
                // may chose transform on element type for mixtures of same base
                transform = (Transform<Object, T>) TransformUtil.requireTransform(input.getClass(), resultType);
            }
            T element = transform.fromSource(input);
            resultsArray[i] = element;
            i++;
        }
        return resultsArray;
    }

    public static <T> T[] transformToArraySafe(Collection<?> coll, Class<T> type){
        try {
            return transformToArray(coll, type);
        } catch( TransformException ex ){
            throw new RuntimeException(ex);
        }
    }

    @SuppressWarnings({"unchecked"})
    public static <T> T[] transformToArray(final Collection<?> coll,
                                           final Class<T> type) throws TransformException {
        if( coll.isEmpty() ){
            return (T[]) Array.newInstance(type, 0);
        }
        final Object item1 = coll.iterator().next();
        final Transform<Object, T> transform = (Transform<Object, T>) requireTransform(item1.getClass(), type);

        // The same first-element rule as the List version applies, but results go into an array
        // sized to the collection and typed by type.
        final T[] resultsArray = (T[]) Array.newInstance(type, coll.size());
        int i = 0;
        for( Object input : coll ){
            T element = transform.fromSource(input);
            resultsArray[i] = element;
            i++;
        }
        return resultsArray;
    }

    /**
     * Transforms iterable object elements one at a time on demand as it is iterated.
     */

    public static <S, T> Iterable<T> transformFrom(final Iterable<S> iterable,
                                                   final Converter<S, T> converter){
        // Nothing is converted here; each iterator() call on the result wraps a fresh iterator of
        // the source, so the result can be walked again whenever the source can.
        return new IterableConverter<S, T>(iterable, converter);
    }

    /**
     * Transforms iterator object elements one at a time on demand as it is iterated.
     *
     * @see #transformFrom(Iterable, Converter)
     */
    public static <S, T> Iterator<T> transformFrom(final Iterator<S> iterator,
                                                   final Converter<S, T> converter){
        return new IteratorConverter<S, T>(iterator, converter);
    }

    static public <S, T> Transform<S, T> newTransform(Class<S> sourceType, Class<T> resultType, Converter<S, T> fromSource){

        return new ConverterTransform<S, T>(sourceType, resultType, fromSource);
    }

    static public <S, T> Transform<S, T> newTransform(Class<S> sourceType, Class<T> resultType,
                                                      Converter<S, T> fromSource, Converter<T, S> toSource){

        return new ConverterTransform<S, T>(sourceType, resultType, fromSource, toSource);
    }

    static public Object[] transformToArray(final Object argsVar, final Class ... types) throws TransformException {

        return transformToArray(TRANSFORMER, argsVar, types);
    }

    /**
     * Transform argsVar (var args object) to Object[] and convert each value to one of the given types
     * (Converting from a single arg to an array or an iterable of unknown type fails)
     *
     * @throws TransformException
     */
    static public Object[] transformToArray(Transformer transformer, final Object argsVar,
                                            final Class ... types) throws TransformException {
        // A null argument means no arguments and gives an empty array.
        if( argsVar == null ){
            return new Object[0];
        }

        if( argsVar.getClass().isArray() ){
            final Object[] argsVarray = (Object[]) argsVar;
            final Object args[] = new Object[argsVarray.length];

            for( int i = 0; i < args.length; i++ ){
                // With a single type, every element is converted to it; with two or more types,
                // they are matched by position, so types (Integer, String) turn args {"1", "x"}
                // into an Integer and then a String.
                final Class type = types.length > 1 ? types[i] : types[0];
                args[i] = transformer.transformTo(argsVarray[i], type);
            }
            return args;
        } else if( Iterables.isIterable(argsVar) ){
            // An iterable's size is unknown up front, so values collect in a list and are copied
            // into an array afterwards.
            List list = new LinkedList();
            int i = 0;
            for( Object item : Iterables.iterate(argsVar) ){
                final Class type = types.length > 1 ? types[i] : types[0];
                Object value = transformer.transformTo(item, type);
                list.add(value);
                i++;
            }
            final Object[] values = new Object[list.size()];
            i = 0;
            for( Object value : list ){
                values[i++] = value;
            }
            return values;
        } else {
            // Any other single object is rejected; the message shows the value and either all
            // requested types or the one type followed by "[]" to mark an expected array.
            if( types.length > 1 ){
                throw new TransformException(String.format("%s -> %s", StringUtil.toStringDebug(argsVar),
                                                           StringUtil.toStringDebug(types)));
            } else {
                throw new TransformException(String.format("%s -> %s[]", StringUtil.toStringDebug(argsVar),
                                                           StringUtil.toStringDebug(types[0])));
            }
        }
    }

    private static class IterableConverter<S, T> implements Iterable<T> {

        private final Iterable<S> iterable;
        private final Converter<S, T> converter;

        private IterableConverter(Iterable<S> iterable, Converter<S, T> converter){
            this.iterable = iterable;
            this.converter = converter;
        }

        @Override
        public Iterator<T> iterator(){
            // A new converting iterator per call keeps separate iterations independent of each
            // other.
            return new IteratorConverter<S, T>(iterable.iterator(), converter);
        }
    }

    private static class IteratorConverter<S, T> implements Iterator<T> {

        private final Iterator<S> iterator;
        private final Converter<S, T> converter;

        private IteratorConverter(Iterator<S> iterator, Converter<S, T> converter){
            this.iterator = iterator;
            this.converter = converter;
        }

        @Override
        public boolean hasNext(){
            return iterator.hasNext();
        }

        @Override
        public T next(){
            try {
                // Conversion happens at each next() call; a TransformException becomes a
                // RuntimeException because Iterator.next cannot throw checked exceptions.
                return converter.fromSource(iterator.next());
            } catch( TransformException ex ){
                throw new RuntimeException(ex);
            }
        }

        @Override
        public void remove(){
            // Removal acts on the source iterator, so it removes from the underlying collection
            // when that iterator supports removal.
            iterator.remove();
        }
    }

}
