/*
 * Asks PlugEngine for available updates, lists them in a one-column table and installs the ones
 * the user ticks. showDialog builds the dialog, whose constructor runs the update check, and shows
 * it modally only if the check returned at least one plugin. Each row is a PluggableWrapper drawn
 * and edited by UpdateCellRenderer, whose checkbox sets the wrapper's selected flag. The update
 * button's thread later reads those same wrapper objects, installs each selected one and closes
 * the dialog.
 */
package plug.engine.ui.swing.firefoxstyle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableModel;

import plug.engine.PlugEngine;
import plug.engine.PlugEngineException;
import plug.engine.Pluggable;
import plug.engine.ui.swing.Messages;
import plug.engine.ui.swing.PluggableWrapper;

public class UpdateDialog extends JDialog {
	
	protected JTable table;
	
	public static void showDialog() {
		UpdateDialog dialog = new UpdateDialog();
		// An empty result means there is nothing to update, so the dialog is released without
		// appearing; otherwise setVisible blocks until the modal dialog closes.
		if (dialog.table.getModel().getRowCount() > 0) {
			dialog.setVisible(true);
		}
		else {
			dialog.dispose();
		}
	}

	public UpdateDialog() {
		setTitle(Messages.getString("UpdateDialog.1")); //$NON-NLS-1$
		setModal(true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		DefaultTableModel model = new DefaultTableModel() {
			@Override
			public Class<?> getColumnClass(int columnIndex) {
				return PluggableWrapper.class;
			}
		};

		// The check runs while the dialog is built, before anything is visible.
		List<Pluggable> data = PlugEngine.getInstance().checkForUpdates();
		
		PluggableWrapper[] wrappers = new PluggableWrapper[data.size()];
		for (int i = 0; i < wrappers.length; i++) {
			wrappers[i] = new PluggableWrapper(data.get(i));
		}
		// The model holds the same wrapper objects as this array, so ticks made in the editor are
		// seen by the install loop.
		model.addColumn("", wrappers); //$NON-NLS-1$
		
		table = new JTable(model) {
			@Override
			public boolean editCellAt(int row, int column, EventObject e) {
				// Selecting the row before editing makes the editor render it expanded, with its
				// checkbox enabled.
				selectRow(row);
				return super.editCellAt(row, column, e);
			}
			public void selectRow(int row) {
				selectionModel.setSelectionInterval(row, row);
			}
		};
		// With no header, grid or spacing, the rows read as one continuous list divided only by
		// their own dotted separators.
		table.setTableHeader(null);
		table.setShowGrid(false);
		table.setIntercellSpacing(new Dimension(0,0));
		
		table.setDefaultRenderer(PluggableWrapper.class, new UpdateCellRenderer());
		// Separate instances keep the wrapper stored by the editor apart from the renderer.
		table.setDefaultEditor(PluggableWrapper.class, new UpdateCellRenderer());
		
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.getViewport().setBackground(Color.WHITE);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setPreferredSize(new Dimension(500, 300));
		scrollPane.setBorder(new CompoundBorder(new EmptyBorder(10,10,10,10), new LineBorder(new Color(127, 157, 185))));
		
		JPanel bottomPanel = new JPanel(new BorderLayout(), true);
		bottomPanel.setOpaque(false);
		bottomPanel.setBorder(new EmptyBorder(0,10,10,10));
		JButton updateButton = new JButton(Messages.getString("UpdateDialog.3")); //$NON-NLS-1$
		updateButton.setOpaque(false);
		updateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Disabling the button stops a second click from starting another install thread.
				updateButton.setEnabled(false);
				updateButton.setText(Messages.getString("UpdateDialog.7")); //$NON-NLS-1$
				// Downloads on a thread of its own, so the dialog and the progress monitor still paint.
				new Thread() {
					public void run() {
						for (PluggableWrapper wrapper : wrappers) {
							if (wrapper.isSelected()) {
								try {
									PlugEngine.getInstance().installOrUpdate(wrapper.getPluggable().getURI());
								} catch (PlugEngineException e1) {
									e1.printStackTrace();
							
									// Each failed plugin gets its own error message, then the loop
									// goes on with the next one.
									JOptionPane.showMessageDialog(table, Messages.getString("UpdateDialog.8") + wrapper.getPluggable().getName(), Messages.getString("UpdateDialog.9"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
								}
							}
						}
				
						// Closes the dialog once every selected plugin has been tried, even if
						// some failed, which ends the modal wait in showDialog.
						dispose();
					}
				}.start();
			}
		});
		bottomPanel.add(updateButton, BorderLayout.EAST);
		
		JPanel panel = new JPanel(new BorderLayout(), true);
		panel.add(scrollPane, BorderLayout.CENTER);
		panel.add(bottomPanel, BorderLayout.SOUTH);
		getContentPane().add(panel);
		
		pack();
	}

}
