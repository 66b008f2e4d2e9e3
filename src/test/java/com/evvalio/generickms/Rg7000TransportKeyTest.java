/*
 * Tests transport-key work on an RG7000. The BeforeAll enters authorised state by loading the LMK
 * from components and imports two transport keys that later tests use. Dialogs are answered by
 * queued title and handler pairs before each menu choice. The helpers build those queues, type hex
 * into HexTextField boxes two digits at a time, and read exported files by the #qualifier# in
 * their names. Check values and exported keys are recomputed in the test with JCE double-length
 * 3DES and compared with the table and the files, and the AfterAll leaves authorised state again.
 */
package com.evvalio.generickms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JComboBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.evvalio.common.utilities.ByteArrayUtilities;
import com.evvalio.securecrypto.Usage;

/**
 * Jobs 18-22 on an authorised RG7000: transport keys generated and exported as components,
 * imported from components, Multos keys, and symmetric keys imported and exported under a
 * transport key (reference/jobs.md test vectors). ZMK(3) and ZMK(4) are transport keys of the
 * known value C1, as ECK and as TRK.
 */
class Rg7000TransportKeyTest {
    /**
     * C2 appears twice among the components of ZMK(3) and ZMK(4), and x XOR C2 XOR C2 is x, so
     * both keys equal C1.
     */
    private static final String C1 = "0123456789ABCDEFFEDCBA9876543210";
    private static final String C2 = "13131313131313132323232323232323";
    private static final String C3 = "45454545454545456767676767676767";

    private static Kms kms;

    @TempDir
    static Path dir;

    @BeforeAll
    static void connectAndAuthorise() throws Exception {
        kms = Gui.startConnected("RG7000", "t4");
        // Supplies the LMK components for the dialogs that entering authorised state opens.
        Gui.answer(Gui.components(Gui.LMK));
        Gui.choose(kms, "Thales Extras", "Enter authorised state");
        // ZMK(3) serves as the export key and ZMK(4) as the import key in the tests below.
        importTransportKey("3", Usage.ECK, C1, C2, C2);
        importTransportKey("4", Usage.TRK, C1, C2, C2);
    }

    /** Leaves the shared HSM unauthorised, as the other test classes find it. */
    @AfterAll
    static void cancelAuthorisedState() throws Exception {
        Gui.choose(kms, "Thales Extras", "Cancel authorised state");
    }

    /** Crypto › Import transport key ZMK(issue) from three components; the check values confirmed. */
    private static List<String> importTransportKey(final String issue, final Usage l0, final String... components) throws Exception {
        // Collects the text of each check-value confirmation, one per component, in entry order.
        final List<String> confirmed = new ArrayList<String>();
        List<Object> answers = new ArrayList<Object>();
        // Queues three rounds of import and confirm, so the handlers read components[0] to
        // components[2] only.
        for (int i = 0; i < 3; i++) {
            // A final copy of the loop index for the lambda.
            final int n = i;
            answers.addAll(Arrays.asList("Import Multi-Component Symmetric Key Direct", (Consumer<Window>) w -> {
                // Only the first round names the key and sets the L0 usage, which is the last
                // UsageCombo in the dialog.
                if (n == 0) {
                    Gui.keyId(w, "ZMK", issue);
                    List<UsageCombo> usages = Gui.findAll(w, UsageCombo.class);
                    Gui.select(usages.get(usages.size() - 1), l0);
                }
                typeHex(w, components[n]);
                Gui.click(w, "Import Component " + (n + 1));
            }, "Confirm key check value", (Consumer<Window>) w -> {
                confirmed.add(Gui.message(w));
                Gui.click(w, "Yes");
            }));
        }
        // After the third component, one dialog reports the loaded key.
        answers.addAll(Arrays.asList("Multi component key loaded", (Consumer<Window>) w -> Gui.click(w, "OK")));
        Gui.answer(answers.toArray());
        Gui.choose(kms, "Crypto", "Import transport key");
        return confirmed;
    }

    /**
     * Types a hex string two digits per field, in field order. A 32-digit key fills the first 16
     * fields, and an odd last digit is dropped.
     */
    private static void typeHex(Window w, String hex) {
        List<HexTextField> fields = Gui.findAll(w, HexTextField.class);
        for (int i = 0; i < hex.length() / 2; i++) {
            Gui.type(fields.get(i), hex.substring(2 * i, 2 * i + 2));
        }
    }

    /**
     * Check value text from column 3 of the first row whose ID starts as given.
     */
    private static String cv(String idStart) {
        return (String) kms.getTableModel().getValueAt(Gui.row(kms, idStart), 3);
    }

    /**
     * Returns the bytes of the first listed file whose name holds the qualifier between # signs;
     * the delimiters keep COMP1 from matching a COMP1CV file. Fails the test when none matches.
     */
    private static byte[] file(File folder, String qualifier) throws Exception {
        for (File f : folder.listFiles()) {
            if (f.getName().contains("#" + qualifier + "#")) {
                return Files.readAllBytes(f.toPath());
            }
        }
        throw new AssertionError("No file " + qualifier);
    }

    /** Double-length 3DES-ECB. */
    private static byte[] des(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        // A 16-byte key K1K2 becomes the 24-byte K1K2K1 that DESede needs: copyOf pads with zeros,
        // then K1 is copied into bytes 16 to 23.
        byte[] k = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, k, 16, 8);
        cipher.init(mode, new SecretKeySpec(k, "DESede"));
        return cipher.doFinal(data);
    }

    /**
     * Key check value: encrypt one block of eight zero bytes and keep the first three bytes.
     */
    private static byte[] kcv(byte[] key) throws Exception {
        return Arrays.copyOf(des(Cipher.ENCRYPT_MODE, key, new byte[8]), 3);
    }

    @Test
    void generatedTransportKeyComponentsAgreeWithKeyCheckValue() throws Exception {
        final File folder = Files.createDirectory(dir.resolve("generated")).toFile();
        // Queues the generate dialog, then an export notice and a save chooser for each of three
        // components, then the same pair for the key check value.
        List<Object> answers = new ArrayList<Object>(Arrays.asList("Generate Transport Key", (Consumer<Window>) w -> {
            Gui.keyId(w, "ZMK", "1");
            Gui.click(w, "Generate and store");
        }));
        for (int n = 1; n <= 3; n++) {
            answers.addAll(Arrays.asList("Exporting component " + n, (Consumer<Window>) w -> Gui.click(w, "OK"),
                    "Save Transport Key Component " + n, (Consumer<Window>) w -> Gui.chooseFiles(w, folder)));
        }
        answers.addAll(Arrays.asList("Exporting key CV", (Consumer<Window>) w -> Gui.click(w, "OK"),
                "Save Transport Key Check Value", (Consumer<Window>) w -> Gui.chooseFiles(w, folder)));
        Gui.answer(answers.toArray());
        Gui.choose(kms, "Crypto", "Generate", "Generate & export transport key");

        // The components XOR into the key: each of the 16 bytes is the XOR of the three component
        // bytes at that index.
        byte[] key = new byte[16];
        for (int n = 1; n <= 3; n++) {
            byte[] component = file(folder, "COMP" + n);
            // Each component file must match the check value held in its CV file.
            assertArrayEquals(kcv(component), file(folder, "COMP" + n + "CV"));
            for (int i = 0; i < 16; i++) {
                key[i] ^= component[i];
            }
        }
        // The KEYCV file and the table row must both match the check value of the XOR of the
        // components; the table is compared against trimmed convertBytes output.
        assertArrayEquals(kcv(key), file(folder, "KEYCV"));
        assertEquals(KmsUtilities.convertBytes(kcv(key)).trim(), cv("P#ZMK(1)#"));
        // Seven files: three components, three component check values and one key check value.
        assertEquals(7, folder.list().length);
    }

    @Test
    void duplicateTransportKeyNameIsRefusedBeforeGenerating() throws Exception {
        // Row count before the attempt; a refused duplicate must add nothing.
        int rows = kms.getTableModel().getRowCount();
        final String[] refused = new String[1];
        // ZMK(3) was imported in the BeforeAll, so its name is taken. The refusal dialog is
        // answered, then the generate dialog that comes back is cancelled.
        Gui.answer("Generate Transport Key", (Consumer<Window>) w -> {
            Gui.keyId(w, "ZMK", "3");
            Gui.click(w, "Generate and store");
        }, "Enter another key name as the one given is already present in the key table", (Consumer<Window>) w -> {
            refused[0] = Gui.message(w);
            Gui.click(w, "OK");
        }, "Generate Transport Key", (Consumer<Window>) w -> Gui.click(w, "Cancel"));
        Gui.choose(kms, "Crypto", "Generate", "Generate & export transport key");
        assertEquals("Duplicate key name", refused[0]);
        assertEquals(rows, kms.getTableModel().getRowCount());
    }

    @Test
    void importedComponentsFormKeyOfTheirXor() throws Exception {
        // Each confirmation shows the check value of one component, and the ZMK(2) row holds the
        // check value of C1 XOR C2 XOR C3.
        assertEquals(Arrays.asList("Check value: 08 d7 b4", "Check value: cb 07 49", "Check value: f5 98 71"),
                importTransportKey("2", Usage.TRK, C1, C2, C3));
        assertEquals("31 d0 1f", cv("P#ZMK(2)#"));
        // A key with TRK usage gets an inward transport key description.
        assertTrue(kms.getKeyTableItemAt(Gui.row(kms, "P#ZMK(2)#")).getDescription().startsWith("Transport key (inward) : "));
    }

    @Test
    void multosTkckAndHashModulusImportAndBadHashIsReported() throws Exception {
        // A TKCK file and a hash modulus file with a correct SHA-1 both import, as RSA(5) and
        // RSA(6).
        multos("TKCK", "ca.key", "5", true);
        multos("HASH", "hash.mhm", "6", true);
        assertEquals("N/A", cv("C#RSA(5)#"));
        // Gui.row returns -1 when a row is absent; requiring a value above zero also rules out the
        // first row.
        assertTrue(Gui.row(kms, "C#RSA(6)#") > 0);
        final String[] reported = new String[1];
        // With a flipped hash, the Invalid Hash dialog is answered No and the import dialog is
        // cancelled, so RSA(7) must not appear.
        multos("HASH", "bad.mhm", "7", false, "Invalid Hash", (Consumer<Window>) w -> {
            reported[0] = Gui.message(w);
            Gui.click(w, "No");
        }, "Import & Authenticate Multos Key", (Consumer<Window>) w -> Gui.click(w, "Cancel"));
        assertTrue(reported[0].startsWith("The hash in the Hash Modulus did not validate"), reported[0]);
        assertEquals(-1, Gui.row(kms, "C#RSA(7)#"));
    }

    /**
     * Crypto › Import and Authenticate Multos Key of a file built as MultosTkckFile and
     * MultosHashModulusFile read it: type, 01 01, consignment ID, date, time, method ID, length,
     * a 128-byte modulus and the SHA-1 of method ID, length and modulus.
     */
    private static void multos(final String type, String name, final String issue, boolean goodHash, Object... more) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header bytes: the type, two 0x01 bytes, the type again and the ASCII digits 0102, then
        // seven zero bytes.
        out.write((type + "\1\1" + type + "0102").getBytes());
        out.write(new byte[7]);
        // The hashed body: bytes 0 and 1 are 1 and 2, bytes 2 and 3 are 00 80 (the two-byte length
        // 128), and bytes 4 to 131 are 128 bytes of 0xA5.
        byte[] body = new byte[132];
        body[0] = 1;
        body[1] = 2;
        body[3] = (byte) 128;
        Arrays.fill(body, 4, 132, (byte) 0xA5);
        out.write(body);
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(body);
        // XOR with 1 flips the lowest bit of the first hash byte, only when a bad hash is wanted.
        hash[0] ^= goodHash ? 0 : 1;
        out.write(hash);
        final File file = Files.write(dir.resolve(name), out.toByteArray()).toFile();
        // The import dialog opens twice: first to set the key ID and file type and load the file,
        // then to authenticate. Any extra answers from the caller follow these.
        List<Object> answers = new ArrayList<Object>(Arrays.asList("Import & Authenticate Multos Key", (Consumer<Window>) w -> {
            Gui.keyId(w, "RSA", issue);
            Gui.click(w, "TKCK".equals(type) ? "MULTOS TKCK_PK" : "MULTOS Hash Modulus");
            Gui.click(w, "Load binary data");
        }, "Open", (Consumer<Window>) w -> Gui.chooseFiles(w, file), "Import & Authenticate Multos Key", (Consumer<Window>) w -> Gui.click(w, "Authenticate")));
        answers.addAll(Arrays.asList(more));
        Gui.answer(answers.toArray());
        Gui.choose(kms, "Crypto", "Import and Authenticate Multos Key");
    }

    @Test
    void keyImportedUnderTransportKeyHasItsCheckValue() throws Exception {
        Gui.answer("Import symmetric key under transport key", (Consumer<Window>) w -> {
            Gui.keyId(w, "ZPK", "1");
            // The transport key combo is the one whose first item is a KeyTableItem, and ZMK(4) is
            // selected in it.
            Gui.select(Gui.find(w, JComboBox.class, c -> c.getItemCount() > 0 && c.getItemAt(0) instanceof KeyTableItem), kms.getKeyTableItemAt(Gui.row(kms, "P#ZMK(4)#")));
            // The enciphered key, typed two hex digits per field.
            typeHex(w, "A8AFC73A2A0F73C03297FCE99F2E2D2D");
            Gui.click(w, "Import");
        });
        Gui.choose(kms, "Crypto", "Import Symmetric Key under a Transport Key");
        assertEquals("31 d0 1f ", cv("P#ZPK(1)#"));
    }

    @Test
    void keyExportedUnderTransportKeyImportsBackWithSameCheckValue() throws Exception {
        final File folder = Files.createDirectory(dir.resolve("exported")).toFile();
        Gui.answer("Generate Symmetric Key", (Consumer<Window>) w -> {
            Gui.keyId(w, "ZPK", "2");
            Gui.click(w, "Generate");
        });
        Gui.choose(kms, "Crypto", "Generate", "Symmetric key");
        String cv = cv("P#ZPK(2)#");

        Gui.selectRows(kms, "P#ZPK(2)#");
        final String[] result = new String[1];
        Thread answering = Gui.answer("Export symmetric key under transport key", (Consumer<Window>) w -> {
            // ZMK(3), whose value is C1, is picked in the export dialog.
            Gui.select(Gui.find(w, JComboBox.class, null), kms.getKeyTableItemAt(Gui.row(kms, "P#ZMK(3)#")));
            Gui.click(w, "Export");
        }, "Save Symmetric Key encrypted under Transport Key", (Consumer<Window>) w -> Gui.chooseFiles(w, folder), "Export key result", (Consumer<Window>) w -> {
            result[0] = Gui.message(w);
            Gui.click(w, "OK");
        });
        Gui.choose(kms, "Crypto", "Export Symmetric Key under a Transport Key");
        // result[0] is set on the answering thread, so the test waits for that thread first.
        Gui.await(answering);
        assertTrue(result[0].startsWith("Successfully exported P#ZPK(2)#") && result[0].contains(" under P#ZMK(3)#"), result[0]);
        // Decrypting the exported ENCIPHERED file under C1 recovers the clear key, whose check
        // value must equal both the table's and the KEYCV file's.
        byte[] clear = des(Cipher.DECRYPT_MODE, ByteArrayUtilities.byteify_nospaces(C1), file(folder, "ENCIPHERED"));
        assertEquals(cv, KmsUtilities.convertBytes(kcv(clear)));
        assertArrayEquals(kcv(clear), file(folder, "KEYCV"));

        Gui.answer("Import symmetric key under transport key", (Consumer<Window>) w -> {
            Gui.keyId(w, "ZPK", "3");
            // Imports the exported file under ZMK(4), which also equals C1, so the new ZPK(3) must
            // carry the check value of ZPK(2).
            Gui.select(Gui.find(w, JComboBox.class, c -> c.getItemCount() > 0 && c.getItemAt(0) instanceof KeyTableItem), kms.getKeyTableItemAt(Gui.row(kms, "P#ZMK(4)#")));
            Gui.click(w, "Load enciphered key");
        }, "Load enciphered key", (Consumer<Window>) w -> Gui.chooseFiles(w, folder.listFiles(f -> f.getName().contains("#ENCIPHERED#"))), "Import symmetric key under transport key", (Consumer<Window>) w -> Gui.click(w, "Import"));
        Gui.choose(kms, "Crypto", "Import Symmetric Key under a Transport Key");
        assertEquals(cv, cv("P#ZPK(3)#"));
    }
}
