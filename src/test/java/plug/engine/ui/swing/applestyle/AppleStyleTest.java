/*
 * Drives the list-style plugin and update dialogs through their buttons, check boxes, file drops
 * and modal panes, and checks the engine state and the event log in EVENTS after each step. The
 * engine is emptied and the log cleared before every test, so each expected event list starts from
 * nothing. Plugin jars are built into a fresh temporary directory. A watcher thread from Dialogs
 * answers each chooser or option pane, and it is started before the click that opens it.
 */
package plug.engine.ui.swing.applestyle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plug.engine.TestPlugins.EVENTS;
import static plug.engine.TestPlugins.build;
import static plug.engine.ui.swing.Dialogs.clickAndAnswer;
import static plug.engine.ui.swing.Dialogs.drop;
import static plug.engine.ui.swing.Dialogs.find;
import static plug.engine.ui.swing.Dialogs.whenShown;

import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import plug.engine.PlugEngine;
import plug.engine.Pluggable;
import plug.engine.ui.swing.Dialogs;
import plug.engine.ui.swing.Messages;

class AppleStyleTest {

    @TempDir
    File tmp;

    @BeforeEach
    void setUp() throws Exception {
        // Removes every visible pluggable and clears EVENTS, so that list sizes and event lists
        // below count only what this test adds.
        Dialogs.emptyEngine();
    }

    /**
     * Matches either the tooltip or the text, so it finds both icon buttons and labelled ones; it
     * returns the first match in depth-first order, or null.
     */
    static JButton button(PluginDialog dialog, String key) {
        return find(dialog, JButton.class, b -> Messages.getString(key).equals(b.getToolTipText()) || Messages.getString(key).equals(b.getText()));
    }

    static JCheckBox box(java.awt.Component dialog, String key) {
        return find(dialog, JCheckBox.class, b -> Messages.getString(key).equals(b.getText()));
    }

    @Test
    void pluginDialogAddsShowsSwitchesAndRemovesPlugins() throws Exception {
        File a = build(tmp, "a", "1.0", 0);
        File c = build(tmp, "c", "1.0", PlugEngine.VERSION + 1);
        PluginDialog dialog = new PluginDialog();
        JList<?> list = find(dialog, JList.class, l -> true);

        // The answer must be in place before the click, because the click does not return until
        // the chooser is closed.
        whenShown(JFileChooser.class, chooser -> {
            chooser.setSelectedFile(a);
            chooser.approveSelection();
        });
        button(dialog, "PluginDialog.3").doClick();
        // c is built with a version one above PlugEngine.VERSION: it is listed, but it logs no
        // init event.
        assertTrue(drop(find(dialog, JTextArea.class, t -> true), c));
        assertEquals(2, list.getModel().getSize());
        assertEquals(List.of("init a 1.0"), EVENTS);

        // Selecting a row fills the detail panel; the assertions below read it for plugin a.
        list.setSelectedIndex(0);
        Pluggable plugin = (Pluggable) list.getSelectedValue();
        JCheckBox enabled = box(dialog, "PluginDialog.20");
        JButton options = button(dialog, "PluginDialog.18");
        assertEquals("About a", find(dialog, JTextArea.class, t -> true).getText());
        assertTrue(find(dialog, JLabel.class, l -> l.getText().equals("1.0")) != null);
        assertTrue(enabled.isEnabled() && enabled.isSelected() && options.isEnabled());
        // Unticking the box stops a, which logs its destroy event and disables the options button.
        enabled.doClick();
        assertEquals(List.of("init a 1.0", "destroy a 1.0"), EVENTS);
        assertFalse(PlugEngine.getInstance().isEnabled(plugin) || options.isEnabled());
        box(dialog, "PluginDialog.19").doClick();
        assertFalse(PlugEngine.getInstance().isUpdateEnabled(plugin));

        list.setSelectedIndex(1);
        // The row for c shows a fixed message in place of its about text, and its enabled box can
        // be neither used nor ticked.
        assertEquals(Messages.getString("PluginDialog.21"), find(dialog, JTextArea.class, t -> true).getText());
        assertFalse(enabled.isEnabled() || enabled.isSelected());

        // The returned string is the confirm pane's message, built from two messages around the
        // plugin name; answering yes removes c and leaves one row.
        assertEquals(Messages.getString("PluginDialog.10") + "c" + Messages.getString("PluginDialog.11"), clickAndAnswer(button(dialog, "PluginDialog.9"), JOptionPane.YES_OPTION));
        assertEquals(1, list.getModel().getSize());

        assertEquals(Messages.getString("PluginDialog.17"), clickAndAnswer(button(dialog, "PluginDialog.8"), JOptionPane.OK_OPTION));
        dialog.dispose();
    }

    @Test
    void updateDialogInstallsTheUpdatesThatAreTaken() throws Exception {
        Pluggable plugin = PlugEngine.getInstance().installOrUpdate(build(tmp, "a", "1.0", 0).toURI());
        PlugEngine.getInstance().startPluggable(plugin);
        build(tmp, "a", "2.0", 0);
        UpdateDialog dialog = new UpdateDialog();
        // a is at 1.0 and a 2.0 build now sits in the same directory, so the list holds that one
        // update.
        assertEquals(1, dialog.list.getModel().getSize());

        dialog.list.setSelectedIndex(0);
        JCheckBox take = box(dialog, "UpdateDialog.5");
        assertTrue(take.isSelected());
        // The first click turns updating off for a, as asserted; the second turns it back on, so
        // the update then runs.
        take.doClick();
        assertFalse(PlugEngine.getInstance().isUpdateEnabled(plugin));
        take.doClick();
        // True only if no download ran on the event thread while the dialog installed the update.
        assertTrue(Dialogs.clickAndWaitClosed(find(dialog, JButton.class, b -> b.getText().equals(Messages.getString("UpdateDialog.6"))), dialog));
        assertEquals("2.0", PlugEngine.getInstance().getAllVisiblePluggables().get(0).getVersion());
        // The update stops the old version before it starts the new one.
        assertEquals(List.of("init a 1.0", "destroy a 1.0", "init a 2.0"), EVENTS);

        UpdateDialog.showDialog();
    }

}
