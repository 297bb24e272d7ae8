/*
 * Keeps a set of strings in memory and appends every added string to a file, one per line,
 * flushing each time, so the file can rebuild the set later. loadAndReplace moves the existing
 * file to a .backup copy, creates a fresh file in its place and reloads the backup through add, so
 * its entries are written back to the new file.
 */
package welmevia.shared.io;

import welmevia.shared.collection.SSet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

public class FileBackedSet implements SSet {

    private final PrintWriter writer;

    public static FileBackedSet loadAndReplace(String filename) throws IOException {
        return FileBackedSet.loadAndReplace(new File(filename));
    }

    public static FileBackedSet loadAndReplace(File source) throws IOException {

        // Any older backup is deleted first. A failed rename is an error only while the source
        // still exists; a missing source just yields an empty set.
        File sourcebackup = new File(source.getAbsolutePath() + ".backup");

        if (sourcebackup.exists()) {
            sourcebackup.delete();
        }

        if (!source.renameTo(sourcebackup) && source.exists()) {
            throw new IOException("Could not move " + source + " to " + sourcebackup);
        }

        FileBackedSet set = new FileBackedSet(source);

        set.load(sourcebackup);

        return set;

    }
    private final Set<String> data = new HashSet<>();

    public FileBackedSet(String filename) throws IOException {
        this(new File(filename));
    }

    /**
     * FileWriter without append truncates the file, so opening a file directly discards its
     * contents; loadAndReplace is the way to keep them.
     */
    public FileBackedSet(File file) throws IOException {
        this.writer = new PrintWriter(new BufferedWriter(
                new FileWriter(file)));

    }

    public void load(File file) throws IOException {

        if (!file.exists()) {
            return;
        }

        BufferedReader reader = new BufferedReader(new FileReader(file));

        try {

            String line;

            while ((line = reader.readLine()) != null) {
                // Lines are trimmed, so surrounding spaces are lost and a blank line adds the
                // empty string.
                line = line.trim();

                add(line);
            }

        } finally {
            reader.close();
        }
    }

    @Override
    public void add(String key) {

        // The line is written even when the key is already present, so the file can hold
        // duplicates that the set does not.
        data.add(key);

        writer.println(key);

        writer.flush();

    }

    @Override
    public boolean contains(String key) {


        return data.contains(key);
    }

    @Override
    public boolean isEmpty() {
        return data.isEmpty();
    }

    @Override
    public int size() {
        return data.size();
    }

}
