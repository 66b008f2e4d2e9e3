/*
 * Base reader for the key file formats: it keeps the raw bytes and a forward-only cursor. Subclass
 * constructors call nextString, nextBytes and nextByte in file order. Each call checks the
 * remaining length, copies the field and advances the cursor. Problems that are not fatal are
 * gathered as newline-separated warnings, and sha1 is shared for hash checks.
 */
package com.evvalio.generickms.multoskeyfiles;

import com.evvalio.generickms.KmsException;

import cryptix.jce.provider.CryptixCrypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import org.apache.log4j.Logger;

/**
 * The base Multos Key File
 */
abstract class MultosKeyFile {
	private static final Logger log = Logger.getLogger(MultosKeyFile.class);
	private static final Provider provider = new CryptixCrypto();


	private final StringBuffer warningBuff = new StringBuffer();

	private final byte[] fileContents;
	/**
	 * Index of the next unread byte; it starts at 0 and only ever increases.
	 */
	private int pos;


	protected MultosKeyFile(byte[] fileContents) {
		this.fileContents = fileContents;
		pos = 0;
	}


	public boolean isWarningsExist() {
		return warningBuff.length() > 0;
	}


	public String getWarnings() {
		return warningBuff.toString();
	}


	protected void addWarning(final String warning) {
		warningBuff.append(warning);
		warningBuff.append('\n');
	}


	/**
	 * Runs after the last field is read; leftover bytes give a warning, not an exception.
	 */
	protected void checkForSpuriousBytes() {
		if (pos < fileContents.length)
			warningBuff.append("There are spurious bytes after the Hash Code field\n");
	}


	protected String nextString(int len, String fieldName) throws KmsException {
		checkBytesLeft(len, fieldName);
		// This String constructor decodes the bytes with the platform default charset.
		final String str = new String(fileContents, pos, len);
		pos += len;
		return str;
	}


	protected byte[] nextBytes(int len, String fieldName) throws KmsException {
		checkBytesLeft(len, fieldName);
		byte[] retVal = new byte[len];
		System.arraycopy(fileContents, pos, retVal, 0, len);
		pos += len;
		return retVal;
	}


	protected byte nextByte(String fieldName) throws KmsException {
		checkBytesLeft(1, fieldName);
		final byte b = fileContents[pos];
		pos++;
		return b;
	}


	/**
	 * SHA-1 is requested from the static provider instance; a missing algorithm is logged and
	 * rethrown as KmsException.
	 */
	protected static byte[] sha1(byte[] message) throws KmsException {
		try {
			return MessageDigest.getInstance("SHA1", provider).digest(message);
		} catch (NoSuchAlgorithmException x) {
			log.warn(x);
			throw new KmsException("Could not perform SHA-1 Hash: " + x.getMessage());
		}
	}


	private void checkBytesLeft(int bytesRequired, String fieldName) throws KmsException {
		// Example: pos 10, 4 bytes wanted, length 13 gives 14 > 13, so it throws before the cursor
		// moves.
		if (pos + bytesRequired > fileContents.length) {
			String msg = "The data came to a premature end whilst parsing the field: " + fieldName;
			log.warn(msg);
			throw new KmsException(msg);
		}
	}

}
