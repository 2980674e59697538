/*
 * Checks the table-style plugin and update dialogs, where each plugin's details and controls live
 * in the row editor and not in a fixed panel. A row's controls are reached by starting an edit on
 * that row and searching only the editor component it returns. Each test starts with an empty
 * engine and a cleared event log, and builds its plugin jars in a fresh temporary directory. Steps
 * are checked against the engine's state and the events the plugins log.
 */
package plug.engine.ui.swing.firefoxstyle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plug.engine.TestPlugins.EVENTS;
import static plug.engine.TestPlugins.build;
import static plug.engine.ui.swing.Dialogs.clickAndAnswer;
import static plug.engine.ui.swing.Dialogs.drop;
import static plug.engine.ui.swing.Dialogs.find;
import static plug.engine.ui.swing.Dialogs.whenShown;

import java.awt.Component;
import java.io.File;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import plug.engine.PlugEngine;
import plug.engine.Pluggable;
import plug.engine.ui.swing.Dialogs;
import plug.engine.ui.swing.Messages;

class FirefoxStyleTest {

    @TempDir
    File tmp;

    @BeforeEach
    void setUp() throws Exception {
        Dialogs.emptyEngine();
    }

    /**
     * Searches any AbstractButton, so check boxes and toggles are matched too, by their text
     * alone.
     */
    static AbstractButton button(Component root, String key) {
        return find(root, AbstractButton.class, b -> Messages.getString(key).equals(b.getText()));
    }

    /**
     * Starts editing the row, which selects and expands it, and returns the editor's panel.
     */
    static Component edit(JTable table, int row) {
        // If the cell cannot be edited, JTable starts no editor and getEditorComponent returns
        // null.
        table.editCellAt(row, 0);
        return table.getEditorComponent();
    }

    @Test
    void pluginDialogAddsSwitchesOpensOptionsAndRemovesPlugins() throws Exception {
        File a = build(tmp, "a", "1.0", 0);
        File c = build(tmp, "c", "1.0", PlugEngine.VERSION + 1);
        PluginDialog dialog = new PluginDialog();
        JTable table = find(dialog, JTable.class, t -> true);

        // Set up before the click, since the click returns only once the chooser has closed.
        whenShown(JFileChooser.class, chooser -> {
            chooser.setSelectedFile(a);
            chooser.approveSelection();
        });
        button(dialog, "PluginDialog.3").doClick();
        // Files are dropped on the table itself here, not on a text area.
        assertTrue(drop(table, c));
        assertEquals(2, table.getRowCount());
        assertEquals(List.of("init a 1.0"), EVENTS);
        // After the add and the drop, a is the first visible pluggable; c is listed but logs no
        // init event.
        Pluggable plugin = PlugEngine.getInstance().getAllVisiblePluggables().get(0);

        Component row = edit(table, 0);
        // An edited row is drawn 150 pixels high.
        assertEquals(150, table.getRowHeight(0));
        assertNotNull(find(row, JLabel.class, l -> l.getText().equals("a")));
        assertNotNull(find(row, JLabel.class, l -> l.getText().equals("1.0")));
        assertEquals("About a", find(row, JTextArea.class, t -> true).getText());
        // This button logs the options event with the plugin's directory, taken from the engine
        // for the comparison.
        button(row, "PluginCellRenderer.2").doClick();
        File directory = PlugEngine.getInstance().getDirectory(plugin);
        assertEquals(List.of("init a 1.0", "options " + directory), EVENTS);
        // Switching a off logs its destroy event and disables its options button in the same
        // editor.
        button(row, "PluginCellRenderer.1").doClick();
        assertEquals(List.of("init a 1.0", "options " + directory, "destroy a 1.0"), EVENTS);
        assertFalse(PlugEngine.getInstance().isEnabled(plugin) || button(row, "PluginCellRenderer.2").isEnabled());

        // Editing row 1 swaps the editor to c, so the lookups below search only c's controls.
        row = edit(table, 1);
        assertEquals(Messages.getString("PluginDialog.21"), find(row, JTextArea.class, t -> true).getText());
        assertFalse(button(row, "PluginCellRenderer.1").isEnabled());
        // Answering yes removes c; the returned string is the pane's message around the name c.
        assertEquals(Messages.getString("PluginDialog.10") + "c" + Messages.getString("PluginDialog.11"), clickAndAnswer(button(row, "PluginCellRenderer.3"), JOptionPane.YES_OPTION));
        assertEquals(1, table.getRowCount());
        // The one plugin left is a, compared by name.
        assertEquals(List.of(plugin.getName()), List.of(PlugEngine.getInstance().getAllVisiblePluggables().get(0).getName()));

        assertEquals(Messages.getString("PluginDialog.17"), clickAndAnswer(button(dialog, "PluginDialog.8"), JOptionPane.OK_OPTION));
        dialog.dispose();
    }

    @Test
    void updateDialogInstallsTheTickedRows() throws Exception {
        // a and b are installed at 1.0 but not started; a 2.0 build of each then gives the dialog
        // two rows.
        Pluggable a = PlugEngine.getInstance().installOrUpdate(build(tmp, "a", "1.0", 0).toURI());
        PlugEngine.getInstance().installOrUpdate(build(tmp, "b", "1.0", 0).toURI());
        build(tmp, "a", "2.0", 0);
        build(tmp, "b", "2.0", 0);
        UpdateDialog dialog = new UpdateDialog();
        assertEquals(2, dialog.table.getRowCount());

        // Row 0 is a; its button turns updating off for a only.
        button(edit(dialog.table, 0), "UpdateCellRenderer.4").doClick();
        assertFalse(PlugEngine.getInstance().isUpdateEnabled(a));
        // Only b's row is still taken, so a stays at 1.0 and b moves to 2.0.
        assertTrue(Dialogs.clickAndWaitClosed(button(dialog, "UpdateDialog.3"), dialog));
        List<Pluggable> plugins = PlugEngine.getInstance().getAllVisiblePluggables();
        assertEquals("1.0", plugins.get(0).getVersion());
        assertEquals("2.0", plugins.get(1).getVersion());
    }

}
