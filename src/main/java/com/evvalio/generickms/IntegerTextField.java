package com.evvalio.generickms;

import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

/**
 * A text field backed by a NumberFormatDocument, whose rules decide what text is accepted.
 */
public class IntegerTextField extends JTextField
{
	private NumberFormatDocument nfd;

	public IntegerTextField()
	{
		super();

		nfd = new NumberFormatDocument();

		setDocument(nfd);
	}

	/**
	 * Get the value as an int.
	 * @return The value as an int.
	 */

	public int getValue()
	{
		// Empty or unparsable text yields 0, so 0 cannot be told apart from no entry.
		int retValue = 0;

		if (getText().length() > 0){
			try
			{
				retValue = Integer.parseInt(getText());
			}
			catch (NumberFormatException nfEx)
			{
				// Do nothing
			}
		}

		return retValue;
	}

	/**
	 * Gets the value of this field as an unsigned 32 bit number.
	 * @return	This value of this text field as a long
	 */
	public long get32BitValue()
	{
		// A long holds unsigned 32-bit values such as 4294967295, which parseInt would reject.
		// Unparsable text yields 0.
		long retValue = 0;

		if (getText().length() > 0){
			try
			{
				retValue = Long.parseLong(getText());
			}
			catch (NumberFormatException nfEx)
			{
				// Do nothing
			}
		}

		return retValue;
	}

	public void setRange(int min, int max)
		throws BadIntegerFieldRangeException
	{
		nfd.setRange(min, max);
	}

	/**
	 * Sets this text field to the mode for holding a 32 bit unsigned number.
	 */
	public void set32BitMode(boolean on)
	{
		nfd.set32BitMode(on);
	}

	/**
	 * Listeners attach to the number document installed by the constructor.
	 */
	public void addDocumentListener(DocumentListener dl)
	{
		nfd.addDocumentListener(dl);
	}
}
