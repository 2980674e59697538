package plug.engine.ui.swing;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.TransferHandler;

import plug.engine.PlugEngine;
import plug.engine.PlugEngineException;
import plug.engine.Pluggable;

/**
 * Installs and starts the plugin descriptor files dropped on a dialog, then refreshes the dialog
 * through its repaint(), which both PluginDialogs override to refill their list from the engine.
 */
@SuppressWarnings("serial")
public class PluginsTransferHandler extends TransferHandler {

    private final Component dialog;

    public PluginsTransferHandler(Component dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean canImport(TransferSupport support) {
        return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
    }

    /**
     * Each file is installed as the add button does; a file that fails shows the add button's error
     * and the other files still install.
     */
    @Override
    @SuppressWarnings("unchecked")
    public boolean importData(TransferSupport support) {
        if (!canImport(support)) {
            return false;
        }
        List<File> files;
        try {
            files = (List<File>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        for (File file : files) {
            try {
                Pluggable plugin = PlugEngine.getInstance().installOrUpdate(file.toURI());
                PlugEngine.getInstance().startPluggable(plugin);
            } catch (PlugEngineException pe) {
                pe.printStackTrace();
                JOptionPane.showMessageDialog(dialog, Messages.getString("PluginDialog.6") + file.getName(), Messages.getString("PluginDialog.7"), JOptionPane.ERROR_MESSAGE);
            }
        }
        dialog.repaint();
        return true;
    }

}
