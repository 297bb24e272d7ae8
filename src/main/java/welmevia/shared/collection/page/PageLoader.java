package welmevia.shared.collection.page;

import welmevia.shared.dao.DaoIOException;

import java.util.List;

/**
 * Strategy for loading database entities with a given database id, based on the type defined by T.
 *
 * @param <T> type
 */
public interface PageLoader<T> {

    /**
     * Load database entities with the given ids
     *
     * @param ids the database ids
     * @return loaded entities
     * @throws DaoIOException could not load entities
     */
    List<T> load(List<Object> ids) throws DaoIOException;
}
