package welmevia.shared.collection.page;

/**
 * Data class used to describe an operation performed on an element in PageSet.
 */
public final class PageSetChange {
    /**
     * Real indices are never negative, so -1 marks the side that does not exist.
     */
    private static final int NULL_INDEX = -1;

    // the id map index as given at page set create or last update
    private final int initialIndex;
    // id map index at time the PageSetChange is created
    private final int currentIndex;
    // the entry id at the current index
    private final Object id;

    /**
     * Create a new remove PageSetChange instance
     *
     * @param index the initial index of removed id
     * @return instance
     */
    public static PageSetChange newRemove(int index, Object id) {
        // A remove has no current index, so isRemoved holds.
        return new PageSetChange(index, NULL_INDEX, id);
    }

    /**
     * Create a new move PageSetChange instance
     *
     * @param initial the initial index of the moved id
     * @param current the current index of the moved id
     * @return instance
     */
    public static PageSetChange newMove(int initial, int current, Object id) {
        return new PageSetChange(initial, current, id);
    }

    /**
     * Create a new add PageSetChange instance
     *
     * @param index the index at which the id was added
     * @return instance
     */
    public static PageSetChange newAdded(int index, Object id) {
        // An add has no initial index, so isAdded holds.
        return new PageSetChange(NULL_INDEX, index, id);
    }

    private PageSetChange(int initialIndex, int currentIndex, Object id) {
        this.initialIndex = initialIndex;
        this.currentIndex = currentIndex;
        this.id = id;
    }

    /**
     * The new index of a moved or added id. Will be equal to {@link #NULL_INDEX} if removed.
     *
     * @return new index
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * The initial index of an removed or moved id. Will be equal to {@link #NULL_INDEX} if added.
     *
     * @return the initial index of the id
     */
    public int getInitialIndex() {
        return initialIndex;
    }

    /**
     * Get the id which this change applies to
     *
     * @return id
     */
    public Object getId() {
        return id;
    }

    /**
     * Was the id involved in this operation newly added
     *
     * @return true if newly added
     */
    public boolean isAdded() {
        // Only newAdded sets this marker.
        return initialIndex == NULL_INDEX;
    }

    /**
     * Does this operation signify that the id no longer is part of the data set
     *
     * @return true if removed
     */
    public boolean isRemoved() {
        // Only newRemove sets this marker.
        return currentIndex == NULL_INDEX;
    }

    /**
     * Has this Id been moved
     *
     * @return true if moved
     */
    public boolean isUpdated() {
        return initialIndex != NULL_INDEX && currentIndex != NULL_INDEX && initialIndex != currentIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PageSetChange)) return false;

        PageSetChange that = (PageSetChange) o;

        if (currentIndex != that.currentIndex) return false;
        if (initialIndex != that.initialIndex) return false;
        // id must not be null, or equals and hashCode throw NullPointerException.
        if (!id.equals(that.id)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = initialIndex;
        result = 31 * result + currentIndex;
        result = 31 * result + id.hashCode();
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("PageSetChange");
        sb.append("{initialIndex:").append(initialIndex);
        sb.append(", currentIndex:").append(currentIndex);
        sb.append(", id:").append(id);
        sb.append('}');
        return sb.toString();
    }
}
