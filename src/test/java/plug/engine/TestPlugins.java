/*
 * Generates a real plugin for each call: the source is formatted with the name, version, minimal
 * version and descriptor URI, compiled into a fresh work folder under dir, and its one class
 * packed into dir/name.jar beside the descriptor. Building the same name again overwrites both
 * files, which is how the tests publish a newer version.
 */
package plug.engine;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

/**
 * Builds the tests' plugin jars and descriptors from one small plugin source, and records what
 * those plugins do in EVENTS.
 */
public class TestPlugins {

    /**
     * The plugins load in their own class loaders whose parent is the engine's loader, so their
     * code reaches this same list.
     */
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Placeholders are %1$s name, %2$s version, %3$d minimal version and %4$s descriptor URI;
     * every build yields testplugin.TestPlugin, so plugins differ only by jar and class loader.
     */
    private static final String SOURCE = "package testplugin;\n"
            + "public class TestPlugin extends plug.engine.Plugin {\n"
            + "    public String getName() { return \"%1$s\"; }\n"
            + "    public String getVersion() { return \"%2$s\"; }\n"
            + "    public int getMinimalVersion() { return %3$d; }\n"
            + "    public String getDescription() { return \"About %1$s\"; }\n"
            + "    public java.net.URI getURI() { return java.net.URI.create(\"%4$s\"); }\n"
            + "    public boolean hasOptions() { return true; }\n"
            + "    public void openOptions() { plug.engine.TestPlugins.EVENTS.add(\"options \" + getDirectory()); }\n"
            + "    public void init(Object... parameters) { plug.engine.TestPlugins.EVENTS.add(\"init %1$s %2$s\"); }\n"
            + "    public void destroy() { plug.engine.TestPlugins.EVENTS.add(\"destroy %1$s %2$s\"); }\n"
            + "}\n";

    /**
     * Writes the descriptor dir/name.xml and its jar dir/name.jar for a plugin of that name,
     * version and minimal engine version, whose getURI() is that descriptor; returns the descriptor.
     */
    public static File build(File dir, String name, String version, int minimalVersion) throws Exception {
        File descriptor = new File(dir, name + ".xml");
        // A new temporary folder per call keeps two builds of the same name from sharing compiled
        // classes.
        File work = Files.createTempDirectory(dir.toPath(), name).toFile();
        File source = new File(work, "TestPlugin.java");
        Files.writeString(source.toPath(), String.format(SOURCE, name, version, minimalVersion, descriptor.toURI()));
        // The source extends Plugin and refers to EVENTS, so both classes' locations go on the
        // compile class path.
        String classPath = location(Plugin.class) + File.pathSeparator + location(TestPlugins.class);
        // Null streams send the compiler's output to the standard streams; a result other than 0
        // means compilation failed.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", work.getPath(), "-cp", classPath, source.getPath()) != 0) {
            throw new IllegalStateException("The test plugin does not compile");
        }
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, name + ".jar")))) {
            jar.putNextEntry(new JarEntry("testplugin/TestPlugin.class"));
            jar.write(Files.readAllBytes(new File(work, "testplugin/TestPlugin.class").toPath()));
        }
        // The jar attribute is relative, and installOrUpdate resolves it against the descriptor's
        // URI.
        Files.writeString(descriptor.toPath(), "<plugin class=\"testplugin.TestPlugin\" jar=\"" + name + ".jar\" version=\"" + version + "\"/>");
        return descriptor;
    }

    private static String location(Class<?> type) throws Exception {
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

}
