package com.evvalio.generickms.special.keymigration;

import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.SCIXMLKeyFactory;
import com.evvalio.securecrypto.SecureCryptoException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Represents a file that contains a partial or complete key definition - for example an OKEY- or ZKEY-type file, or a key export in SCI-XML format
 */
class KeyFile {
	
	/**
	 * The log4j logger instance
	 */
	private final static Logger log = Logger.getLogger(KeyFile.class);
	
	/**
	 * Maximum allowed file size in bytes
	 */
	private final static long MAX_ALLOWED_FILE_SIZE = 1048576;
	
	/**
	 * The XML document that was loaded from the file
	 */
	private final Document srcDocument;
	
	/**
	 * The key loaded from the file
	 */
	private final Key sourceKey;
	
	/**
	 * An attribute store for the &lt;Header&gt; element found in OKEY- and ZKEY-type files - or null in case of an SCI-XML key export file
	 */
	private final AttributeStore headerAttribStore;
	
	/**
	 * An attribute store for the &lt;Version&gt; element found in OKEY- and ZKEY-type files - or null in case of an SCI-XML key export file
	 */
	private final AttributeStore versionAttribStore;
	

	/**
	 * Main constructor - loads an OKEY-type or ZKEY-type file, or an SCI-XML key export file
	 * @param srcFile The source file
	 * @throws com.evvalio.generickms.special.keymigration.KeyFileException Thrown if a file problem occurs
	 */
	KeyFile(File srcFile) throws KeyFileException {
		// These checks run before the file is opened, so missing paths, directories and files over
		// 1048576 bytes are rejected without reading anything.
		if (!srcFile.exists()) {
			throw new KeyFileException("File does not exist: " + srcFile);
		}
		if (!srcFile.isFile()) {
			throw new KeyFileException("Not a file: " + srcFile);
		}
		// length() is in bytes, so a file of exactly 1048576 bytes is still accepted.
		if (srcFile.length() > MAX_ALLOWED_FILE_SIZE) {
			throw new KeyFileException("File too large: " + srcFile);
		}
		
		//Load the XML document
		InputStream inputStream = null;
		try {
			log.debug("About to load file: " + srcFile);
			inputStream = new FileInputStream(srcFile);
			log.debug("Attempting to load XML from file: " + srcFile);
			SAXBuilder builder = new SAXBuilder();
			//Do not resolve external entities or DTDs
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// srcDocument is final and assigned only here; every failure in this block leaves by
			// an exception, so the field is never used unassigned.
			srcDocument = builder.build(inputStream);
			log.debug("Loaded XML from file: " + srcFile);
		} catch (IOException x) {
			throw new KeyFileException("Failed to load file", x);
		} catch (JDOMException x) {
			throw new KeyFileException("Failed to load file", x);
		} finally {
			// inputStream stays null if opening failed, so close is attempted only on an opened
			// stream; close errors are ignored.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ignored) {
				}
			}
		}
		
		//Create the required attribute stores and the source document
		Element rootElement = srcDocument.getRootElement();
		String rootElementName = rootElement.getName();
		// Only these two root names are accepted, and the root name alone decides which kind of
		// file this is.
		boolean isAffinaConfigFile = rootElementName.equals("EncryptedKey");
		boolean isSciKeyFile = rootElementName.equals("SCIKeyData");
		if (!isAffinaConfigFile && !isSciKeyFile) {
			throw new KeyFileException("File is not a valid key file: " + srcFile);
		}
		Element sciKeyDataElement;
		if (isAffinaConfigFile) {
			//This is an Affina configuration file
			Element headerElement = getChildElement(rootElement, "Header", true);
			Element configurationElement = getChildElement(headerElement, "Configuration", true);
			Element versionElement = getChildElement(configurationElement, "Version", true);
			// Only the attributes of Header and Version are kept; other content of the wrapper is
			// dropped, and toXml rebuilds the wrapper from these two stores alone.
			headerAttribStore = new AttributeStore(headerElement);
			versionAttribStore = new AttributeStore(versionElement);
			Element importedKeyElement = getChildElement(rootElement, "ImportedKey", true);
			sciKeyDataElement = getChildElement(importedKeyElement, "SCIKeyData", true);
		} else {
			//This is an SCI XML key file
			headerAttribStore = null;
			versionAttribStore = null;
			sciKeyDataElement = rootElement;
		}
		
		//Create the XML document that defines the source key, and then load the key
		String sciKeyDataXml = convertElementToXml(sciKeyDataElement, false);
		this.sourceKey = extractKey(sciKeyDataXml);
	}

	/**
	 * Gets the source key
	 * @return The source key
	 */
	public Key getSourceKey() {
		return sourceKey;
	}
	
	/**
	 * Indicates whether the source file was an OKEY/KEY-type file of the type used by Affina (true), or a simple SCI key XML export (false)
	 * @return true if the source file was an OKEY/KEY-type file of the type used by Affina; false if it was a simple SCI key XML export
	 */
	public boolean isAffinaConfigFile() {
		// The header store is non-null exactly when the root element was EncryptedKey.
		return headerAttribStore != null;
	}

	/**
	 * Gets an attribute store containing the attributes and attribute values from the &lt;Header&gt; element found in OKEY-type files, or null in case of an SCI-XML key export file
	 * @return The header attribute store
	 */
	public AttributeStore getHeaderAttribStore() {
		return headerAttribStore;
	}

	/**
	 * Gets an attribute store containing the attributes and attribute values from the &lt;Version&gt; element found in OKEY-type files, or null in case of an SCI-XML key export file
	 * @return The version attribute store
	 */
	public AttributeStore getVersionAttribStore() {
		return versionAttribStore;
	}

	/**
	 * Writes the migrated key to an XML string - the result will be either the same OKEY/ZKEY file as was input, but with the key  modified, or a simple key XML export file, as was input
	 * @param migratedKey The migrated key
	 * @return An XML representation of the key, and if applicable relevant metadata
	 * @throws com.evvalio.generickms.special.keymigration.KeyFileException Thrown if a problem occurs
	 */
	public String toXml(Key migratedKey) throws KeyFileException {
		Element sciKeyDataElement;
		try {
			//Create a new document that contains only the migrated key
			ByteArrayOutputStream migratedKeyXml = new ByteArrayOutputStream();
			// Exporting and then parsing again gives the migrated key as a JDOM element that can
			// be placed into a new tree.
			migratedKey.exportKey(migratedKeyXml);
			InputStream migratedKeyXmlIn = new ByteArrayInputStream(migratedKeyXml.toByteArray());
			Document sciKeyDataDoc = new SAXBuilder().build(migratedKeyXmlIn);
			// The root is detached because JDOM will not add an element that still has a parent.
			sciKeyDataElement = sciKeyDataDoc.detachRootElement();
		} catch (SecureCryptoException x) {
			throw new KeyFileException("Failed to convert migrated key to XML", x);
		} catch (JDOMException x) {
			throw new KeyFileException("Failed to convert migrated key to XML", x);
		} catch (IOException x) {
			throw new KeyFileException("Failed to convert migrated key to XML", x);
		}
		
		//Build up the XML document - including all of the metadata attributes,if applicable
		String xml;
		if (isAffinaConfigFile()) {
			// Rebuilds EncryptedKey with Header (Configuration, Version) first and ImportedKey
			// second, using the store values including any changed through setAttribValue.
			Element importedKeyElement = new Element("ImportedKey");
			importedKeyElement.addContent(sciKeyDataElement);
			Element versionElement = versionAttribStore.toElement("Version");
			Element configurationElement = new Element("Configuration");
			configurationElement.addContent(versionElement);
			Element headerElement = headerAttribStore.toElement("Header");
			headerElement.addContent(configurationElement);
			Element rootElement = new Element("EncryptedKey");
			rootElement.addContent(headerElement);
			rootElement.addContent(importedKeyElement);
			xml = convertElementToXml(rootElement, true);
		} else {
			xml = convertElementToXml(sciKeyDataElement, true);
		}
				
		return xml;
	}
	
	/**
	 * Extracts a Key from an SCI Key Data XML document
	 * @param keyData The SCI Key Data XML document - as a String
	 * @return The key
	 * @throws com.evvalio.generickms.special.keymigration.KeyFileException Thrown if a problem occurs
	 */
	private static Key extractKey(String keyData) throws KeyFileException {
		ByteArrayInputStream fis = new ByteArrayInputStream(keyData.getBytes());
		Key loadedKey;
		try {
			loadedKey = SCIXMLKeyFactory.createSCIKey(fis);
		} catch (Exception x) {
			log.warn("Failed to load the key", x);
			// Only the cause's message is carried into the exception; the full stack trace goes to
			// the log.
			throw new KeyFileException("Failed to load the key: " + x.getMessage());
		}
		return loadedKey;
	}
	
	/**
	 * Gets a child element from within a parent element by the child element's name
	 * @param parentElement The parent element
	 * @param elementName The name of the child element
	 * @param required true if the element is required; false if it is not required
	 * @return The child element
	 * @throws com.evvalio.generickms.special.keymigration.KeyFileException Thrown if the required child element is not found, or more than one child element with the specified name is found
	 */
	private static Element getChildElement(Element parentElement, String elementName, boolean required) throws KeyFileException {
		Element retVal = null;
		// Only direct children with this exact name are matched.
		List<Element> children = parentElement.getChildren(elementName);
		// With required false, no match gives null; more than one match is an error either way.
		if (children.size() == 0 && required) {
			throw new KeyFileException("No element with the required name was found: " + elementName);
		}
		if (children.size() > 1) {
			throw new KeyFileException("More than one element with the required name was found: " + elementName);
		}
		if (children.size() == 1) {
			retVal = children.get(0);
		}
		return retVal;
	}
	
	/**
	 * Converts an XML element to XML string
	 * @param element The element
	 * @param makeDoc true = make a document out of the element and then output it as an XML document; false will output the element and its children as-is
	 * @return The XML string
	 * @throws com.evvalio.generickms.special.keymigration.KeyFileException Thrown if a problem occurs
	 */
	private static String convertElementToXml(Element element, boolean makeDoc) throws KeyFileException {
		String xml;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Pretty format re-indents the output, so whitespace may differ from the source file.
			XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
			if (makeDoc) {
				// Wrapping in a Document makes the output start with an XML declaration; the
				// element must not already have a parent.
				Document doc = new Document(element);
				outputter.output(doc, baos);
			} else {
				outputter.output(element, baos);
			}
			xml = new String(baos.toByteArray());
		} catch (IOException x) {
			log.warn("Failed to produce XML", x);
			throw new KeyFileException("Failed to produce XML");
		}
		return xml;
	}
	

	
	//--------------------------------------------------------------------------------------------
	
	/**
	 * Inner class to store of a bunch of attributes and their values
	 */
	class AttributeStore {
		
		/**
		 * Map to store the attributes' names and values
		 */
		private final Map<String, String> attributeMap;
		
		/**
		 * Array containing the names of the attributes, sorted alphabetically
		 */
		private final String[] attributeNames;
		
		
		/**
		 * Main constructor
		 * @param element The element from which to populate the attribute store
		 */
		private AttributeStore(Element element) {
			// Names are sorted so each index maps to the same attribute on every call and in
			// toElement.
			this.attributeMap = new HashMap<String, String>();
			List<Attribute> attribs = element.getAttributes();
			for (Attribute attrib : attribs) {
				attributeMap.put(attrib.getName(), attrib.getValue());
			}
			Set<String> attribNameSet = attributeMap.keySet();
			// The name array is fixed after construction, so values can change but attributes
			// cannot be added or removed.
			attributeNames = attribNameSet.toArray(new String[attribNameSet.size()]);
			Arrays.sort(attributeNames);
		}
		
		
		/**
		 * Gets an array containing the names of all of the attributes stored in this attribute store - sorted alphabetically, so each time this method is called it will return the same result
		 * @return The attribute names
		 */
		public String[] getAttribNames() {
			// This returns the internal array itself, not a copy; writing into it changes which
			// name an index refers to.
			return attributeNames;
		}
		
		/**
		 * Gets the attribute value for the attribute at the specified position (the position is refered to as a position in that of any array, with 0 being the first position)
		 * @param attribNum The position of the attribute
		 * @return The attribute value
		 */
		public String getAttribValue(int attribNum) {
			// An index outside 0 to length-1 throws ArrayIndexOutOfBoundsException.
			String attributeName = attributeNames[attribNum];
			return attributeMap.get(attributeName);
		}
		
		/**
		 * Sets the attribute value for the attribute at the specified position
		 * @param attribNum THe position of the attribute
		 * @param value The value
		 */
		public void setAttribValue(int attribNum, String value) {
			String attributeName = attributeNames[attribNum];
			attributeMap.put(attributeName, value);
		}
		
		/**
		 * Gets the attribute store represented as an XML element
		 * @param elementName The name of the XML element
		 * @return The attribute store represented as an XML element
		 */
		Element toElement(String elementName) {
			Element element = new Element(elementName);
			for (String attribName : attributeNames) {
				String attribValue = attributeMap.get(attribName);
				// Attributes are written in sorted name order, which may differ from the order in
				// the loaded file.
				element.setAttribute(attribName, attribValue);
			}
			return element;
		}
		
	}
	
}
