/*
 * Builds a Predicate over transforms by stacking conditions in a PredicateNode, then scans an
 * Iterable with it. Each where method returns a new finder around the node that addPredicate
 * returns. Because matches defers to that node, findAll and findFirst test every condition added
 * so far.
 */
package welmevia.shared.transform;

import welmevia.shared.predicate.Predicate;
import welmevia.shared.predicate.PredicateNode;

import java.util.LinkedList;
import java.util.List;

public class TransformFinder
        implements Predicate<Transform>
{

    private final PredicateNode<Transform> node;

    public TransformFinder()
    {
        this(new PredicateNode<Transform>());
    }

    private TransformFinder(PredicateNode<Transform> node)
    {
        this.node = node;
    }

    public TransformFinder where(Predicate<? super Transform> predicate)
    {
        return new TransformFinder(node.addPredicate(predicate));
    }

    /**
     * Exact class match: whereResultTypeEquals(Number.class) rejects a transform whose result type
     * is Integer, while whereResultTypeIsA(Number.class) accepts it.
     */
    public TransformFinder whereResultTypeEquals(final Class resultType)
    {
        return where(new Predicate<Transform>()
        {
            @Override
            public boolean matches(Transform test)
            {
                return test.getResultType().equals(resultType);
            }
        });
    }

    public TransformFinder whereResultTypeIsA(final Class resultType)
    {
        return where(new Predicate<Transform>()
        {
            @Override
            public boolean matches(Transform test)
            {
                return resultType.isAssignableFrom(test.getResultType());
            }
        });
    }

    /**
     * Only primitive classes pass, so a result type of int.class matches but Integer.class does
     * not.
     */
    public TransformFinder whereResultIsPrimative()
    {
        return where(new Predicate<Transform>()
        {
            @Override
            public boolean matches(Transform test)
            {
                return test.getResultType().isPrimitive();
            }
        });
    }

    /**
     * Keeps the input order; an empty input, or one with no match, gives an empty list.
     */
    public List<Transform> findAll(Iterable<Transform> inputSet)
    {
        List<Transform> results = new LinkedList<>();
        for (Transform transform : inputSet)
        {
            if (matches(transform))
            {
                results.add(transform);
            }
        }
        return results;
    }

    /**
     * Returns null rather than throwing when nothing matches.
     */
    public Transform findFirst(Iterable<Transform> inputSet)
    {
        for (Transform transform : inputSet)
        {
            if (matches(transform))
            {
                return transform;
            }
        }
        return null;
    }

    @Override
    public boolean matches(Transform test)
    {
        return node.matches(test);
    }
}
