/*
 * Extends SftpFileStore so that one SFTP channel is opened lazily and reused across operations.
 * The channel stays open until close() hands it to the superclass's closeChannel.
 */
package welmevia.shared.io.filestore;

import com.jcraft.jsch.ChannelSftp;

import welmevia.shared.io.RemoteHost;
import welmevia.shared.util.Closable;

import java.io.IOException;

/**
 * Keeps the SFTP channel open between operations.
 *
 * Closing it will close the channel.
 */
public class KeepAliveSftpFileStore extends SftpFileStore implements Closable {
    private ChannelSftp channel;

    public KeepAliveSftpFileStore(RemoteHost remoteHost, String basePath) {
        super(remoteHost, basePath);
    }

    /**
     * Opens the channel on first use and returns the cached channel afterwards.
     */
    protected ChannelSftp getChannel() throws IOException {
        if (channel == null)
            channel = super.getChannel();
        return channel;
    }

    /**
     * Does nothing, so calls from SftpFileStore leave the shared channel open; only close() closes
     * it.
     */
    protected void closeChannel(ChannelSftp channel) {
        //Ignore
    }

    @Override
    public void close() {
        super.closeChannel(channel);
    }
}
