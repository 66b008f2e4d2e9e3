/*
 * Each test drives the Print menu of one main window, started once and shared, by queueing dialog
 * answers with Gui.answer and then choosing the menu item, which blocks until the modal chain
 * closes. Key files are written as bytes decoded from hex into a JUnit temp folder. The preview
 * helper walks Browse, the file chooser, the text fields and Print Preview, and returns either the
 * form or an error message. Audit tests build KmsKeyAuditPrint straight from a folder listing and
 * count its pages. Private String[] fields of the form are read by reflection to check exactly
 * what it would draw.
 */
package com.evvalio.generickms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 42-44: Print › Key components, Enciphered key and Key audit, each page rendered through its
 * Printable into an image (no printer needed); then which files each mode accepts, and the audit's
 * file filter and page count.
 */
class PrintMenuTest {
    /**
     * Formatted once, when the class loads, with the form's own pattern, so the expected date line
     * matches whatever format the form uses.
     */
    private static final String TODAY = new SimpleDateFormat(KmsKeyTransmissionForm.DATE_FORMAT).format(new Date());
    /**
     * The same hex as Gui.LMK[0]; the form shows it as byte pairs, each followed by a space ("01
     * 23 ... 10 ").
     */
    private static final String C1 = "0123456789ABCDEFFEDCBA9876543210";
    /**
     * Shared by every test; each test's answers close their own dialogs, so the next test finds
     * the menu free.
     */
    private static Kms kms;

    @BeforeAll
    static void startGkms() throws Exception {
        kms = Gui.start();
    }

    @Test
    void printsKeyComponent(@TempDir Path dir) throws Exception {
        // The form also reads the sibling files for the component check value and the key check
        // value, found by name in the same folder.
        File comp1 = write(dir, KmsFileName.noTypeToString("ZMK(1)", KmsFileName.COMP1), C1);
        write(dir, KmsFileName.noTypeToString("ZMK(1)", KmsFileName.COMP1 + KmsFileName.CV), "08D7B4");
        write(dir, KmsFileName.noTypeToString("ZMK(1)", KmsFileName.KEYCV), "31D01F");
        KmsKeyTransmissionForm form = (KmsKeyTransmissionForm) preview("Key components", comp1, "Print Preview");
        // keyData order: key name, the TRANSPORT KEY line, a blank where the enciphered form shows
        // its transport key, the date, the value, the component check value, then the key check
        // value.
        assertEquals(Arrays.asList("ZMK(1)", "TRANSPORT KEY", " ", TODAY, "01 23 45 67 89 AB CD EF FE DC BA 98 76 54 32 10 ",
                "08 D7 B4 ", "31 D0 1F "), text(form, "keyData"));
        // Label rows 4 to 6 line up with keyData rows 4 to 6.
        assertEquals(Arrays.asList("Component 1 value:", "Component 1 check value:", "Key check value:"), text(form, "keyLabels").subList(4, 7));
        // preview fills fields 1 to 7 with V1..V7 here, so the whole addressee block comes back in
        // order after "To:".
        assertEquals(Arrays.asList("To:", "V1", "V2", "V3", "V4", "V5", "V6", "V7"), text(form, "address"));
        assertEquals(Printable.PAGE_EXISTS, print(form, 0));
    }

    @Test
    void printsEncipheredKey(@TempDir Path dir) throws Exception {
        // An enciphered key file and its KEYCV sibling, both named through KmsFileName with the
        // PROTECTED type.
        File enciphered = write(dir, KmsFileName.toString(KmsFileName.PROTECTED, "K(1)", KmsFileName.ENCIPHERED), "A8AFC73A2A0F73C03297FCE99F2E2D2D");
        write(dir, KmsFileName.toString(KmsFileName.PROTECTED, "K(1)", KmsFileName.KEYCV), "31D01F");
        KmsKeyTransmissionForm form = (KmsKeyTransmissionForm) preview("Enciphered key", enciphered, "Print Preview");
        // Row 2 holds V0, typed into the transport key field. Row 5 is blank because an enciphered
        // key has no component check value.
        assertEquals(Arrays.asList("K(1)", "ENCIPHERED under", "V0", TODAY, "A8 AF C7 3A 2A 0F 73 C0 32 97 FC E9 9F 2E 2D 2D ",
                " ", "31 D0 1F "), text(form, "keyData"));
        assertEquals("V1", text(form, "address").get(1));
        assertEquals(Printable.PAGE_EXISTS, print(form, 0));
    }

    @Test
    void previewsKeyAudit(@TempDir Path dir) throws Exception {
        write(dir, KmsFileName.noTypeToString("ZMK(1)", KmsFileName.COMP1), C1);
        write(dir, "CC000001.INP", "00");
        // A one-element array so the answering lambda can hand the preview back to the test
        // thread.
        final KmsKeyAuditPrint[] audit = new KmsKeyAuditPrint[1];
        // First the folder is given as a path that does not exist, which raises an error. The same
        // dialog stays open, so its fields are refilled with the real folder and previewed again
        // before it is closed.
        Gui.answer("Print Audit Log", (Consumer<Window>) w -> {
            List<JTextField> fields = Gui.findAll(w, JTextField.class);
            Gui.type(fields.get(0), dir.resolve("missing").toString());
            Gui.type(fields.get(1), "Audit of ZMK(1)");
            Gui.click(w, "Print Preview");
            Gui.click(Gui.waitWindow("Invalid key location"), "OK");
            Gui.type(fields.get(0), dir.toString());
            Gui.click(w, "Print Preview");
        }, "Key Audit Print Preview", (Consumer<Window>) w -> {
            // Taken from the preview window before Close, so it can be rendered afterwards off the
            // event thread.
            audit[0] = Gui.find(w, KmsKeyAuditPrint.class, null);
            Gui.click(w, "Close");
        }, "Print Audit Log", (Consumer<Window>) w -> Gui.click(w, "Close"));
        Gui.choose(kms, "Print", "Key audit");
        // Two audited files fit on one page: page 0 exists and page 1 does not.
        assertEquals(Printable.PAGE_EXISTS, print(audit[0], 0));
        assertEquals(Printable.NO_SUCH_PAGE, print(audit[0], 1));
    }

    /** The addressee saved where it cannot be written: the user is told. */
    @Test
    void addresseeSaveFailureIsShown(@TempDir Path dir) throws Exception {
        final String[] seen = new String[1];
        Gui.answer("Print Key Components", (Consumer<Window>) w -> {
            List<JTextField> fields = Gui.findAll(w, JTextField.class);
            // Field 0 is skipped and fields 1 onwards get V1, V2 and so on.
            for (int i = 1; i < fields.size(); i++) {
                Gui.type(fields.get(i), "V" + i);
            }
            Gui.click(w, "Save to file");
            // The parent folder "missing" does not exist, so the save must fail.
            Gui.chooseFiles(Gui.waitWindow("Save GKMS key addressee"), dir.resolve("missing").resolve("addressee.properties").toFile());
            Window box = Gui.waitWindow("Save failed");
            seen[0] = Gui.message(box);
            Gui.click(box, "OK");
            Gui.click(w, "Close");
        });
        Gui.choose(kms, "Print", "Key components");
        // The assertion message carries the full text, so a failure shows the reported cause.
        assertTrue(seen[0].startsWith("Cannot save the addressee: "), seen[0]);
    }

    @Test
    void eachModeTakesOnlyItsOwnFiles(@TempDir Path dir) throws Exception {
        // No KEYCV file is written beside this enciphered key, so previewing it fails; the last
        // assertion of the group checks for this.
        File enciphered = write(dir, KmsFileName.toString(KmsFileName.PROTECTED, "K(2)", KmsFileName.ENCIPHERED), C1);
        File comp1cv = write(dir, KmsFileName.noTypeToString("ZMK(1)", KmsFileName.COMP1 + KmsFileName.CV), "08D7B4");
        File comp2 = write(dir, KmsFileName.noTypeToString("ZMK(1)", KmsFileName.COMP + 2), "13131313131313132323232323232323");
        write(dir, KmsFileName.noTypeToString("ZMK(1)", KmsFileName.COMP + 2 + KmsFileName.CV), "CB0749");
        // Each mode rejects both the other mode's key file and a component's check value file.
        assertEquals("Cannot read the key files: Not a key component file", preview("Key components", enciphered, "Invalid key file"));
        assertEquals("Cannot read the key files: Not a key component file", preview("Key components", comp1cv, "Invalid key file"));
        assertEquals("Cannot read the key files: Not an enciphered key file", preview("Enciphered key", comp2, "Invalid key file"));
        // The message ends with the missing file's name, which is the enciphered name with
        // ENCIPHERED replaced by KEYCV.
        assertTrue(((String) preview("Enciphered key", enciphered, "Invalid key file")).endsWith(enciphered.getName().replace("ENCIPHERED", "KEYCV")));
        // Only component 1 comes with the key check value, so component 2 needs no KEYCV file.
        KmsKeyTransmissionForm form = (KmsKeyTransmissionForm) preview("Key components", comp2, "Print Preview");
        // With no key check value, row 6 is blank in both the labels and the data.
        assertEquals(Arrays.asList("Component 2 value:", "Component 2 check value:", " "), text(form, "keyLabels").subList(4, 7));
        assertEquals(Arrays.asList("13 13 13 13 13 13 13 13 23 23 23 23 23 23 23 23 ", "CB 07 49 ", " "), text(form, "keyData").subList(4, 7));
    }

    @Test
    void auditListsKeyAndHsmFilesSixtyToAPage(@TempDir Path dir) throws Exception {
        // Files of audited and non-audited kinds mixed. With the 56 key files below, they exactly
        // fill one sixty-line page, since one more file (b.sip) makes two.
        for (String name : new String[] {"a.hip", "a.sip", "a.HASH", "a.INP", "x.txt", "a.inp", "P#K(1)#BAD#01JAN2025"}) {
            write(dir, name, "00");
        }
        // A folder whose name is shaped like a key file name.
        Files.createDirectory(dir.resolve("P#D(1)#01JAN2025"));
        for (int i = 0; i < 56; i++) {
            write(dir, KmsFileName.toString(KmsFileName.PROTECTED, "K" + i + "(1)"), "00");
        }
        assertEquals(1, pages(dir, "Audit"));
        // A second description line takes one file line from each page.
        assertEquals(2, pages(dir, "Audit of every key file written for the zone master keys sent to the bank this year"));
        write(dir, "b.sip", "00");
        // Sixty-one entries under a one-line description overflow onto a second page.
        assertEquals(2, pages(dir, "Audit"));
    }

    /** No audited file gives one page; a long name wraps onto more lines than its width suggests, ending in its own tail. */
    @Test
    void auditOfEmptyFolderAndLongNameHasItsPage(@TempDir Path dir) throws Exception {
        assertEquals(1, pages(dir, "Audit"));
        // 177 characters 7 units wide: 1239 / 310 suggests 4 lines, but 44 characters fit a line, so 5.
        write(dir, String.join("", Collections.nCopies(173, "K")) + ".hip", "00");
        assertEquals(1, pages(dir, "Audit"));
        // Built directly so its private page layout can be inspected once page 0 has been
        // rendered.
        KmsKeyAuditPrint audit = new KmsKeyAuditPrint(dir.toFile().listFiles(), "Audit");
        print(audit, 0);
        Field pages = KmsKeyAuditPrint.class.getDeclaredField("pages");
        pages.setAccessible(true);
        // The name needs 5 lines: four full lines take 4 × 44 = 176 characters, leaving only the
        // final "p" of ".hip" for the entry at index 4 of the first page.
        Object tail = ((Object[][]) pages.get(audit))[0][4];
        Field name = tail.getClass().getDeclaredField("fName");
        name.setAccessible(true);
        assertEquals("p", name.get(tail));
    }

    /** The dialog's own Print of 61 key files, to a PostScript stream as the default printer: two pages. */
    @Test
    void auditPrintedFromItsDialogHasEveryPage(@TempDir Path dir) throws Exception {
        // One more file than a page of sixty holds, so the printed job should have two pages.
        for (int i = 0; i < 61; i++) {
            write(dir, KmsFileName.toString(KmsFileName.PROTECTED, "K" + i + "(1)"), "00");
        }
        ByteArrayOutputStream postScript = new ByteArrayOutputStream();
        // A stream print service that writes PostScript into postScript. Index 0 is the first
        // factory found for the flavour and MIME type.
        final PrintService printer = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
                DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript")[0].getPrintService(postScript);
        // The registered lookup below can only supply the default service when the platform has
        // none, so the test is skipped on a machine that has a printer.
        assumeTrue(PrintServiceLookup.lookupDefaultPrintService() == null, "this machine has a default printer");
        // Offers only the PostScript stream service, whatever flavour or attributes are asked for,
        // and no multi-document services.
        PrintServiceLookup.registerServiceProvider(new PrintServiceLookup() {
            public PrintService getDefaultPrintService() {
                return printer;
            }

            public PrintService[] getPrintServices() {
                return new PrintService[] {printer};
            }

            public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
                return getPrintServices();
            }

            public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
                return new MultiDocPrintService[0];
            }
        });
        Gui.answer("Print Audit Log", (Consumer<Window>) w -> {
            List<JTextField> fields = Gui.findAll(w, JTextField.class);
            Gui.type(fields.get(0), dir.toString());
            Gui.type(fields.get(1), "Audit");
            // The dialog's Print sends every page to the default service, then Close ends the
            // dialog so choose() returns.
            Gui.click(w, "Print");
            Gui.click(w, "Close");
        });
        Gui.choose(kms, "Print", "Key audit");
        // Each page starts with a "%%Page: " comment, so splitting on it gives one more piece than
        // there are pages.
        assertEquals(2, postScript.toString().split("%%Page: ").length - 1);
    }

    /**
     * Print › item: Browse to the file, fill the other fields V0 (transport key), V1..V7 (addressee),
     * Print Preview; returns the previewed form, or the message of the window titled shows.
     */
    private static Object preview(String item, final File file, final String shows) throws Exception {
        // The mode decides both the dialog title and the file chooser title awaited below.
        final boolean components = item.equals("Key components");
        String title = components ? "Print Key Components" : "Print Enciphered Key";
        final Object[] seen = new Object[1];
        // Five answers in order: Browse, choose the file, fill the fields and preview, capture
        // then OK, and finally Close the dialog.
        Gui.answer(title, (Consumer<Window>) w -> Gui.click(w, "Browse"),
                components ? "Open key component file" : "Open enciphered key file", (Consumer<Window>) w -> {
                    final JFileChooser chooser = Gui.find(w, JFileChooser.class, null);
                    // Selects and approves on the event thread in one step, so the chooser closes
                    // with this file.
                    Gui.onEdt(() -> {
                        chooser.setSelectedFile(file);
                        chooser.approveSelection();
                    });
                }, title, (Consumer<Window>) w -> {
                    List<JTextField> fields = Gui.findAll(w, JTextField.class);
                    for (int i = 1; i < fields.size(); i++) {
                        // The last field always gets V7. With 8 fields, field 1 gets V1; the
                        // enciphered dialog's extra field shifts this, so its field 1 gets V0, its
                        // transport key.
                        Gui.type(fields.get(i), "V" + (i + 8 - fields.size()));
                    }
                    Gui.click(w, "Print Preview");
                }, shows, (Consumer<Window>) w -> {
                    // In the preview window the form is captured; in an error box its message is
                    // captured. Both are closed with OK.
                    seen[0] = shows.equals("Print Preview") ? Gui.find(w, KmsKeyTransmissionForm.class, null) : Gui.message(w);
                    Gui.click(w, "OK");
                }, title, (Consumer<Window>) w -> Gui.click(w, "Close"));
        Gui.choose(kms, "Print", item);
        // Null if the expected window never yielded anything.
        return seen[0];
    }

    private static int pages(Path dir, String description) throws Exception {
        KmsKeyAuditPrint audit = new KmsKeyAuditPrint(dir.toFile().listFiles(), description);
        assertEquals(Printable.PAGE_EXISTS, print(audit, 0));
        // The index equal to the page count is one past the last page, so it must report
        // NO_SUCH_PAGE.
        assertEquals(Printable.NO_SUCH_PAGE, print(audit, audit.getNumberOfPages()));
        return audit.getNumberOfPages();
    }

    /** Renders a page through the Printable into an image, as a printer would. */
    private static int print(Printable page, int index) throws Exception {
        // A 595 × 842 image (A4 in points) with a default PageFormat gives the Printable a
        // Graphics to draw on without a printer.
        return page.print(new BufferedImage(595, 842, BufferedImage.TYPE_INT_RGB).createGraphics(), new PageFormat(), index);
    }

    /** A String[] the form draws from. */
    private static List<String> text(KmsKeyTransmissionForm form, String name) throws Exception {
        // The field is private, so it is opened by reflection and read as the String[] the form
        // paints.
        Field field = KmsKeyTransmissionForm.class.getDeclaredField(name);
        field.setAccessible(true);
        return Arrays.asList((String[]) field.get(form));
    }

    private static File write(Path dir, String name, String hex) throws Exception {
        // The file holds the raw bytes of the hex, not the text, and its File is returned for use
        // with choosers.
        return Files.write(dir.resolve(name), KmsUtilities.hexStrToByte(hex)).toFile();
    }
}
