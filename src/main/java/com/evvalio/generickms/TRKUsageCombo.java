/*
 * A usage combo that holds only TRK and ignores index changes, so its selected usage stays TRK.
 */
package com.evvalio.generickms;

import com.evvalio.securecrypto.Usage;

import javax.swing.JComboBox;

public class TRKUsageCombo extends JComboBox implements UsageSelector {

    private boolean TRKShowing;
    private boolean KDKShowing = true;

    public TRKUsageCombo() {
        addItem(Usage.TRK);
    }

    public Usage getSelectedUsage() {
        return (Usage) getSelectedItem();
    }

    /**
     * Does nothing, so TRK is never hidden.
     */
    public void showTRK(boolean show) {
    }

    public void setSelectedIndex(int index) {
        // don't set the index
    }
}
