import plug.engine.PlugEngine;

/**
 * The host program's part: starts the engine, opens the PluginDialog of the style given as the
 * first argument (apple or firefox) and exits when the dialog closes.
 */
public class Example {

    public static void main(String[] args) {
        PlugEngine.getInstance();
        if (args.length > 0 && args[0].equals("firefox")) {
            plug.engine.ui.swing.firefoxstyle.PluginDialog.showDialog();
        } else {
            plug.engine.ui.swing.applestyle.PluginDialog.showDialog();
        }
        System.exit(0);
    }

}
