/*
 * Shows that a key stored under the test LMK can still be loaded with the same check value after
 * it is migrated to a new LMK, and that the migration is refused once the old LMK is erased. The
 * test starts GKMS connected to an RG7000, generates the shared keys and stores P#ZMK(1) to a
 * file. It then imports a new master key from three components and imports the test LMK as the old
 * master key. The file is migrated, loaded back and compared by check value with the original.
 * After "Erase old master key" is confirmed, the same dialog is driven again and its refusal
 * message is captured. The store, migrate and load helpers come from MigrateToPs9000Test.
 */
package com.evvalio.generickms.special;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.evvalio.generickms.Gui;
import com.evvalio.generickms.Kms;

/**
 * Job 36: a key stored under LMK A loads with its check value once migrated after LMK B is
 * imported with A as the old LMK; once the old LMK is erased the migration is refused.
 */
class MigrateOldToNewLmkTest {
    private static Kms kms;

    /**
     * Static, so JUnit gives the whole class a single temporary directory.
     */
    @TempDir
    static File dir;

    @BeforeAll
    static void connect() throws Exception {
        kms = Gui.startConnected("RG7000", "t6-oldnew");
        NativeKeyRg7000Test.generateKeys(kms);
    }

    @Test
    void keyUnderOldLmkMigratesUntilOldLmkIsErased() throws Exception {
        // Read while the key is still under the original LMK, for comparison after migration.
        Object cv = NativeKeyRg7000Test.checkValue(kms, "P#ZMK(1)");
        // Store names each file after the key's name, so the stored path is built from that row's
        // key name.
        File stored = new File(dir, kms.getKeyTableItemAt(Gui.row(kms, "P#ZMK(1)")).getKeyName());
        MigrateToPs9000Test.store(kms, dir, "P#ZMK(1)");
        Gui.answer(Gui.components("11111111111111112222222222222222", "44444444444444448888888888888888", "0123456789ABCDEF0123456789ABCDEF"));
        Gui.choose(kms, "Security Module", "Import master key");
        Gui.answer(Gui.components(Gui.LMK));
        // The test LMK, under which P#ZMK(1) was stored, is imported as the old master key.
        Gui.choose(kms, "Security Module", "Import old master key");

        File migrated = new File(dir, "migrated.xml");
        // With no key type and no attribute edits, the helper only opens the file, clicks Migrate
        // and saves the result.
        MigrateToPs9000Test.migrate(kms, "Migrate Key from Old to New LMK", stored, null, null, null, migrated);
        MigrateToPs9000Test.load(kms, migrated);
        assertEquals(cv, NativeKeyRg7000Test.checkValue(kms, "migrated.xml"));

        // Confirms the erase prompt with Yes.
        Gui.answer("HSM", (Consumer<Window>) w -> Gui.click(w, "Yes"));
        Gui.choose(kms, "Security Module", "Erase old master key");
        String[] refusal = new String[1];
        // This flow is written out rather than calling migrate, because a "Failed to migrate key"
        // box is expected here in place of the Save chooser.
        Gui.answer("Migrate Keys from old to new LMK", (Consumer<Window>) w -> {
            Gui.clickTip(w, "Open key object file");
            Gui.chooseFiles(Gui.waitWindow("Open"), stored);
            // The same short pause migrate takes after the Open chooser, before Migrate is
            // clicked.
            Gui.sleep(300);
            Gui.click(w, "Migrate");
            Window box = Gui.waitWindow("Failed to migrate key");
            refusal[0] = Gui.message(box);
            Gui.click(box, "OK");
            Gui.click(w, "Cancel");
        });
        Gui.choose(kms, "Special", "Migrate Key from Old to New LMK");
        assertTrue(refusal[0].contains("old master key"), refusal[0]);
    }
}
