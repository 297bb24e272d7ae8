/*
 * Caches transform lookups in two concurrent maps. One is keyed by source class and holds a whole
 * collection of transforms; the other is keyed by a source/result Tuple and holds a single
 * transform. Lookups are plain map reads, so they return null until a matching putList or put has
 * stored an entry.
 */
package welmevia.shared.transform;

import welmevia.shared.collection.Tuple;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ConcurrentMapTransformCache implements TransformCache {

    private final ConcurrentMap<Class, Collection<Transform>> listCache = new ConcurrentHashMap<Class, Collection<Transform>>();
    private final ConcurrentMap<Tuple, Transform> directedCache = new ConcurrentHashMap<Tuple, Transform>();
    
    public TransformSet getNext() {
        return null;
    }

    public Collection<Transform> findLocalTransformsFor(Transformer transformer, final Class sourceType) {
        return listCache.get(sourceType);
    }

    public Transform findLocalTransformFor(Transformer transformer, final Class sourceType, final Class resultType) {
        Tuple key = new Tuple(sourceType, resultType);
        return directedCache.get(key);
    }

    public void putList(final Class sourceType, final Collection<Transform> listOfTransforms) {
        // putIfAbsent keeps the first collection stored for a type and ignores later ones, whereas
        // put below overwrites the entry for its pair.
        listCache.putIfAbsent(sourceType, listOfTransforms);
    }

    public void put(final Class source, final Class dest, final Transform transform) {
        Tuple key = new Tuple(source, dest);
        directedCache.put(key, transform);
    }
}
