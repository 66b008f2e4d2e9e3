package com.evvalio.generickms.certificates;

import com.evvalio.common.utilities.ByteArrayUtilities;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utility class for encoding an Abstract Syntax Notation (ASN.1) Distinguished
 * Encoding Rules (DER) object.
 */
public class DerMessage {
    public static final byte SEQUENCE_TAG = 0x30;
    public static final byte SET_TAG = 0x31;
	/**
	 * Used for the empty attributes element. With no children it encodes as 0xA0 0x00.
	 */
	public static final byte ATTRIBUTES_TAG = (byte)(0xa0);
	public static final byte INTEGER_TAG = 0x02;
	public static final byte BIT_STRING_TAG = 0x03;
	public static final byte NULL_TAG = 0x05;
	public static final byte OID_TAG = 0x06;
	public static final byte PRINTABLE_STRING_TAG = 0x13;
	public static final byte IA5_STRING_TAG = 0x16;

    /**
     * The tag value for the DER message.
     */
	private final byte[] tag;
	
    /**
     * The byte array message value.
     */
	private final byte[] value;

    /**
     * For encoding DER messages such as sequences, this superset messages
     * contains child messages.
     */
    private final List<DerMessage> children;
	
	/**
	 * Constructor for simple messages that are made up of a byte tag and a 
     * byte array value message.
	 * 
	 * @param tag the tag to use as the tag of this DER message.
     * @param value the byte array value of the message being created.
	 */
	public DerMessage(byte[] tag, byte[] value) {
		// value must not be null, because getBytes always writes value.length for simple messages.
		this.tag = tag;
		this.value = value;
        this.children = null;
	}
	
	/**
	 * Constructor for DER messages that have children. Any message with
     * children is a constructed DER message such as a sequence or a set.
	 * 
	 * @param tag the tag to use as the tag of this DER message.
     * @param children any child DER messages to add to the parent message.
	 */
	public DerMessage(byte[] tag, DerMessage... children) {
		this.tag = tag;
        this.value = null;
        this.children = new ArrayList<DerMessage>();
		add(children);
	}
	
	public DerMessage(byte tag, byte[] value) {
		this(new byte[]{tag}, value);
	}
	
	public DerMessage(byte tag, DerMessage... children) {
		this(new byte[]{tag}, children);
	}
	
	public DerMessage(byte[] value) {
		// With an empty tag, getBytes emits only the length and the value, with no tag byte.
		this(new byte[0], value);
	}
	
	public DerMessage(DerMessage... children) {
		this(new byte[0], children);
	}
	
	/**
	 * Only valid on messages built with children. On a simple message children is null and this
	 * throws.
	 */
	public void add(DerMessage... children) {
        this.children.addAll(Arrays.asList(children));
	}
	
	public byte[] getBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag, 0, tag.length);
        // Constructed messages encode every child recursively and prefix the total length of the
        // concatenated encodings.
        if ( children == null ) {
			writeDerLength(out, value.length);
			out.write(value, 0, value.length);
        }
        else // there are child messages
        {
			ByteArrayOutputStream childOut = new ByteArrayOutputStream(); 
			for (DerMessage child : children)
            {
				byte[] childBytes = child.getBytes();
				childOut.write(childBytes, 0, childBytes.length);
			}
			byte[] allChildBytes = childOut.toByteArray();
			writeDerLength(out, allChildBytes.length);
			out.write(allChildBytes, 0, allChildBytes.length);
		}
		return out.toByteArray();
	}
	
	private static void writeDerLength (ByteArrayOutputStream out, int length) {
		// Short form: lengths 0 to 127 fit in one byte, so 5 is written as 0x05.
		if ( length <= 127 )
			out.write(new byte[]{(byte)(length)}, 0, 1);
		else {
		    // Pad the Integer.toString(length, radix) hex text to an even
		    // number of characters so it converts to whole bytes.
		    String hex = Integer.toString(length, 16);
		    if ( (hex.length() & 1) == 1)
		        hex = "0" + hex;
		    // Long form: the first byte is 0x80 plus the count of length bytes, followed by the
		    // length big-endian. For 300 the hex is "12c", padded to "012c", and it is written as
		    // 0x82 0x01 0x2C.
		    byte[] lenFieldBytes = ByteArrayUtilities.byteify_nospaces(hex);
			out.write(new byte[]{(byte) (128 + lenFieldBytes.length)}, 0, 1);
			out.write(lenFieldBytes, 0, lenFieldBytes.length);
		}
	}
}
