/*
 * Tests the migration classes directly, without the GUI: CM250ToPS9000KeyMigrator, SCIKeyObjects
 * and KeyFile. Each is fed small SCIKeyData XML built from two constants, parsed through
 * SCIXMLKeyFactory. Every refusal is checked by its exception type and by a fragment of its
 * message. The key file test writes its files into a temporary directory that JUnit creates for
 * each test.
 */
package com.evvalio.generickms.special.keymigration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.RefinedKeyUsage;
import com.evvalio.securecrypto.SCIXMLKeyFactory;
import com.evvalio.securecrypto.SecureCryptoException;

/**
 * The rules jobs 35, 36 and 39 rest on: what the PS9000 migrator refuses, how key-object text
 * splits into keys and refuses a bad object, and which files a key file refuses.
 */
class KeyMigrationRulesTest {
    /**
     * A minimal PS9000 DES2EDE key of size 128, used both as already-PS9000 input and as a valid
     * key object.
     */
    private static final String PS9000_DES = "<SCIKeyData><SMType>PS9000</SMType><KeyType>PROTECTED</KeyType><KeySize>128</KeySize>"
            + "<KeyUsage><Algorithm>DES2EDE</Algorithm><Usage>BDK</Usage></KeyUsage><KeyValue>55</KeyValue></SCIKeyData>";

    /**
     * An RG7000 RSA_CRT key of size 512 with an SMExtension element, used to exercise the
     * migrator's RSA rule.
     */
    private static final String RG7000_RSA = "<SCIKeyData><SMType>RG7000</SMType><KeyType>PROTECTED</KeyType><KeySize>512</KeySize>"
            + "<KeyUsage><Algorithm>RSA_CRT</Algorithm><Usage>BDK</Usage></KeyUsage><KeyValue>00</KeyValue><SMExtension>0400</SMExtension></SCIKeyData>";

    @TempDir
    File dir;

    private static Key key(String xml) throws SecureCryptoException {
        // Parses one SCIKeyData document from the string's bytes.
        return SCIXMLKeyFactory.createSCIKey(new ByteArrayInputStream(xml.getBytes()));
    }

    @Test
    void ps9000MigratorRefusesKeyOfAnotherSmType() {
        // A key whose SMType is already PS9000 is refused, and the message ends with its SM type.
        SecureCryptoException x = assertThrows(SecureCryptoException.class,
                () -> new CM250ToPS9000KeyMigrator(null).migrateKey(key(PS9000_DES), RefinedKeyUsage.ZPK));
        assertTrue(x.getMessage().endsWith("smType=PS9000"), x.getMessage());
    }

    @Test
    void ps9000MigratorRefusesRsaKeyWithoutLmkPair3839Variant9() {
        // The RSA key is refused before any key type is needed, so null is passed for it.
        SecureCryptoException x = assertThrows(SecureCryptoException.class,
                () -> new CM250ToPS9000KeyMigrator(null).migrateKey(key(RG7000_RSA), null));
        assertTrue(x.getMessage().contains("38-39, Variant 9"), x.getMessage());
    }

    @Test
    void keyObjectTextSplitsIntoKeysAndRefusesBadObject() throws Exception {
        // Two objects, each preceded by an XML declaration and joined with CRLFs, come back as two
        // keys in input order.
        Key[] keys = new SCIKeyObjects("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + PS9000_DES + "\r\n<?xml version=\"1.0\"?>"
                + RG7000_RSA).getSCIKeys();
        assertEquals(2, keys.length);
        assertEquals("PS9000", keys[0].getSMType());
        assertEquals(512, keys[1].getKeySize());
        // Headers on the key's own line take only themselves with them.
        assertEquals(2, new SCIKeyObjects("<?xml version=\"1.0\"?>" + PS9000_DES + "<?xml version=\"1.0\"?>" + RG7000_RSA).getSCIKeys().length);
        // A second object that lacks the remaining elements makes the constructor itself throw.
        assertThrows(InvalidSCIKeyObjectTextException.class,
                () -> new SCIKeyObjects(PS9000_DES + "<SCIKeyData><SMType>PS9000</SMType></SCIKeyData>"));
    }

    @Test
    void keyFileRefusesOtherRootAndWrapperWithoutVersion() throws Exception {
        File other = new File(dir, "other.xml");
        // The root here is Key rather than the EncryptedKey wrapper, and the file is refused with
        // "File is not a valid key file".
        Files.write(other.toPath(), ("<Key>" + PS9000_DES + "</Key>").getBytes());
        assertTrue(assertThrows(KeyFileException.class, () -> new KeyFile(other)).getMessage().startsWith("File is not a valid key file"));
        File wrapper = new File(dir, "wrapper.okey");
        // An EncryptedKey wrapper whose Configuration has no Version element; the message names
        // the missing element.
        Files.write(wrapper.toPath(), ("<EncryptedKey><Header><Configuration/></Header><ImportedKey>" + PS9000_DES
                + "</ImportedKey></EncryptedKey>").getBytes());
        assertTrue(assertThrows(KeyFileException.class, () -> new KeyFile(wrapper)).getMessage().endsWith(": Version"));
    }
}
