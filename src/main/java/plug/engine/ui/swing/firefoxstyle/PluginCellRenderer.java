package plug.engine.ui.swing.firefoxstyle;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import plug.engine.PlugEngine;
import plug.engine.PlugEngineException;
import plug.engine.Pluggable;
import plug.engine.ui.swing.Messages;
import plug.engine.ui.swing.PluggableWrapper;

/**
 * Renderer and editor of the plugin table; each call builds a fresh panel. A selected row expands
 * and shows the enabled box, the options button and the remove button. The editor part is the
 * update table's.
 */
@SuppressWarnings("serial")
public class PluginCellRenderer extends UpdateCellRenderer {

	public Component getTableCellRendererComponent(final JTable table, Object value, final boolean isSelected, boolean hasFocus, int row, int column) {
		final Pluggable plugin = ((PluggableWrapper) value).getPluggable();

		// Selected rows expand to 150 pixels, others stay at 55
		final int height = isSelected ? 150 : 55;

		// an incompatible plugin shows the notice instead of its description
		String text = plugin.getDescription() == null ? "" : plugin.getDescription();
		if (!PlugEngine.getInstance().isCompatible(plugin)) {
			text = Messages.getString("PluginDialog.21"); //$NON-NLS-1$
		}
		JPanel panel = createPanel(table, plugin, isSelected, height, text);

		if (isSelected) {
			JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 5, 0), true);
			bottomPanel.setOpaque(false);

			// options are live for an enabled plugin that has them
			final JButton options = new JButton(Messages.getString("PluginCellRenderer.2")); //$NON-NLS-1$
			options.setOpaque(false);
			options.setEnabled(plugin.hasOptions() && PlugEngine.getInstance().isEnabled(plugin));
			options.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					plugin.openOptions();
				}
			});

			// only a compatible plugin can be switched on or off
			JCheckBox enabled = new JCheckBox(Messages.getString("PluginCellRenderer.1")); //$NON-NLS-1$
			enabled.setOpaque(false);
			enabled.setEnabled(PlugEngine.getInstance().isCompatible(plugin));
			enabled.setSelected(PlugEngine.getInstance().isEnabled(plugin));
			enabled.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					try {
						PlugEngine.getInstance().setEnabled(plugin, e.getStateChange() == ItemEvent.SELECTED);
						options.setEnabled(e.getStateChange() == ItemEvent.SELECTED && plugin.hasOptions());
					} catch (PlugEngineException e1) {
						e1.printStackTrace();
					}
				}
			});

			// asks first, then removes and refreshes the dialog
			JButton remove = new JButton(Messages.getString("PluginCellRenderer.3")); //$NON-NLS-1$
			remove.setOpaque(false);
			remove.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					int confirm = JOptionPane.showConfirmDialog(table, Messages.getString("PluginDialog.10") + plugin.getName() + Messages.getString("PluginDialog.11"), //$NON-NLS-1$ //$NON-NLS-2$
							Messages.getString("PluginDialog.12"), JOptionPane.YES_NO_OPTION); //$NON-NLS-1$
					if (confirm == JOptionPane.YES_OPTION) {
						try {
							PlugEngine.getInstance().removePluggable(plugin);
							stopCellEditing();
							SwingUtilities.getWindowAncestor(table).repaint();
						} catch (PlugEngineException e1) {
							e1.printStackTrace();
							JOptionPane.showMessageDialog(table, Messages.getString("PluginDialog.6") + plugin.getName(), Messages.getString("PluginDialog.7"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
				}
			});

			bottomPanel.add(enabled);
			bottomPanel.add(options);
			bottomPanel.add(remove);
			panel.add(bottomPanel, BorderLayout.SOUTH);
		}

		// setting the height makes the table repaint, so only when it differs
		if (table.getRowHeight(row) != height) {
			table.setRowHeight(row, height);
		}
		panel.setPreferredSize(new Dimension(50, height));

		return panel;
	}

}
