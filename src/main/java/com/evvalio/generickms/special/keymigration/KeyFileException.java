/*
 * Checked exception with a message and an optional cause, raised when key-file handling fails.
 */
package com.evvalio.generickms.special.keymigration;

public class KeyFileException extends Exception {

	public KeyFileException(String message) {
		super(message);
	}

	public KeyFileException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
