package plug.engine.ui.swing.firefoxstyle;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import plug.engine.PlugEngine;
import plug.engine.PlugEngineException;
import plug.engine.Pluggable;
import plug.engine.ui.swing.Messages;
import plug.engine.ui.swing.PluggableWrapper;

/**
 * Renderer and editor of the plugin table; each call builds a fresh panel. A selected row expands
 * and shows the enabled box, the options button and the remove button.
 */
@SuppressWarnings("serial")
public class PluginCellRenderer extends AbstractCellEditor implements TableCellRenderer, TableCellEditor {

	public Component getTableCellRendererComponent(final JTable table, Object value, final boolean isSelected, boolean hasFocus, int row, int column) {
		final Pluggable plugin = ((PluggableWrapper) value).getPluggable();

		// Selected rows expand to 150 pixels, others stay at 55
		final int height = isSelected ? 150 : 55;

		JPanel panel = new JPanel(true) {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				Graphics2D g2d = (Graphics2D) g;

				Paint paint = Color.WHITE;
				if (isSelected) {
					paint = new GradientPaint(0f, 0f, new Color(216, 225, 233), 0f, height, new Color(179, 196, 213));
				}
				g2d.setPaint(paint);
				g2d.fillRect(0, 0, table.getWidth(), height-1);

				// dotted separator
				g2d.setColor(new Color(127, 157, 185));
				float[] dash = {1f};
				g2d.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0f));
				g2d.drawLine(0, height-1, table.getWidth(), height-1);
				g2d.setStroke(new BasicStroke());
			}
		};

		panel.setBorder(new EmptyBorder(5,5,5,5));
		panel.setLayout(new BorderLayout(5, 0));
		JLabel icon = new JLabel();
		icon.setVerticalAlignment(SwingConstants.TOP);
		icon.setPreferredSize(new Dimension(50, height));
		if (plugin.getIcon() != null) {
			ImageIcon img = new ImageIcon(UpdateCellRenderer.getThumbnail(plugin.getIcon(), 40));
			icon.setIcon(img);
		}
		panel.add(icon, BorderLayout.WEST);

		JPanel middlePanel = new JPanel(new BorderLayout(3, 3), true);
		middlePanel.setOpaque(false);
		panel.add(middlePanel, BorderLayout.CENTER);

		JPanel upPanel = new JPanel(new BorderLayout(), true);
		upPanel.setOpaque(false);
		JLabel name = new JLabel(plugin.getName());
		name.setFont(name.getFont().deriveFont(Font.BOLD));
		JLabel version = new JLabel(plugin.getVersion() == null ? "" : plugin.getVersion());
		version.setFont(name.getFont().deriveFont(Font.PLAIN));
		version.setForeground(Color.GRAY);
		upPanel.add(name, BorderLayout.WEST);
		upPanel.add(version, BorderLayout.EAST);
		middlePanel.add(upPanel, BorderLayout.NORTH);

		// an incompatible plugin shows the notice instead of its description
		String text = plugin.getDescription() == null ? "" : plugin.getDescription();
		if (!PlugEngine.getInstance().isCompatible(plugin)) {
			text = Messages.getString("PluginDialog.21"); //$NON-NLS-1$
		}
		JTextArea description = new JTextArea(text);
		description.setOpaque(false);
		description.setEditable(false);
		description.setLineWrap(true);
		description.setWrapStyleWord(true);
		description.setFont(name.getFont().deriveFont(Font.PLAIN));
		middlePanel.add(description, BorderLayout.CENTER);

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
			middlePanel.add(bottomPanel, BorderLayout.SOUTH);
		}

		// setting the height makes the table repaint, so only when it differs
		if (table.getRowHeight(row) != height) {
			table.setRowHeight(row, height);
		}
		panel.setPreferredSize(new Dimension(50, height));

		return panel;
	}

	// value of the cell last put into editing
	private PluggableWrapper wrapper;

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		wrapper = (PluggableWrapper) value;
		return getTableCellRendererComponent(table, value, isSelected, isSelected, row, column);
	}

	public Object getCellEditorValue() {
		return wrapper;
	}

	@Override
	public boolean isCellEditable(EventObject anEvent) {
		// every event starts editing, so a single click reaches the buttons
		return true;
	}

}
