/*
 * Checked exception that carries only a detail message.
 */
package com.evvalio.generickms;

public class KmsException extends Exception {

	public KmsException(String message) {
		super(message);
	}

}
