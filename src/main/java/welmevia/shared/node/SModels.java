/*
 * Converts plain Java values into SModel trees by checking the runtime type and recursing into
 * maps and iterables. convert reports an unsupported type with a checked exception; toModel turns
 * it into IllegalArgumentException and tryToModel into a null result.
 */
package welmevia.shared.node;

import welmevia.shared.collection.Iterables;

import java.util.Date;
import java.util.Map;

public class SModels {

    public static final class SModelConvertException extends Exception {

        private SModelConvertException(Object input) {
            super(String.format("No Model for type:%s value (%s)", input.getClass().getSimpleName(), input));
        }
    }

    /**
     * The checks run in order, so an existing SModel is returned as is, and Map is tested before
     * the generic iterable test so that maps keep their keys. For example a map from 1 to "a"
     * becomes an SModelMap with key "1" holding an SModelString.
     */
    public static SModel convert(Object input) throws SModelConvertException {
        if (input == null) {
            return SModel.NULL;
        }

        if (input instanceof SModel) {
            return (SModel) input;
        }

        if (input instanceof String) {
            return new SModelString((String) input);
        }

        if (input instanceof Boolean) {
            return new SModelBoolean((Boolean) input);
        }

        if (input instanceof Date) {
            return new SModelDate((Date) input);
        }

        if (input instanceof Number) {
            return new SModelNumber((Number) input);
        }

        if (input instanceof Map) {
            Map map = (Map) input;
            SModelMap model = new SModelMap(map.size());
            for (Object key : map.keySet()) {
                SModel value = convert(map.get(key));
                // Keys are stored by toString, so two keys with equal strings leave only the later
                // value, and a null key throws NullPointerException.
                model.put(key.toString(), value);
            }
            return model;
        }

        if (Iterables.isIterable(input)) {
            SModelList model = new SModelList();
            for (Object item : Iterables.iterate(input)) {
                SModel value = convert(item);
                model.add(value);
            }
            return model;
        }

        throw new SModelConvertException(input);
    }

    public static SModel toModel(Object input) {
        try {
            return convert(input);
        } catch (SModelConvertException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static SModel tryToModel(Object input) {
        try {
            return convert(input);
        } catch (SModelConvertException e) {
            // Unsupported types give null here, not SModel.NULL, so callers can tell them apart
            // from a null input.
            return null;
        }
    }

}
