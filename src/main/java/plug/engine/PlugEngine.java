package plug.engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * The plug-in engine: installs, starts, stops, updates and removes pluggables, and keeps them with
 * their flags in its folder so that they are found again on the next start.
 * <p>
 * A plugin is installed from a descriptor, an XML file whose root element is
 * <code>&lt;plugin class="..." jar="..." version="..."/&gt;</code>: the Pluggable class, its jar
 * relative to the descriptor, and the version. Each installed plugin is kept in the folder as a
 * jar and a properties file of the same base name, holding its class and its two flags.
 */
public class PlugEngine {

    /**
     * The engine's own version; a pluggable whose minimal version is above it is incompatible.
     */
    public static final int VERSION = 1;

    private static PlugEngine instance;

    /**
     * The installed plugins by name, so that they are listed in the same order each time.
     */
    private final Map<String, Installed> plugins = new TreeMap<String, Installed>();

    private final File directory;

    private List<Pluggable> updates = new ArrayList<Pluggable>();

    private DownloadMonitor downloadMonitor;

    /**
     * The engine is made on first call, on the folder that the system property plug.engine.dir
     * names, else on plugins in the working directory. Its plugins start once it is the instance,
     * so that their init() can reach it.
     */
    public static synchronized PlugEngine getInstance() {
        if (instance == null) {
            instance = new PlugEngine(new File(System.getProperty("plug.engine.dir", "plugins"))); //$NON-NLS-1$ //$NON-NLS-2$
            instance.startAll();
        }
        return instance;
    }

    /**
     * Loads the plugins installed in the folder before. A plugin that fails to load is printed and
     * left out.
     */
    PlugEngine(File directory) {
        this.directory = directory;
        directory.mkdirs();
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".properties")); //$NON-NLS-1$
        Arrays.sort(files);
        for (File file : files) {
            try {
                Installed installed = load(file);
                plugins.put(installed.plugin.getName(), installed);
            } catch (PlugEngineException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the enabled, compatible plugins.
     */
    void startAll() {
        for (Installed installed : plugins.values()) {
            startPluggable(installed.plugin);
        }
    }

    /**
     * Reads the descriptor at the URI, downloads its jar through the download monitor and loads its
     * class. A plugin of the same name that is installed already is replaced: the new one keeps its
     * flags and runs if the old one ran. Otherwise the plugin is added, enabled when compatible.
     */
    public Pluggable installOrUpdate(URI uri) throws PlugEngineException {
        Element descriptor = readDescriptor(uri);
        String className = descriptor.getAttribute("class"); //$NON-NLS-1$
        String jarName = descriptor.getAttribute("jar"); //$NON-NLS-1$
        if (className.isEmpty() || jarName.isEmpty()) {
            throw new PlugEngineException("The descriptor names no class or no jar: " + uri); //$NON-NLS-1$
        }
        File jar;
        try {
            jar = File.createTempFile("plugin", ".jar", directory); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (IOException e) {
            throw new PlugEngineException("Cannot write in " + directory, e); //$NON-NLS-1$
        }
        Installed installed = new Installed(jar);
        installed.className = className;
        try {
            download(uri.resolve(jarName), jar);
            installed.load();
        } catch (PlugEngineException e) {
            installed.delete();
            throw e;
        }

        Installed old = plugins.get(installed.plugin.getName());
        boolean oldRan = old != null && old.running;
        if (old != null) {
            installed.enabled = old.enabled;
            installed.updateEnabled = old.updateEnabled;
            old.stop();
            old.delete();
        } else {
            installed.enabled = isCompatible(installed.plugin);
        }
        plugins.put(installed.plugin.getName(), installed);
        installed.save();
        if (oldRan) {
            startPluggable(installed.plugin);
        }
        return installed.plugin;
    }

    /**
     * Calls init() once, only for an enabled, compatible plugin that is not running yet.
     */
    public void startPluggable(Pluggable plugin) {
        Installed installed = plugins.get(plugin.getName());
        if (installed != null && installed.enabled && isCompatible(installed.plugin) && !installed.running) {
            installed.plugin.init();
            installed.running = true;
        }
    }

    /**
     * Destroys the plugin if it runs, forgets it and its flags and deletes its files.
     */
    public void removePluggable(Pluggable plugin) throws PlugEngineException {
        Installed installed = find(plugin);
        plugins.remove(plugin.getName());
        installed.stop();
        installed.delete();
        deleteAll(new File(directory, plugin.getName()));
    }

    public boolean isEnabled(Pluggable plugin) {
        Installed installed = plugins.get(plugin.getName());
        return installed != null && installed.enabled;
    }

    /**
     * On starts the plugin as startPluggable does, off destroys it if it runs. An incompatible
     * plugin can't be switched on.
     */
    public void setEnabled(Pluggable plugin, boolean enabled) throws PlugEngineException {
        Installed installed = find(plugin);
        if (enabled && !isCompatible(installed.plugin)) {
            throw new PlugEngineException(plugin.getName() + " needs a newer plugin engine"); //$NON-NLS-1$
        }
        installed.enabled = enabled;
        installed.save();
        if (enabled) {
            startPluggable(installed.plugin);
        } else {
            installed.stop();
        }
    }

    public boolean isUpdateEnabled(Pluggable plugin) {
        Installed installed = plugins.get(plugin.getName());
        return installed != null && installed.updateEnabled;
    }

    public void setUpdateEnabled(Pluggable plugin, boolean updateEnabled) throws PlugEngineException {
        Installed installed = find(plugin);
        installed.updateEnabled = updateEnabled;
        installed.save();
    }

    public boolean isCompatible(Pluggable plugin) {
        return plugin.getMinimalVersion() <= VERSION;
    }

    /**
     * Every installed plugin, compatible or not.
     */
    public List<Pluggable> getAllVisiblePluggables() {
        List<Pluggable> visible = new ArrayList<Pluggable>();
        for (Installed installed : plugins.values()) {
            visible.add(installed.plugin);
        }
        return visible;
    }

    /**
     * The installed plugins whose descriptor, read again at their own URI, names another version.
     * One whose descriptor can't be read is printed and skipped.
     */
    public List<Pluggable> checkForUpdates() {
        List<Pluggable> found = new ArrayList<Pluggable>();
        for (Installed installed : plugins.values()) {
            try {
                String version = readDescriptor(installed.plugin.getURI()).getAttribute("version"); //$NON-NLS-1$
                if (!version.equals(installed.plugin.getVersion())) {
                    found.add(installed.plugin);
                }
            } catch (PlugEngineException e) {
                e.printStackTrace();
            }
        }
        updates = found;
        return found;
    }

    /**
     * Of the plugins that the last checkForUpdates() found, those that take updates.
     */
    public List<Pluggable> getAllUpdatablePluggables() {
        List<Pluggable> updatable = new ArrayList<Pluggable>();
        for (Pluggable plugin : updates) {
            if (isUpdateEnabled(plugin)) {
                updatable.add(plugin);
            }
        }
        return updatable;
    }

    /**
     * The plugin's own folder inside the engine's folder, made when missing.
     */
    public File getDirectory(Pluggable plugin) {
        File dir = new File(directory, plugin.getName());
        dir.mkdirs();
        return dir;
    }

    public void setDownloadMonitor(DownloadMonitor downloadMonitor) {
        this.downloadMonitor = downloadMonitor;
    }

    private Installed find(Pluggable plugin) throws PlugEngineException {
        Installed installed = plugins.get(plugin.getName());
        if (installed == null) {
            throw new PlugEngineException("No plugin is installed as " + plugin.getName()); //$NON-NLS-1$
        }
        return installed;
    }

    /**
     * Reads the properties file of an installed plugin and loads its class from the jar beside it.
     */
    private Installed load(File file) throws PlugEngineException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            throw new PlugEngineException("Cannot read " + file, e); //$NON-NLS-1$
        }
        String base = file.getName().substring(0, file.getName().length() - ".properties".length()); //$NON-NLS-1$
        Installed installed = new Installed(new File(directory, base + ".jar")); //$NON-NLS-1$
        installed.className = properties.getProperty("class"); //$NON-NLS-1$
        installed.enabled = Boolean.parseBoolean(properties.getProperty("enabled")); //$NON-NLS-1$
        installed.updateEnabled = Boolean.parseBoolean(properties.getProperty("update")); //$NON-NLS-1$
        installed.load();
        return installed;
    }

    private static Element readDescriptor(URI uri) throws PlugEngineException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(uri.toString()).getDocumentElement();
            if (!root.getTagName().equals("plugin")) { //$NON-NLS-1$
                throw new PlugEngineException("The root element of " + uri + " is not plugin"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return root;
        } catch (PlugEngineException e) {
            throw e;
        } catch (Exception e) {
            throw new PlugEngineException("Cannot read the plugin descriptor " + uri, e); //$NON-NLS-1$
        }
    }

    /**
     * Copies the jar into the folder, reading it through the stream that the download monitor
     * returns.
     */
    private void download(URI uri, File jar) throws PlugEngineException {
        try {
            InputStream in = uri.toURL().openStream();
            if (downloadMonitor != null) {
                in = downloadMonitor.downloadStart(in);
            }
            try (InputStream stream = in) {
                Files.copy(stream, jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new PlugEngineException("Cannot download " + uri, e); //$NON-NLS-1$
        }
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    /**
     * An installed plugin: its instance, its class loader over its jar, its flags and whether it
     * runs.
     */
    private class Installed {

        private final File jar;

        private String className;

        private URLClassLoader loader;

        private Pluggable plugin;

        private boolean enabled;

        private boolean updateEnabled = true;

        private boolean running;

        private Installed(File jar) {
            this.jar = jar;
        }

        private File propertiesFile() {
            return new File(directory, jar.getName().replaceFirst("\\.jar$", ".properties")); //$NON-NLS-1$ //$NON-NLS-2$
        }

        /**
         * Loads the class with a class loader of its own over the jar, its parent the engine's
         * loader.
         */
        private void load() throws PlugEngineException {
            try {
                loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, PlugEngine.class.getClassLoader());
                Class<?> type = loader.loadClass(className);
                if (!Pluggable.class.isAssignableFrom(type)) {
                    throw new PlugEngineException(className + " is no Pluggable"); //$NON-NLS-1$
                }
                plugin = type.asSubclass(Pluggable.class).getDeclaredConstructor().newInstance();
            } catch (PlugEngineException e) {
                throw e;
            } catch (Exception e) {
                throw new PlugEngineException("Cannot load " + className + " from " + jar, e); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        private void save() throws PlugEngineException {
            Properties properties = new Properties();
            properties.setProperty("class", className); //$NON-NLS-1$
            properties.setProperty("enabled", String.valueOf(enabled)); //$NON-NLS-1$
            properties.setProperty("update", String.valueOf(updateEnabled)); //$NON-NLS-1$
            try (OutputStream out = new FileOutputStream(propertiesFile())) {
                properties.store(out, plugin.getName());
            } catch (IOException e) {
                throw new PlugEngineException("Cannot save the flags of " + plugin.getName(), e); //$NON-NLS-1$
            }
        }

        private void stop() {
            if (running) {
                plugin.destroy();
                running = false;
            }
        }

        /**
         * Closes the class loader and deletes the jar and the properties file.
         */
        private void delete() {
            try {
                if (loader != null) {
                    loader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            jar.delete();
            propertiesFile().delete();
        }
    }

}
