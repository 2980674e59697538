package plug.engine;

import java.io.InputStream;

/**
 * Interface used to monitor the download of a plugin.
 * Use {@link PlugEngine#setDownloadMonitor(DownloadMonitor)} to register it.
 * 
 * @see PlugEngine
 */
public interface DownloadMonitor {

    /**
     * Returns the stream the download is read from; it may wrap the given stream.
     */
    public InputStream downloadStart(InputStream inputStream);

}
