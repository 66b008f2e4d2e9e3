package com.evvalio.generickms;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A panel that provides facilities for hexadecimal editing of a fixed number of bytes.
 * <p/>
 * Registered listeners receive 'dataCompleted' callbacks, containing whether or not this
 * panel is complete, whenever the content of any of its fields changes.
 * 
 */
public class HexBytePanel extends JPanel {

    /**
     * Fixes the length of both component arrays and of every array returned by getBytes. Zero
     * gives an empty panel; a negative value fails when the arrays are created.
     */
    private final int num_bytes;

    private final java.util.List<HexBytePanelCompletionListener> listeners = new ArrayList<HexBytePanelCompletionListener>();
    private final JLabel[] oxLabels;
    private final HexTextField[] hexByteTextField;
    /**
     * Kept separately from the panel's own Component state, which setEnabled never changes. It
     * starts false, so isEnabled reports false until setEnabled is first called, even though the
     * fields start enabled.
     */
    private boolean enabled;

    /**
     * Creates a new instance that is able to store/display a fixed number of bytes.
     * For example, with a bytesRequired value of 2, the panel will display:
     * <code>0x [field ] 0x [field ]</code> where [field ] are the hexadecimal string
     * representation of 2 bytes.
     *
     * @param bytesRequired how many fixed bytes, at least 0.
     */
    public HexBytePanel(int bytesRequired) {
        super(new GridBagLayout());
        num_bytes = bytesRequired;
        hexByteTextField = new HexTextField[num_bytes];
        oxLabels = new JLabel[num_bytes];
        // Label column: no extra width and no fill.
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                        GridBagConstraints.NONE,
                                                        new Insets(0, 0, 0, 2),
                                                        0, 0);
        // Field column: weight 1.0 with horizontal fill, so the fields share any spare width
        // between them.
        GridBagConstraints gbc1 = new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                         GridBagConstraints.HORIZONTAL,
                                                         new Insets(0, 0, 0, 2),
                                                         0, 0);
        for (int b = 0; b < num_bytes; b++) {
            oxLabels[b] = new JLabel("0x");
            add(oxLabels[b], gbc);
            hexByteTextField[b] = new HexTextField(2);
            hexByteTextField[b].setHorizontalAlignment(SwingConstants.RIGHT);
            hexByteTextField[b].setPreferredSize(new Dimension(21, 21));
            // Listeners are notified on every insert, remove or attribute change, not only when
            // completeness flips.
            hexByteTextField[b].getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    //Alert listeners
                    fireHexByteCompletionEvent();
                    // Only inserts move focus onward; deletions leave focus in place so a digit
                    // can be corrected.
                    updateFocus(e);
                }

                public void removeUpdate(DocumentEvent e) {
                    //Alert listeners
                    fireHexByteCompletionEvent();
                }

                public void changedUpdate(DocumentEvent e) {
                    //Alert listeners
                    fireHexByteCompletionEvent();
                }
            });
            add(hexByteTextField[b], gbc1);
            // Each byte takes two grid columns. Byte b has its label at column 2b and its field at
            // 2b+1, so byte 1 uses columns 2 and 3.
            gbc.gridx = gbc.gridx + 2;
            gbc1.gridx = gbc1.gridx + 2;

        }
    }

    /**
     * Register a callback to receive notification of completion status changes
     * within the 'to be entered' data fields in this panel.
     * <p/>
     * Registering the same listener multiple times will result in multiple
     * callbacks being called back.  So be careful!
     *
     * @param listener the listener interface to callback to when status changes.
     */
    public void addHexBytePanelCompeltionListener(HexBytePanelCompletionListener listener) {
        listeners.add(listener);
    }

    /**
     * Return a byte array representing the complete contents of the hexadecimal fields.
     * This array will always contain the same number of elements as the specified number
     * of bytes for this panel instance.
     * Any empty field gives a zero byte at its position.
     *
     * @return a byte array of bytesRequired bytes with any missing bytes set to zero.
     */
    public byte[] getBytes() {
        byte[] returnBytes = new byte[num_bytes];
        for (int b = 0; b < num_bytes; b++) {
            //An empty hexByteTextField contains an empty byte array
            //in which case, we'll just use zero as the byte value.
            byte[] bytesValue = hexByteTextField[b].getValue();
            // An empty field and a field holding 00 both give 0 here; use isEmpty or isComplete to
            // tell them apart.
            returnBytes[b] = (bytesValue.length == 0) ? 0 : bytesValue[0];
        }
        return returnBytes;
    }

    public void setBytes(byte[] data) {
        String byteStr;
        // Fills at most min(num_bytes, data.length) fields. Extra data is ignored, and fields past
        // the end of data keep their previous text.
        for (int b = 0; b < num_bytes && b < data.length; b++) {
            // Masking stops sign extension, so (byte) 0xFF becomes "ff" rather than "ffffffff".
            // Output is lower case and padded to two digits: 10 becomes "0a".
            int value = data[b] & 0xFF;
            byteStr = ((value < 16) ? "0" : "") + Integer.toHexString(value);
            hexByteTextField[b].setText(byteStr);
        }
    }

    /**
     * Returns the String value of bytes in this hexadecimal panel.
     * For example, with a bytesRequired (constructor) value of 2, and the fields having
     * values of <code>FF</code> and <code>0</code> respectively, toString will return:
     * "0xFF 0x00 ".  Note the zero prepending that is forced on to any field that has
     * a single digit.
     *
     * @return each byte formatted as a value prefixed with 0x in a single string,
     *         with a space following each byte.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(num_bytes * 3);

        for (int b = 0; b < num_bytes; b++) {
            String hexStr = hexByteTextField[b].getText();
            // Pads one-digit fields only. An empty field appends "0x" followed by the space and no
            // digits.
            sb.append("0x").append(hexStr.length() == 1 ? "0" : "");
            sb.append(hexStr);
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Return true if this hexadecimal panel is complete with respect to its defined size.
     * That is to say; every field contains more than one character.
     *
     * @return if each field is filled in with a byte value.
     */
    public boolean isComplete() {
        int completeCount = 0;
        for (HexTextField tf : hexByteTextField) {
            // A one-digit field does not count. With zero bytes, isComplete and isEmpty are both
            // true.
            if (tf.getText().length() > 1)
                completeCount++;
        }
        return (completeCount == num_bytes);
    }

    /**
     * Return true if this hexadecimal panel has no data.
     *
     * @return true if there is no data in this panel.
     */
    public boolean isEmpty() {
        int emptyCount = 0;
        for (HexTextField tf : hexByteTextField) {
            if (tf.getText().length() == 0)
                emptyCount++;
        }
        return (emptyCount == num_bytes);
    }

    /**
     * Override the method to always set the controls enabled state to be that of
     * the argument.  This will ensure that any component within this panel will
     * take on the same enabled.  This is quite useful for example:  disabling an
     * entire panel.
     *
     * @param state enable/disable the contained components.
     * @see #isEnabled()
     */
    public void setEnabled(boolean state) {
        for (int b = 0; b < num_bytes; b++) {
            hexByteTextField[b].setEnabled(state);
            oxLabels[b].setEnabled(state);
        }
        this.enabled = state;
    }

    /**
     * Return the enabled state of the contained components.
     *
     * @return return the enabled state of the contained components.
     * @see #setEnabled(boolean)
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Clear all contained data from this panel.
     */
    public void clearData() {
        for (int b = 0; b < num_bytes; b++) {
            // Each clear of a non-empty field fires removeUpdate, so listeners get a
            // dataCompleted(false) call per field cleared.
            hexByteTextField[b].setText(null);
        }
    }

    private void fireHexByteCompletionEvent() {
        for (HexBytePanelCompletionListener listener : listeners) {
            // Completeness is recomputed for each listener on every keystroke.
            listener.dataCompleted(isComplete());
        }
    }

    private void updateFocus(DocumentEvent e) {
        // The last field has no next field to advance to. That is why it is excluded here and why
        // the loop stops one short of num_bytes.
        if (hexByteTextField[num_bytes - 1].getDocument() != e.getDocument()) {
            JTextField currentComponent = null;
            for (int i = 0; i < num_bytes - 1 && currentComponent == null; i++) {
                if (hexByteTextField[i].getDocument() == e.getDocument()) {
                    currentComponent = hexByteTextField[i];
                }
            }
            // Advances only once the field holds exactly two characters.
            if (currentComponent != null && currentComponent.getText().length() == 2) {
                currentComponent.transferFocus();
            }
        }
    }
}
