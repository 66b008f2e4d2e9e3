/*
 * Pairs a crypto Key with the name shown in the key table and an optional free-text description.
 * toString returns the name. getDescription and getKeyUsage query the key on every call and,
 * instead of throwing, turn its exceptions into a fixed label, a partial list or null.
 */
package com.evvalio.generickms;

import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.KeyUsage;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.Usage;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class KeyTableItem {
	private static final Logger log = Logger.getLogger(KeyTableItem.class);

	private final Key key;

	private final String keyName;

	/**
	 * Null when built with the two-argument constructor, so getDescription then returns the usage
	 * label alone.
	 */
	private final String keyDescription;

	public KeyTableItem(Key k, String keyName) {
		this.key = k;
		this.keyName = keyName;
		this.keyDescription = null;
	}

	public KeyTableItem(Key k, String keyName, String keyDescription) {
		this.key = k;
		this.keyName = keyName;
		this.keyDescription = keyDescription;
	}

	public String getKeyName() {
		return keyName;
	}

	public Key getKey() {
		return key;
	}

	/**
	 * Label comes from the key's encoding usage; a usage not listed below leaves the label null, or
	 * the key's own description alone when it has one.
	 */
	public String getDescription() {
		String description = null;
		try {
			Usage usage = key.getEncodingUsage();
			if (Usage.ECK == usage) {
				description = "Enciphering key";
			} else if (Usage.DCK == usage) {
				description = "Deciphering key";
			} else if (Usage.BDK == usage) {
				description = "Bi-directional key";
			} else if (Usage.KDK == usage) {
				description = "Key derivation key";
			} else if (Usage.TRK == usage) {
				description = "Transport key (inward)";
			} else if (Usage.VEK == usage) {
				description = "Verification key";
			}
		} catch (SecureCryptoException scX) {
			// The key's own description is still appended to this label below.
			description = "Badly formatted key";
		}

		if (keyDescription != null) {
			// Joins the usage label and the description, so a VEK key described as test yields
			// "Verification key : test".
			description = description == null ? keyDescription : description + " : " + keyDescription;
		}

		return description;
	}

	public List<String> getKeyUsage() {
		List<String> ret = null;
		try {

			// If this throws, ret is still null and null is returned; if getKeySize throws inside
			// the loop, the lines built so far are returned.
			KeyUsage[] ku = key.getKeyUsage();

			ret = new ArrayList<String>(ku.length);
			StringBuffer sb = new StringBuffer(50);
			for (int i = 0; i < ku.length; i++) {
				int keySize = key.getKeySize();
				// Builds one line per usage, indexed from zero: two usages with a key size of 128
				// give "L0: ... keySize=128" and "L1: ... keySize=128".
				sb.append("L").append(i).append(": ");
				sb.append(ku[i].toString());
				sb.append(" keySize=").append(keySize);
				ret.add(sb.toString());
				// Empties the reused buffer so the next line does not carry this one's text.
				sb.delete(0, sb.length());
			}
		} catch (SecureCryptoException x) {
			log.warn("Could not get key usage", x);
		}
		return ret;
	}

	public String toString() {
		return keyName;
	}

}
