/*
 * InputStreamSource made of an ordered list of other sources, read in sequence through
 * ChainedInputStream. The chain is repeatable only while every source in it is repeatable. Sources
 * added later are appended to the same list, so streams opened afterwards include them.
 */
package welmevia.shared.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

public class ChainedInputStreamSource implements InputStreamSource{

    private final List<InputStreamSource> sources;
    private boolean repeatable = true;

    public ChainedInputStreamSource() {
       this(new LinkedList<InputStreamSource>());
    }

    public ChainedInputStreamSource(List<? extends InputStreamSource> sources) {
        // Uses the given list itself, so adds also go into the caller's list.
        this.sources = (List<InputStreamSource>) sources;
        for (InputStreamSource source : this.sources) {
            if (!source.isRepeatable()) repeatable = false;
        }
    }
    public ChainedInputStreamSource addString(String text) {
        sources.add(new ByteArrayInputStreamMessage(text,"text/plain"));
        return this;
    }

    public ChainedInputStreamSource addFile(File file) {
        sources.add(new FileInputStreamSource(file));
        return this;
    }

    public ChainedInputStreamSource addStreamSource(InputStreamSource source) {
        sources.add(source);
        // One non-repeatable source makes the chain non-repeatable. Sources passed to the
        // constructor are checked there.
        if (!source.isRepeatable()) repeatable = false;
        return this;
    }

    @Override
    public boolean isRepeatable() {
        return repeatable;
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        // Each call returns a new stream starting from the first source.
        return new ChainedInputStream(sources);
    }
}
