/*
 * Checked exception for key table failures, with an optional message.
 */
package com.evvalio.generickms;

public class KeyTableException extends Exception
{
	public KeyTableException()
	{
		super();
	}

	public KeyTableException(String message)
	{
		super(message);
	}
}
