package com.evvalio.generickms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Abstract because it only holds static helpers.
 */
public abstract class KmsUtilities{

	private static final Logger log = 
		Logger.getLogger(KmsUtilities.class);
	
	/**
	 * Convert an array of bytes to a space delimited
	 * hexadecimal string.
	 * @param data
	 * @return A hexadecimal string representation of the input bytes 
	 */
	public static String convertBytes(byte[] data){
		return convertBytes(data, false, true);
	}
	
	/**
	 * Convert an array of bytes to a hexadecimal string,
	 * optionally prefixing each byte with "0x" and
	 * following each byte with a space.
	 * @param data
	 * @return A hexadecimal string representation of the input bytes 
	 */
	public static String convertBytes(byte[] data, boolean prepend, boolean separate){
		// Three characters per byte covers two hex digits and a separator. The buffer grows when
		// "0x" is prepended.
		StringBuffer sb = new StringBuffer(data.length*3);
    	for(byte nextByte : data){
    		if(prepend)
    			sb.append("0x");
    		// Masking gives 0..255, so a negative byte is not sign-extended. For example
    		// (byte)0xAB becomes 171, written as "ab". Output is lower case, and separated output
    		// ends with a trailing space.
    		int val = nextByte&0xff;
    		if(val<16)
    			sb.append('0');
    		sb.append(Integer.toHexString(val));
    		if(separate)
    			sb.append(' ');
    	}
    	return sb.toString();		
	}
	
	/**
	 * 
	 * @param fileName
	 * @param data
	 * @param dialogTitle If set to null, the output
	 * folder set in the options menu will be used.
	 * A JFileChooser with the given title will be
	 * displayed otherwise and the option chosen by the
	 * user will be used.
	 * @throws IOException
	 */
    public static void writeBytes(String fileName, byte[] data, String dialogTitle) throws IOException{
    	
    	File filePath;
    	if(dialogTitle == null){
    		// Use the output folder set in the options menu
    		filePath = OutputFolderChooser.getInstance().getFolder();
    		if(filePath == null)
    			throw new IOException("No output folder is set");
    	}
    	else{
    		filePath = OutputFolderChooser.getInstance().run(dialogTitle);
    		if(filePath == null)
    			throw new IOException("Choosing an output folder was cancelled");
    	}
    	// FileOutputStream overwrites any existing file with this name.
    	File file = new File(filePath, fileName);
    	
    	log.debug("Attempting to write a file with filename: "+file);
    	FileOutputStream out = null;

    	try{
    		out = new FileOutputStream(file);
    		out.write(data);
    		out.flush();
    		out.close();
    		// Set to null after a successful close so the finally block does not close the stream
    		// a second time.
    		out = null;
    		log.debug("Successfully written file: "+file);
    	}
    	catch(IOException x){
    		log.warn("I/O Exception occurred whilst writing bytes to file "+file, x);
    		// The user sees the error and the exception is still rethrown to the caller.
    		JOptionPane.showMessageDialog(null,
    			"An error occurred writing to disk: "+x.getMessage(),
    			"Store certified key",
    			JOptionPane.ERROR_MESSAGE);
    		throw x;
    	}
    	finally{
    		if(out != null){
    			try{
    				out.close();
    			}
    			catch(Exception x){
    				log.warn("Failed to close the output file: "+file, x);
    			}
    		}
    	}
    	
    }
    
    /**
     * @param hex Hexadecimal string
     * @return A byte array representation of the passed hexadecimal string
     */
    public static byte[] hexStrToByte(String hex) {
		// The result is always hex.length()/2 bytes, left-padded with zeros. For example "000a"
		// gives BigInteger 10, part {0x0a}, and result {0x00, 0x0a}.
		int size = hex.length() / 2;
		byte[] result = new byte[size];
		byte[] part = bigIntegerToByte(new BigInteger(hex, 16));
		System.arraycopy(part, 0, result, size - part.length, part.length);
		return result;
	}
	
	/**
	* It sometimes happens that the BigInteger.toByteArray() method returns
	* an array with a leading 0 (zero) byte. This method will strip the
	* leading zero if present.
	* @param bi
	* @return A byte array representation of the passed <code>BigInteger</code>
	*/
	public static byte[] bigIntegerToByte(BigInteger bi) {
		byte[] res = bi.toByteArray();
		byte[] value;
		// toByteArray adds a 0 sign byte when the top bit is set. For example 255 gives {0x00,
		// 0xff}, which becomes {0xff}. Zero gives {0x00}, which becomes an empty array.
		if(res[0] == 0) {
			value = new byte[res.length-1];
			System.arraycopy(res, 1, value, 0, value.length);
		} else {
			value = res;
		}
		return value;
	}
	
	public static String stripSpaces(String text) {
		// Removes only the space character, which matches the separator that convertBytes writes.
		// Tabs and other whitespace stay.
		StringBuffer sb = new StringBuffer(text.length());
		for (int i=0 ; i<text.length() ; i++) {
			char ch = text.charAt(i);
			if (ch != ' ') sb.append(ch);
		}
		return (sb.toString());
	}
	
	/**
	 * @param data
	 * @return A binary (byte) representation of the passed ASCII <code>String</code>
	 */
	public static byte[] convertASCIIBytesToBinary(String data){

		byte[] binaryBytes = null;
		if(data != null){
			// Null input returns null. A trailing odd character is ignored, and a non-hex pair
			// throws NumberFormatException. For example "0aff" gives {0x0a, (byte)0xff}.
			binaryBytes = new byte[data.length()/2];
			for(int i=0; i<binaryBytes.length; i++){
				int pos = i*2;
				binaryBytes[i] = (byte)Integer.parseInt(
					data.substring(pos, pos+2), 16);
			}
		}
		return binaryBytes;
	}
	
	
}
