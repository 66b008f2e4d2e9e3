/*
 * Stores RG7000 keys to files, converts them with Special › Migrate Keys to PS9000, then
 * reconnects the same window to a PS9000 and loads the results. Next to the bare stored files, the
 * test builds an Affina-style wrapper around the stored DES key's XML, migrates it with its Owner
 * attribute edited, and parses the output to check that the wrapper survives around a PS9000
 * SCIKeyData. store, load and migrate are package helpers that the other migration tests reuse,
 * and each one registers its dialog answers before choosing the menu item that opens the dialog.
 * The DES key is checked by check value, the private key by producing an identical signature, and
 * the public key by its key bytes.
 */
package com.evvalio.generickms.special;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;

import javax.swing.JTextField;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.evvalio.generickms.GkmsHsm;
import com.evvalio.generickms.Gui;
import com.evvalio.generickms.Kms;
import com.evvalio.generickms.ProviderCommand;
import com.evvalio.generickms.RefinedKeyUsageCombo;
import com.evvalio.securecrypto.HashParams;
import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.PadMode;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.RefinedKeyUsage;

/**
 * Job 35: RG7000 keys stored to files, migrated with Special › Migrate Keys to PS9000 (a bare
 * SCIKeyData file and an Affina configuration file whose attributes are edited), then loaded on
 * a PS9000 with the same check value, or signing the same.
 */
class MigrateToPs9000Test {
    private static Kms kms;

    @TempDir
    static File dir;

    @BeforeAll
    static void connect() throws Exception {
        kms = Gui.startConnected("RG7000", "t6-migrate");
        NativeKeyRg7000Test.generateKeys(kms);
    }

    /** Key Table › Store of the rows whose IDs start so, into dir. */
    static void store(Kms kms, File dir, String... ids) throws Exception {
        // Rows are selected first because Store works on the selected keys.
        Gui.selectRows(kms, ids);
        // One chooser answer writes all selected keys into dir, then the confirmation is closed;
        // awaiting the answering thread lets the caller rely on the files once store returns.
        Thread answering = Gui.answer("Store Selected Keys", (Consumer<Window>) w -> Gui.chooseFiles(w, dir),
                "Keys Stored", (Consumer<Window>) w -> Gui.click(w, "OK"));
        Gui.choose(kms, "Key Table", "Store");
        Gui.await(answering);
    }

    /** Key Table › Load of these files. */
    static void load(Kms kms, File... files) throws Exception {
        // All files are picked in a single chooser, and the result box is closed with OK.
        Gui.answer("Select key(s) to load", (Consumer<Window>) w -> Gui.chooseFiles(w, files),
                "Load key result", (Consumer<Window>) w -> Gui.click(w, "OK"));
        Gui.choose(kms, "Key Table", "Load");
    }

    /**
     * In the migration dialog of this menu item: opens the file, picks the key type (if any),
     * replaces an attribute value shown as "from" (if any), Migrates, saves to "to" and closes.
     */
    static void migrate(Kms kms, String item, File from, RefinedKeyUsage rku, String old, String edited, File to)
            throws Exception {
        // Items starting with "Migrate Keys" open a dialog titled with the item text; any other
        // item, such as "Migrate Key from Old to New LMK", opens "Migrate Keys from old to new
        // LMK".
        Gui.answer(item.startsWith("Migrate Keys") ? item : "Migrate Keys from old to new LMK", (Consumer<Window>) w -> {
            Gui.clickTip(w, "Open key object file");
            Gui.chooseFiles(Gui.waitWindow("Open"), from);
            Gui.sleep(300);
            if (rku != null) {
                Gui.select(Gui.find(w, RefinedKeyUsageCombo.class, null), rku);
            }
            if (old != null) {
                // The field is found by its current text, for example "Bank A", and retyped as
                // edited, for example "Bank B".
                Gui.type(Gui.find(w, JTextField.class, f -> old.equals(f.getText())), edited);
            }
            Gui.click(w, "Migrate");
            // After Migrate, a Save chooser takes the output file, the success box is closed, and
            // the dialog is cancelled.
            Gui.chooseFiles(Gui.waitWindow("Save"), to);
            Gui.click(Gui.waitWindow("Migration Successful"), "OK");
            Gui.click(w, "Cancel");
        });
        Gui.choose(kms, "Special", item);
    }

    /**
     * A throwaway ProviderCommand on kms, with an empty execute and a null display name, exists
     * only so that sci() can return getSCI(); hsm() builds a new one on every call, including
     * after the reconnect to the PS9000.
     */
    private static GkmsHsm hsm() {
        return new ProviderCommand(kms) {
            public void execute() {
            }

            public String getDisplayName() {
                return null;
            }

            GkmsHsm sci() {
                return getSCI();
            }
        }.sci();
    }

    @Test
    void rg7000KeysMigrateAndLoadOnPs9000() throws Exception {
        Object desCv = NativeKeyRg7000Test.checkValue(kms, "P#ZMK(1)");
        Key priv = NativeKeyRg7000Test.key(kms, "P#RSA(1)");
        Key pub = NativeKeyRg7000Test.key(kms, "C#RSA(1)");
        // Made on the RG7000 before migration, as the reference for the signature made later on
        // the PS9000.
        byte[] signature = hsm().signMessage("T6".getBytes(), HashParams.SHA1, PadMode.PKCS1, (ProtectedKey) priv);
        store(kms, dir, "P#ZMK(1)", "P#RSA(1)", "C#RSA(1)");
        File des = new File(dir, kms.getKeyTableItemAt(Gui.row(kms, "P#ZMK(1)")).getKeyName());
        // Strips the XML declaration, for example <?xml version="1.0"?>, so the key XML can be
        // nested inside ImportedKey.
        String sci = new String(Files.readAllBytes(des.toPath())).replaceAll("<\\?.*\\?>", "");
        File affina = new File(dir, "zmk.okey");
        // The wrapper carries Owner "Bank A", Type "ZMK" and Version 1, which the assertions below
        // check after migration.
        Files.write(affina.toPath(), ("<EncryptedKey><Header Owner=\"Bank A\" Type=\"ZMK\"><Configuration><Version Number=\"1\"/>"
                + "</Configuration></Header><ImportedKey>" + sci + "</ImportedKey></EncryptedKey>").getBytes());
        File[] out = {new File(dir, "des.xml"), new File(dir, "priv.xml"), new File(dir, "pub.xml"), new File(dir, "zmk-migrated.okey")};
        // The DES key and the wrapped key are given ZPK as their key type; the two RSA files are
        // migrated without choosing one.
        migrate(kms, "Migrate Keys to PS9000", des, RefinedKeyUsage.ZPK, null, null, out[0]);
        migrate(kms, "Migrate Keys to PS9000", new File(dir, kms.getKeyTableItemAt(Gui.row(kms, "P#RSA(1)")).getKeyName()), null, null, null, out[1]);
        migrate(kms, "Migrate Keys to PS9000", new File(dir, kms.getKeyTableItemAt(Gui.row(kms, "C#RSA(1)")).getKeyName()), null, null, null, out[2]);
        migrate(kms, "Migrate Keys to PS9000", affina, RefinedKeyUsage.ZPK, "Bank A", "Bank B", out[3]);

        // After migration, Owner shows the edit, Type and Version are unchanged, and the inner
        // SMType is PS9000.
        Element wrapper = new SAXBuilder().build(out[3]).getRootElement();
        assertEquals("Bank B", wrapper.getChild("Header").getAttributeValue("Owner"));
        assertEquals("ZMK", wrapper.getChild("Header").getAttributeValue("Type"));
        assertEquals("1", wrapper.getChild("Header").getChild("Configuration").getChild("Version").getAttributeValue("Number"));
        assertEquals("PS9000", wrapper.getChild("ImportedKey").getChild("SCIKeyData").getChildText("SMType"));

        // Same window, new connection name; only the three bare files are loaded, not the wrapper.
        Gui.connect(kms, "PS9000", "t6-migrate9", "COM1");
        load(kms, out[0], out[1], out[2]);
        assertEquals(desCv, NativeKeyRg7000Test.checkValue(kms, "des.xml"));
        assertEquals("PS9000", NativeKeyRg7000Test.key(kms, "des.xml").getSMType());
        // Relies on signing the same message with the same parameters and the same private key
        // giving byte-equal signatures.
        assertArrayEquals(signature, hsm().signMessage("T6".getBytes(), HashParams.SHA1, PadMode.PKCS1,
                (ProtectedKey) NativeKeyRg7000Test.key(kms, "priv.xml")));
        assertArrayEquals(pub.getKeyValue(), NativeKeyRg7000Test.key(kms, "pub.xml").getKeyValue());
    }
}
