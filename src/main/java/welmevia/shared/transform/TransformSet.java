/*
 * A link in a chain of transform providers. Each set answers lookups for its own transforms, and
 * getNext returns the next link, or null at the end, which is how the loops in TransformLocator
 * stop.
 */
package welmevia.shared.transform;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public interface TransformSet
{
    /**
     * Empty terminal set: it ends the chain at once and returns an empty collection rather than
     * null.
     */
    public static final TransformSet NULL = new TransformSet()
    {

        @Override
        public TransformSet getNext()
        {
            return null;
        }

        @NotNull
        @Override
        public Collection<Transform> findLocalTransformsFor(@NotNull Transformer transformer, @NotNull Class sourceType)
        {
            return Collections.emptySet();
        }

        @Override
        public Transform findLocalTransformFor(@NotNull Transformer transformer, @NotNull Class sourceType, @NotNull Class resultType)
        {
            return null;
        }

        @Override
        public String toString()
        {
            return "NullTransformSet";
        }
    };

    TransformSet getNext();

    @NotNull
    Collection<Transform> findLocalTransformsFor(@NotNull Transformer transformer, @NotNull Class sourceType);

    /**
     * Null means there is no direct transform for the pair, as NULL shows.
     */
    Transform findLocalTransformFor(@NotNull Transformer transformer, @NotNull Class sourceType, @NotNull Class resultType);
}
