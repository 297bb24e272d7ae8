package welmevia.shared.collection;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of pairs, filled two values at a time.
 */
public class PairList<A, B> extends ArrayList<Pair<A, B>> {

    public PairList() {
    }

    public PairList(int initialCapacity) {
        super(initialCapacity);
    }

    public void add(A first, B second) {
        add(Pair.newInstance(first, second));
    }

    /**
     * The first values of the pairs, in list order.
     */
    public List<A> listFirst() {
        List<A> list = new ArrayList<A>(size());
        for (Pair<A, B> pair : this) {
            list.add(pair.first);
        }
        return list;
    }
}
