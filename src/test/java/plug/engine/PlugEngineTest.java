/*
 * Runs PlugEngine on a fresh folder for each test, installing plugins that TestPlugins.build
 * compiles, and checks the init and destroy calls recorded in the shared EVENTS list, the listed
 * plugins, the flags and the files left in the folder. The engine is made through its
 * package-private constructor rather than getInstance(), so nothing starts on its own and
 * startAll() runs only where a test calls it.
 */
package plug.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plug.engine.TestPlugins.EVENTS;
import static plug.engine.TestPlugins.build;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlugEngineTest {

    @TempDir
    File tmp;

    File folder;

    PlugEngine engine;

    @BeforeEach
    void setUp() {
        // EVENTS is static and outlives each test, so it is emptied first; otherwise a test would
        // see calls made by plugins of earlier tests.
        EVENTS.clear();
        // The engine's folder is kept apart from tmp, where build writes descriptors and jars, so
        // the folder-count checks see only the engine's own files.
        folder = new File(tmp, "engine");
        engine = new PlugEngine(folder);
    }

    /**
     * Name and version together tell an updated plugin from the one it replaced, e.g. "a 1.0"
     * against "a 2.0".
     */
    static List<String> names(List<Pluggable> plugins) {
        List<String> names = new ArrayList<String>();
        for (Pluggable plugin : plugins) {
            names.add(plugin.getName() + " " + plugin.getVersion());
        }
        return names;
    }

    @Test
    void installsThroughTheDownloadMonitorAndStartsOnce() throws Exception {
        // A one-element array lets the lambda count, since a captured local must be effectively
        // final.
        int[] downloads = { 0 };
        engine.setDownloadMonitor(in -> {
            downloads[0]++;
            return in;
        });
        Pluggable plugin = engine.installOrUpdate(build(tmp, "a", "1.0", 0).toURI());
        assertEquals(1, downloads[0]);
        assertEquals(List.of("a 1.0"), names(engine.getAllVisiblePluggables()));
        // A new compatible plugin is enabled and takes updates, yet installOrUpdate does not start
        // it, so EVENTS is still empty here.
        assertTrue(engine.isEnabled(plugin) && engine.isUpdateEnabled(plugin));
        assertEquals(List.of(), EVENTS);

        engine.startPluggable(plugin);
        // The second call does nothing because the first one set the running flag.
        engine.startPluggable(plugin);
        assertEquals(List.of("init a 1.0"), EVENTS);
    }

    @Test
    void anUpdateReplacesARunningPluginAndKeepsItsFlags() throws Exception {
        Pluggable old = engine.installOrUpdate(build(tmp, "a", "1.0", 0).toURI());
        engine.startPluggable(old);
        engine.setUpdateEnabled(old, false);

        // The old plugin ran, so the update destroys it before starting the new one; its update
        // flag of false carries over, and its jar is deleted, leaving one jar.
        Pluggable plugin = engine.installOrUpdate(build(tmp, "a", "2.0", 0).toURI());
        assertEquals(List.of("init a 1.0", "destroy a 1.0", "init a 2.0"), EVENTS);
        assertEquals(List.of("a 2.0"), names(engine.getAllVisiblePluggables()));
        assertFalse(engine.isUpdateEnabled(plugin));
        assertEquals(1, folder.list((dir, name) -> name.endsWith(".jar")).length);
    }

    @Test
    void removeDestroysTheRunningPluginAndDeletesItsFiles() throws Exception {
        Pluggable plugin = engine.installOrUpdate(build(tmp, "a", "1.0", 0).toURI());
        engine.startPluggable(plugin);
        // getDirectory makes the plugin's own folder, so the removal below must delete it too for
        // the engine folder to end up empty.
        File directory = engine.getDirectory(plugin);
        assertTrue(directory.isDirectory());

        engine.removePluggable(plugin);
        assertEquals(List.of("init a 1.0", "destroy a 1.0"), EVENTS);
        assertEquals(List.of(), engine.getAllVisiblePluggables());
        assertEquals(0, folder.list().length);
        // Once removed the plugin is unknown by name, so removing it again fails.
        assertThrows(PlugEngineException.class, () -> engine.removePluggable(plugin));
    }

    @Test
    void switchesAndFlagsAreKeptWhenTheEngineIsMadeAgain() throws Exception {
        Pluggable a = engine.installOrUpdate(build(tmp, "a", "1.0", 0).toURI());
        Pluggable b = engine.installOrUpdate(build(tmp, "b", "1.0", 0).toURI());
        engine.startPluggable(a);
        engine.setEnabled(a, false);
        engine.setUpdateEnabled(b, false);
        assertEquals(List.of("init a 1.0", "destroy a 1.0"), EVENTS);
        EVENTS.clear();

        // A second engine on the same folder rebuilds the plugins from their properties files; a
        // was switched off, so only b starts. Lookups go by name, so the first engine's instances
        // still answer here.
        PlugEngine again = new PlugEngine(folder);
        again.startAll();
        assertEquals(List.of("a 1.0", "b 1.0"), names(again.getAllVisiblePluggables()));
        assertEquals(List.of("init b 1.0"), EVENTS);
        assertFalse(again.isEnabled(a));
        assertFalse(again.isUpdateEnabled(b));
        assertTrue(again.isUpdateEnabled(a));

        again.setEnabled(a, true);
        assertEquals(List.of("init b 1.0", "init a 1.0"), EVENTS);
    }

    @Test
    void anIncompatiblePluginIsListedButNeverStarted() throws Exception {
        // Its minimal version is one above the engine's, so it is installed disabled,
        // startPluggable ignores it, switching it on throws and a new engine does not start it.
        Pluggable plugin = engine.installOrUpdate(build(tmp, "c", "1.0", PlugEngine.VERSION + 1).toURI());
        assertFalse(engine.isCompatible(plugin));
        assertFalse(engine.isEnabled(plugin));
        engine.startPluggable(plugin);
        assertThrows(PlugEngineException.class, () -> engine.setEnabled(plugin, true));
        new PlugEngine(folder).startAll();
        assertEquals(List.of(), EVENTS);
        assertEquals(List.of("c 1.0"), names(engine.getAllVisiblePluggables()));
    }

    @Test
    void checkForUpdatesReadsEachDescriptorAgain() throws Exception {
        Pluggable a = engine.installOrUpdate(build(tmp, "a", "1.0", 0).toURI());
        Pluggable b = engine.installOrUpdate(build(tmp, "b", "1.0", 0).toURI());
        engine.installOrUpdate(build(tmp, "c", "1.0", 0).toURI());
        engine.installOrUpdate(build(tmp, "d", "1.0", 0).toURI());
        // Rebuilding a and b rewrites their descriptors with version 2.0, while c's stays at 1.0
        // and d's is deleted, so d is printed and skipped. The result holds the installed 1.0
        // instances, and b then drops out for its update flag.
        build(tmp, "a", "2.0", 0);
        build(tmp, "b", "2.0", 0);
        new File(tmp, "d.xml").delete();
        engine.setUpdateEnabled(b, false);

        assertEquals(List.of("a 1.0", "b 1.0"), names(engine.checkForUpdates()));
        assertEquals(List.of(a), engine.getAllUpdatablePluggables());
    }

    @Test
    void aBadDescriptorIsAnErrorAndLeavesNoFiles() throws Exception {
        File descriptor = new File(tmp, "bad.xml");
        // Writes a.jar so that descriptors naming it reach a real jar; the cases fail on
        // unparsable XML, the wrong root, a missing jar, a missing class, a class that is no
        // Pluggable and a missing class attribute.
        build(tmp, "a", "1.0", 0);
        for (String content : new String[] { "<plugin class=", "<plug class=\"testplugin.TestPlugin\" jar=\"a.jar\"/>",
                "<plugin class=\"testplugin.TestPlugin\" jar=\"missing.jar\"/>", "<plugin class=\"testplugin.Missing\" jar=\"a.jar\"/>",
                "<plugin class=\"java.lang.String\" jar=\"a.jar\"/>", "<plugin jar=\"a.jar\"/>" }) {
            Files.writeString(descriptor.toPath(), content);
            assertThrows(PlugEngineException.class, () -> engine.installOrUpdate(descriptor.toURI()), content);
        }
        assertThrows(PlugEngineException.class, () -> engine.installOrUpdate(new File(tmp, "none.xml").toURI()));
        // Each failure deletes the temporary jar it made, if any, so the folder is empty and
        // nothing is listed.
        assertEquals(0, folder.list().length);
        assertEquals(List.of(), engine.getAllVisiblePluggables());
    }

}
