package plug.engine.ui.swing;

import java.util.ResourceBundle;

/**
 * The dialogs' texts, read from the bundle messages.properties beside this class.
 */
public class Messages {

    private static final String BUNDLE_NAME = "plug.engine.ui.swing.messages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    /**
     * Returns the text of the key; a key missing from the bundle throws MissingResourceException.
     */
    public static String getString(String key) {
        return RESOURCE_BUNDLE.getString(key);
    }

}
