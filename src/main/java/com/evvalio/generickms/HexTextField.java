package com.evvalio.generickms;

import com.evvalio.common.utilities.ByteArrayUtilities;

import java.awt.Toolkit;
import java.math.BigInteger;
import java.util.Arrays;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text field that accepts only hex digits, at most maximumDigits of them; anything else is refused
 * with a beep.
 */
public class HexTextField extends JTextField {

	private final int maximumDigits;
	
	
	public HexTextField(final int maxDigits) {
		super();
		maximumDigits = maxDigits;
		setDocument(new PlainDocument() {

			@Override
			public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
				
				if(text != null) {
					try {
						String testString;
						int len = getLength();
						// The candidate is the current text with the new text appended, checked as
						// a whole.
						if(len == 0) {
							testString = text;
						} else if(len > 0 && len < maximumDigits) {
							testString = getText(0, len) + text;
						} else {
							throw new NumberFormatException("Not a byte");
						}
						// Used only to validate: the constructor throws NumberFormatException on
						// any non-hex character but a leading sign, refused below, and the value is
						// discarded.
						new BigInteger(testString, 16);
						if(Character.digit(testString.charAt(0), 16) < 0) {
							throw new NumberFormatException("Not a hex digit");
						}
						if(testString.length() > maximumDigits) {
							throw new NumberFormatException("String too large to paste in");
						}
						super.insertString(offset, text, attributes);
					} catch(NumberFormatException x) {
						Toolkit.getDefaultToolkit().beep();
					}
				}
			}
		});
	}	
	
	
	//
	// Returns a byte array representing the value
	// entered in this text field
	//
	public byte[] getValue() {
		return ByteArrayUtilities.byteify_nospaces(getHexifiedValue());
	}
	
	//
	// Returns a hex-string value padded to maximum digits
	// (right justified)
	//
	public String getHexifiedValue() {
		String hex = getText();
		// Left-pads with zeros to full width, e.g. maximumDigits 6 and text "1F" give "00001F".
		char[] paddingChars = new char[maximumDigits-hex.length()];
		Arrays.fill(paddingChars,'0');
		return new String(paddingChars) + hex;
	}
}
