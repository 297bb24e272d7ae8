package welmevia.shared.transform;

/**
 * Lets an object report whether it may be kept in a cache.
 */
public interface TransformCacheAware {
    /**
     *
     * @return boolean true if the transform can be cached.
     */
    boolean isCacheable();
}
