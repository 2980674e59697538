package plug.engine;

import java.awt.image.BufferedImage;
import java.net.URI;

/**
 * Component that can be plugged into the plug-in engine.
 * 
 * @see PlugEngine
 */
public interface Pluggable {

    public String getName();

    public String getVersion();

    public int getMinimalVersion();

    /**
     * May return null; the dialog then shows an empty description.
     */
    public String getDescription();

    /**
     * May return null; the list renderers then show no thumbnail.
     */
    public BufferedImage getIcon();

    public URI getURI();

    public void init(Object... parameters);

    public void destroy();

    public boolean hasOptions();

    public void openOptions();

}
