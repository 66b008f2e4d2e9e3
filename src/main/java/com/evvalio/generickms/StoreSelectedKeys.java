/*
 * Writes each selected key, other than master keys, to its own file in a folder the user picks,
 * using a background thread. canExecute() checks the selection and caches its row indices, and
 * execute() reads that cache, so canExecute() must be called first for the current selection. Each
 * key's name becomes its file name, and an existing file is overwritten only after the user
 * confirms. Results are shown in a progress monitor, the logging window and a summary or error
 * dialog.
 */
package com.evvalio.generickms;

import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

import org.apache.log4j.Logger;

public class StoreSelectedKeys extends Command {

    private static final Logger log = Logger
            .getLogger(StoreSelectedKeys.class);

    /**
     * Table row indices cached by canExecute(). The thread looks each one up in the table again
     * when it runs, so they act as positions, not as the key items themselves.
     */
    private int[] selectedRows;

    public StoreSelectedKeys(Kms parent) {
        super(parent);
    }

    @Override
    public String getDisplayName() {
        return "Store";
    }

    /**
     * Also caches the current table selection in selectedRows, which execute() reads later, so
     * this must run first. With nothing selected, or a master key among the selection, it returns
     * false.
     */
    @Override
    public boolean canExecute() {
        boolean canExecute = false;
        selectedRows = getParent().getTable().getSelectedRows();
        // Scans from the last selected row back to the first and stops at the first master key, so
        // the result is true only when every row was checked without a match.
        for (int i = selectedRows.length - 1; i > -1; i--) {
            KeyTableItem ki = getParent().getKeyTableItemAt(selectedRows[i]);
            canExecute = !(ki instanceof MasterKeyTableItem);
            if (!canExecute) {
                break;
            }
        }
        return canExecute;
    }

    public void execute() {
        // The chooser, prompts and file writes run on a new thread, and execute() returns as soon
        // as that thread starts.
        new Thread() {

            public void run() {
                log.trace("enter: execute (thread)");

                // The monitor's maximum is the number of selected rows, and the one-millisecond
                // decide delay lets the popup appear almost at once.
                ProgressMonitor progressMonitor = new ProgressMonitor(getParent(),
                        "Storing keys", "", 0, selectedRows.length);
                progressMonitor.setMillisToDecideToPopup(1);
                progressMonitor.setProgress(0);
                try {
                    File folder = OutputFolderChooser.getInstance().run(
                            "Store Selected Keys");
                    // A null folder means the chooser was cancelled, so nothing is written and no
                    // summary appears.
                    if (folder == null) {
                        log.debug("User cancelled");
                    } else {
                        int storedCount = 0;
                        int skippedCount = 0;
                        for (int i = 0; i < selectedRows.length; i++) {
                            log.debug("Processsing selected row " + i);
                            KeyTableItem ki = getParent().getKeyTableItemAt(
                                    selectedRows[i]);
                            boolean storeThisKey = true;

                            File file = new File(folder, ki.getKeyName());
                            boolean fileExists = file.exists();

                            if (fileExists) {
                                if (JOptionPane.showConfirmDialog(getParent(),
                                        "Overwrite existing key "
                                                + ki.getKeyName() + " ?",
                                        "key already exists",
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                                    // Declining leaves the existing file untouched and counts the
                                    // key as skipped, and the loop moves on to the next row.
                                    skippedCount++;
                                    storeThisKey = false;
                                }
                            }

                            if (storeThisKey) {
                                // The stream is opened before the try, so the finally only closes
                                // a stream that was opened; it still closes if exportKey throws.
                                FileOutputStream out = new FileOutputStream(
                                        file);
                                try {
                                    // Progress moves only for stored keys and jumps to the row
                                    // position: with three rows and the second skipped, it goes 0,
                                    // 1, then 3.
                                    progressMonitor.setProgress(i + 1);
                                    log.trace("Exporting key...");
                                    ki.getKey().exportKey(out);
                                    log.trace("Exporting complete...");
                                    out.flush();
                                } finally {
                                    out.close();
                                }
                                String logMessage = "Stored "
                                        + ki.getKeyName();
                                log.debug(logMessage);
                                getParent().getLoggingWindow().addLogMessage(
                                        logMessage);
                                storedCount++;
                            }
                        }

                        String logMsg = "Stored " + storedCount
                                + " key(s) successfully.";
                        if (skippedCount > 0) {
                            logMsg += " (" + skippedCount + " key(s) skipped)";
                        }
                        log.debug(logMsg);
                        JOptionPane.showMessageDialog(getParent(), logMsg,
                                "Keys Stored", JOptionPane.INFORMATION_MESSAGE);

                    }
                } catch (Throwable x) {
                    // Any failure, including one when opening a file, ends the whole loop. Keys
                    // already written stay on disk, later rows are not tried and no summary is
                    // shown.
                    log.warn("Failed to store all keys", x);
                    JOptionPane.showMessageDialog(getParent(),
                            "Failed to store all keys.\n\n" + x.getMessage(),
                            "Key Storing Failed", JOptionPane.ERROR_MESSAGE);
                } finally {
                    // Closes the progress popup when progress stops short of its maximum.
                    progressMonitor.close();
                }
                log.trace("exit: execute (thread)");
            }
        }.start();

    }

}
