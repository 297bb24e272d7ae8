/*
 * Base for repositories that reuse AbstractLookup's batch lookup. Subclasses supply the single-key
 * lookup and put, as MapRepository does.
 */
package welmevia.shared.predicate;

/***********************************************************************************************************************
 *
 * REPOSITORY HELPER
 *
 **********************************************************************************************************************/
public abstract class AbstractRepository<K,E> extends AbstractLookup<K, E> implements Repository<K, E> {

    protected AbstractRepository(Class<E> entryType) {
        super(entryType);
    }

}
