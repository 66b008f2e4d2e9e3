/*
 * Runs on a PS9000: reads keys' native values through Show Native Key and imports them back under
 * new issue numbers, then compares check values or key bytes with the originals. For key objects,
 * the test joins two stored files, pastes them into Import Key Objects, and validates, formats,
 * saves, clears, reloads and imports them. The texts captured along the way are compared only
 * after the dialog has closed. All tests share one connected Kms and the ZMK(1) and RSA(1) keys
 * made by NativeKeyRg7000Test.generateKeys, so imports use issue numbers 2, 5 and 6.
 */
package com.evvalio.generickms.special;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.evvalio.common.utilities.ByteArrayUtilities;
import com.evvalio.generickms.Gui;
import com.evvalio.generickms.Kms;

/**
 * Jobs 33, 37, 38 and 39 on a PS9000: native values shown by Show Native Key imported back as
 * symmetric and asymmetric keys; key objects validated, formatted, saved, loaded and imported.
 */
class NativeKeyPs9000Test {
    private static Kms kms;

    @TempDir
    static File dir;

    @BeforeAll
    static void connect() throws Exception {
        kms = Gui.startConnected("PS9000", "t6-ps9000");
        NativeKeyRg7000Test.generateKeys(kms);
    }

    @Test
    void symmetricNativeKeyImportsWithItsCheckValue() throws Exception {
        String shown = NativeKeyRg7000Test.showNativeKey(kms, "P#ZMK(1)");
        // Show Native Key gives the hex of the key's Thales text; Import wants the text itself.
        String thales = new String(ByteArrayUtilities.byteify_nospaces(shown));
        // The text must be "U" followed by 32 uppercase hex digits, and a failure shows the text
        // itself.
        assertTrue(thales.matches("U[0-9A-F]{32}"), thales);
        Gui.answer("Import Native Symmetric Key Value", (Consumer<Window>) w -> {
            // Issue 2 keeps the import next to issue 1 for the check-value comparison.
            Gui.keyId(w, "ZMK", "2");
            Gui.type(Gui.find(w, JTextArea.class, null), thales);
            Gui.click(w, "Import");
        });
        Gui.choose(kms, "Special", "Import Symmetric Native Key");
        assertEquals(NativeKeyRg7000Test.checkValue(kms, "P#ZMK(1)"), NativeKeyRg7000Test.checkValue(kms, "P#ZMK(2)"));
    }

    @Test
    void asymmetricNativeKeysImportAsPair() throws Exception {
        String pub = NativeKeyRg7000Test.showNativeKey(kms, "C#RSA(1)");
        String priv = NativeKeyRg7000Test.showNativeKey(kms, "P#RSA(1)");
        Gui.answer("Import Native Asymmetric Key Value", (Consumer<Window>) w -> {
            Gui.keyId(w, "RSA", "2");
            // The first text area found takes the public value and the second takes the private
            // value.
            List<JTextArea> areas = Gui.findAll(w, JTextArea.class);
            Gui.type(areas.get(0), pub);
            Gui.type(areas.get(1), priv);
            Gui.click(w, "Import");
        });
        Gui.choose(kms, "Special", "Import Asymmetric Native Key");
        assertArrayEquals(NativeKeyRg7000Test.key(kms, "C#RSA(1)").getKeyValue(), NativeKeyRg7000Test.key(kms, "C#RSA(2)").getKeyValue());
        assertArrayEquals(NativeKeyRg7000Test.key(kms, "P#RSA(1)").getKeyValue(), NativeKeyRg7000Test.key(kms, "P#RSA(2)").getKeyValue());
    }

    @Test
    void keyObjectsImportWithIssueNumbersCountingUp() throws Exception {
        MigrateToPs9000Test.store(kms, dir, "P#ZMK(1)", "C#RSA(1)");
        // Two stored files are joined one after the other, each still carrying whatever XML header
        // Store wrote.
        String pasted = new String(Files.readAllBytes(new File(dir, kms.getKeyTableItemAt(Gui.row(kms, "P#ZMK(1)")).getKeyName()).toPath()))
                + new String(Files.readAllBytes(new File(dir, kms.getKeyTableItemAt(Gui.row(kms, "C#RSA(1)")).getKeyName()).toPath()));
        File saved = new File(dir, "objects.txt");
        // Filled inside the handler: the validation message, the text after Format, and the text
        // after reloading from the file.
        String[] seen = new String[3];
        Gui.answer("Import Key Objects", (Consumer<Window>) w -> {
            JTextArea text = Gui.find(w, JTextArea.class, null);
            Gui.type(text, pasted);
            Gui.clickTip(w, "Validate the content");
            Window box = Gui.waitWindow("Validation succeedced");
            seen[0] = Gui.message(box);
            Gui.click(box, "OK");
            // Format must drop the XML declarations, which is checked through seen[1].
            Gui.clickTip(w, "Format the content");
            seen[1] = text.getText();
            Gui.clickTip(w, "Save SCI Key Objects to a file");
            Gui.chooseFiles(Gui.waitWindow("Save"), saved);
            // Clearing and then reloading from the saved file must give back exactly the formatted
            // text, so the save and load round trip loses nothing.
            Gui.click(w, "Clear");
            Gui.clickTip(w, "Load SCI Key Objects from a file");
            Gui.chooseFiles(Gui.waitWindow("Open"), saved);
            Gui.sleep(300);
            seen[2] = text.getText();
            // Import starts at issue 5, and each further object takes the next issue, so the
            // second object becomes 6.
            Gui.keyId(w, "ZMK", "5");
            Gui.click(w, "Import to key table");
            Gui.click(Gui.waitWindow("Validation succeeded"), "OK");
            Gui.click(w, "Close");
        });
        Gui.choose(kms, "Special", "Import Key Objects");
        assertTrue(seen[0].contains("2 key object(s) were found"), seen[0]);
        assertFalse(seen[1].contains("<?xml"), seen[1]);
        assertEquals(seen[1], seen[2]);
        assertEquals(NativeKeyRg7000Test.checkValue(kms, "P#ZMK(1)"), NativeKeyRg7000Test.checkValue(kms, "P#ZMK(5)"));
        // The second object, the RSA public key, lands as C#ZMK(6) and has no check value, so the
        // table shows "N/A".
        assertEquals("N/A", NativeKeyRg7000Test.checkValue(kms, "C#ZMK(6)"));
    }
}
