/*
 * Supplies DI converters backed by a Transformer. getConverter first looks for a direct
 * source-to-destination transform; failing that, for a String source it reuses a transform from
 * the destination type to SModel in reverse, by parsing the string as JSON. The two nested
 * converters wrap the chosen transform and call it in the matching direction. They cast the result
 * to the destination type and rethrow TransformException as DiTransientException, with the key and
 * type in the message.
 */
package welmevia.shared.transform;

import welmevia.shared.di.DiConverter;
import welmevia.shared.di.DiConverterLocator;
import welmevia.shared.di.DiTransientException;
import welmevia.shared.di.DiUtil;
import welmevia.shared.node.SModel;
import welmevia.shared.serialization.Syntax;
import welmevia.shared.util.StringUtil;

/**
 * DiConverterLocator that uses a Transformer to locate DiConverter instances as needed.
 * @see TypedTransformFactory
 */
public class TransformerDiConverterLocator implements DiConverterLocator {

    private final Transformer transformer;

    public TransformerDiConverterLocator(Transformer transformer){
        this.transformer = transformer;
    }

    @Override
    public DiConverter getConverter(Class sourceType, Class destType){
        // Without a source type no lookup is possible, so no converter is offered.
        if( sourceType == null ){
            return null;
        }

        Transform transform = transformer.findTransform(sourceType, destType);
        if( transform != null ){
            return new TransformDiConverter(transform);
        }else {
            // This fallback applies only to strings: a transform from destType into SModel can be
            // run backwards, turning JSON text into a destType instance.
            if( String.class.equals(sourceType)){

               transform = transformer.findTransform(destType, SModel.class);
                if( transform != null ){
                    return new JsonDiConverter(transform);
                }
            }
        }
        // Null tells the caller that this locator has no converter for the pair.
        return null;
    }

    static class TransformDiConverter implements DiConverter{
        private final Transform transform;

        TransformDiConverter(Transform transform){
            this.transform = transform;
        }

        @Override
        public Object convert(String key, Object instance, Class destType) throws DiTransientException{

            try {
                // The cast checks the transform's output against destType; a ClassCastException
                // from a mismatch is not caught here.
                return destType.cast(transform.fromSource(instance));

            } catch( TransformException e ){
                throw new DiTransientException(String.format("Error converting %s for %s",
                                                             StringUtil.toStringDebug(instance),
                                                             DiUtil.toString(null, key, destType)), e);
            }
        }

        @Override
        public String toString(){
            return String.format("%s(%s)",
                                 getClass().getSimpleName(), transform);
        }
    }


    static class JsonDiConverter implements DiConverter{
        private final Transform transform;

        JsonDiConverter(Transform transform){
            this.transform = transform;
        }

        @Override
        public Object convert(String key, Object instance, Class destType) throws DiTransientException{

            try {
                // The instance's toString is parsed as JSON.
                SModel model = Syntax.JSON.deserialize(instance.toString());
                // toSource runs the located destType-to-SModel transform backwards, from the
                // parsed model to a destType value.
                return destType.cast(transform.toSource(model));

            } catch( TransformException e ){
                throw new DiTransientException(String.format("Error converting %s for %s",
                                                             StringUtil.toStringDebug(instance),
                                                             DiUtil.toString(null, key, destType)), e);
            }
        }

        @Override
        public String toString(){
            return String.format("%s(JSON -> %s)",
                                 getClass().getSimpleName(), transform);
        }
    }
}
