package com.evvalio.generickms;

/**
 * Thrown when a KMS file name fails to parse or the file does not exist. Only this package can
 * create it.
 */
public class KmsFileNameException extends Exception {

	/**
	 * @param message the detail message
	 */
	KmsFileNameException(String message) {
		super(message);
	}
}
