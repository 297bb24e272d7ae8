/*
 * Callbacks for each kind of directory change, one per event type, each given a DirectoryEvent.
 */
package welmevia.shared.io;

public interface DirectoryEventListener {
    void fileFilteredEvent(DirectoryEvent event);

    void fileAddedEvent(DirectoryEvent event);

    void fileUpdatedEvent(DirectoryEvent event);

    void fileRemovedEvent(DirectoryEvent event);

    void directoryErrorEvent(DirectoryEvent event);
}
