/*
 * Parses a binary key file with the same header layout as the hash modulus file, but uses the
 * 2-byte field after the time as an MKD cert method ID. The constructor also checks that this ID,
 * written as four hex digits, matches the last part of the consignment ID. Like the other header
 * checks, a mismatch is only a warning. The key length is big-endian and followed by the key bytes
 * and a 20-byte SHA-1 hash. validateHash recomputes that hash over method ID, length and key, in
 * that order. Truncated input throws KmsException from the base reader.
 */
package com.evvalio.generickms.multoskeyfiles;

import com.evvalio.common.utilities.ByteArrayUtilities;
import com.evvalio.generickms.KmsException;

import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * A Multos TKCK file
 */
public class MultosTkckFile extends MultosKeyFile {
	private static final Logger log = Logger.getLogger(MultosTkckFile.class);

	private static final String FILE_TYPE_CODE = "TKCK";
	private static final byte FILE_PROTECTION_METHOD_ID = 1;
	private static final byte FILE_STRUCTURE_METHOD_ID = 1;
	private static final String CONSIGNMENT_FILE_ID_STARTS_WITH = FILE_TYPE_CODE;


	private final String consignmentFileId;
	private final byte[] date;
	private final byte[] time;
	private final byte[] mkdCertMethodId;
	private final byte[] keyData;
	private final byte[] hash;


	public MultosTkckFile(byte[] fileContents) throws KmsException {
		super(fileContents);
		if (log.isDebugEnabled())
			log.debug("Validating Multos TKCK: " + ByteArrayUtilities.stringify_nospaces(fileContents));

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

		mkdCertMethodId = nextBytes(2, "MKD Cert Method ID");
		// Each byte becomes exactly two lowercase hex digits: a "0" is prepended and then the last
		// two characters are kept. For example, 0x0A gives "a", then "0a", and 0xB3 gives "0b3",
		// then "b3".
		String mkdCertMethodIdHexHi = "0" + Integer.toString(mkdCertMethodId[0] & 0xFF, 16);
		mkdCertMethodIdHexHi = mkdCertMethodIdHexHi.substring(mkdCertMethodIdHexHi.length()-2);
		String mkdCertMethodIdHexLo = "0" + Integer.toString(mkdCertMethodId[1] & 0xFF, 16);
		mkdCertMethodIdHexLo = mkdCertMethodIdHexLo.substring(mkdCertMethodIdHexLo.length()-2);
		String mkdCertMethodIdHex = mkdCertMethodIdHexHi + mkdCertMethodIdHexLo;
		// The comparison skips the first four characters of the ID and ignores case. For example,
		// ID "TKCK01B3" with bytes 0x01,0xB3 gives "01b3", which matches.
		if (!mkdCertMethodIdHex.equalsIgnoreCase(consignmentFileId.substring(4))) {
			StringBuffer buff = new StringBuffer("Consignment File ID (");
			buff.append(consignmentFileId);
			buff.append(") does not match MKD Cert Method ID (");
			buff.append(mkdCertMethodIdHex);
			buff.append(")");
			addWarning(buff.toString());
		}

		byte[] keyLengthBytes = nextBytes(2, "Key Length");
		// Masking avoids sign extension, e.g. 0x00,0x80 gives 128, not -128.
		int keyLength = ((keyLengthBytes[0] & 0xFF) << 8) | (keyLengthBytes[1] & 0xFF);
		keyData = nextBytes(keyLength, "Key Data");
		hash = nextBytes(20, "Hash Code");

		// Any bytes remaining after the hash only add a warning.
		checkForSpuriousBytes();
	}


	public byte[] getKeyData() {
		return keyData;
	}


	/**
	 * @return true if the hash is valid
	 */
	public boolean validateHash() throws KmsException {
		byte[] keyLengthBytes = new byte[2];
		// The length round-trips exactly because keyData was read using a 16-bit length.
		keyLengthBytes[0] = (byte)((keyData.length >> 8) & 0xFF);
		keyLengthBytes[1] = (byte)(keyData.length & 0xFF);
		byte[] hashData = new byte[4+keyData.length];
		System.arraycopy(mkdCertMethodId, 0, hashData, 0, 2);
		System.arraycopy(keyLengthBytes, 0, hashData, 2, 2);
		System.arraycopy(keyData, 0, hashData, 4, keyData.length);
		byte[] calculatedHash = sha1(hashData);

		// The result is false unless the stored hash equals the computed digest in both length and
		// content.
		return Arrays.equals(hash, calculatedHash);
	}


	public String toString() {
		final StringBuffer buff = new StringBuffer("Multos TKCK: {");
		buff.append("consignmentFileId=").append(consignmentFileId);
		buff.append(", date=").append(ByteArrayUtilities.stringify_nospaces(date));
		buff.append(", time=").append(ByteArrayUtilities.stringify_nospaces(time));
		buff.append(", mkdCertMethodId=").append(ByteArrayUtilities.stringify_nospaces(mkdCertMethodId));
		buff.append(", keyData=").append(ByteArrayUtilities.stringify_nospaces(keyData));
		buff.append(", hash=").append(ByteArrayUtilities.stringify_nospaces(hash));
		buff.append('}');
		return buff.toString();
	}
}
