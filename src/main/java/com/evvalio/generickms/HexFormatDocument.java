package com.evvalio.generickms;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Document filtering for formatting field with hexadecimal characters
 *
 */
public class HexFormatDocument extends PlainDocument {

    /**
     * Zero or negative means no length limit.
     */
    private int maxLength = 0;

    public void insertString(int offs, String str, AttributeSet attributes) throws BadLocationException {
        // A null insert is ignored silently, without a beep.
        if (str != null) {
            // Here we check the validity of the content that is going to
            // be inserted
            // If the addition is not valid (HEX format and/or maximum length exceeded) then the entire
            // insert operation is ignored (and a system beep generated)
            // It's either all or nothing in this case.
            boolean success = false;
            try {
                if (maxLength <= 0 || (getLength() + str.length() <= maxLength)) {
                    // Each character is parsed on its own, so signs such as "-" are rejected. A
                    // whole-string parse would accept "-1" and overflow on long input.
                    for (int i = 0; i < str.length() - 1; i++) {
                        Integer.parseInt(str.substring(i, i + 1), 16);
                    }
                    //The last character is parsed separately
                    Integer.parseInt(str.substring(str.length() - 1), 16);

                    // Reached only when every character is hex and the length fits, so a mixed
                    // paste such as "A5G" inserts nothing.
                    super.insertString(offs, str, attributes);
                    success = true;
                }
            } catch (NumberFormatException nfEx) {
            }
            if (!success) {
                java.awt.Toolkit.getDefaultToolkit().beep();
            }
        }
    }

    /**
     * Converts the contents of the HexFormatDocument as a single continuous byte stream
     *
     * @return the byte equivalent of the HexFormatDocument's entire content.
     */
    public byte[] getByteData() {
        String editData = null;
        try {
            // getText reads from 0 to getLength(), which is always in range. editData is null only
            // if it throws, and the method then returns null. An empty document gives an empty
            // array.
            editData = getText(0, getLength());
        } catch (BadLocationException blX) {
        }
        byte[] byteData;
        if (editData != null) {
            int dataLen = editData.length();
            // This is ceil(dataLen / 2): the IEEE remainder of an odd length is +1 or -1, and its
            // absolute value adds the extra byte. Five characters give 2 + 1 = 3 bytes.
            byteData = new byte[dataLen / 2 + (int) Math.abs(Math.IEEEremainder(dataLen, 2))];
            //Step through the data two characters at a time - with an odd length the last
            //byte only has one character, which becomes its high nibble
            boolean setHiByte = true;
            byte hiByte = 0, val = 0;
            int outIndex = 0;
            for (int index = 0; index < dataLen; index++) {
                byte nibble;
                if (index == dataLen - 1) {
                    nibble = (byte) Integer.parseInt(editData.substring(index), 16);
                } else {
                    nibble = (byte) Integer.parseInt(editData.substring(index, index + 1), 16);
                }
                if (setHiByte) {
                    hiByte = nibble;
                    setHiByte = false;
                } else {
                    // "A5" gives 0xA0 | 0x05 = 0xA5, stored as (byte) -91. The mask drops bits
                    // shifted out of the byte.
                    val = (byte) ((hiByte << 4) & 0xFF | nibble);
                    byteData[outIndex++] = val;
                    setHiByte = true;
                }
            }
            // A trailing odd digit fills the high nibble and the low nibble is zero, so "ABC"
            // gives AB C0.
            if (!setHiByte) {
                val = (byte) ((hiByte << 4) & 0xFF);
                byteData[outIndex++] = val;
            }
        } else {
            byteData = null;
        }
        return byteData;
    }

    /**
     * Set the maximum length for this document.
     * For example, if this document is intended to be only 2 characters in length
     * use setMaxLength(2) and future insert operations will only succeed if the current document
     * length + the length of the inserted string is <= 2 characters.
     * Specify 0 (zero) as the length for no restriction on the document length.
     * The default doc length is 0.
     *
     * @param maxLength the new length of this document.
     */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
