package welmevia.shared.aws.cloudsearch;

/**
 * CloudSearch objects should implement this so they can convert criteria to something that can be used in a search.
 */
public interface Searchable {
    /**
     * Returns the form of this criterion that can be placed in a search.
     */
    Object toSearchValue();
}
