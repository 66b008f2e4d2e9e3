/*
 * Every test shares one main window, connected to the PS9000 as T5 on COM1 with the LMK loaded and
 * authorised, and one static temp folder in which each job makes its own subfolder. Helpers queue
 * dialog answers with Gui.answer and then choose the menu item, returning the key table row or the
 * output folder. Results are checked outside the application: check values are recomputed with
 * DESede over zero bytes, RSA signatures are opened with modPow against the public key read back
 * from the table, and the PKCS#10 signature is verified with the JCA. Issue numbers differ between
 * tests so that names stay unique in the shared table.
 */
package com.evvalio.generickms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvalio.common.utilities.ByteArrayUtilities;
import com.evvalio.securecrypto.AuthenticKey;
import com.evvalio.securecrypto.RefinedKeyUsage;

import java.awt.Window;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.Bytes;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Issue 5: the PS9000 jobs 24-31, and the Key Table (7-10) and Multos (20) jobs on PS9000 keys,
 * through the menus on a PS9000 connected, with the LMK loaded and authorised; then the rules
 * they rest on.
 */
class Ps9000JobsTest {
    private static Kms kms;

    @TempDir
    static File dir;

    @BeforeAll
    static void connectAuthorised() throws Exception {
        kms = Gui.startConnected("PS9000", "T5");
        // The authorisation command prompts for components the same way the LMK import does, so
        // the same three LMK answers serve.
        Gui.answer(Gui.components(Gui.LMK));
        Gui.choose(kms, "Thales Extras", "Change authorised states");
    }

    /** The software HSM outlives this window: leave it unauthorised for the next test class. */
    @AfterAll
    static void cancelAuthorisation() throws Exception {
        Gui.choose(kms, "Thales Extras", "Cancel all authorised states");
    }

    @Test
    void job24GeneratesKeyPairAfterLengthAndExponentChecks() throws Exception {
        // The messages and the enabled-state probe are collected in order, and the list is
        // compared in one assertion.
        List<String> errors = new ArrayList<String>();
        Gui.answer("Generate Asymmetric Key", (Consumer<Window>) w -> {
            ident(w, "RSA", "24");
            List<JTextField> f = Gui.findAll(w, JTextField.class);
            // Each pair fails one rule: 504 is below 512, 1028 is not a whole number of 8-byte
            // blocks, and exponent 4 is even.
            for (String[] bad : new String[][] {{"504", "3"}, {"1028", "3"}, {"1024", "4"}}) {
                Gui.type(f.get(1), bad[0]);
                Gui.type(f.get(2), bad[1]);
                Gui.click(w, "Generate");
                Window e = Gui.waitWindow("Asymmetric key generation failed");
                errors.add(Gui.message(e));
                Gui.click(e, "OK");
            }
            // Only the exponent is fixed; the size stays at 1024, from the last bad pair.
            Gui.type(f.get(2), "3");
            // doClick runs synchronously on the event thread, so the window's state is read right
            // after the click has started generation.
            Gui.onEdt(() -> Gui.button(w, "Generate").doClick());
            errors.add("takes input while generating: " + w.isEnabled());
        });
        Gui.choose(kms, "Crypto", "Generate", "Asymmetric key");
        assertEquals(java.util.Arrays.asList("Key size is too low (minimum is 512 bits)", "Key size must be a multiple of 8 bytes",
                "The public exponent must be odd", "takes input while generating: false"), errors);
        // One generation adds two rows with the same ID: type C for the public key and type P for
        // the private key.
        assertEquals("Bi-directional key : Public Key", item("C", "RSA(24)").getDescription());
        assertEquals("Bi-directional key : Private Key", item("P", "RSA(24)").getDescription());
        assertEquals(1024, item("P", "RSA(24)").getKey().getKeySize());
    }

    @Test
    void job25GeneratesZmkUnderLmk() throws Exception {
        // A double-length ZMK generated under the LMK.
        KeyTableItem zmk = generate("25", RefinedKeyUsage.ZMK, KeyLengthCombo.KeySize.Double);
        assertEquals("Bi-directional key : Zone Master Key (ZMK)", zmk.getDescription());
        // A double-length ZMK carries U in its extension, matching the double (U) transport keys
        // below.
        assertEquals("000U", new String(zmk.getKey().getSMExtension()));
        // The table shows this check value as three lowercase hex pairs, each followed by a space.
        assertTrue(cv(zmk).matches("([0-9a-f]{2} ){3}"), cv(zmk));
    }

    @Test
    void job26WritesComponentsAndRefusesStoredName() throws Exception {
        File out = new File(dir, "26");
        out.mkdir();
        // For each of the three components and then the key check value, a notice is OK'd and its
        // save chooser is pointed at the folder.
        Gui.answer("Generate Symmetric Key", (Consumer<Window>) w -> {
            ident(w, "ZMK", "26");
            Gui.click(w, "Generate and store");
        }, "Exporting component 1", ok(), "Save Transport Key Component 1", folder(out), "Exporting component 2", ok(),
                "Save Transport Key Component 2", folder(out), "Exporting component 3", ok(),
                "Save Transport Key Component 3", folder(out), "Exporting key CV", ok(), "Save Transport Key Check Value",
                folder(out));
        Gui.choose(kms, "Crypto", "Generate", "Generate & export symmetric key");
        // Starts at zero; each xor folds a component in, leaving key = COMP1 ⊕ COMP2 ⊕ COMP3.
        byte[] key = new byte[16];
        for (int n = 1; n <= 3; n++) {
            byte[] comp = read(out, KmsFileName.toString(null, "ZMK(26)", "COMP" + n));
            // Each component's CV file must match the check value recomputed from that component
            // alone.
            assertArrayEquals(kcv(comp), read(out, KmsFileName.toString(null, "ZMK(26)", "COMP" + n + "CV")));
            Bytes.xor(16, key, comp, key);
        }
        // The KEYCV file and the stored row both agree with the check value of the combined key.
        assertArrayEquals(kcv(key), read(out, KmsFileName.toString(null, "ZMK(26)", "KEYCV")));
        assertEquals(KmsUtilities.convertBytes(kcv(key)).trim(), cv(item("P", "ZMK(26)")));

        String[] message = new String[1];
        // A second run with the same ZMK(26) name must be refused before anything is exported.
        Gui.answer("Generate Symmetric Key", (Consumer<Window>) w -> {
            ident(w, "ZMK", "26");
            Gui.click(w, "Generate and store");
            message[0] = Gui.message(Gui.waitWindow("Duplicate key name"));
            Gui.click(Gui.waitWindow("Duplicate key name"), "OK");
            Gui.click(w, "Cancel");
        });
        Gui.choose(kms, "Crypto", "Generate", "Generate & export symmetric key");
        assertTrue(message[0].contains("already present"), message[0]);
        // Seven files: three components, three component CVs and one KEYCV, so the refused run
        // wrote nothing.
        assertEquals(7, out.list().length);
    }

    @Test
    void job27WritesMChipCertificateOfTheNewKeyPair() throws Exception {
        // The M/Chip fields are filled in order: A1B2C3, 000001 and 123456.
        File out = generateExport("M/Chip", "27", "3", "A1B2C3", "000001", "123456");
        byte[] sip = read(out, "01A1B2C3.sip"), hip = read(out, "01A1B2C3.hip");
        RSAPublicKey pub = publicKey("RSA(27)");
        assertEquals("Bi-directional key : Private Key", item("P", "RSA(27)").getDescription());
        // The certificate's first 7 bytes are 12 34 56 FF A1 B2 C3, built from the fields typed.
        assertArrayEquals(ByteArrayUtilities.byteify_nospaces("123456FFA1B2C3"), Arrays.copyOf(sip, 7));
        byte[] recovered = recover(sip, pub);
        // The recovered block starts with 6A and ends with BC, and the 20 bytes just before BC
        // equal the .hip file.
        assertEquals(0x6A, recovered[0] & 0xFF);
        assertEquals(0xBC, recovered[recovered.length - 1] & 0xFF);
        assertArrayEquals(hip, Arrays.copyOfRange(recovered, recovered.length - 21, recovered.length - 1));
    }

    /** The HSM refuses an issuer key longer than 1984 bits; the dialog stays open and adds no row. */
    @Test
    void job27ReportsModuleKeyLengthLimit() throws Exception {
        // A 2048-bit key is over the 1984-bit limit. Fields 3 to 5 are the VSDC fields, which
        // generateExport starts at index 3.
        String[] error = new String[1];
        Gui.answer("Generate & Export Asymmetric Key", (Consumer<Window>) w -> {
            ident(w, "RSA", "90");
            List<JTextField> f = Gui.findAll(w, JTextField.class);
            Gui.type(f.get(1), "2048");
            Gui.type(f.get(3), "1");
            Gui.type(f.get(4), "A1");
            Gui.type(f.get(5), "4761");
            Gui.click(w, "VSDC");
            Gui.click(w, "Generate");
            Window e = Gui.waitWindow("Asymmetric key generation failed (Module restriction)");
            error[0] = Gui.message(e);
            Gui.click(e, "OK");
            Gui.click(w, "Cancel");
        });
        Gui.choose(kms, "Crypto", "Generate", "Generate & export asymmetric key");
        assertEquals("Issuer keys must be 512 to 1984 bits long", error[0]);
        // No public-key row was added for the refused key.
        assertEquals(null, kms.getByID(new KmsFileName("C", "RSA(90)").toString()));
    }

    /** The .HASH file is the SHA-1 of block 2, which the certificate's signature recovers. */
    @Test
    void vsdcAndAmexHashFilesHoldHashOfSignedBlock() throws Exception {
        // Each row holds the scheme, the exponent button, and the base name of its files; the
        // issue is the last two characters of that name (42, 43).
        for (String[] scheme : new String[][] {{"VSDC", "3", "CC000042"}, {"Amex", "65537", "Amex-000043"}}) {
            String issue = scheme[2].substring(scheme[2].length() - 2);
            File out = generateExport(scheme[0], issue, scheme[1], issue, "A1", "4761");
            byte[] recovered = recover(read(out, scheme[2] + ".INP"), publicKey("RSA(" + issue + ")"));
            // Here the recovered block ends with the 20-byte SHA-1 itself, with no trailer after
            // it.
            byte[] block2 = Arrays.copyOf(recovered, recovered.length - 20);
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(block2);
            assertArrayEquals(hash, Arrays.copyOfRange(recovered, block2.length, recovered.length));
            // The .HASH file holds the same digest as hex text without spaces.
            assertEquals(ByteArrayUtilities.stringify_nospaces(hash), new String(read(out, scheme[2] + ".HASH")));
            // The block begins with the typed A1 and 4761 in place, followed by FF padding.
            assertArrayEquals(ByteArrayUtilities.byteify_nospaces("23A1000000024761FFFF"), Arrays.copyOf(block2, 10));
        }
    }

    @Test
    void job28FormsKeyFromThreeComponents() throws Exception {
        List<String> cvs = new ArrayList<String>();
        KeyTableItem k = importComponents("28", RefinedKeyUsage.ZMK, cvs, Gui.LMK);
        // Each confirmation shows the check value of the component just entered.
        assertEquals(java.util.Arrays.asList("Check value: 08 d7 b4", "Check value: cb 07 49", "Check value: f5 98 71"), cvs);
        assertEquals("31D01F", cv(k));
        assertEquals("000U", new String(k.getKey().getSMExtension()));
    }

    @Test
    void job29ImportsKeyEncipheredUnderZmk() throws Exception {
        // A ZMK formed from the LMK components to act as the transport key.
        KeyTableItem zmk = importComponents("29", RefinedKeyUsage.ZMK, new ArrayList<String>(), Gui.LMK);
        Gui.answer("Import symmetric key under transport key", (Consumer<Window>) w -> {
            importUnder(w, zmk, "29");
            setKey(w, "5E17C8CAB56939F863763FCAC9C149CE");
            Gui.click(w, "Import");
        });
        Gui.choose(kms, "Crypto", "Import Symmetric Key under a Transport Key");
        // The imported ZPK's check value equals component 1's (08 d7 b4 in job 28), so this
        // ciphertext wraps the value of LMK[0].
        assertEquals("08 d7 b4 ", cv(item("P", "ZPK(29)")));
        assertEquals("Bi-directional key : Zone PIN Key (ZPK)", item("P", "ZPK(29)").getDescription());

        // The same name again is refused, and the dialog stays open for another name.
        String[] refused = new String[2];
        Gui.answer("Import symmetric key under transport key", (Consumer<Window>) w -> {
            importUnder(w, zmk, "29");
            setKey(w, "5E17C8CAB56939F863763FCAC9C149CE");
            Gui.click(w, "Import");
            // The title is matched exactly as the dialog spells it.
            Window e = Gui.waitWindow("Error importing enciphered symmetic key");
            refused[0] = Gui.message(e);
            Gui.click(e, "OK");
            // Read after the error is dismissed, to show that the dialog is still open.
            refused[1] = "open: " + w.isShowing();
            Gui.click(w, "Close");
        });
        Gui.choose(kms, "Crypto", "Import Symmetric Key under a Transport Key");
        assertEquals("Enter another key name as the one given is already present in the key table", refused[0]);
        assertEquals("open: true", refused[1]);
    }

    @Test
    void job30ExportsKeyUnderZmk() throws Exception {
        KeyTableItem zmk = importComponents("30", RefinedKeyUsage.ZMK, new ArrayList<String>(), Gui.LMK);
        // The components are LMK[0], LMK[1] and LMK[1]; the equal pair cancels under XOR, so the
        // key is LMK[0], and the export must give job 29's ciphertext and check value 08D7B4.
        KeyTableItem key = importComponents("30", RefinedKeyUsage.ZPK, new ArrayList<String>(), Gui.LMK[0], Gui.LMK[1], Gui.LMK[1]);
        File out = export(key, zmk);
        assertArrayEquals(ByteArrayUtilities.byteify_nospaces("5E17C8CAB56939F863763FCAC9C149CE"),
                read(out, KmsFileName.toString("P", "ZPK(30)", "ENCIPHERED")));
        assertArrayEquals(ByteArrayUtilities.byteify_nospaces("08D7B4"), read(out, KmsFileName.toString("P", "ZPK(30)", "KEYCV")));
    }

    /** A key exported under a ZMK and imported again under it keeps its check value. */
    @Test
    void keyExportedUnderZmkImportsWithSameCheckValue() throws Exception {
        // A triple ZMK and a double ZPK, exported and then imported under that same ZMK.
        KeyTableItem zmk = generate("rt", RefinedKeyUsage.ZMK, KeyLengthCombo.KeySize.Triple);
        KeyTableItem key = generate("rt", RefinedKeyUsage.ZPK, KeyLengthCombo.KeySize.Double);
        File enciphered = new File(export(key, zmk), KmsFileName.toString("P", "ZPK(rt)", "ENCIPHERED"));
        Gui.answer("Import symmetric key under transport key", (Consumer<Window>) w -> {
            // A new issue (rt2), so the import is not refused as a duplicate name.
            importUnder(w, zmk, "rt2");
            Gui.click(w, "Load enciphered key");
        }, "Load enciphered key", (Consumer<Window>) w -> Gui.chooseFiles(w, enciphered), "Import symmetric key under transport key",
                (Consumer<Window>) w -> Gui.click(w, "Import"));
        Gui.choose(kms, "Crypto", "Import Symmetric Key under a Transport Key");
        assertEquals(cv(key), cv(item("P", "ZPK(rt2)")));
    }

    /** Only ZMKs of double (U) then triple (T) length serve as transport keys, for import and export. */
    @Test
    void transportKeysAreDoubleThenTripleZmks() throws Exception {
        // The ZPK is named to match the triple ZMK's issue, and the single ZMK and the ZPK are the
        // kinds that must not be offered.
        KeyTableItem triple = generate("t", RefinedKeyUsage.ZMK, KeyLengthCombo.KeySize.Triple);
        KeyTableItem single = generate("s", RefinedKeyUsage.ZMK, KeyLengthCombo.KeySize.Single);
        KeyTableItem zpk = generate("t", RefinedKeyUsage.ZPK, KeyLengthCombo.KeySize.Double);
        KeyTableItem dbl = generate("d", RefinedKeyUsage.ZMK, KeyLengthCombo.KeySize.Double);
        // Export works on the selected key, so one row must be selected before the dialog opens.
        select(zpk);
        List<List<Object>> offered = new ArrayList<List<Object>>();
        // The same recorder answers both dialogs, adding one list of offered keys for each.
        Gui.answer("Import symmetric key under transport key", transportKeys(offered),
                "Export symmetric key under transport key", transportKeys(offered));
        Gui.choose(kms, "Crypto", "Import Symmetric Key under a Transport Key");
        Gui.choose(kms, "Crypto", "Export Symmetric Key under a Transport Key");
        for (List<Object> keys : offered) {
            // The shared table holds ZMKs from other tests too, so only the relative order and the
            // exclusions are checked.
            assertTrue(keys.indexOf(dbl) >= 0 && keys.indexOf(dbl) < keys.indexOf(triple), keys.toString());
            assertFalse(keys.contains(single) || keys.contains(zpk), keys.toString());
        }
    }

    @Test
    void job31CreatesPkcs10AndMultosRequests() throws Exception {
        Gui.answer("Generate Asymmetric Key", (Consumer<Window>) w -> {
            ident(w, "RSA", "31");
            List<JTextField> f = Gui.findAll(w, JTextField.class);
            Gui.type(f.get(1), "1024");
            Gui.type(f.get(2), "65537");
            Gui.click(w, "Generate");
        });
        Gui.choose(kms, "Crypto", "Generate", "Asymmetric key");
        File out = new File(dir, "31");
        out.mkdir();
        // Selects two rows starting at the public key's row, the pair that generation added.
        int row = row(item("C", "RSA(31)"));
        Gui.onEdt(() -> kms.getTable().setRowSelectionInterval(row, row + 1));
        Gui.answer("Create certificate request", (Consumer<Window>) w -> {
            List<JTextField> f = Gui.findAll(w, JTextField.class);
            Gui.type(f.get(0), "GB");
            Gui.type(f.get(1), "Test");
            Gui.type(f.get(2), "Test");
            Gui.click(w, "Create Cert Request");
        }, "Save PKCS#10 Certificate", folder(out), "Stored certified key", ok());
        Gui.choose(kms, "Crypto", "Create Certificate Request");
        // The PKCS#10 request and the Multos output are both written under this name; the second
        // run overwrites the first.
        String name = KmsFileName.noTypeToString("RSA(31)", "PUBKEY");
        // Strips the BEGIN and END lines and all whitespace, leaving base64 DER.
        String pem = new String(read(out, name)).replaceAll("-----[A-Z ]*-----|\\s", "");
        CertificationRequest req = CertificationRequest.getInstance(Base64.decode(pem));
        RSAPublicKey pub = publicKey("RSA(31)");
        // The request must verify with SHA1withRSA against the public key held in the key table.
        Signature sha1 = Signature.getInstance("SHA1withRSA");
        sha1.initVerify(java.security.KeyFactory.getInstance("RSA").generatePublic(
                new java.security.spec.RSAPublicKeySpec(pub.getModulus(), pub.getPublicExponent())));
        sha1.update(req.getCertificationRequestInfo().getEncoded());
        assertTrue(sha1.verify(req.getSignature().getOctets()));
        // The three fields typed become C, O and CN, in that order.
        assertEquals("C=GB,O=Test,CN=Test", req.getCertificationRequestInfo().getSubject().toString());

        Gui.answer("Create certificate request", (Consumer<Window>) w -> {
            Gui.click(w, "Multos");
            Gui.click(w, "Create Cert Request");
        }, "Save Multos Certificate", folder(out), "Stored certified key", ok());
        Gui.choose(kms, "Crypto", "Create Certificate Request");
        // The Multos file is 00 80 followed by the modulus; 0x80 = 128 bytes, the length of a
        // 1024-bit modulus.
        assertArrayEquals(Arrays.concatenate(new byte[] {0, (byte) 128}, BigIntegers.asUnsignedByteArray(pub.getModulus())),
                read(out, name));
    }

    @Test
    void jobs7To10StoreViewDeleteAndLoadPs9000Key() throws Exception {
        KeyTableItem zmk = generate("7", RefinedKeyUsage.ZMK, KeyLengthCombo.KeySize.Triple);
        String cv = cv(zmk);
        File out = new File(dir, "7");
        out.mkdir();
        select(zmk);
        // Store finishes on its own thread, so await joins the answering thread before the row is
        // reselected.
        await(Gui.answer("Store Selected Keys", folder(out), "Keys Stored", ok()), "Key Table", "Store");
        select(zmk);
        String[] view = new String[1];
        Gui.answer("View SCI Key Objects", (Consumer<Window>) w -> {
            view[0] = Gui.find(w, JTextArea.class, null).getText();
            Gui.click(w, "OK");
        });
        Gui.choose(kms, "Key Table", "View");
        assertTrue(view[0].contains("<SCIKeyData>") && view[0].contains("PS9000"), view[0]);
        select(zmk);
        Gui.answer("Delete selected keys", ok());
        Gui.choose(kms, "Key Table", "Delete");
        assertEquals(null, kms.getByID(zmk.getKeyName()));
        // The stored file is named after the key, so loading it should bring the deleted row back.
        Gui.answer("Select key(s) to load", (Consumer<Window>) w -> Gui.chooseFiles(w, new File(out, zmk.getKeyName())),
                "Load key result", ok());
        Gui.choose(kms, "Key Table", "Load");
        // The reloaded key keeps the check value it had before the delete.
        assertEquals(cv, cv(kms.getByID(zmk.getKeyName())));
    }

    @Test
    void job20ImportsMultosTkckOnPs9000() throws Exception {
        // A fixed seed gives the same modulus on every run, and setting bit 1023 makes it exactly
        // 128 bytes.
        BigInteger modulus = new BigInteger(1024, new java.util.Random(20)).setBit(1023);
        byte[] hashed = Arrays.concatenate(new byte[] {1, 2, 0, (byte) 128}, BigIntegers.asUnsignedByteArray(modulus));
        // A fixed header, then the hashed block, then the SHA-1 of that block, entered below as
        // hex.
        byte[] tkck = Arrays.concatenate("TKCK\1\1TKCK0102\0\0\0\0\0\0\0".getBytes(), hashed,
                MessageDigest.getInstance("SHA-1").digest(hashed));
        Gui.answer("Import & Authenticate Multos Key", (Consumer<Window>) w -> {
            ident(w, "RSA", "20");
            Gui.type(Gui.find(w, JTextArea.class, null), ByteArrayUtilities.stringify_nospaces(tkck));
            Gui.click(w, "Authenticate");
        });
        Gui.choose(kms, "Crypto", "Import and Authenticate Multos Key");
        assertEquals(modulus, publicKey("RSA(20)").getModulus());
        // RSA public-key rows show N/A in the check value column.
        assertEquals("N/A", cv(item("C", "RSA(20)")));
    }

    // ---------------------------------------------------------------- driving the dialogs

    /** Crypto › Generate › Symmetric key: name ZMK or ZPK (by key type), this issue, type and length. */
    private static KeyTableItem generate(String issue, RefinedKeyUsage rku, KeyLengthCombo.KeySize size) throws Exception {
        Gui.answer("Generate Symmetric Key", (Consumer<Window>) w -> {
            // The usage and length are chosen before the name and issue are filled.
            Gui.select(Gui.find(w, RefinedKeyUsageCombo.class, null), rku);
            Gui.select(Gui.find(w, KeyLengthCombo.class, null), size);
            ident(w, rku.name(), issue);
            Gui.click(w, "Generate");
        });
        Gui.choose(kms, "Crypto", "Generate", "Symmetric key");
        // The private row is named by type and issue, e.g. ZMK(25).
        return item("P", rku.name() + "(" + issue + ")");
    }

    /** Crypto › Generate & export asymmetric key, one 1024-bit key of this scheme; returns the folder of its files. */
    private static File generateExport(String scheme, String issue, String exponent, String... fields) throws Exception {
        // One folder per scheme and issue, with the slash removed, e.g. MChip27.
        File out = new File(dir, scheme.replace("/", "") + issue);
        out.mkdir();
        // Index of the first text field of each scheme's group: VSDC starts at 3, M/Chip at 6, and
        // any other scheme (Amex here) at 9.
        int first = "VSDC".equals(scheme) ? 3 : "M/Chip".equals(scheme) ? 6 : 9;
        Gui.answer("Generate & Export Asymmetric Key", (Consumer<Window>) w -> {
            ident(w, "RSA", issue);
            List<JTextField> f = Gui.findAll(w, JTextField.class);
            Gui.type(f.get(1), "1024");
            for (int i = 0; i < fields.length; i++) {
                Gui.type(f.get(first + i), fields[i]);
            }
            // The exponent is picked by clicking the button whose text is the exponent.
            Gui.click(w, exponent);
            Gui.click(w, scheme);
            Gui.click(w, "Generate");
        }, "Save " + ("M/Chip".equals(scheme) ? "MChip" : scheme) + " Certificate and Hash", folder(out));
        Gui.choose(kms, "Crypto", "Generate", "Generate & export asymmetric key");
        assertEquals("Bi-directional key : Public Key", item("C", "RSA(" + issue + ")").getDescription());
        return out;
    }

    /** Crypto › Import multi-component symmetric key, named by its key type, with these components. */
    private static KeyTableItem importComponents(String issue, RefinedKeyUsage rku, List<String> cvs, String... comps)
            throws Exception {
        Gui.answer("Import Multi-Component Symmetric Key Direct", (Consumer<Window>) w -> {
            ident(w, rku.name(), issue);
            Gui.select(Gui.find(w, RefinedKeyUsageCombo.class, null), rku);
            for (int n = 0; n < comps.length; n++) {
                // For each component: enter it, import it, record the check value confirmation,
                // and accept it with Yes.
                setKey(w, comps[n]);
                Gui.click(w, "Import Component " + (n + 1));
                Window confirm = Gui.waitWindow("Confirm key check value");
                cvs.add(Gui.message(confirm));
                Gui.click(confirm, "Yes");
            }
        }, "Multi component key loaded", ok());
        Gui.choose(kms, "Crypto", "Import multi-component symmetric key");
        return item("P", rku.name() + "(" + issue + ")");
    }

    /** In the import dialog: a ZPK of this issue, under this transport key. */
    private static void importUnder(Window w, KeyTableItem zmk, String issue) {
        ident(w, "ZPK", issue);
        Gui.select(Gui.find(w, RefinedKeyUsageCombo.class, null), RefinedKeyUsage.ZPK);
        // The third combo is the transport key picker; it is selected by its KeyTableItem.
        Gui.select(Gui.findAll(w, JComboBox.class).get(2), zmk);
    }

    /** Exports this key under this ZMK (job 30); returns the folder of the files. */
    private static File export(KeyTableItem key, KeyTableItem zmk) throws Exception {
        // The folder name is derived from the key name, so each exported key gets its own folder.
        File out = new File(dir, "x" + key.getKeyName().hashCode());
        out.mkdir();
        select(key);
        Thread answers = Gui.answer("Export symmetric key under transport key", (Consumer<Window>) w -> {
            Gui.select(Gui.find(w, JComboBox.class, null), zmk);
            Gui.click(w, "Export");
        }, "Save Symmetric Key encrypted under Transport Key", folder(out), "Export key result", ok());
        await(answers, "Crypto", "Export Symmetric Key under a Transport Key");
        return out;
    }

    private static Consumer<Window> transportKeys(List<List<Object>> offered) {
        return w -> {
            // In both the import and export dialogs the last combo is the transport key list.
            JComboBox combo = Gui.findAll(w, JComboBox.class).get(Gui.findAll(w, JComboBox.class).size() - 1);
            List<Object> keys = new ArrayList<Object>();
            for (int i = 0; i < combo.getItemCount(); i++) {
                keys.add(combo.getItemAt(i));
            }
            offered.add(keys);
            Gui.click(w, "Close");
        };
    }

    /** Chooses the menu item, then waits for the answers a background thread of the command needs. */
    private static void await(Thread answers, String... menu) throws Exception {
        Gui.choose(kms, menu);
        // Waits up to three timeouts (60 s); the empty run that follows raises any answering
        // failure and lets the event thread catch up.
        answers.join(Gui.TIMEOUT * 3);
        Gui.run(() -> { });
    }

    private static void ident(Window w, String name, String issue) {
        // The first combo takes the key name and the first text field takes the issue.
        Gui.select(Gui.find(w, JComboBox.class, null), name);
        Gui.type(Gui.find(w, JTextField.class, null), issue);
    }

    private static void setKey(Window w, String hex) {
        byte[] key = ByteArrayUtilities.byteify_nospaces(hex);
        List<HexBytePanel> panels = Gui.findAll(w, HexBytePanel.class);
        Gui.onEdt(() -> {
            // Each HexBytePanel takes 8 bytes, so a 16-byte key fills two panels; bytes past a
            // whole block are not entered.
            for (int i = 0; i < key.length / 8; i++) {
                panels.get(i).setBytes(Arrays.copyOfRange(key, 8 * i, 8 * i + 8));
            }
        });
    }

    private static Consumer<Window> ok() {
        return w -> Gui.click(w, "OK");
    }

    private static Consumer<Window> folder(File out) {
        return w -> Gui.chooseFiles(w, out);
    }

    private static void select(KeyTableItem item) {
        Gui.onEdt(() -> kms.getTable().setRowSelectionInterval(row(item), row(item)));
    }

    // ---------------------------------------------------------------- reading results

    private static KeyTableItem item(String type, String id) {
        KeyTableItem item = kms.getByID(new KmsFileName(type, id).toString());
        assertTrue(item != null, "No row " + id);
        return item;
    }

    private static int row(KeyTableItem item) {
        int row = 0;
        // Rows are matched by identity with the given KeyTableItem.
        while (kms.getKeyTableItemAt(row) != item) {
            row++;
        }
        return row;
    }

    private static String cv(KeyTableItem item) {
        // Column 3 of the key table is the check value, shown as text.
        return (String) kms.getTableModel().getValueAt(row(item), 3);
    }

    private static byte[] read(File folder, String name) throws Exception {
        return Files.readAllBytes(new File(folder, name).toPath());
    }

    private static RSAPublicKey publicKey(String id) throws Exception {
        return RSAPublicKey.getInstance(((AuthenticKey) item("C", id).getKey()).extractPublicKey());
    }

    /** The last 128 bytes of the certificate (its signature) raised to the public exponent. */
    private static byte[] recover(byte[] cert, RSAPublicKey pub) {
        BigInteger sig = new BigInteger(1, Arrays.copyOfRange(cert, cert.length - 128, cert.length));
        // Left-padded to 128 bytes, so header and trailer offsets hold even when the leading byte
        // is zero.
        return BigIntegers.asUnsignedByteArray(128, sig.modPow(pub.getPublicExponent(), pub.getModulus()));
    }

    private static byte[] kcv(byte[] key) throws Exception {
        // The key is repeated to 24 bytes (16-byte K1K2 becomes K1K2K1, 8-byte K becomes KKK),
        // then 8 zero bytes are encrypted and the first 3 bytes kept.
        byte[] k = new byte[24];
        for (int i = 0; i < 24; i++) {
            k[i] = key[i % key.length];
        }
        Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
        return Arrays.copyOf(des.doFinal(new byte[8]), 3);
    }
}
