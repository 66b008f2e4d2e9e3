package com.evvalio.generickms;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * KmsFileName
 * <p>
 * Contains the components of a KMS key file name.
 * </p>
 * <p>
 * Names take one of the following forms:
 * <ul>
 * <li>&lt;type&gt;#&lt;key name&gt;(&lt;key issue number&gt;)#&lt;qualifier&gt;#&lt;gen date&gt;</li>
 * <li>#&lt;key name&gt;(&lt;key issue number&gt;)#&lt;qualifier&gt;#&lt;gen date&gt;</li>
 * <li>&lt;type&gt;#&lt;key name&gt;(&lt;key issue number&gt;)#&lt;gen date&gt;</li>
 * <li>&lt;type&gt;#&lt;random name&gt;(&lt;issue number&gt;)#&lt;gen date&gt;</li>
 * </ul>
 * </p>
 * 
 */
public class KmsFileName {

	private static final Logger log = Logger.getLogger(KmsFileName.class); 
	
	/** Key type field protected. */
	public static final String PROTECTED = "P";

	/** Key type field certified. */
	public static final String CERTIFIED = "C";
	/** Key type field temporary. */
	private static final String TEMPORARY = "T";
	
	/** Qualifier field component. */	
	public static final String COMP = "COMP";
	/** Qualifier field first component. */
	public static final String COMP1 = "COMP1";
	/** Qualifier field second component. */
	private static final String COMP2 = "COMP2";
	/** Qualifier field third component. */
	private static final String COMP3 = "COMP3";
	/** Qualifier field key check value. */
	public static final String KEYCV = "KEYCV";
	/** Qualifier field enciphered key. */
	public static final String ENCIPHERED = "ENCIPHERED";
	/** Qualifier field check value. */
	public static final String CV = "CV";
	/** Qualifier field first component check value. */
	private static final String COMP1CV = "COMP1CV";
	/** Qualifier field second component check value. */
	private static final String COMP2CV = "COMP2CV";
	/** Qualifier field third component check value. */
	private static final String COMP3CV = "COMP3CV";
	/** Qualifier field public key file. */
	public static final String PUBKEY = "PUBKEY";
	
    /**
     * Day, short month name and four-digit year. Callers upper-case the result, and the month name
     * follows the default locale.
     */
    static final String DATEFORMAT = "ddMMMyyyy";
    
	//--- Fields ---
	
	private final String keyType;
	/**
	 * Holds "name(issue)" when parsed from a file name, or the id passed in as given.
	 */
	private final String keyId;
	private final String generationDate;
	private final String keyName;
	private final String keyIssue;
	/**
	 * Not final because setQualifier can replace it. Null means the name has no qualifier segment.
	 */
	private String qualifier;
	private File kmsFile;
	
	/**
	 * Fails unless the path is an existing regular file. The File is kept so getFile returns it
	 * rather than building one.
	 */
	public KmsFileName(File file) 
	throws KmsFileNameException
	{
		this(fileName(file));
		kmsFile = file;
	}
    
	/**
	 * Parses a KMS key file name into its components.
	 * @param fileName the file name to parse
	 * @throws KmsFileNameException if the name is not a valid KMS file name
	 */
	public KmsFileName(String fileName) 
	throws KmsFileNameException
	{
		if(log.isDebugEnabled())
			log.debug("Parsing filename: " + fileName);
		// The first '#' ends the key type. It is at position 0 for untyped names.
		int keyIdPos = fileName.indexOf('#');
		
		if(keyIdPos < 0) {
			throw new KmsFileNameException("Invalid GKMS file name - no hash signs");
		}
		
		// The issue is taken from the last ')' and the nearest '(' before it, so key names may
		// contain brackets. Example: "P#AB(1)(2)#D" gives name "AB(1)" and issue "2".
		int issueEndPos = fileName.lastIndexOf(')');
		
		if(issueEndPos < 0) {
			throw new KmsFileNameException("The filename does not contain an Issue Number");
		}
		
		int issuePos = fileName.lastIndexOf('(', issueEndPos);
		
		if(issuePos < 0) {
			throw new KmsFileNameException("The filename does not contain an Issue Number");
		}

		int qualifierPos = fileName.indexOf('#', issueEndPos);
		
		if(qualifierPos < 0) {
			throw new KmsFileNameException("The filename is invalid: There are insufficient hash signs after the Issue Number");
		}
		
		int datePos = fileName.indexOf('#', qualifierPos + 1);
		
		// With only one '#' after the issue, that segment is the date and there is no qualifier.
		if(datePos < 0) {
			datePos = qualifierPos;
			qualifierPos = -1;
		} else {
			/* If the date delimiter is found, then there are more then three delimiters */ 
			if(fileName.indexOf('#', datePos + 1) >= 0)	{
				throw new KmsFileNameException("The filename is invalid: There are too many hash signs");
			}
		}
		
		keyType = fileName.substring(0,keyIdPos);
		
		if( (keyType.length() > 0) &&
			!keyType.equals(PROTECTED) &&
			!keyType.equals(CERTIFIED) &&
			!keyType.equals(TEMPORARY))
			throw new KmsFileNameException("The filename is invalid: Unknown key type: " + keyType);
		
		keyName = fileName.substring(keyIdPos + 1,issuePos);
		keyIssue = fileName.substring(issuePos + 1,issueEndPos);
		keyId = keyName + "(" + keyIssue + ")";
		
		if(qualifierPos >= 0) {
			// Only these qualifiers parse. COMP and CV, though public, are rejected here.
			qualifier = fileName.substring(qualifierPos + 1,datePos);
			if(!qualifier.equals(COMP1) &&
				!qualifier.equals(COMP2) &&
				!qualifier.equals(COMP3) &&
				!qualifier.equals(KEYCV) &&	
				!qualifier.equals(ENCIPHERED) &&
				!qualifier.equals(COMP1CV) &&
				!qualifier.equals(COMP2CV) &&
				!qualifier.equals(COMP3CV) &&
				!qualifier.equals(PUBKEY) )
				throw new KmsFileNameException("Invalid qualifier: " 
					+ qualifier);
		} else
			qualifier = null;
		// Everything after the last '#' is the date, taken without validation.
		generationDate = fileName.substring(datePos + 1);
	}
	
	/**
	 * Id is used whole, so getKeyName and getKeyIssue fall back to it. The date is today's.
	 */
	public KmsFileName(String type, String id) {
		keyType = type;
		keyId = id;
		keyName = null;
		keyIssue = null;
		qualifier = null;
		
		DateFormat KmsFormat = new SimpleDateFormat(DATEFORMAT);
		generationDate = KmsFormat.format(Calendar.getInstance().getTime()).toUpperCase();
	}
	
	public String getKeyId() {
		return keyId;
	}
	
	public String getKeyName() {
		return (keyName == null) ? keyId : keyName;
	}

	public String getKeyIssue() {
		return (keyIssue == null) ? keyId : keyIssue;
	}
	
	public String getQualifier() {
		return qualifier;
	}
	
	/**
	 * Changes toString output, but not a File already cached by getFile.
	 */
	public void setQualifier(String newQualifier) {
		qualifier = newQualifier;
	}
	
	public String getGenerationDate() {
		return generationDate;
	}
	
	/**
	 * @return the key file, built from this name if no file was given
	 */
	public File getFile() {
		// Built once and cached, so later qualifier changes do not alter the returned File.
		if(kmsFile == null)
			kmsFile = new File(toString());
		return kmsFile;
	}
	
	/**
	 * Example: type "P", id "K(2)", qualifier COMP1, date D gives "P#K(2)#COMP1#D".
	 */
	public String toString() {
		return convert(keyType,keyId,qualifier,generationDate);
	}
	
	public static String toString(String type, String id) {
		return convert(type,id,null);
	}	
	public static String toString(String type, String id, String qual) {
		return convert(type,id,qual);
	}

	/**
	 * @param id key id
	 * @param qual qualifier, or null for none
	 * @return a file name without key type, dated today
	 */
	public static String noTypeToString(
		String id,
		String qual) {
		// A null type omits the prefix, so the result starts with '#'.
		return convert(null,id,qual);
	}
		
	public String noTypeToString() {
		return convert(null,keyId,qualifier,generationDate);		
	}
	
	/**
	 * Returns "name(issue)", or an empty string on bad input; it never throws. "P#K(2)#COMP1#D"
	 * gives "K(2)". With no '#', extraction starts at index 0.
	 */
	public static String getFileId(String filename)
	{
	    if(log.isDebugEnabled())
	        log.debug("Attempting to extract Key ID from: " + filename);

	    String keyId = "";
		
		// Check for valid file name
		int keyIdStart = filename.indexOf('#');
		int issueEndPos = filename.lastIndexOf(')');
		
		// A ')' at index 0 is treated as absent.
		if(issueEndPos > 0) {
			int issueStartPos = filename.lastIndexOf('(', issueEndPos);
			if(issueStartPos > keyIdStart)
				keyId = filename.substring(keyIdStart + 1,issueEndPos + 1);
			else
			    log.warn("Filename is invalid - issue number is not valid");
		}
		else
			log.warn("Filename does not contain an Issue Number");

		return keyId;
	}
	
    /**
     * @return Returns the keyType.
     */
    String getKeyType() {
        return keyType;
    }
	
	private static String convert(
		String type,
		String id,
		String qual,
		String genDate
	) {
		// A null type or qualifier is left out; genDate must not be null.
		StringBuffer sb = new StringBuffer(100);
		if(type != null)
		    sb.append(type);
		sb.append("#").append(id);
		if(qual != null)
		    sb.append("#").append(qual);
		sb.append("#").append(genDate.toUpperCase());

		return sb.toString();
	}	
	private static String convert(String type, String id, String qual) {
		// A new formatter on each call, because SimpleDateFormat is not thread-safe.
		DateFormat KmsFormat = new SimpleDateFormat(DATEFORMAT);	
		String generationDate = KmsFormat.format(Calendar.getInstance().getTime()).toUpperCase();
		return convert(type,id,qual,generationDate);
	}
	
	/**
	 * @param file KMS file
	 * @return the file name
	 * @throws KmsFileNameException if it doesn't exist
	 */
	private static String fileName(File file) 
	throws KmsFileNameException
	{
		// isFile is false for both directories and missing paths.
		if(!file.isFile()) {
			throw new KmsFileNameException("File does not exist: " + file.getName());
		}
		return file.getName();
	}

}
