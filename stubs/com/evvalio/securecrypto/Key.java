/*
 * Stand-in for the outside HSM host-command library (com.evvalio.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package com.evvalio.securecrypto;

import java.io.IOException;
import java.io.OutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import com.evvalio.common.utilities.ByteArrayUtilities;

/**
 * A key object: the key in the native form of its security module (under the LMK) with what the
 * module needs to use it. It is exported as an SCIKeyData XML document.
 */
public abstract class Key {
    String smType;

    KeyType keyType;

    KeyUsage[] keyUsage;

    int keySize;

    byte[] keyValue;

    byte[] mkIdentifier;

    byte[] smExtension;

    Component component;

    Key(String smType, KeyType keyType, KeyUsage[] keyUsage, int keySize, byte[] keyValue, String mkId,
            byte[] smExtension, Component component) {
        this.smType = smType;
        this.keyType = keyType;
        this.keyUsage = keyUsage;
        this.keySize = keySize;
        this.keyValue = keyValue;
        this.mkIdentifier = mkId == null ? null : ByteArrayUtilities.byteify_nospaces(mkId);
        this.smExtension = smExtension;
        this.component = component;
    }

    public String getSMType() {
        return smType;
    }

    public KeyType getKeyType() {
        return keyType;
    }

    /** One entry per key level, L0 first. */
    public KeyUsage[] getKeyUsage() throws SecureCryptoException {
        return keyUsage;
    }

    /** The algorithm of level 0. */
    public Algorithm getEncodingAlgorithm() throws SecureCryptoException {
        return level0().getAlgorithm();
    }

    /** The usage of level 0. */
    public Usage getEncodingUsage() throws SecureCryptoException {
        return level0().getUsage();
    }

    private KeyUsage level0() throws SecureCryptoException {
        if (keyUsage == null || keyUsage.length == 0) {
            throw new SecureCryptoException("Key has no key usage");
        }
        return keyUsage[0];
    }

    /** Key length in bits (the modulus length for RSA). */
    public int getKeySize() {
        return keySize;
    }

    /** The key in the native form of its security module. */
    public byte[] getKeyValue() {
        return keyValue;
    }

    /** Identifies the master key (LMK) the key is under: its check value. */
    public byte[] getMKIdentifier() {
        return mkIdentifier;
    }

    /** RG7000: LMK pair and variant; PS9000: key type code and key scheme, as ASCII. */
    public byte[] getSMExtension() throws SecureCryptoException {
        return smExtension;
    }

    public Component getComponent() {
        return component;
    }

    /** Writes the key as an XML document whose root SCIKeyData holds one child element per field. */
    public void exportKey(OutputStream out) throws SecureCryptoException {
        Element root = new Element("SCIKeyData");
        add(root, "SMType", smType);
        add(root, "KeyType", keyType);
        add(root, "KeySize", keySize);
        for (KeyUsage ku : keyUsage) {
            Element level = new Element("KeyUsage");
            add(level, "Algorithm", ku.getAlgorithm());
            add(level, "Usage", ku.getUsage());
            root.addContent(level);
        }
        add(root, "KeyValue", keyValue);
        add(root, "MKIdentifier", mkIdentifier);
        add(root, "SMExtension", smExtension);
        add(root, "Component", component);
        try {
            new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), out);
        } catch (IOException x) {
            throw new SecureCryptoException("Cannot export key: " + x.getMessage(), x);
        }
    }

    private static void add(Element parent, String name, Object value) {
        if (value != null) {
            String text = value instanceof byte[] ? SoftwareHsm.hex((byte[]) value) : value.toString();
            parent.addContent(new Element(name).setText(text));
        }
    }
}
