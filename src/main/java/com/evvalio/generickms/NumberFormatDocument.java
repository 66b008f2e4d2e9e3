package com.evvalio.generickms;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * This class intercepts character input in a text field and
 * has two modes of operation: 
 * <ul><li> If the 32 bit mode is set, the entry will
 * have to comply with a valid 32 bit unsigned value.
 * <li>If a ranged integer value is set, the entry will
 * have to comply with a `sane' integer within the range.
 * </ul>
 */
class NumberFormatDocument extends PlainDocument{

	/* Unsigned max value 
	 * as seen by java.lang.Long
	 */
	private static final long MAX32BITVALUE = 0xFFFFFFFFL;

	FieldRange valueRange;
	boolean mode32Bit;

	public void setRange(int min, int max) throws BadIntegerFieldRangeException{
		valueRange = new FieldRange(min, max);
	}

	public void set32BitMode(boolean on){
		mode32Bit = on;
	}

	public void insertString(
		int offs, 
		String str, 
		AttributeSet a) throws BadLocationException{
		// A null insert is ignored.
		if(null == str) return;

		try{
			String testString = null;
			int len = getLength();
			if(len > 0)
				testString = getText(0, offs)+str+getText(offs, len-offs);
			else
				testString = str;
			// In 32-bit mode the integer range is ignored.
			if(!mode32Bit){
				// Non-digits and values outside the int range fail parsing and only cause a beep.
				int newValue = Integer.parseInt(testString);
				if(valueRange != null){
					if(newValue>=valueRange.getMin() 
						&& newValue<=valueRange.getMax())
						super.insertString(offs, str, a);
					else
						Toolkit.getDefaultToolkit().beep();
				}
				else
					super.insertString(offs, str, a);
			}
			else{
				long newValue = Long.parseLong(testString);
				// The value is parsed as a long so that the unsigned maximum 4294967295
				// (0xFFFFFFFF) can be entered.
				if(newValue <= MAX32BITVALUE)
					super.insertString(offs, str, a);
				else
					Toolkit.getDefaultToolkit().beep();					
			}
		}
		catch(NumberFormatException nfEx){
			Toolkit.getDefaultToolkit().beep();
		}
	}
	
	class FieldRange{
		
		private int min;
		private int max;
		
		public FieldRange(int min, int max) throws BadIntegerFieldRangeException{
			// min must be strictly less than max. Equal bounds are rejected.
			if(min<max){
				this.min = min;
				this.max = max;
			}
			else
				throw new BadIntegerFieldRangeException(min,max);
		}
		
		public int getMin(){
			return min;
		}
		
		public int getMax(){
			return max;
		}
		
	}
}
