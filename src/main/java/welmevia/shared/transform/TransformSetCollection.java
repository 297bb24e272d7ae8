/*
 * Links TransformSets into one chain that is searched in argument order. Lookups ask only the
 * current branch, and getNext walks the current branch's own successors before it moves on to the
 * next branch.
 */
package welmevia.shared.transform;

import welmevia.shared.util.AssertUtil;

import java.util.Collection;

/**
 * Collects up multiple transform sets into a single logic set
 */
public class TransformSetCollection implements TransformSet{

    private final TransformSet currentBranch;
    private final TransformSet nextBranch;

    /**
     * Wraps array of TransformSet into a single TransformSet object
     *
     * @param sets array of TransformSet
     */
    public static TransformSet wrap(TransformSet ... sets){
        // Zero sets give the shared NULL set, and a single set is returned unwrapped, so no extra
        // layer is added.
        if( sets.length == 0 ) return TransformSet.NULL;
        if( sets.length == 1 ) return sets[0];

        TransformSet last = null;
        // Building from the end keeps the first set first: (a, b, c) becomes (a, (b, (c, null))).
        for( int i = sets.length -1; i > -1; i-- ){
            last = new TransformSetCollection(sets[i], last);
        }
        return last;
    }

    public static TransformSetCollection combine(TransformSet ... sets){
        TransformSetCollection last = null;
        for( int i = sets.length-1; i > -1; i-- ){
            last = new TransformSetCollection(sets[i], last);
        }
        // Unlike wrap, an empty argument list still gives a collection, holding NULL and no next
        // branch.
        if( last == null ){
            last = new TransformSetCollection(TransformSet.NULL, null);
        }
        return last;
    }

    @Override
    public String toString(){
        if( nextBranch != null ){
            return String.format("%s,%s", currentBranch,
                                 nextBranch);
        } else {
            return currentBranch.toString();
        }
    }

    public TransformSetCollection(TransformSet currentBranch,
                               TransformSet nextBranch){
        AssertUtil.assertNotNull(currentBranch, "CurrentBranch is null");
        this.currentBranch = currentBranch;
        this.nextBranch = nextBranch;
    }

    @Override
    public TransformSet getNext(){
        final TransformSet nextOnBranch = currentBranch.getNext();
        // Once the current branch is used up, the walk moves to the remaining branches; after the
        // last one this is null, which ends the walk.
        if( nextOnBranch == null ){
            return nextBranch;
        }
        // A new node keeps the other branches queued behind the current branch's successor,
        // because nodes are never changed in place.
        return new TransformSetCollection(nextOnBranch, nextBranch);
    }

    @Override
    public Collection<Transform> findLocalTransformsFor(final Transformer transformer,
                                                        final Class sourceType){
        return currentBranch.findLocalTransformsFor(transformer, sourceType);
    }

    @Override
    public Transform findLocalTransformFor(final Transformer transformer,
                                           final Class sourceType,
                                           final Class resultType) {
        return currentBranch.findLocalTransformFor(transformer, sourceType, resultType);
    }
}
