/*
 * A TransformSet that answers only source-type queries, through ValueTransform.forType, and never
 * pair queries; next links it into a chain walked with getNext.
 */
package welmevia.shared.transform;

import welmevia.shared.collection.CollectionUtil;

import java.util.List;

public class ValueTransformSet implements TransformSet {

    private final TransformSet next;

    public ValueTransformSet() {
        this(null);
    }

    public ValueTransformSet(TransformSet next) {
        this.next = next;
    }

    @Override
    public String toString(){
        String str = "ValueAnnotated";
        // With no next set it prints only "ValueAnnotated"; otherwise the rest of the chain
        // follows after a comma.
        if( next != null ){
            str += ","+next;
        }
        return str;
    }

    @Override
    public TransformSet getNext() {
        return next;
    }

    @Override
    public List<Transform> findLocalTransformsFor(final Transformer transformer,
                                                  final Class sourceType) {

        Transform transform = ValueTransform.forType(transformer, sourceType);

        // Whatever forType returns is handed back as a one-element list.
        return CollectionUtil.singletonList(transform);
    }

    @Override
    public Transform findLocalTransformFor(final Transformer transformer, final Class sourceType,
                                           final Class resultType) {
        return null;
    }
}
