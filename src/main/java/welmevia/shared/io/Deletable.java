/*
 * Single-operation interface for something that can delete itself.
 */
package welmevia.shared.io;

public interface Deletable {
    void delete();
}
