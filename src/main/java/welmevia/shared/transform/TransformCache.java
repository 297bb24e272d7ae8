/*
 * A TransformSet that can also be filled: putList stores all transforms for a source type, and put
 * stores one for a source and result pair.
 */
package welmevia.shared.transform;

import java.util.Collection;
import java.util.Collections;

public interface TransformCache extends TransformSet {

    /**
     * NULL discards everything stored, answers lookups with an empty set or null, and has no next
     * set.
     */
    static final TransformCache NULL = new TransformCache() {
        public void putList(Class sourceType, Collection<Transform> listOfTransforms) {
        }

        public void put(Class source, Class dest, Transform transform) {
        }

        public TransformSet getNext() {
            return null;
        }

        public Collection<Transform> findLocalTransformsFor(Transformer transformer, Class sourceType) {
            return Collections.emptySet();
        }

        public Transform findLocalTransformFor(Transformer transformer, Class sourceType, Class resultType) {
            return null;
        }
    };

    void putList(final Class sourceType, final Collection<Transform> listOfTransforms);

    void put(final Class source, final Class dest, final Transform transform);
}
