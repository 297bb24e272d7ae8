/*
 * Static factories that turn a Map into a Converter by key lookup, or join two converters into
 * one.
 */
package welmevia.shared.transform;

import welmevia.shared.util.StringUtil;

import java.util.Map;

/**
 * Converters
 * <p/>
 * 
 */
public abstract class Converters {
    
    public static <K,E> Converter<K, E> fromMap(final Map<K,E> map){
        return new Converter<K,E>() {
            @Override
            public E fromSource(K input) {
               // Keys absent from the map convert to null rather than failing.
               return map.get(input);
            }
        };
    }

    public static <E> Converter<String, E> fromMapKeyNormalized(final Map<String,E> map) {
        return new Converter<String, E>() {
            @Override
            public E fromSource(String input) {
                // The input is normalized before lookup, so the map must be keyed by normalized
                // strings for an entry to match.
                String key = StringUtil.normalize(input);
                return map.get(key);
            }
        };
    }
    
    public static <S,M,F> Converter<S,F> chain(final Converter<S,M> startToMid, final Converter<M,F> midToFinal){
        return new Converter<S,F>(){
            @Override
            public F fromSource(S input) throws TransformException {
                // startToMid runs first, and its result, null included, is fed to midToFinal.
                return midToFinal.fromSource(startToMid.fromSource(input));
            }
        };
    }
}
