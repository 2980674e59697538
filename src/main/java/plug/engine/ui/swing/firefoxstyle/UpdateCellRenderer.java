/*
 * Draws each row of the update list as a panel with an icon thumbnail, bold name, grey version,
 * wrapped description and a checkbox, and serves the same panel as the cell editor so the checkbox
 * can be clicked. getTableCellRendererComponent builds the row through createPanel, which scales
 * the icon with getThumbnail, then adds the checkbox and resizes the table row to fit.
 * getTableCellEditorComponent stores the edited wrapper for getCellEditorValue and renders through
 * the same path. Ticking the checkbox records the choice both on the wrapper and in PlugEngine.
 */
package plug.engine.ui.swing.firefoxstyle;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import plug.engine.PlugEngine;
import plug.engine.PlugEngineException;
import plug.engine.Pluggable;
import plug.engine.ui.swing.Messages;
import plug.engine.ui.swing.PluggableWrapper;

public class UpdateCellRenderer extends AbstractCellEditor implements TableCellRenderer, TableCellEditor {

	/**
	 * A new panel, checkbox and listener are built on every call, so nothing from an earlier row
	 * carries over; the wrapper passed as value holds the checked state between calls.
	 */
	public Component getTableCellRendererComponent(final JTable table, Object value, final boolean isSelected, boolean hasFocus, int row, int column) {
		final Pluggable plugin = ((PluggableWrapper) value).getPluggable();
		
		// Selected rows grow to 150 pixels to show more of the description, while other rows stay
		// at 55.
		final int height = isSelected ? 150 : 55;
		
		JPanel panel = createPanel(table, plugin, isSelected, height, plugin.getDescription() == null ? "" : plugin.getDescription());
		
		
		JPanel rightPanel = new JPanel(new BorderLayout(), true);
		rightPanel.setOpaque(false);
		JCheckBox checkBox = new JCheckBox(Messages.getString("UpdateCellRenderer.4")); //$NON-NLS-1$
		// The checkbox responds only on the selected row; the dialog selects a row before editing
		// it, so in the editor the checkbox is enabled.
		checkBox.setEnabled(isSelected);
		checkBox.setMargin(new Insets(0, 5, 0, 0));
		checkBox.setSelected(((PluggableWrapper) value).isSelected());
		checkBox.setOpaque(false);
		checkBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				((PluggableWrapper) value).setSelected(e.getStateChange() == ItemEvent.SELECTED);
				
				try {
					// A failure here is only printed; the wrapper and the checkbox keep the new
					// state.
					PlugEngine.getInstance().setUpdateEnabled(plugin, e.getStateChange() == ItemEvent.SELECTED);
				} catch (PlugEngineException e1) {
					e1.printStackTrace();
				}
			}
		});
		rightPanel.add(checkBox, BorderLayout.NORTH);
		panel.add(rightPanel, BorderLayout.EAST);
		
		
		// The height is set only when it differs, because setRowHeight makes the table lay out and
		// repaint again, which would repeat on every render.
		if (table.getRowHeight(row) != height) {
			table.setRowHeight(row, height);
		}
		// Only the height matters here: the table stretches the cell to the column width, and the
		// height keeps the panel matching the row.
		panel.setPreferredSize(new Dimension(50, height));
		
		return panel;
	}
	
	/**
	 * Builds the row without its controls: icon thumbnail, bold name, grey version and the text.
	 */
	protected static JPanel createPanel(final JTable table, Pluggable plugin, final boolean isSelected, final int height, String text) {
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
				
				g2d.setColor(new Color(127, 157, 185));
				float[] dash = {1f};
				// A dash array of {1f} alternates one pixel drawn and one skipped, giving a dotted
				// line.
				g2d.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0f));
				g2d.drawLine(0, height-1, table.getWidth(), height-1);
				// Restores a solid stroke so later drawing with this graphics is not dotted.
				g2d.setStroke(new BasicStroke());
			}
		};
		
		panel.setBorder(new EmptyBorder(5,5,5,5));
		panel.setLayout(new BorderLayout(5, 0));
		JLabel icon = new JLabel();
		icon.setVerticalAlignment(SwingConstants.TOP);
		icon.setPreferredSize(new Dimension(50, height));
		if (plugin.getIcon() != null) {
			// The longer side of the icon is scaled to 40 pixels, inside the 50-pixel-wide area
			// reserved for the icon.
			ImageIcon img = new ImageIcon(getThumbnail(plugin.getIcon(), 40));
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
		// Derived from the bold name font and set back to plain, so name and version share size
		// and family.
		version.setFont(name.getFont().deriveFont(Font.PLAIN));
		version.setForeground(Color.GRAY);
		upPanel.add(name, BorderLayout.WEST);
		upPanel.add(version, BorderLayout.EAST);
		middlePanel.add(upPanel, BorderLayout.NORTH);

		JTextArea description = new JTextArea(text);
		description.setOpaque(false);
		description.setEditable(false);
		description.setLineWrap(true);
		description.setFont(name.getFont().deriveFont(Font.PLAIN));
		middlePanel.add(description, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Set by getTableCellEditorComponent; it is null until the first edit.
	 */
	private PluggableWrapper wrapper;


	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		wrapper = (PluggableWrapper) value;
		// isSelected is also passed as hasFocus; the renderer ignores focus, so only selection
		// affects the look.
		return getTableCellRendererComponent(table, value, isSelected, isSelected, row, column);
	}

	
	public Object getCellEditorValue() {
		return wrapper;
	}

	@Override
	public boolean isCellEditable(EventObject anEvent) {
		// Every event starts editing, so a single click reaches the checkbox, or the plugin row's buttons.
		return true;
	}

	/**
	 * Scales the longer side to size and keeps the aspect ratio: an 80x40 image with size 40 has
	 * ratio 2.0 and becomes 40x20, and a square image takes the else branch and becomes size by
	 * size.
	 */
	protected static BufferedImage getThumbnail(BufferedImage image, int size) {
		int width = image.getWidth();
		int height = image.getHeight();
		
		if (width > height) {
			float ratio = ((float) width) / height;
			width = size;
			height = (int) (size / ratio);
		}
		else {
			float ratio = ((float) height) / width;
			height = size;
			width = (int) (size / ratio);
		}
		
		GraphicsConfiguration conf = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
		// Matching the default screen configuration and the source transparency keeps any alpha
		// and lets the thumbnail draw without conversion.
		BufferedImage thumbnail = conf.createCompatibleImage(width, height, image.getTransparency());
		Graphics2D g2 = thumbnail.createGraphics();
		// Bilinear interpolation smooths the reduced image.
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(image, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), null);
		g2.dispose();
		return thumbnail;
	}

}
