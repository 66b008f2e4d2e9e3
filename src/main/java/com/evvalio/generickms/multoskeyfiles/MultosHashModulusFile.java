/*
 * Parses a fixed-layout binary key file and holds its fields for later checking. The constructor
 * reads the fields in order through the base class cursor: a 4-character type code, two one-byte
 * method IDs, an 8-character consignment ID, date, time, a 2-byte hash method ID, a 2-byte
 * big-endian key length, that many key bytes and a 20-byte hash. Header mismatches and trailing
 * bytes only record warnings, while truncated data throws KmsException. validateHash recomputes
 * SHA-1 over method ID, length and key data and compares it with the stored hash.
 */
package com.evvalio.generickms.multoskeyfiles;

import com.evvalio.common.utilities.ByteArrayUtilities;
import com.evvalio.generickms.KmsException;

import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * A Multos Hash Modulus file
 */
public class MultosHashModulusFile extends MultosKeyFile {
	private static final Logger log = Logger.getLogger(MultosHashModulusFile.class);

	private static final String FILE_TYPE_CODE = "HASH";
	private static final byte FILE_PROTECTION_METHOD_ID = 1;
	private static final byte FILE_STRUCTURE_METHOD_ID = 1;
	private static final String CONSIGNMENT_FILE_ID_STARTS_WITH = FILE_TYPE_CODE;


	private final String consignmentFileId;
	private final byte[] date;
	private final byte[] time;
	private final byte[] hashMethodId;
	private final byte[] keyData;
	private final byte[] hash;


	public MultosHashModulusFile(byte[] fileContents) throws KmsException {
		super(fileContents);
		if (log.isDebugEnabled())
			log.debug("Validating Multos Hash Modulus: " + ByteArrayUtilities.stringify_nospaces(fileContents));

		// A wrong code is only a warning, but the 4 bytes are still consumed so every later field
		// stays at its expected offset.
		if (!nextString(4, "File Type Code").equals(FILE_TYPE_CODE))
			addWarning("File Type Code did not equal " + FILE_TYPE_CODE);
		if (nextByte("File Protection Method ID") != FILE_PROTECTION_METHOD_ID)
			addWarning("File Protection Method ID did not equal " + FILE_PROTECTION_METHOD_ID);
		if (nextByte("File Structure Method ID") != FILE_STRUCTURE_METHOD_ID)
			addWarning("File Structure Method ID did not equal " + FILE_STRUCTURE_METHOD_ID);

		consignmentFileId = nextString(8, "Consignment File ID");
		if (!consignmentFileId.startsWith(CONSIGNMENT_FILE_ID_STARTS_WITH))
			addWarning("Consignment File ID does not start with: " + CONSIGNMENT_FILE_ID_STARTS_WITH);

		date = nextBytes(4, "Date");
		time = nextBytes(3, "Time");

		hashMethodId = nextBytes(2, "Hash Method ID");
		byte[] keyLengthBytes = nextBytes(2, "Key Length");
		// The bytes are read big-endian and masked with 0xFF to stop sign extension: 0x01,0x00
		// gives 256, and 0x80,0x00 gives 32768 rather than a negative value.
		int keyLength = ((keyLengthBytes[0] & 0xFF) << 8) | (keyLengthBytes[1] & 0xFF);
		// A key length of zero yields an empty array, and the hash then follows immediately after
		// the length field.
		keyData = nextBytes(keyLength, "Key Data");
		// Twenty bytes is the SHA-1 digest length, which is what validateHash compares against.
		hash = nextBytes(20, "Hash Code");

		checkForSpuriousBytes();
	}


	/**
	 * @return true if the hash is valid
	 */
	public boolean validateHash() throws KmsException {
		// Because keyData was read using a 16-bit length, re-encoding its length here round-trips
		// exactly, e.g. 256 becomes 0x01,0x00.
		byte[] keyLengthBytes = new byte[2];
		keyLengthBytes[0] = (byte)((keyData.length >> 8) & 0xFF);
		keyLengthBytes[1] = (byte)(keyData.length & 0xFF);
		// The layout is 2 bytes of method ID, 2 bytes of length, then the key bytes, matching the
		// order in which they appeared in the file.
		byte[] hashData = new byte[4+keyData.length];
		System.arraycopy(hashMethodId, 0, hashData, 0, 2);
		System.arraycopy(keyLengthBytes, 0, hashData, 2, 2);
		System.arraycopy(keyData, 0, hashData, 4, keyData.length);
		byte[] calculatedHash = sha1(hashData);

		// Arrays.equals also checks length, so any stored hash that is not exactly 20 matching
		// bytes returns false.
		return Arrays.equals(hash, calculatedHash);
	}


	public byte[] getKeyData() {
		return keyData;
	}


	public String toString() {
		final StringBuffer buff = new StringBuffer("Multos Hash Modulus: {");
		buff.append("consignmentFileId=").append(consignmentFileId);
		buff.append(", date=").append(ByteArrayUtilities.stringify_nospaces(date));
		buff.append(", time=").append(ByteArrayUtilities.stringify_nospaces(time));
		buff.append(", hashMethodId=").append(ByteArrayUtilities.stringify_nospaces(hashMethodId));
		buff.append(", keyData=").append(ByteArrayUtilities.stringify_nospaces(keyData));
		buff.append(", hash=").append(ByteArrayUtilities.stringify_nospaces(hash));
		buff.append('}');
		return buff.toString();
	}
}
