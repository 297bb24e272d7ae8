/*
 * Names a target key tuple and makes a request modifier for each path.
 */
package welmevia.shared.di;

public interface DiRequestModifierFactory {

    public DiKeyTuple getTarget();

    public DiRequestModifier newModifier(DiPathedTuple path);
}
