/*
 * Mapping group that accepts further mappings through addMapping.
 */
package welmevia.shared.sstore;

public interface SMappingMutableGroup extends SMappingGroup {
    void addMapping(SMapping mapping);
}
