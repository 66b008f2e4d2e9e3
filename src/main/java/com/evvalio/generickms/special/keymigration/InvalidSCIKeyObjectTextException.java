/*
 * Checked exception whose message explains why key object text was rejected.
 */
package com.evvalio.generickms.special.keymigration;

public class InvalidSCIKeyObjectTextException extends Exception
{
	public InvalidSCIKeyObjectTextException(String strWhy)
	{
		super(strWhy);
	}
}
