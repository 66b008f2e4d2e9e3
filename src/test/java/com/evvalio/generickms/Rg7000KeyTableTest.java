/*
 * Drives the running key manager through its menus on an RG7000 connected with the t4 profile. All
 * tests share one Kms window and one ZPK(1) key generated at the start. Each step first queues
 * answers for the dialogs that a menu choice opens, as pairs of window title and handler, then
 * calls Gui.choose on the menu entry. Handlers copy dialog text into one-element arrays, which the
 * test checks afterwards. The store test writes key files to the shared temporary folder, and the
 * load helper reads them back, so keys travel from the table to disk and back through the Key
 * Table menu.
 */
package com.evvalio.generickms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.Consumer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.evvalio.securecrypto.Algorithm;
import com.evvalio.securecrypto.Usage;

/**
 * Jobs 7-11 on an RG7000: Load, Store, View and Delete in the Key Table menu, and Add New key
 * name, on a symmetric key generated through Crypto › Generate › Symmetric key (job 17).
 */
class Rg7000KeyTableTest {
    /**
     * Shared by every test, so a key deleted or loaded in one test changes the table the others
     * see.
     */
    private static Kms kms;

    @TempDir
    static Path dir;

    @BeforeAll
    static void connectAndGenerate() throws Exception {
        kms = Gui.startConnected("RG7000", "t4");
        // Answers the generate dialog: names the key ZPK(1), checks the L0 usage list and
        // generates. The handler is queued before the menu choice that opens the dialog.
        Gui.answer("Generate Symmetric Key", (Consumer<Window>) w -> {
            Gui.keyId(w, "ZPK", "1");
            // RG7000 firmware offers no TRK, whatever L0 algorithm is chosen
            AlgorithmCombo l0Algorithm = Gui.find(w, AlgorithmCombo.class, AlgorithmCombo::isEnabled);
            // Both algorithms are chosen in turn, so the usage list checked below is the one left
            // after switching the L0 algorithm, not only the initial one.
            Gui.select(l0Algorithm, Algorithm.DES1E);
            Gui.select(l0Algorithm, Algorithm.DES2EDE);
            UsageCombo l0Usage = Gui.find(w, UsageCombo.class, UsageCombo::isEnabled);
            // getIndexOf gives -1 when the model holds no TRK entry.
            assertEquals(-1, ((DefaultComboBoxModel<?>) l0Usage.getModel()).getIndexOf(Usage.TRK));
            Gui.click(w, "Generate");
        });
        Gui.choose(kms, "Crypto", "Generate", "Symmetric key");
    }

    /** The report of Key Table › Load for these files. */
    private static String load(File... files) throws Exception {
        // A one-element array lets the dialog handler pass the report text out of the lambda.
        final String[] report = new String[1];
        // Answers two dialogs in order: the file chooser gets the given files, then the result
        // dialog's text area is read before OK closes it.
        Gui.answer("Select key(s) to load", (Consumer<Window>) w -> Gui.chooseFiles(w, files), "Load key result", (Consumer<Window>) w -> {
            report[0] = Gui.find(w, JTextArea.class, null).getText();
            Gui.click(w, "OK");
        });
        Gui.choose(kms, "Key Table", "Load");
        return report[0];
    }

    @Test
    void generatedKeyHasCheckValueAndView() throws Exception {
        int row = Gui.row(kms, "P#ZPK(1)#");
        // Column 3 holds the check value, expected as three lowercase hex pairs each followed by a
        // space, such as "0a 1b 2c ".
        assertTrue(((String) kms.getTableModel().getValueAt(row, 3)).matches("([0-9a-f]{2} ){3}"));
        final String[] view = new String[1];
        Gui.selectRows(kms, "P#ZPK(1)#");
        Gui.answer("View SCI Key Objects", (Consumer<Window>) w -> {
            view[0] = Gui.find(w, JTextArea.class, null).getText();
            Gui.click(w, "OK");
        });
        Gui.choose(kms, "Key Table", "View");
        assertTrue(view[0].contains("<SCIKeyData") && view[0].contains("ECK"), view[0]);
    }

    @Test
    void storedKeyLoadsBackWithSameIdAndCheckValue() throws Exception {
        int row = Gui.row(kms, "P#ZPK(1)#");
        String id = kms.getKeyTableItemAt(row).getKeyName();
        Object cv = kms.getTableModel().getValueAt(row, 3);
        Gui.selectRows(kms, id);
        final String[] stored = new String[1];
        // The folder chooser receives the temporary directory, and the message of the Keys Stored
        // dialog is captured.
        Thread answering = Gui.answer("Store Selected Keys", (Consumer<Window>) w -> Gui.chooseFiles(w, dir.toFile()), "Keys Stored", (Consumer<Window>) w -> {
            stored[0] = Gui.message(w);
            Gui.click(w, "OK");
        });
        Gui.choose(kms, "Key Table", "Store");
        // stored[0] is written on the answering thread, so the test waits for that thread before
        // checking it.
        Gui.await(answering);
        assertEquals("Stored 1 key(s) successfully.", stored[0]);

        // Selects the first row's key together with the stored key; after the delete only the
        // master key item may remain.
        Gui.selectRows(kms, kms.getKeyTableItemAt(0).getKeyName(), id);
        Gui.answer("Delete selected keys", (Consumer<Window>) w -> Gui.click(w, "OK"));
        Gui.choose(kms, "Key Table", "Delete");
        assertEquals(1, kms.getTableModel().getRowCount());
        assertTrue(kms.getKeyTableItemAt(0) instanceof MasterKeyTableItem);

        // The stored file is named after the key ID, so the same ID finds it in the folder, and
        // the report must begin with the success line for that ID.
        assertTrue(load(dir.resolve(id).toFile()).startsWith("Successfully loaded " + id));
        // The reloaded row must show the check value read before storing, which shows the round
        // trip kept the key.
        assertEquals(cv, kms.getTableModel().getValueAt(Gui.row(kms, id), 3));
    }

    @Test
    void fileThatIsNotAKeyIsReported() throws Exception {
        // Plain text that is not a key file, written into the shared folder.
        Path notKey = Files.write(dir.resolve("notes.txt"), "not a key".getBytes());
        String report = load(notKey.toFile());
        // A file that fails to load gives a report that names it and ends with the error count.
        assertTrue(report.startsWith("Failed to load notes.txt") && report.endsWith("There was 1 error."), report);
        // Gui.row gives -1 when no row matches, so nothing was added for the bad file.
        assertEquals(-1, Gui.row(kms, "notes.txt"));
    }

    @Test
    void addNewKeyNameRewritesKeyNamesFile() throws Exception {
        final Object[] selected = new Object[1];
        // Answers three dialogs in order: Add New in the generate dialog; the descriptor dialog
        // with its name and description fields; then the generate dialog again, where the selected
        // entry is read before Cancel so no key is made.
        Gui.answer("Generate Symmetric Key", (Consumer<Window>) w -> Gui.click(w, "Add New"), "Add new Key descriptor", (Consumer<Window>) w -> {
            Gui.type(Gui.findAll(w, JTextField.class).get(0), "TEST");
            Gui.type(Gui.findAll(w, JTextField.class).get(1), "test key");
            Gui.click(w, "Ok");
        }, "Generate Symmetric Key", (Consumer<Window>) w -> {
            selected[0] = Gui.find(w, JComboBox.class, null).getSelectedItem();
            Gui.click(w, "Cancel");
        });
        Gui.choose(kms, "Crypto", "Generate", "Symmetric key");
        Properties names = new Properties();
        // The key names file named by the Kms is read as Java properties, mapping name to
        // description.
        names.load(Files.newInputStream(new File(kms.getKeyNamesFilename()).toPath()));
        assertEquals("test key", names.getProperty("TEST"));
        assertEquals("TEST", selected[0]);
    }
}
