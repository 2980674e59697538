package plug.engine.ui.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler.TransferSupport;

import plug.engine.PlugEngine;
import plug.engine.Pluggable;
import plug.engine.TestPlugins;

/**
 * What the dialog tests share: an empty engine, finding a dialog's parts, dropping files and
 * answering the modal windows that a button opens.
 */
public class Dialogs {

    public static void emptyEngine() throws Exception {
        for (Pluggable plugin : PlugEngine.getInstance().getAllVisiblePluggables()) {
            PlugEngine.getInstance().removePluggable(plugin);
        }
        TestPlugins.EVENTS.clear();
    }

    public static <T> T find(Component root, Class<T> type, Predicate<T> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                T found = find(child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Drops the files on the component through its transfer handler.
     */
    public static boolean drop(JComponent target, File... files) {
        final List<File> list = Arrays.asList(files);
        Transferable transferable = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { DataFlavor.javaFileListFlavor };
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) {
                return list;
            }
        };
        return target.getTransferHandler().importData(new TransferSupport(target, transferable));
    }

    /**
     * Waits, on a thread of its own, for a shown window holding a component of the type, and hands
     * it to the action on the event thread. It waits a little more first: an option pane resets its
     * value by an event that showing the window posts.
     */
    public static <T> void whenShown(Class<T> type, Consumer<T> action) {
        Thread thread = new Thread(() -> {
            try {
                for (int i = 0; i < 200; i++) {
                    for (Window window : Window.getWindows()) {
                        T found = window.isShowing() ? find(window, type, t -> true) : null;
                        if (found != null) {
                            Thread.sleep(200);
                            SwingUtilities.invokeLater(() -> action.accept(found));
                            return;
                        }
                    }
                    Thread.sleep(50);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Clicks the button on the event thread, as a user does, and waits until the window has closed;
     * true when no download ran on the event thread, which would have kept the window from painting.
     */
    public static boolean clickAndWaitClosed(AbstractButton button, Window window) throws Exception {
        boolean[] onEventThread = new boolean[1];
        PlugEngine.getInstance().setDownloadMonitor(in -> {
            onEventThread[0] |= SwingUtilities.isEventDispatchThread();
            return in;
        });
        SwingUtilities.invokeAndWait(button::doClick);
        for (int i = 0; i < 200 && window.isDisplayable(); i++) {
            Thread.sleep(50);
        }
        return !onEventThread[0];
    }

    /**
     * Clicks the button and answers the option pane that it opens with the value; returns the
     * pane's message.
     */
    public static String clickAndAnswer(AbstractButton button, Object value) {
        String[] message = new String[1];
        whenShown(JOptionPane.class, pane -> {
            message[0] = pane.getMessage().toString();
            pane.setValue(value);
        });
        button.doClick();
        return message[0];
    }

}
