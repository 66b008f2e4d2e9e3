/*
 * Runs on an RG7000: shows a key's native value and feeds it to Import Native Key under issue 2,
 * checking that the new key matches the original by check value or key bytes. The package helpers
 * generateKeys, showNativeKey, key and checkValue are shared with the PS9000 and migration tests.
 * Each helper locates a table row through Gui.row using an ID such as "P#ZMK(1)". The last test
 * recomputes the enablement of Show Clear Key Value with a key selected and expects it to stay
 * disabled.
 */
package com.evvalio.generickms.special;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Window;
import java.util.function.Consumer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.evvalio.generickms.AlgorithmCombo;
import com.evvalio.generickms.Gui;
import com.evvalio.generickms.IntegerTextField;
import com.evvalio.generickms.Kms;
import com.evvalio.generickms.KmsMenuItem;
import com.evvalio.securecrypto.Algorithm;
import com.evvalio.securecrypto.Key;

/**
 * Jobs 32, 33 and 34 on an RG7000: a key's native value, shown by Show Native Key, pasted into
 * Import Native Key gives the same key; Show Clear Key Value stays disabled.
 */
class NativeKeyRg7000Test {
    private static Kms kms;

    @BeforeAll
    static void connect() throws Exception {
        kms = Gui.startConnected("RG7000", "t6-native");
        generateKeys(kms);
    }

    /** Crypto › Generate: a DES key ZMK(1) and a 512-bit RSA pair RSA(1). */
    static void generateKeys(Kms kms) throws Exception {
        // Each answer is registered before the menu choice that opens its dialog.
        Gui.answer("Generate Symmetric Key", (Consumer<Window>) w -> {
            Gui.keyId(w, "ZMK", "1");
            Gui.click(w, "Generate");
        });
        Gui.choose(kms, "Crypto", "Generate", "Symmetric key");
        Gui.answer("Generate Asymmetric Key", (Consumer<Window>) w -> {
            Gui.keyId(w, "RSA", "1");
            // The first IntegerTextField in the dialog takes the key size.
            Gui.type(Gui.findAll(w, IntegerTextField.class).get(0), "512");
            Gui.click(w, "Generate");
        });
        Gui.choose(kms, "Crypto", "Generate", "Asymmetric key");
        // Polls every 100 ms, at most 100 times (about 10 s), until the private RSA row appears,
        // because Gui.row gives a negative value while the row is absent.
        for (int i = 0; i < 100 && Gui.row(kms, "P#RSA(1)") < 0; i++) {
            Gui.sleep(100);
        }
    }

    /** Special › Show Native Key on the row whose ID starts so: the text the dialog shows. */
    static String showNativeKey(Kms kms, String id) throws Exception {
        Gui.selectRows(kms, id);
        String[] shown = new String[1];
        Gui.answer("Key Value", (Consumer<Window>) w -> {
            // Reads the text of the first JTextArea in the Key Value dialog before closing it.
            shown[0] = Gui.find(w, JTextArea.class, null).getText();
            Gui.click(w, "Close");
        });
        Gui.choose(kms, "Special", "Show Native Key");
        return shown[0];
    }

    /**
     * Finds the row by ID and returns that table item's Key.
     */
    static Key key(Kms kms, String id) {
        return kms.getKeyTableItemAt(Gui.row(kms, id)).getKey();
    }

    static Object checkValue(Kms kms, String id) {
        // Column 3 of the table model is what the tests compare as the check value; it is returned
        // as Object because only equality is needed.
        return kms.getTableModel().getValueAt(Gui.row(kms, id), 3);
    }

    /** Special › Import Native Key with this L0 algorithm, key size and native value. */
    private static void importNative(String name, Object algorithm, String keySize, String value) throws Exception {
        Gui.answer("Import Native Key Value", (Consumer<Window>) w -> {
            Gui.keyId(w, name, "2");
            // Picks the AlgorithmCombo whose list contains RSA_PUBLIC_KEY.
            Gui.select(Gui.find(w, JComboBox.class, c -> c instanceof AlgorithmCombo
                    && ((DefaultComboBoxModel) c.getModel()).getIndexOf(AlgorithmCombo.RSA_PUBLIC_KEY) >= 0), algorithm);
            Gui.type(Gui.find(w, IntegerTextField.class, null), keySize);
            Gui.type(Gui.find(w, JTextArea.class, null), value);
            Gui.click(w, "Import");
        });
        Gui.choose(kms, "Special", "Import Native Key");
    }

    @Test
    void desNativeValueImportsWithItsCheckValue() throws Exception {
        // DES is imported with an empty key size.
        importNative("ZMK", Algorithm.DES2EDE, "", showNativeKey(kms, "P#ZMK(1)"));
        assertEquals(checkValue(kms, "P#ZMK(1)"), checkValue(kms, "P#ZMK(2)"));
    }

    @Test
    void rsaNativeValuesImportAsPublicAndPrivateKeys() throws Exception {
        importNative("RSA", AlgorithmCombo.RSA_PUBLIC_KEY, "", showNativeKey(kms, "C#RSA(1)"));
        // Only the private key is given a size, 512, to match generation, and the test asserts it
        // below.
        importNative("RSA", AlgorithmCombo.RSA_PRIVATE_KEY, "512", showNativeKey(kms, "P#RSA(1)"));
        assertArrayEquals(key(kms, "C#RSA(1)").getKeyValue(), key(kms, "C#RSA(2)").getKeyValue());
        assertArrayEquals(key(kms, "P#RSA(1)").getKeyValue(), key(kms, "P#RSA(2)").getKeyValue());
        assertEquals(512, key(kms, "P#RSA(2)").getKeySize());
    }

    @Test
    void showClearKeyValueStaysDisabled() throws Exception {
        Gui.selectRows(kms, "P#ZMK(1)");
        // setEnabled() is called with P#ZMK(1) selected so the item's state is worked out for that
        // selection, and then it is read back.
        assertFalse(Gui.call(() -> {
            KmsMenuItem item = (KmsMenuItem) Gui.menuItem(kms, "Special", "Show Clear Key Value");
            item.setEnabled();
            return item.isEnabled();
        }));
    }
}
