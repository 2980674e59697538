/*
 * Shows a modal dialog that lists the engine's visible pluggables in a one-column table, each
 * wrapped in a PluggableWrapper and drawn and edited by PluginCellRenderer. The add button
 * installs a pluggable from a chosen XML file, starts it and rebuilds the table. The update button
 * opens UpdateDialog only when it has rows. Transfer handlers on the panel, table and bottom panel
 * receive this dialog. The constructor also registers a DownloadMonitor, so engine downloads
 * report progress through a ProgressMonitorInputStream.
 */
package plug.engine.ui.swing.firefoxstyle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.InputStream;
import java.util.EventObject;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;

import plug.engine.PlugEngine;
import plug.engine.PlugEngineException;
import plug.engine.Pluggable;
import plug.engine.ui.swing.Messages;
import plug.engine.ui.swing.PluggableWrapper;
import plug.engine.ui.swing.PluginsTransferHandler;

@SuppressWarnings("serial")
public class PluginDialog extends JDialog {

	/**
	 * Shared by the table and fillModel; fillModel refills this same instance, so the table never
	 * needs a second model.
	 */
	private final DefaultTableModel model;
	private final JTable table;


	/**
	 * static method to show this dialog
	 */
	public static void showDialog() {

		// The dialog is modal, so setVisible does not return until the dialog is closed.
		PluginDialog d =  new PluginDialog(); 
		d.setVisible(true);
	}

	/**
	 * create dialog
	 */
	public PluginDialog() {

		//set title
		setTitle(Messages.getString("PluginDialog.1"));

		//set modal
		setModal(true);

		//set default close operation
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		//create model
		model = new DefaultTableModel() {

			// Every column reports PluggableWrapper, so the table uses the renderer and editor
			// registered for that class.
			public Class<?> getColumnClass(int columnIndex) {
				return PluggableWrapper.class;
			}

		};

		fillModel();

		//create table
		table = new JTable(model) {

			// Selects the row before editing starts, so the row being edited is also the selected
			// row.
			public boolean editCellAt(int row, int column, EventObject e) {

				selectRow(row);

				return super.editCellAt(row, column, e);
			}

			public void selectRow(int row) {
				selectionModel.setSelectionInterval(row, row);
			}
		};
		table.setTableHeader(null);
		table.setShowGrid(false);
		table.setIntercellSpacing(new Dimension(0, 0));
		table.setDefaultRenderer(PluggableWrapper.class, new PluginCellRenderer());
		// The editor is the same class as the renderer, so a cell being edited looks like the
		// rendered cell.
		table.setDefaultEditor(PluggableWrapper.class, new PluginCellRenderer());

		//create table scroller
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.getViewport().setBackground(Color.WHITE);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setPreferredSize(new Dimension(500, 300));
		scrollPane.setBorder(new CompoundBorder(new EmptyBorder(10, 10, 10, 10), new LineBorder(new Color(0x7f9db9))));

		//create bottom panel
		JPanel bottomPanel = new JPanel(new BorderLayout(), true);
		bottomPanel.setOpaque(false);
		bottomPanel.setBorder(new EmptyBorder(0,10,10,10));

		//add button
		JButton addButton = new JButton(Messages.getString("PluginDialog.3"));
		addButton.setOpaque(false);
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				//create file chooser
				JFileChooser chooser = new JFileChooser();
				chooser.setFileFilter(new FileFilter() {

					public String getDescription() {
						return Messages.getString("PluginDialog.4");
					}

					public boolean accept(File f) {
						// Directories are accepted so the user can move between folders. A file is
						// accepted when its lower-cased name ends in "xml".
						if (f.isDirectory() || f.getName().toLowerCase().endsWith("xml")) //$NON-NLS-1$
							return true;
						return false;
					}
				});

				//show open dialog
				int returnVal = chooser.showOpenDialog(PluginDialog.this);
				// Cancel or an error returns another value, and nothing is installed.
				if(returnVal == JFileChooser.APPROVE_OPTION) {
					try {
						//import pluggable from URI
						Pluggable plugin = PlugEngine.getInstance().installOrUpdate(chooser.getSelectedFile().toURI());
						//start pluggable
						PlugEngine.getInstance().startPluggable(plugin);
						//refresh list
						fillModel();
						table.setModel(model);
					} catch (PlugEngineException e1) {
						e1.printStackTrace();
						JOptionPane.showMessageDialog(table,Messages.getString("PluginDialog.6")+chooser.getSelectedFile().getName(), Messages.getString("PluginDialog.7"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
		});
		bottomPanel.add(addButton, BorderLayout.EAST);

		//update button
		JButton updateButton = new JButton(Messages.getString("PluginDialog.8"));
		updateButton.setOpaque(false);
		updateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				//create new update dialog
				UpdateDialog d = new UpdateDialog();
				// The dialog is only shown when its table has at least one row. Otherwise it is
				// disposed and an information message is shown instead.
				if (d.table.getModel().getRowCount() > 0)
					d.setVisible(true);
				else {
					d.dispose();
					JOptionPane.showMessageDialog(table, Messages.getString("PluginDialog.17")); //$NON-NLS-1$
				}
			}
		});
		bottomPanel.add(updateButton, BorderLayout.WEST);

		//create panel
		JPanel panel = new JPanel(new BorderLayout(), true);
		panel.add(scrollPane, BorderLayout.CENTER);
		panel.add(bottomPanel, BorderLayout.SOUTH);
		// Each component gets its own handler, each holding this dialog, so a drop on any of the
		// three areas is handled.
		panel.setTransferHandler(new PluginsTransferHandler(this));
		table.setTransferHandler(new PluginsTransferHandler(this));
		bottomPanel.setTransferHandler(new PluginsTransferHandler(this));

		//add panel
		getContentPane().add(panel);

		//pack
		pack();

		//set download monitor
		PlugEngine.getInstance().setDownloadMonitor(new DownloadMonitor());
	}

	/**
	 * Clears all rows and columns, then adds one unnamed column with one wrapper per pluggable. An
	 * empty list leaves one column with zero rows.
	 */
	private void fillModel() {
		model.setRowCount(0);
		model.setColumnCount(0);

		List<Pluggable> data = PlugEngine.getInstance().getAllVisiblePluggables();
		PluggableWrapper[] wrappers = new PluggableWrapper[data.size()];
		for(int i=0;i<wrappers.length;i++) {
			wrappers[i] = new PluggableWrapper(data.get(i));
		}
		model.addColumn("", wrappers);
	}

	public void repaint() {
		fillModel();
		// JTable.setModel does nothing when given the model it already holds. Swapping in an empty
		// model first makes the table take up the refilled model again.
		table.setModel(new DefaultTableModel());
		table.setModel(model);
		// Resizes the dialog to fit the refilled table.
		pack();
		super.repaint();
	}

	/**
	 * InputStream decorator to show progress dialog during download
	 *
	 */
	protected class DownloadMonitor implements plug.engine.DownloadMonitor {

		/**
		 * The progress monitor has no parent component, and it shows the wrapped stream's progress
		 * while data is read.
		 */
		public InputStream downloadStart(InputStream inputStream) {
			//wrap decorator around download input stream
			return new ProgressMonitorInputStream(null, Messages.getString("PluginDialog.28"), inputStream); //$NON-NLS-1$
		}
	}
}
