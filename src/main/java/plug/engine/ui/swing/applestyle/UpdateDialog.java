package plug.engine.ui.swing.applestyle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.InputStream;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import plug.engine.PlugEngine;
import plug.engine.PlugEngineException;
import plug.engine.Pluggable;
import plug.engine.ui.swing.Messages;

@SuppressWarnings("serial")
public class UpdateDialog extends JDialog {

	protected JList list;

	/**
	 * static method to show this dialog
	 */
	public static void showDialog() {
		// The constructor already queries the engine for updates, so the dialog is shown only when
		// at least one update is listed. Otherwise it is disposed unshown to release its window
		// resources.
		UpdateDialog d = new UpdateDialog();
		if (d.list.getModel().getSize() > 0)
			d.setVisible(true);
		else
			d.dispose();
	}

	/**
	 * create dialog
	 */
	@SuppressWarnings("unchecked")
	public UpdateDialog() {

		//set title
		setTitle(Messages.getString("UpdateDialog.1"));

		//set modal
		setModal(true);

		//set default close operation
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		//create model
		DefaultListModel model = new DefaultListModel();

		//get all updates
		List<Pluggable> data = PlugEngine.getInstance().checkForUpdates();
		for(Pluggable pluggable : data) {
			model.addElement(pluggable);
		}

		//create list
		list = new JList(model);
		// Each list element is a raw Pluggable, so UpdateCellRenderer decides how a row looks.
		list.setCellRenderer(new UpdateCellRenderer());

		//create list scroller
		JScrollPane scrollPane = new JScrollPane(list);
		scrollPane.getViewport().setBackground(Color.WHITE);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		// The horizontal scroll bar is never shown, so this preferred width fixes the width of the
		// list column.
		scrollPane.setPreferredSize(new Dimension(170, 280));
		scrollPane.setBorder(new EmptyBorder(0,0,0,0));

		//create right panel
		final JPanel rightPanel = new JPanel(new BorderLayout(), true);
		rightPanel.setPreferredSize(new Dimension(300, 300));
		rightPanel.setOpaque(true);
		rightPanel.setBackground(Color.WHITE);
		rightPanel.setBorder(new LineBorder(new Color(0xb0b0b0)));

		//create version label
		final JLabel version = new JLabel("");
		version.setFont(version.getFont().deriveFont(Font.BOLD));
		version.setBorder(new EmptyBorder(6,6,0,6));
		rightPanel.add(version, BorderLayout.NORTH);

		//create description text area
		final JTextArea description = new JTextArea("") {
			
			// The image is drawn first and the text second, so the text appears over a background
			// image centred in the area. For example, a 300-wide area and a 100-wide image give x
			// = 150 - 50 = 100.
			protected void paintComponent(Graphics g) {
				//paint the background
				Image img = Toolkit.getDefaultToolkit( ).getImage(getClass( ).getResource("/plugin.jpg"));
				g.drawImage(img, getWidth()/2 - img.getWidth(null)/2, getHeight()/2 - img.getHeight(null)/2, null);
				super.paintComponent(g);
			}
			
		};
		// The font is derived from the version label, so it is the same face as the bold label but
		// plain.
		description.setFont(version.getFont().deriveFont(Font.PLAIN));
		description.setBorder(new EmptyBorder(6,6,6,6));
		// This must stay non-opaque. An opaque text area would fill its background in
		// super.paintComponent and hide the image.
		description.setOpaque(false);
		description.setEditable(false);
		description.setLineWrap(true);
		description.setWrapStyleWord(true);
		rightPanel.add(description, BorderLayout.CENTER);

		//add an auto update check box
		final JCheckBox checkBox = new JCheckBox(Messages.getString("UpdateDialog.5"));
		// The box stays disabled until a list entry is selected, because the listener needs a
		// selected Pluggable.
		checkBox.setEnabled(false);
		checkBox.setOpaque(false);
		checkBox.addItemListener(new ItemListener() {
			// This also fires when setSelected below changes the box for a new selection, which
			// writes that plugin's current flag back to the engine. Failures are only printed.
			public void itemStateChanged(ItemEvent e) {
				try {
					//get pluggable
					Pluggable plugin = (Pluggable) list.getSelectedValue();
					//change update enabled parameter
					PlugEngine.getInstance().setUpdateEnabled(plugin, e.getStateChange()==ItemEvent.SELECTED);
				} catch (PlugEngineException e1) {
					e1.printStackTrace();
				}				
			}
		});
		rightPanel.add(checkBox, BorderLayout.SOUTH);

		//create bottom panel
		JPanel bottomPanel = new JPanel(new BorderLayout(), true);
		bottomPanel.setOpaque(false);
		bottomPanel.setBorder(new EmptyBorder(10,10,0,0));

		//add update all button
		final JButton updateButton = new JButton(Messages.getString("UpdateDialog.6"));
		updateButton.setOpaque(false);
		updateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				//disable button first
				updateButton.setEnabled(false);
				updateButton.setText(Messages.getString("UpdateDialog.7"));

				//download on a thread of its own, so that the dialog and the progress monitor still paint
				new Thread() {
					public void run() {
						//iterate over all pluggables
						for(Pluggable plugin : PlugEngine.getInstance().getAllUpdatablePluggables()) {
							try {
								//import pluggable from URI
								PlugEngine.getInstance().installOrUpdate(plugin.getURI());
							} catch (PlugEngineException e1) {
								e1.printStackTrace();
								JOptionPane.showMessageDialog(list,Messages.getString("UpdateDialog.8")+plugin.getName(), Messages.getString("UpdateDialog.9"), JOptionPane.ERROR_MESSAGE);
							}
						}
						//dispose dialog
						dispose();
					}
				}.start();
			}
		});
		bottomPanel.add(updateButton, BorderLayout.EAST);

		//add list selection listener
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// The selection can become empty, so the else branch clears the panel and disables
				// the box.
				if (list.getSelectedValue()!=null) {
					//fill description and version label
					Pluggable plugin = (Pluggable) list.getSelectedValue();
					// A null version or description is shown as empty text.
					version.setText(plugin.getVersion()==null?"":plugin.getVersion());
					description.setText(plugin.getDescription()==null?"":plugin.getDescription());

					//enable check box and set true if update is enabled for this plugin
					checkBox.setEnabled(true);
					checkBox.setSelected(PlugEngine.getInstance().isUpdateEnabled(plugin));

				} else {
					//clear
					version.setText("");
					description.setText("");

					//disable check box
					checkBox.setEnabled(false);
				}
			}
		});

		//create left panel
		JPanel leftPanel = new JPanel(new BorderLayout(), true);
		leftPanel.setOpaque(true);
		leftPanel.add(scrollPane, BorderLayout.CENTER);
		// The outer empty border leaves a 10-pixel gap to the right panel, and the grey line is
		// drawn inside it.
		leftPanel.setBorder(new CompoundBorder(new EmptyBorder(0,0,0,10), new LineBorder(new Color(0xb0b0b0))));

		//create content panel
		JPanel panel = new JPanel(new BorderLayout(), true);
		panel.setBorder(new EmptyBorder(10,10,10,10));
		panel.add(leftPanel, BorderLayout.WEST);
		panel.add(rightPanel, BorderLayout.CENTER);
		panel.add(bottomPanel, BorderLayout.SOUTH);

		//add panel
		getContentPane().add(panel);

		//pack
		pack();
		
		//set download monitor
		PlugEngine.getInstance().setDownloadMonitor(new DownloadMonitor());
	}

	/**
	 * InputStream decorator to show progress dialog during download
	 *
	 */
	protected class DownloadMonitor implements plug.engine.DownloadMonitor {

		/**
		 * Progress appears only for reads made through the returned stream. The null parent means
		 * the progress dialog has no owner window.
		 */
		public InputStream downloadStart(InputStream inputStream) {
			//wrap decorator around download input stream
			return new ProgressMonitorInputStream(null, Messages.getString("UpdateDialog.14"), inputStream); //$NON-NLS-1$
		}
	}
}
