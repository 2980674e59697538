/*
 * Holds one Pluggable together with a mutable selected flag; the flag starts true, so a new
 * wrapper counts as selected until setSelected(false) is called.
 */
package plug.engine.ui.swing;

import plug.engine.Pluggable;

public class PluggableWrapper {

    private Pluggable plugin;

    private boolean isSelected = true;

    public PluggableWrapper(Pluggable plugin) {
        this.plugin = plugin;
    }

    public Pluggable getPluggable() {
        return this.plugin;
    }

    public boolean isSelected() {
        return this.isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

}
