/*
 * Tests the Security Module menu on both RG7000 and PS9000. Every test connects with the lab
 * profile on COM1 and loads the LMK, then checks the single master row of the table. One Kms
 * window is started once and reused, so connecting at the start of each test resets the provider
 * and the master key. Master key generation is checked by XORing the three components shown to the
 * user and recomputing the check value with JCE 3DES. The last test round-trips a generated key
 * through its exported XML.
 */
package com.evvalio.generickms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.evvalio.common.utilities.ByteArrayUtilities;
import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.RefinedKeyUsage;
import com.evvalio.securecrypto.SCIXMLKeyFactory;

/**
 * Jobs 12-15, Security Module's master keys through the console session on both families; LMK
 * components cancelled or malformed, erasing an old LMK when none is loaded; key objects that
 * are exported read back the same.
 */
class SecurityModuleTest {
    /**
     * Expected master row after Gui.loadLmk: 16 hex digits, the same form the generation test
     * builds from a full eight-byte encryption of zeros.
     */
    private static final String LMK_CV = "31D01F7D96B06AC0";

    private static Kms kms;

    @BeforeAll
    static void startGkms() throws Exception {
        kms = Gui.start();
    }

    private static void connect(String provider) throws Exception {
        Gui.connect(kms, provider, "lab", "COM1");
        Gui.loadLmk(kms);
    }

    /**
     * Asserts that the table holds exactly one row, the master key, and returns its column 0.
     */
    private static Object masterRow() {
        assertEquals(1, kms.getTableModel().getRowCount());
        return kms.getTableModel().getValueAt(0, 0);
    }

    @ParameterizedTest
    @ValueSource(strings = {"RG7000", "PS9000"})
    void importMasterKey(String provider) throws Exception {
        connect(provider);
        assertEquals(LMK_CV, masterRow());
        assertEquals("Master key loaded successfully", Gui.lastLogLine(kms));
    }

    @ParameterizedTest
    @ValueSource(strings = {"RG7000", "PS9000"})
    void generateAndExportMasterKey(String provider) throws Exception {
        connect(provider);
        final List<String> cards = new ArrayList<String>();
        final String[] done = new String[1];
        // Keeps the text after the last ": " of each message, since the greedy pattern removes
        // everything up to it; that text is a component in hex.
        Consumer<Window> card = w -> {
            cards.add(Gui.message(w).replaceAll(".*: ", ""));
            Gui.click(w, "OK");
        };
        // Answers dialogs in order: the HSM confirmation is accepted, three user messages show the
        // components, then the completion message is read.
        Gui.answer("HSM", (Consumer<Window>) w -> Gui.click(w, "Yes"), "User message", card, "User message", card,
                "User message", card, "Generate and Export key complete", (Consumer<Window>) w -> {
                    done[0] = Gui.message(w);
                    Gui.click(w, "OK");
                });
        Gui.choose(kms, "Security Module", "Generate & export master key");
        assertEquals("Successfully generated and exported master key for lab", done[0]);
        // The LMK is the XOR of the three components, byte by byte over 16 bytes.
        byte[] lmk = new byte[16];
        for (String component : cards) {
            byte[] c = ByteArrayUtilities.byteify_nospaces(component);
            for (int i = 0; i < 16; i++) {
                lmk[i] ^= c[i];
            }
        }
        // The double-length key K1K2 is extended to K1K2K1 for DESede. Its encryption of eight
        // zero bytes, in hex without spaces, must be the new master row.
        byte[] key = Arrays.copyOf(lmk, 24);
        System.arraycopy(lmk, 0, key, 16, 8);
        Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
        assertEquals(ByteArrayUtilities.stringify_nospaces(des.doFinal(new byte[8])), masterRow());
    }

    @Test
    void cancelledGenerationKeepsTheMasterKey() throws Exception {
        connect("RG7000");
        // Answering No at the HSM prompt stops generation before the master key changes.
        Gui.answer("HSM", (Consumer<Window>) w -> Gui.click(w, "No"));
        Gui.choose(kms, "Security Module", "Generate & export master key");
        assertEquals("User cancelled", Gui.lastLogLine(kms));
        assertEquals(LMK_CV, masterRow());
    }

    @ParameterizedTest
    @ValueSource(strings = {"RG7000", "PS9000"})
    void importAndEraseOldMasterKey(String provider) throws Exception {
        connect(provider);
        // The components C, D and D XOR to C, so the old LMK takes the first component's value.
        Gui.answer(Gui.components("0123456789ABCDEFFEDCBA9876543210", "13131313131313132323232323232323", "13131313131313132323232323232323"));
        Gui.choose(kms, "Security Module", "Import old master key");
        assertEquals("Old Master key loaded successfully", Gui.lastLogLine(kms));
        Gui.answer("HSM", (Consumer<Window>) w -> Gui.click(w, "Yes"));
        Gui.choose(kms, "Security Module", "Erase old master key");
        assertEquals("Old Master key erased successfully", Gui.lastLogLine(kms));
        // Loading and erasing the old LMK leaves the current master key row as it was.
        assertEquals(LMK_CV, masterRow());
    }

    @Test
    void erasingWithNoOldMasterKeyIsReported() throws Exception {
        // A fresh PS9000 connection has no old LMK, so the erase fails with a message.
        connect("PS9000");
        final String[] error = new String[1];
        Gui.answer("Erase old master key", (Consumer<Window>) w -> {
            error[0] = Gui.message(w);
            Gui.click(w, "OK");
        });
        Gui.choose(kms, "Security Module", "Erase old master key");
        assertEquals("Failed to erase old master key: No old LMK is loaded", error[0]);
    }

    @Test
    void cancelledOrMalformedComponentIsReported() throws Exception {
        connect("RG7000");
        final List<String> errors = new ArrayList<String>();
        Consumer<Window> report = w -> {
            errors.add(Gui.message(w));
            Gui.click(w, "OK");
        };
        // First attempt: the component input dialog is cancelled. Each attempt queues its own
        // answers before its menu choice.
        Gui.answer("HSM input required", (Consumer<Window>) w -> Gui.click(w, "Cancel"), "Load master key", report);
        Gui.choose(kms, "Security Module", "Import master key");
        // Second attempt: a valid first component and a second whose last character, X, is not
        // hex.
        Gui.answer(Gui.components(Gui.LMK[0], "0123456789ABCDEFFEDCBA987654321X"));
        Gui.answer("Load master key", report);
        Gui.choose(kms, "Security Module", "Import master key");
        assertEquals(Arrays.asList("Failed to load master key: Cancelled by user",
                "Failed to load master key: LMK component 2 is not 32 hex digits"), errors);
        // Neither failure replaces the loaded master key.
        assertEquals(LMK_CV, masterRow());
    }

    @ParameterizedTest
    @ValueSource(strings = {"RG7000", "PS9000"})
    void exportedKeyReadsBackTheSame(String provider) throws Exception {
        connect(provider);
        // The HSM interface of the provider just connected.
        GkmsHsm sci = ProviderCommand.getProvider().getSCI();
        // PS9000 keys are generated through the four-argument call, RG7000 keys through the call
        // with length 16.
        ProtectedKey key = "PS9000".equals(provider)
                ? sci.generateKey(RefinedKeyUsage.ZPK.getKeyUsageArray(128), RefinedKeyUsage.ZPK, null, null)
                : sci.generateKey(RefinedKeyUsage.ZPK.getKeyUsageArray(128), 16);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        key.exportKey(out);
        // The exported bytes are parsed back into a key object through the XML key factory.
        Key read = SCIXMLKeyFactory.createSCIKey(new ByteArrayInputStream(out.toByteArray()));
        // Equal classes make the cast to ProtectedKey below hold.
        assertEquals(key.getClass(), read.getClass());
        // Type, size, component and usage are compared as one concatenated string.
        assertEquals(key.getSMType() + key.getKeyType() + key.getKeySize() + key.getComponent() + Arrays.toString(key.getKeyUsage()),
                read.getSMType() + read.getKeyType() + read.getKeySize() + read.getComponent() + Arrays.toString(read.getKeyUsage()));
        assertArrayEquals(key.getKeyValue(), read.getKeyValue());
        assertArrayEquals(key.getMKIdentifier(), read.getMKIdentifier());
        assertArrayEquals(key.getSMExtension(), read.getSMExtension());
        assertArrayEquals(sci.calculateKeyCheckValue(key), sci.calculateKeyCheckValue((ProtectedKey) read));
        assertEquals(sci.getKeyDescription(key), sci.getKeyDescription(read));
    }
}
