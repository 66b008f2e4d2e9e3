/*
 * Stand-in for the outside HSM host-command library (com.evvalio.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package com.evvalio.securecrypto;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import com.evvalio.common.utilities.ByteArrayUtilities;

import net.aconite.securecrypto.PS9000AuthenticKey;
import net.aconite.securecrypto.PS9000ProtectedKey;

/**
 * Reads key objects back from the SCIKeyData XML that Key.exportKey writes.
 */
public class SCIXMLKeyFactory {
    /** The key of an SCIKeyData document, of the same class and with the same fields as the one exported. */
    public static Key createSCIKey(InputStream in) throws SecureCryptoException {
        try {
            Element root = new SAXBuilder().build(in).getRootElement();
            String smType = root.getChildTextTrim("SMType");
            KeyType type = KeyType.valueOf(root.getChildTextTrim("KeyType"));
            boolean ps9000 = "PS9000".equals(smType);
            Key key = type == KeyType.PROTECTED
                    ? ps9000 ? new PS9000ProtectedKey(0, null, null, null)
                            : new RG7000ProtectedKey(null, 0, null, (byte) 0, (byte) 0, null)
                    : ps9000 ? new PS9000AuthenticKey(0, null, null, null, null, 0)
                            : new RG7000AuthenticKey(null, 0, null, null, null);
            key.smType = smType;
            key.keySize = Integer.parseInt(root.getChildTextTrim("KeySize"));
            List<KeyUsage> levels = new ArrayList<KeyUsage>();
            for (Object o : root.getChildren("KeyUsage")) {
                Element level = (Element) o;
                levels.add(new KeyUsage(Algorithm.valueOf(level.getChildTextTrim("Algorithm")),
                        Usage.valueOf(level.getChildTextTrim("Usage"))));
            }
            key.keyUsage = levels.toArray(new KeyUsage[levels.size()]);
            key.keyValue = bytes(root, "KeyValue");
            key.mkIdentifier = bytes(root, "MKIdentifier");
            key.smExtension = bytes(root, "SMExtension");
            String component = root.getChildTextTrim("Component");
            key.component = component == null ? null : Component.valueOf(component);
            return key;
        } catch (Exception x) {
            throw new SecureCryptoException("Not an SCI key object: " + x, x);
        }
    }

    private static byte[] bytes(Element root, String name) {
        String text = root.getChildTextTrim(name);
        return text == null ? null : ByteArrayUtilities.byteify_nospaces(text);
    }
}
