package com.evvalio.generickms.special.keymigration;

import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.SCIXMLKeyFactory;
import com.evvalio.securecrypto.SecureCryptoException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A collection of zero or more SCI keys in XML format
 */
class SCIKeyObjects {
	
	/**
	 * The log4j logger instance
	 */
	private final static Logger log = Logger.getLogger(SCIKeyObjects.class);
	
	/**
	 * The keys
	 */
	private final Key[] sciKeys;
	
	
	/**
	 * Main constructor
	 * @param text The SCI keys as pure XML, with or without the XML headers &lt;?xml version="1.0" standalone="yes"?&gt; and &lt;?xml version="1.0" encoding="ISO-8859-1"?&gt; - these headers will be accepted if present but are not required
	 * @throws com.evvalio.generickms.special.keymigration.InvalidSCIKeyObjectTextException Thrown if the text data contains an invalid SCIKeyData object
	 */
	SCIKeyObjects(String text) throws InvalidSCIKeyObjectTextException {
		// Headers are removed first so they do not end up inside a chunk ahead of key data.
		String objects = removeXmlHeaders(text);
		// Splitting consumes the opening tag, which is added back below; for
		// "<SCIKeyData>a</SCIKeyData><SCIKeyData>b</SCIKeyData>" the parts are "",
		// "a</SCIKeyData>" and "b</SCIKeyData>". A tag with attributes is not split on.
		String[] keyDatas = objects.split("<\\s*SCIKeyData\\s*>");
		List<Key> loadedKeys = new ArrayList<Key>(keyDatas.length);
		for (String keyData : keyDatas) {
			keyData = keyData.trim();
			if (keyData.length() > 0) {
				keyData = "<SCIKeyData>" + keyData;
				ByteArrayInputStream fis = new ByteArrayInputStream(keyData.getBytes());
				try {
					Key loadedKey = SCIXMLKeyFactory.createSCIKey(fis);
					loadedKeys.add(loadedKey);
				} catch (Exception x) {
					log.warn("Failed to load key", x);
					// One bad key fails the whole text; no partial result is kept.
					throw new InvalidSCIKeyObjectTextException("Failed to load one or more of the key: " + x.getMessage());
				}
			}
		}
		// Empty or whitespace-only text gives an empty array, not an error.
		sciKeys = loadedKeys.toArray(new Key[loadedKeys.size()]);
	}
	
	/**
	 * Constructor for initialising with a given set of keys
	 * @param sciKeys The keys
	 */
	SCIKeyObjects(Key[] sciKeys) {
		this.sciKeys = sciKeys;
	}

	
	/**
	 * Gets the array of keys represented by this object
	 * @return The array of keys
	 */
	public Key[] getSCIKeys() {
		return sciKeys;
	}
	
	/**
	 * Gets a String representation of these keys' objects - the result of this can be cast back to a SCIKeyObjects object by feeding it back into the constructor
	 * @return The keys as a String, in XML format
	 * @throws com.evvalio.securecrypto.SecureCryptoException Thrown if a problem occurs
	 */
	public String getAsText() throws SecureCryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Key key : sciKeys) {
			key.exportKey(out);
			// CRLF separates the exports, and headers added by each export are removed afterwards,
			// so the text can be passed back to the String constructor.
			out.write("\r\n".getBytes(), 0, 2);
		}
		String str = new String(out.toByteArray());
		str = removeXmlHeaders(str);
		return str;
	}
	
	/**
	 * Gets rid of any XML headers from the specified XML string - with the format say &lt;?xml version="1.0" standalone="yes"?&gt; or &lt;?xml version="1.0" encoding="ISO-8859-1"?&gt;
	 * @param xml The XML string
	 * @return an XML string containing the same data as the input, with all XML headers removed
	 */
	private static String removeXmlHeaders(String xml) {
		xml = xml.replaceAll("\\<\\s*\\?.*?\\?\\s*\\>", "");
		return xml;
	}
	
}
