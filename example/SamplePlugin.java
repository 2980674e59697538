import java.io.File;
import java.net.URI;

import javax.swing.JOptionPane;

import plug.engine.Plugin;

/**
 * The sample plugin; its descriptor is sample-plugin.xml, which example/run puts beside its jar in
 * target/example.
 */
public class SamplePlugin extends Plugin {

    public String getName() {
        return "Sample plugin";
    }

    public String getVersion() {
        return "1.0";
    }

    public String getDescription() {
        return "A sample plugin that prints a line when it starts and when it stops.";
    }

    /**
     * Its own descriptor, where "check for updates" reads the newest version.
     */
    public URI getURI() {
        return new File("target/example/sample-plugin.xml").toURI();
    }

    public void init(Object... parameters) {
        System.out.println("Sample plugin started, its folder: " + getDirectory());
    }

    public void destroy() {
        System.out.println("Sample plugin stopped");
    }

    public boolean hasOptions() {
        return true;
    }

    public void openOptions() {
        JOptionPane.showMessageDialog(null, "The sample plugin has no options to set.");
    }

}
