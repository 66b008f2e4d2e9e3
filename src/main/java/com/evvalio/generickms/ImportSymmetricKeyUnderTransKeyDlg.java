/*
 * Modal dialog that gathers everything needed to import an enciphered symmetric key: a key
 * identifier, a transport key, an import type and up to three 8-byte parts of key data. The
 * algorithm of the chosen transport key decides how many of the three hex panels are enabled.
 * Loading a file or editing the data string fills those panels. Every listener callback ends in
 * setDialogComplete, which recomputes completeness and fires a completion event only when it
 * changes. The command reads getKeyName, getImportType, getKeyData and getEncipheringKey when it
 * runs, and calls close on success.
 */
package com.evvalio.generickms;

import com.evvalio.securecrypto.Algorithm;
import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.KeyUsage;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.Usage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

/**
 * The class implements these listener interfaces so that the hex panels and the identifier panel
 * can report changes, each of which leads to a recomputed completion state.
 */
public class ImportSymmetricKeyUnderTransKeyDlg extends KmsCompletableDialog
        implements HexBytePanelCompletionListener, KmsKeyIdentListener, KmsCompletionListener {
    private static final Logger log = Logger.getLogger(ImportSymmetricKeyUnderTransKeyDlg.class);

    /**
     * Sizes are in bits. populateWithPlainDataFile multiplies the file length by 8 and compares
     * the result with these, so only files of 8, 16 or 24 bytes are accepted.
     */
    private static final int SINGLE_KEY_LENGTH = 64;
    private static final int DOUBLE_KEY_LENGTH = 128;
    private static final int TRIPLE_KEY_LENGTH = 192;

    /**
     * The command compares the selected type with STANDARD_TYPE using equals to pick the SCI
     * import path; PVK and every provider-supplied type go through the provider instead.
     */
    public static final String STANDARD_TYPE = "Standard";
    public static final String PVK_TYPE = "PVK";

    private final Kms kmsParent;
    private final JFileChooser fileChooser = new JFileChooser();
    private final KmsKeyIdentPanel kmsKeyIdentPanel = new KmsKeyIdentPanel();
    /**
     * Each panel holds 8 bytes. The single panel supplies bytes 0 to 7 of the key data, the double
     * panel 8 to 15 and the triple panel 16 to 23.
     */
    private final HexBytePanel singleHexBytePanel = new HexBytePanel(8);
    private final HexBytePanel doubleHexBytePanel = new HexBytePanel(8);
    private final HexBytePanel tripleHexBytePanel = new HexBytePanel(8);
    /**
     * Items come from getByType(Usage.TRK). The toString of the selected item is used as the ID
     * passed to getByID.
     */
    private final JComboBox encipheringKeyComboBox;
    private final JComboBox typeComboBox;
    /**
     * Created lazily on the first edit and then reused.
     */
    private ComponentEditDialog ced;

    /**
     * Set by the identifier panel callbacks. complete caches the last computed state so that
     * events fire only on a change.
     */
    private boolean identValid = false;
    private boolean complete;

    public ImportSymmetricKeyUnderTransKeyDlg(Kms parent) {
        super(parent, "Import symmetric key under transport key", true);
        kmsParent = parent;
        encipheringKeyComboBox = new JComboBox();
        typeComboBox = new JComboBox();
        // Any exception during construction is logged and swallowed, so the constructor still
        // returns a dialog.
        try {
            // A single command instance backs the Import button and also supplies the provider
            // whose import types fill the type combo.
            ImportSymmetricKeyUnderTransKeyCommand cmd =
                    new ImportSymmetricKeyUnderTransKeyCommand(kmsParent, this);
            // Build panel
            kmsKeyIdentPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134)), "Key identification"));
            JPanel mainPanel = new JPanel(new GridBagLayout());
            JPanel keyDataPanel = new JPanel(new GridBagLayout());
            keyDataPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134)), "Enciphered key"));
            JPanel encipheringKeyPanel = new JPanel(new GridBagLayout());
            encipheringKeyPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134)), "Transport Key"));
            JPanel typePanel = new JPanel(new GridBagLayout());
            typePanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134)), "Type"));
            //Buttons
            encipheringKeyComboBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    encipheringKeyComboBoxChanged();
                }
            });

            JButton loadDataButton = new JButton("Load enciphered key");
            loadDataButton.setRequestFocusEnabled(false);
            loadDataButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    loadPressed();
                }
            });
            JButton editDataButton = new JButton("Edit Data String");
            editDataButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    editPressed();
                }
            });
            JButton closeButton = new JButton("Close");
            closeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    closePressed();
                }
            });
            JPanel buttonPanel = new JPanel();
            //Add components
            getContentPane().add(mainPanel, BorderLayout.NORTH);
            mainPanel.add(kmsKeyIdentPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            mainPanel.add(encipheringKeyPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            encipheringKeyPanel.add(new JLabel("Enciphering key"), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
            encipheringKeyPanel.add(encipheringKeyComboBox, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
            mainPanel.add(typePanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            typePanel.add(new JLabel("Type"), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
            typePanel.add(typeComboBox, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
            mainPanel.add(keyDataPanel, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            // Key data rows: row 0 is the single part, row 1 the double part and row 2 the triple
            // part, each with its label in column 0.
            keyDataPanel.add(singleHexBytePanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            keyDataPanel.add(new JLabel("Double key data"), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
            keyDataPanel.add(doubleHexBytePanel, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            keyDataPanel.add(new JLabel("Single key data"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
            keyDataPanel.add(new JLabel("Triple key data"), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
            keyDataPanel.add(tripleHexBytePanel, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
            mainPanel.add(buttonPanel, new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 5, 10, 5), 0, 0));

            kmsKeyIdentPanel.loadLookUp(parent.getKeyNamesFilename());
            kmsKeyIdentPanel.setFrame(parent);

            KmsButton createProtKeyButton = new KmsButton(cmd);
            createProtKeyButton.setContextSensitive(this);
            buttonPanel.add(loadDataButton);
            buttonPanel.add(editDataButton);
            buttonPanel.add(createProtKeyButton);
            buttonPanel.add(closeButton);
            //file dialog
            fileChooser.setDialogTitle("Load enciphered key");

            pack();
            setLocationRelativeTo(parent);
            // Adding the first item to an empty Swing combo selects it and fires an action event,
            // which already runs encipheringKeyComboBoxChanged.
            List transportKeyList = kmsParent.getByType(Usage.TRK);
            for (Object trk : transportKeyList) {
                encipheringKeyComboBox.addItem(trk);

            }
            // The explicit call still computes panel enabling and completeness when no transport
            // keys exist and no event fired.
            encipheringKeyComboBoxChanged();

            // Standard and PVK are added first, so Standard is selected by default; the provider's
            // types follow in the order it returns them.
            String[] importEncipheredKeyTypes = cmd.getProvider().getImportEncipheredKeyTypes();
            typeComboBox.addItem(STANDARD_TYPE);
            typeComboBox.addItem(PVK_TYPE);
            for (String type : importEncipheredKeyTypes) {
                typeComboBox.addItem(type);
            }

            // Completion listeners are registered after setup, so later edits and loads go through
            // setDialogComplete.
            singleHexBytePanel.addHexBytePanelCompeltionListener(this);
            singleHexBytePanel.setRequestFocusEnabled(false);
            doubleHexBytePanel.addHexBytePanelCompeltionListener(this);
            doubleHexBytePanel.setRequestFocusEnabled(false);
            tripleHexBytePanel.addHexBytePanelCompeltionListener(this);
            tripleHexBytePanel.setRequestFocusEnabled(false);
            kmsKeyIdentPanel.addKmsKeyIdentListener(this);

        } catch (Exception x) {
            log.error("Error constructing dialog", x);
        }

    }

    /**
     * Used by the Close button and by the command after a successful import. It also repaints the
     * parent so that changes show.
     */
    void close() {
        setVisible(false);
        dispose();
        kmsParent.repaint();
    }

    private void closePressed() {
        close();
    }

    /**
     * The single panel must be enabled and full, while a disabled double or triple panel counts as
     * complete. Example: with a double-DES transport key the single and double panels are enabled
     * and triple is disabled, so the dialog completes once the identifier is valid and both
     * enabled panels are full.
     */
    private void setDialogComplete() {
        boolean singleComplete = singleHexBytePanel.isEnabled() && singleHexBytePanel.isComplete();
        boolean doubleComplete = !doubleHexBytePanel.isEnabled() || (doubleHexBytePanel.isEnabled() && doubleHexBytePanel.isComplete());
        boolean tripleComplete = !tripleHexBytePanel.isEnabled() || (tripleHexBytePanel.isEnabled() && tripleHexBytePanel.isComplete());

        boolean newState = identValid && singleComplete && doubleComplete && tripleComplete;
        // Listeners are notified only on a transition, not on every recomputation.
        if (newState != complete) {
            complete = newState;
            fireCompletionEvent(complete);
        }
    }

    /**
     * The passed flag is ignored; the state is rebuilt from all panels each time.
     */
    public void dataCompleted(boolean complete) {
        setDialogComplete();
    }

    public void keyIdentifierFormedValidated() {
        identValid = true;
        setDialogComplete();
    }

    public void keyIdentifierFormedInvalidated() {
        identValid = false;
        setDialogComplete();
    }

    public boolean isComplete() {
        return complete;
    }

    private void loadPressed() {
        if (JFileChooser.APPROVE_OPTION == fileChooser.showOpenDialog(this)) {
            File dataFile = fileChooser.getSelectedFile();
            populateWithPlainDataFile(dataFile);
        }
    }

    /**
     * The algorithm of the selected transport key's second usage entry decides which panels are
     * enabled. With no selection, or fewer than two usage entries, the enabled states stay as they
     * were, but completeness is still recomputed.
     */
    private void encipheringKeyComboBoxChanged() {
        try {
            Object selectedItem = encipheringKeyComboBox.getSelectedItem();
            String selectedTRK = selectedItem != null ? selectedItem.toString() : null;
            KeyUsage kua[] = null;
            if (selectedTRK != null) {
                Key key = kmsParent.getByID(selectedTRK).getKey();
                kua = key.getKeyUsage();
            }
            // Enable the key data panels that fit the transport key's algorithm
            if (kua != null && kua.length > 1) {
                Algorithm newKeyAlg = kua[1].getAlgorithm();
                if (newKeyAlg.isSingleDES()) {
                    singleHexBytePanel.setEnabled(true);
                    doubleHexBytePanel.setEnabled(false);
                    tripleHexBytePanel.setEnabled(false);
                } else if (newKeyAlg.isDoubleDES()) {
                    singleHexBytePanel.setEnabled(true);
                    doubleHexBytePanel.setEnabled(true);
                    tripleHexBytePanel.setEnabled(false);
                } else if (newKeyAlg.isTripleDES()) {
                    singleHexBytePanel.setEnabled(true);
                    doubleHexBytePanel.setEnabled(true);
                    tripleHexBytePanel.setEnabled(true);
                } else {
                    singleHexBytePanel.setEnabled(false);
                    doubleHexBytePanel.setEnabled(false);
                    tripleHexBytePanel.setEnabled(false);
                }
            }
            // Enabling or disabling a panel changes which panels must be full, so completeness is
            // recomputed here.
            setDialogComplete();
        } catch (SecureCryptoException x) {
            log.warn("An exception occurred after the 'enciphering key' combo box was changed", x);
        }

    }

    /**
     * Requires a selected item, because toString is called on it directly to form the ID.
     */
    Key getEncipheringKey() {
        return kmsParent.getByID(encipheringKeyComboBox.getSelectedItem().toString()).getKey();
    }

    /**
     * The file length sets the layout and overrides the enabling set by the transport key.
     * Example: a 16-byte file gives 128 bits, so bytes 0 to 7 go to the single panel and 8 to 15
     * to the double panel, and the triple panel is disabled.
     */
    private void populateWithPlainDataFile(File dataFile) {
        FileInputStream fis = null;
        try {
            int keySize = (int) dataFile.length() * 8;
            fis = new FileInputStream(dataFile);

            switch (keySize) {
                case SINGLE_KEY_LENGTH:
                    readIntoHexPanel(fis, singleHexBytePanel);
                    kmsParent.getLoggingWindow().addLogMessage("Single key loaded");
                    doubleHexBytePanel.setEnabled(false);
                    tripleHexBytePanel.setEnabled(false);
                    break;
                case DOUBLE_KEY_LENGTH:
                    readIntoHexPanel(fis, singleHexBytePanel);
                    readIntoHexPanel(fis, doubleHexBytePanel);
                    kmsParent.getLoggingWindow().addLogMessage("Double key loaded");
                    doubleHexBytePanel.setEnabled(true);
                    tripleHexBytePanel.setEnabled(false);
                    break;
                case TRIPLE_KEY_LENGTH:
                    readIntoHexPanel(fis, singleHexBytePanel);
                    readIntoHexPanel(fis, doubleHexBytePanel);
                    readIntoHexPanel(fis, tripleHexBytePanel);
                    kmsParent.getLoggingWindow().addLogMessage("Triple key loaded");
                    doubleHexBytePanel.setEnabled(true);
                    tripleHexBytePanel.setEnabled(true);
                    break;
                // On an unsupported size no panel is changed; the error is only logged and shown.
                default:
                    kmsParent.getLoggingWindow().addLogMessage("Invalid key data size " + keySize);
                    JOptionPane.showMessageDialog(this, "Invalid key data size " + keySize, "Load key data error", JOptionPane.ERROR_MESSAGE);
                    break;
            }
            // Recomputed after every load attempt, because panel contents and enabled states may
            // have changed.
            setDialogComplete();

        } catch (IOException x) {
            // A short read from readIntoHexPanel arrives here as well. Panels filled before the
            // failure keep their new bytes.
            JOptionPane.showMessageDialog(this, x.getMessage(), "Error opening binary key", JOptionPane.INFORMATION_MESSAGE);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException x) {
                    log.warn("Problem closing file", x);
                }
            }
        }
    }

    /**
     * Each call reads the next 8 bytes of the same stream, so repeated calls fill the panels with
     * consecutive blocks. If one read returns fewer than 8 bytes, an exception is thrown and the
     * panel is left unchanged.
     */
    private static void readIntoHexPanel(FileInputStream fis, HexBytePanel hexPanel) throws IOException {
        byte data[] = new byte[8];
        int bytesRead = fis.read(data);
        if (bytesRead != 8) {
            throw new IOException("Could not read 8 bytes of data");
        }
        hexPanel.setBytes(data);
    }


    /**
     * Both completion callbacks simply recompute the state from the panels.
     */
    public void completed() {
        setDialogComplete();
    }

    public void uncompleted() {
        setDialogComplete();
    }

    /**
     * The length follows the enabled panels: 8 bytes for single only, 16 with double, and 24 with
     * triple. Example: a triple-DES transport key gives a 24-byte array built from the three
     * panels in order.
     */
    byte[] getKeyData() {
        int arraySize = 8;
        if (doubleHexBytePanel.isEnabled()) {
            arraySize += 8;
        }
        if (tripleHexBytePanel.isEnabled()) {
            arraySize += 8;
        }

        byte data[] = new byte[arraySize];
        System.arraycopy(singleHexBytePanel.getBytes(), 0, data, 0, 8);
        if (doubleHexBytePanel.isEnabled()) {
            System.arraycopy(doubleHexBytePanel.getBytes(), 0, data, 8, 8);
        }
        if (tripleHexBytePanel.isEnabled()) {
            System.arraycopy(tripleHexBytePanel.getBytes(), 0, data, 16, 8);
        }
        return data;
    }

    public String getImportType() {
        return typeComboBox.getSelectedItem().toString();
    }

    /**
     * The valid identifier from the identifier panel is passed with the prefix "P" to build the
     * stored key name.
     */
    public String getKeyName() {
        return new KmsFileName("P", kmsKeyIdentPanel.getValidKeyIdentifier()).toString();
    }

    /**
     * The bytes of all three panels are combined and handed to the edit dialog, and its result is
     * read back straight after setVisible. A null result leaves the panels unchanged. Otherwise
     * all panels are cleared and the new bytes are split across them.
     */
    private void editPressed() {
        if (ced == null) {
            ced = new ComponentEditDialog(kmsParent);
        }
        byte shBytes[] = singleHexBytePanel.getBytes();
        byte dhBytes[] = doubleHexBytePanel.getBytes();
        byte thBytes[] = tripleHexBytePanel.getBytes();
        CombineByte cb = new CombineByte(3);
        cb.addArray(0, shBytes);
        cb.addArray(1, dhBytes);
        cb.addArray(2, thBytes);

        ced.setKeyData(cb.getCombinedData());
        ced.setVisible(true);
        byte newKeyData[] = ced.getKeyData();
        if (newKeyData != null) {
            // Clearing first means shorter edited data leaves the later panels empty rather than
            // holding old bytes.
            singleHexBytePanel.clearData();
            doubleHexBytePanel.clearData();
            tripleHexBytePanel.clearData();
            if (newKeyData.length > 0) {
                // More than 7 bytes fills the single panel with 8; fewer are passed as they are.
                // Example: 5 bytes gives the single panel 5 bytes.
                int max = newKeyData.length > (0x07) ? 8 : newKeyData.length;
                byte data[] = new byte[max];
                System.arraycopy(newKeyData, 0, data, 0, max);
                singleHexBytePanel.setBytes(data);
            }
            // now do double/triple
            if (newKeyData.length > 8 && doubleHexBytePanel.isEnabled()) {
                int max = newKeyData.length > 0x0f ? 8 : newKeyData.length - 8;
                byte data[] = new byte[max];
                System.arraycopy(newKeyData, 8, data, 0, max);
                doubleHexBytePanel.setBytes(data);
            }
            // Every byte past offset 16 goes to the triple panel with no 8-byte cap. Example: 20
            // bytes passes 4 bytes.
            if (newKeyData.length > 16 && tripleHexBytePanel.isEnabled()) {
                int len = newKeyData.length - 16;
                byte data[] = new byte[len];
                System.arraycopy(newKeyData, 16, data, 0, len);
                tripleHexBytePanel.setBytes(data);
            }
        }
    }
}
