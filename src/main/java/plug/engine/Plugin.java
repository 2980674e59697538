/*
 * Default implementations for the optional Pluggable methods: null description and icon, no
 * options, minimal version 0 and an empty destroy; subclasses still supply name, version, URI and
 * init.
 */
package plug.engine;

import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Abstract Pluggable implementation that makes optional the methods
 * 
 * @see PlugEngine
 */
public abstract class Plugin implements Pluggable {

    public String getDescription() {
        return null;
    }

    public BufferedImage getIcon() {
        return null;
    }

    public boolean hasOptions() {
        return false;
    }

    public void openOptions() {
    }

    public int getMinimalVersion() {
        return 0;
    }

    public void destroy() {
    }

    protected File getDirectory() {
        return PlugEngine.getInstance().getDirectory(this);
    }

}
