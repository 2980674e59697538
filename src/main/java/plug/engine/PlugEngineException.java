/*
 * Checked exception for plug engine failures, carrying an optional message and cause; the dialog
 * catches it around engine calls.
 */
package plug.engine;

public class PlugEngineException extends Exception {

    public PlugEngineException() {}

    public PlugEngineException(String message, Throwable cause) {
        super(message, cause);
    }

    public PlugEngineException(String message) {
        super(message);
    }

    public PlugEngineException(Throwable cause) {
        super(cause);
    }

}
