/*
 * Combo box that offers single, double and triple key sizes, with double selected by default;
 * getSelectedKeySize returns the selected size in bits: 64, 128 or 192.
 */
package com.evvalio.generickms;

import javax.swing.JComboBox;

public class KeyLengthCombo extends JComboBox {
    enum KeySize {
        Single(64), Double(128), Triple(192);

        private final int bitSize;

        KeySize(int bitSize) {
            this.bitSize = bitSize;
        }
    }


    public KeyLengthCombo() {
        addItem(KeySize.Single);
        addItem(KeySize.Double);
        addItem(KeySize.Triple);
        setSelectedItem(KeySize.Double);
    }


    public int getSelectedKeySize() {
        KeySize keySize = (KeySize) getSelectedItem();
        return keySize.bitSize;
    }
}
