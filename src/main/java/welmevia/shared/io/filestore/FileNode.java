/*
 * Base for file references and file stores that derives ordering, equality and text form from its
 * abstract members. toString, equals and hashCode all use getReference, while compareTo sorts by
 * kind first and then by name.
 */
package welmevia.shared.io.filestore;

import java.io.IOException;

public abstract class FileNode implements Comparable<FileNode>{

    public abstract boolean isFileStore();

    public final boolean isStore(){
        return isFileStore();
    }
    public abstract boolean isFileRef();
    public abstract String getPath();
    public abstract String getName();
    public abstract void remove() throws IOException, FileStoreNotAllowedException;
    public abstract String getReference();

    public final String toString(){
        return getReference();
    }

    /**
     * order: FileRefs before FileStores
     * @param other object to compare to
     * @return standard compare to result
     */
    @Override
    public final int compareTo(FileNode other) {
        if( other == null ){
            return 1;    // nothing is before null
        }
        // XOR is true only when exactly one side is a store; for example, a ref compared with a
        // store gives -1, so refs sort before stores.
        if( this.isFileStore() ^ other.isFileStore() ){
            return this.isFileStore()?1:-1;
        }
        String thisName = this.getName();
        String otherName = other.getName();
        // Within one kind, a null name sorts before any non-null name.
        if( thisName == null ){
            return otherName == null ? 0 : -1; // this is before other unless both are null
        }
        if( otherName == null ){
            return 1;
        }

        return thisName.compareTo(otherName);
    }

    @Override
    public final boolean equals(Object o) {

        if (this == o) return true;
        // Classes must match exactly, so a ref and a store with equal reference strings are
        // unequal.
        if (o == null || getClass() != o.getClass()) return false;
        FileNode node = (FileNode) o;
        if (!getReference().equals(node.getReference())) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        return getReference().hashCode();
    }
}
