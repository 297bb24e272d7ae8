/*
 * Collection helpers built on a Predicate: tests over all elements, filtering into new lists,
 * removal from the source collection, and a lazy filtered view. The filters and match tests use
 * streams. The removal methods walk the source iterator and change the collection.
 */
package welmevia.shared.predicate;

import welmevia.shared.util.Closable;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class PredicateUtil {


	/**
	 * For an empty collection, matchesAll and matchesNone return true and matchesAny returns
	 * false.
	 */
	public static <T> boolean matchesAll(Collection<T> elements, final Predicate<? super T> predicate) {
    	return elements.stream().allMatch(predicate::matches);
    }
	
    public static <T> boolean matchesAny(Collection<T> elements, final Predicate<? super T> predicate) {
        return elements.stream().anyMatch(predicate::matches);
    }

	public static <T> boolean matchesNone(Collection<T> elements, Predicate<? super T> predicate) {
		return !matchesAny(elements, predicate);
	}

	public static <T> List<T> findAll(Collection<T> elements, final Predicate<? super T> predicate) {
		return filter(elements, predicate);
	}
	
	public static <T> List<T> filter(Collection<T> elements, final Predicate<? super T> predicate) {
		// Above 100 elements the parallel stream may call the predicate from several threads at
		// once; Collectors.toList still keeps the source's encounter order.
		if (elements.size() > 100) {
			return elements.parallelStream().filter(predicate::matches).collect(Collectors.toList());
		} else {
			return elements.stream().filter(predicate::matches).collect(Collectors.toList());
		}
    }



    public static <T> List<T> filterMulti(Collection<T> elements, Collection<Predicate<? super T>> predicates) {
        // Copying first means the result is always a new list, even when the predicates are null
        // or empty. Null predicates are skipped, and each predicate filters the previous result,
        // so an element must pass every predicate.
        List<T> filtered = new LinkedList<>();
        filtered.addAll(elements);
        if (predicates == null) return filtered;

        for (Predicate<? super T> predicate : predicates) {
            if (predicate == null) continue;
            filtered = filter(filtered, predicate);
        }
        return filtered;
    }

    
    
    public static <T> List<T> remove(Collection<T> source, Predicate<? super T> predicate) {
        List<T> results = new LinkedList<>();

        // Removes through the iterator, so the source must support Iterator.remove.
        Iterator<T> sourceIt = source.iterator();
        while(sourceIt.hasNext()) {
        	T item = sourceIt.next();
        	if (predicate.matches(item)) {
        		sourceIt.remove();
        		results.add(item);
        	}
        }
        return results;
    }
    
    public static <T> T removeFirst(Collection<T> source, Predicate<? super T> predicate) {
        
        Iterator<T> sourceIt = source.iterator();
        T item = null;
        while (sourceIt.hasNext()) {
        	T myItem = sourceIt.next();
        	if (predicate.matches(myItem)) {
        		sourceIt.remove();
        		item = myItem;
        		break;
        	}
        }
        
        // Closes the source iterator if it is Closable, whether or not a match was found.
        if (sourceIt instanceof Closable) ((Closable)sourceIt).close();
        
        return item;
    }

	public static <T> T findFirst(Collection<T> elements, final Predicate<? super T> predicate) {
    	Optional<T> first = elements.stream().filter(predicate::matches).findFirst();

    	if (first.isPresent()) {
    		return first.get();
    	}
    	
    	return null;
    }

	public static <T> Iterable<T> iterate(Collection<T> elements, final Predicate<? super T> predicate) {
		return new PredicateIterable<T>(elements, predicate);
	}

}
