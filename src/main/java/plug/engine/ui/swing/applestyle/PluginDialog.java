/*
 * Modal window for managing installed plugins: a list on the left shows every visible Pluggable
 * from the engine, and a pane on the right shows the selected one's version and description with
 * checkboxes for updates and enablement and an options button. Toolbar buttons install a plugin
 * from a chosen XML file, remove the selected one after confirmation, or open UpdateDialog. Each
 * change to the plugin set rebuilds the shared list model from the engine through fillModel.
 * Construction also registers a download monitor that wraps engine downloads in a Swing progress
 * stream.
 */
package plug.engine.ui.swing.applestyle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.InputStream;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

import plug.engine.PlugEngine;
import plug.engine.PlugEngineException;
import plug.engine.Pluggable;
import plug.engine.ui.swing.Messages;
import plug.engine.ui.swing.PluginsTransferHandler;

public class PluginDialog extends JDialog {

    /**
     * Shows the model's plugins through PluginCellRenderer; the listeners in the constructor read
     * its selected value to decide what the right pane shows.
     */
    private final JList list;

    /**
     * Created once and refilled in place by fillModel, so each later setModel call hands the list
     * the same object.
     */
    private final DefaultListModel model;

    /**
     * Because the dialog is modal, setVisible blocks until the user closes it.
     */
    public static void showDialog() {
        PluginDialog d = new PluginDialog();
        d.setVisible(true);
    }

    public PluginDialog() {
        setTitle(Messages.getString("PluginDialog.1"));
        setModal(true);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        model = new DefaultListModel();
        // fillModel only touches model, so it can run before the list that displays it exists.
        fillModel();

        list = new JList(model);
        list.setCellRenderer(new PluginCellRenderer());

        JScrollPane scrollPane = new JScrollPane(list);
        scrollPane.getViewport().setBackground(Color.WHITE);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setPreferredSize(new Dimension(170, 280));
        scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));

        // Left bottom buttons
        JPanel toolbar = new JPanel(true) {
            @Override
            protected void paintComponent(Graphics g) {
                // super.paintComponent is not called, so these two fills, light grey on top and
                // darker grey below, are the whole toolbar background.
                g.setColor(new Color(243, 243, 243));
                g.fillRect(0, 0, getWidth(), getHeight() / 2);
                g.setColor(new Color(230, 230, 230));
                g.fillRect(0, getHeight() / 2, getWidth(), getHeight() / 2);
            }
        };
        toolbar.setLayout(new FlowLayout(FlowLayout.LEADING, 0, 0));
        toolbar.setOpaque(true);
        toolbar.setPreferredSize(new Dimension(170, 20));
        toolbar.setBorder(new MatteBorder(1, 0, 0, 0, new Color(176, 176, 176)));

        // The three toolbar buttons share the same 20x20 borderless look with a divider line on
        // their right; each icon is loaded from the classpath root.
        JButton addButton = new JButton(new ImageIcon(getClass().getResource("/add.png")));
        addButton.setToolTipText(Messages.getString("PluginDialog.3"));
        addButton.setOpaque(false);
        addButton.setPreferredSize(new Dimension(20, 20));
        addButton.setBorder(new MatteBorder(0, 0, 0, 1, new Color(176, 176, 176)));
        addButton.setContentAreaFilled(false);
        addButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser();
                chooser.setFileFilter(new FileFilter() {
                    @Override
                    public String getDescription() {
                        return Messages.getString("PluginDialog.4");
                    }

                    @Override
                    public boolean accept(File f) {
                        // Directories are accepted so the user can browse into them; files pass
                        // when the lower-cased name ends in xml, and since no dot is required a
                        // name such as fooxml passes too.
                        if (f.isDirectory() || f.getName().toLowerCase().endsWith("xml"))
                            return true;
                        else
                            return false;
                    }
                });
                int returnVal = chooser.showOpenDialog(PluginDialog.this);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    try {
                        // The engine returns the installed or updated Pluggable, which is started
                        // straight away, then the model is refilled so it shows. A
                        // PlugEngineException from either step is printed and reported with the
                        // chosen file's name.
                        Pluggable plugin = PlugEngine.getInstance().installOrUpdate(chooser.getSelectedFile().toURI());
                        PlugEngine.getInstance().startPluggable(plugin);
                        fillModel();
                        list.setModel(model);
                    } catch (PlugEngineException pe) {
                        pe.printStackTrace();
                        JOptionPane.showMessageDialog(PluginDialog.this.list, Messages.getString("PluginDialog.6") + chooser.getSelectedFile().getName(), Messages.getString("PluginDialog.7"),
                                JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        });
        toolbar.add(addButton);

        JButton removeButton = new JButton(new ImageIcon(getClass().getResource("/remove.png")));
        removeButton.setToolTipText(Messages.getString("PluginDialog.9"));
        removeButton.setOpaque(false);
        removeButton.setPreferredSize(new Dimension(20, 20));
        removeButton.setBorder(new MatteBorder(0, 0, 0, 1, new Color(176, 176, 176)));
        removeButton.setContentAreaFilled(false);
        removeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Nothing happens with no row selected, and removal runs only after a Yes answer
                // in the confirm dialog.
                if (list.getSelectedValue() != null) {
                    Pluggable plugin = (Pluggable) list.getSelectedValue();
                    int confirm = JOptionPane.showConfirmDialog(PluginDialog.this.list, Messages.getString("PluginDialog.10") + plugin.getName() + Messages.getString("PluginDialog.11"),
                            Messages.getString("PluginDialog.12"), JOptionPane.YES_NO_OPTION);
                    if (confirm == JOptionPane.YES_OPTION) {
                        try {
                            PlugEngine.getInstance().removePluggable(plugin);
                            fillModel();
                            list.setModel(model);
                        } catch (PlugEngineException pe) {
                            pe.printStackTrace();
                            JOptionPane.showMessageDialog(PluginDialog.this.list, Messages.getString("PluginDialog.6") + plugin.getName(), Messages.getString("PluginDialog.7"), JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            }
        });
        toolbar.add(removeButton);

        final JButton checkUpdate = new JButton(new ImageIcon(getClass().getResource("/refresh.png")));
        checkUpdate.setToolTipText(Messages.getString("PluginDialog.8"));
        checkUpdate.setOpaque(false);
        checkUpdate.setPreferredSize(new Dimension(20, 20));
        checkUpdate.setBorder(new MatteBorder(0, 0, 0, 1, new Color(176, 176, 176)));
        checkUpdate.setContentAreaFilled(false);
        checkUpdate.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The UpdateDialog is built first to find out whether anything can be updated:
                // with entries in its list it is shown, otherwise it is disposed and an
                // information message is shown instead.
                UpdateDialog d = new UpdateDialog();
                if (d.list.getModel().getSize() > 0) {
                    d.setVisible(true);
                } else {
                    d.dispose();
                    JOptionPane.showMessageDialog(checkUpdate, Messages.getString("PluginDialog.17"));
                }
            }
        });
        toolbar.add(checkUpdate);

        // Right panel
        JPanel rightPanel = new JPanel(new BorderLayout(), true);
        rightPanel.setPreferredSize(new Dimension(300, 300));
        rightPanel.setOpaque(true);
        rightPanel.setBackground(Color.WHITE);
        rightPanel.setBorder(new LineBorder(new Color(176, 176, 176)));

        final JButton option = new JButton(Messages.getString("PluginDialog.18"));
        option.setOpaque(false);
        // Options, update and enabled controls start disabled; the selection listener below turns
        // them on once a row is selected.
        option.setEnabled(false);
        option.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (list.getSelectedValue() != null) {
                    Pluggable plugin = (Pluggable) list.getSelectedValue();
                    // Options open only for an enabled plugin that reports having them, the same
                    // condition the selection listener uses for the button state.
                    if (plugin.hasOptions() && PlugEngine.getInstance().isEnabled(plugin)) {
                        plugin.openOptions();
                    }
                }
            }
        });

        final JCheckBox update = new JCheckBox(Messages.getString("PluginDialog.19"));
        update.setOpaque(false);
        update.setEnabled(false);
        update.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                try {
                    if (list.getSelectedValue() != null) {
                        Pluggable plugin = (Pluggable) list.getSelectedValue();
                        // Writes the new tick state to the engine for the selected plugin; an
                        // engine failure is only printed, and the checkbox keeps the new tick.
                        PlugEngine.getInstance().setUpdateEnabled(plugin, e.getStateChange() == ItemEvent.SELECTED);
                    }
                } catch (PlugEngineException pe) {
                    pe.printStackTrace();
                }

            }
        });

        final JCheckBox enabled = new JCheckBox(Messages.getString("PluginDialog.20"));
        enabled.setOpaque(false);
        enabled.setEnabled(false);
        enabled.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                try {
                    if (list.getSelectedValue() != null) {
                        Pluggable plugin = (Pluggable) list.getSelectedValue();
                        // The engine is switched first, then the options button follows the new
                        // state and the list repaints so the row's light changes colour.
                        PlugEngine.getInstance().setEnabled(plugin, e.getStateChange() == ItemEvent.SELECTED);
                        option.setEnabled(e.getStateChange() == ItemEvent.SELECTED && plugin.hasOptions());
                        list.repaint();
                    }
                } catch (PlugEngineException pe) {
                    pe.printStackTrace();
                }
            }
        });

        final JLabel version = new JLabel("");
        version.setFont(version.getFont().deriveFont(Font.BOLD));
        version.setBorder(new EmptyBorder(6, 6, 0, 6));
        rightPanel.add(version, BorderLayout.NORTH);

        JPanel bottomPanel = new JPanel(true);
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.LINE_AXIS));
        bottomPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        bottomPanel.setOpaque(false);
        bottomPanel.add(update);
        bottomPanel.add(enabled);
        bottomPanel.add(Box.createHorizontalGlue());
        bottomPanel.add(option);
        rightPanel.add(bottomPanel, BorderLayout.SOUTH);

        final JTextArea description = new JTextArea("") {
            @Override
            protected void paintComponent(Graphics g) {
                // The background image is loaded on each paint and centred, then the text is
                // painted over it; setOpaque(false) below keeps the text area from hiding the
                // image.
                Image img = Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("/plugin.jpg"));
                g.drawImage(img, getWidth() / 2 - img.getWidth(null) / 2, getHeight() / 2 - img.getHeight(null) / 2, null);
                super.paintComponent(g);
            }
        };
        description.setFont(version.getFont().deriveFont(Font.PLAIN));
        description.setBorder(new EmptyBorder(6, 6, 6, 6));
        description.setOpaque(false);
        description.setEditable(false);
        description.setLineWrap(true);
        description.setWrapStyleWord(true);
        rightPanel.add(description, BorderLayout.CENTER);

        list.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (list.getSelectedValue() != null) {
                    Pluggable plugin = (Pluggable) list.getSelectedValue();
                    // A null description shows as empty text; an incompatible plugin has its
                    // description replaced by a warning and, a few lines down, its enabled
                    // checkbox disabled.
                    description.setText(plugin.getDescription() == null ? "" : plugin.getDescription());
                    if (!PlugEngine.getInstance().isCompatible(plugin)) {
                        description.setText(Messages.getString("PluginDialog.21"));
                    }
                    option.setEnabled(plugin.hasOptions() && PlugEngine.getInstance().isEnabled(plugin));
                    update.setEnabled(true);
                    // When these setSelected calls change a checkbox, its item listener fires; the
                    // selected value is already the new plugin, so the listener writes that
                    // plugin's own flag back to the engine.
                    update.setSelected(PlugEngine.getInstance().isUpdateEnabled(plugin));
                    enabled.setEnabled(PlugEngine.getInstance().isCompatible(plugin));
                    enabled.setSelected(PlugEngine.getInstance().isEnabled(plugin));
                    version.setText(plugin.getVersion() == null ? "" : plugin.getVersion());
                } else {
                    // With nothing selected the controls are disabled and the texts cleared; the
                    // checkbox ticks are left as they were.
                    update.setEnabled(false);
                    option.setEnabled(false);
                    enabled.setEnabled(false);
                    description.setText("");
                    version.setText("");
                }
            }
        });

        // Left panel
        JPanel leftPanel = new JPanel(new BorderLayout(), true);
        leftPanel.setOpaque(true);
        leftPanel.add(scrollPane, BorderLayout.CENTER);
        leftPanel.add(toolbar, BorderLayout.SOUTH);
        leftPanel.setBorder(new CompoundBorder(new EmptyBorder(0, 0, 0, 10), new LineBorder(new Color(176, 176, 176))));

        JPanel panel = new JPanel(new BorderLayout(), true);
        panel.setBorder(new EmptyBorder(10, 10, 10, 10));
        panel.add(leftPanel, BorderLayout.WEST);
        panel.add(rightPanel, BorderLayout.CENTER);

        // Each of these components gets its own PluginsTransferHandler bound to this dialog, so a
        // transfer onto any of these areas is handled the same way.
        panel.setTransferHandler(new PluginsTransferHandler(this));
        list.setTransferHandler(new PluginsTransferHandler(this));
        leftPanel.setTransferHandler(new PluginsTransferHandler(this));
        rightPanel.setTransferHandler(new PluginsTransferHandler(this));
        description.setTransferHandler(new PluginsTransferHandler(this));

        getContentPane().add(panel);
        pack();

        // Registered each time a dialog is built, so engine downloads started while this dialog is
        // in use go through its progress stream.
        PlugEngine.getInstance().setDownloadMonitor(new DownloadMonitor());
    }

    /**
     * Clears and reloads the model from getAllVisiblePluggables in the order the engine returns
     * them; the model events make the attached list show the new contents.
     */
    private void fillModel() {
        model.removeAllElements();
        List<Pluggable> data = PlugEngine.getInstance().getAllVisiblePluggables();
        for (Pluggable pluggable : data) {
            model.addElement(pluggable);
        }
    }

    @Override
    public void repaint() {
        // Any call to repaint on the dialog also reloads the plugin list from the engine, not only
        // redraws it.
        super.repaint();
        fillModel();
        list.setModel(model);
    }

    /**
     * Wraps each download stream in a ProgressMonitorInputStream with no parent component, which
     * can pop up a progress window while bytes are read and lets the user cancel the read.
     */
    protected class DownloadMonitor implements plug.engine.DownloadMonitor {

        @Override
        public InputStream downloadStart(InputStream inputStream) {
            return new ProgressMonitorInputStream(null, Messages.getString("PluginDialog.28"), inputStream);
        }
    }

}
