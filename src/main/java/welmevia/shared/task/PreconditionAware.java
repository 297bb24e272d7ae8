/*
 * Marks a type that accepts a PreconditionFilter through applyPreconditionFilter.
 */
package welmevia.shared.task;

public interface PreconditionAware {

    public void applyPreconditionFilter(PreconditionFilter filter);
}
