/*
 * Modal dialog that loads a key object file, shows the source key's type, size and up to three
 * usage levels, and lets the user pick a refined key usage and edit header and version attributes.
 * The keyFile field is null until a load succeeds, and updateGui reads it to enable controls and
 * to rebuild the two attribute tables from the file's attribute stores. On Migrate, table edits
 * are written back into those stores first; then the KeyMigrator produces the migrated key. The
 * file's XML for that key is saved where the user chooses, next to the source by default. Reload
 * re-reads the path shown in the text field.
 */
package com.evvalio.generickms.special.keymigration;

import com.evvalio.common.utilities.ByteArrayUtilities;
import com.evvalio.generickms.Kms;
import com.evvalio.generickms.RefinedKeyUsageCombo;
import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.KeyUsage;
import com.evvalio.securecrypto.RefinedKeyUsage;
import com.evvalio.securecrypto.SecureCryptoException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

/**
 * Dialog for migrating keys to HSM.
 */
public class HsmMigrateKeysDlg extends JDialog
{
    // #######
    // Members
    // #######

    private static final Logger log = Logger.getLogger(HsmMigrateKeysDlg.class);

	/**
	 * Owner window passed in as Kms; it is the parent of the chooser and message dialogs and the
	 * anchor for centring.
	 */
	private final JFrame kms;
    private final KeyMigrator keyMigrator;
    private final JFileChooser fileChooser;
    private final JTextField srcFileTextField;
    private final JLabel keyTypeLabel;
    /**
     * One label per usage level 0 to 2; levels the key lacks show "(none)" and extra levels are
     * not shown.
     */
    private final JLabel[] keyUsageLabels;

    private final RefinedKeyUsageCombo rkuCombo;
    /**
     * The label and combo are added to the layout only when includeRkuForDesKeys is set, but
     * updateGui enables them either way and migration still reads the combo's selection.
     */
    private final JLabel chooseRkuLabel;

    private final JPanel fieldTablePanel;
    private final JLabel affinaConfigPropsLabel;
    /**
     * Not final because updateGui swaps in new tables bound to the loaded file's attribute stores.
     */
    private FieldSetterTable headerTable;
    private FieldSetterTable versionTable;
    private final JButton reloadButton;
    private final JButton migrateButton;

    /**
     * Null means nothing is loaded; it gates the Migrate and Reload buttons and reloadPressed.
     */
    private KeyFile keyFile;

    // ############
    // Constructors
    // ############

    public HsmMigrateKeysDlg(Kms kms, KeyMigrator keyMigrator, String title, boolean includeRkuForDesKeys)
    {
        // Modal, so the caller blocks until the dialog is hidden.
        super(kms, title, true);

        this.kms = kms;
        this.keyMigrator = keyMigrator;
        this.fileChooser = new JFileChooser();
        this.srcFileTextField = new JTextField("No file loaded.");
        this.keyTypeLabel = new JLabel();
        keyUsageLabels = new JLabel[3];
        this.rkuCombo = new RefinedKeyUsageCombo();
        // Placeholder tables with no rows, so updateGui can remove, replace and enable them before
        // any file exists.
        headerTable = new FieldSetterTable("Header attributes", null);
        versionTable = new FieldSetterTable("Version attributes", null);

        // key file open/reload buttons
        Image openImage = Toolkit.getDefaultToolkit().createImage(Kms.class.getResource("open.png"));
        ImageIcon openIcon = new ImageIcon(openImage);
        JButton openButton = new JButton(openIcon);
        openButton.setToolTipText("Open key object file");
        openButton.setBorder(BorderFactory.createEmptyBorder());
        openButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                openPressed();
            }
        });

        Image reloadImage = Toolkit.getDefaultToolkit().createImage(Kms.class.getResource("refresh.png"));
        ImageIcon reloadIcon = new ImageIcon(reloadImage);
        reloadButton = new JButton(reloadIcon);
        reloadButton.setToolTipText("Reload key object file");
        reloadButton.setBorder(BorderFactory.createEmptyBorder());
        reloadButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                reloadPressed();
            }
        });

        JPanel fileButtonPanel = new JPanel();
        fileButtonPanel.add(openButton);
        fileButtonPanel.add(reloadButton);

        // panel at top
        JPanel sourceKeyPanel = new JPanel(new BorderLayout());
        JLabel sourceKeyFileLabel = new JLabel("Source Key File:");
        srcFileTextField.setEditable(false);
        sourceKeyFileLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
        // Replaces the empty border set above with one that has 5 pixels of left padding.
        openButton.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        sourceKeyPanel.add(sourceKeyFileLabel, BorderLayout.WEST);
        sourceKeyPanel.add(srcFileTextField, BorderLayout.CENTER);
        sourceKeyPanel.add(fileButtonPanel, BorderLayout.EAST);

        JPanel squeezedSKP = new JPanel(new BorderLayout());
        squeezedSKP.add(sourceKeyPanel, BorderLayout.NORTH);

        keyTypeLabel.setBorder(BorderFactory.createEmptyBorder(5, 20, 0, 0));

        JPanel keyTypeLabelPanel = new JPanel(new GridLayout(3 + keyUsageLabels.length, 1));
        keyTypeLabelPanel.setBorder(BorderFactory.createEmptyBorder(10, 100, 0, 0));
        keyTypeLabelPanel.add(createBoldLabel("Information about loaded key:"));
        keyTypeLabelPanel.add(keyTypeLabel);

        for (int i = 0; i < keyUsageLabels.length; i++)
        {
            keyUsageLabels[i] = new JLabel();
            keyTypeLabelPanel.add(keyUsageLabels[i]);
            keyUsageLabels[i].setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
        }

        // RKU selection
        JPanel rkuPanel = new JPanel(new GridLayout(0, 1));
        chooseRkuLabel = createBoldLabel("STEP 1: Choose Refined Key Usage (not used for RSA keys):");
        // When false the RKU widgets stay hidden, yet migratePressed still passes
        // rkuCombo.getSelectedRKU() to the migrator.
        if (includeRkuForDesKeys)
        {
            rkuPanel.add(chooseRkuLabel);
            rkuPanel.add(rkuCombo);
        }

        // field setter tables
        fieldTablePanel = new JPanel(new GridLayout(1, 2));
        fieldTablePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        fieldTablePanel.add(headerTable);
        fieldTablePanel.add(versionTable);

        JPanel fieldTablesPanel = new JPanel(new BorderLayout());
        fieldTablesPanel.setBorder(BorderFactory.createEtchedBorder());
        // Step numbering is shown only when the RKU choice counts as step 1.
        String stem = includeRkuForDesKeys ? "STEP 2: " : "";
        affinaConfigPropsLabel = createBoldLabel(stem + "Edit Affina Configuration Properties below:");
        fieldTablesPanel.add(affinaConfigPropsLabel, BorderLayout.NORTH);
        fieldTablesPanel.add(fieldTablePanel, BorderLayout.CENTER);

        // buttons panel
        JPanel buttonPanel = new JPanel();

        migrateButton = new JButton("Migrate");
        migrateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                migratePressed();
            }
        });
        buttonPanel.add(migrateButton);

        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                cancelPressed();
            }
        });
        buttonPanel.add(cancelButton);

        // stacking the dynamic panels at top
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
        topPanel.add(squeezedSKP);
        topPanel.add(rkuPanel);
        topPanel.add(keyTypeLabelPanel);

        // main panel
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.add(topPanel, BorderLayout.NORTH);
        mainPanel.add(fieldTablesPanel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        getContentPane().add(mainPanel);

        // misc
        setSize(1000, 640);
        setLocationRelativeTo(kms);

        // updating GUI after initialized
        keyFile = null;
        updateGui();
    }

    /**
     * Keeps the default font family and size and changes only the style to bold.
     */
    private static JLabel createBoldLabel(String text)
    {
        JLabel label = new JLabel(text);
        Font oldFont = label.getFont();
        Font newFont = new Font(oldFont.getName(), Font.BOLD, oldFont.getSize());
        label.setFont(newFont);
        return label;
    }

    private void openPressed()
    {
        // Cancel does nothing. Only approve loads a file, and only an error shows a message.
        int option = fileChooser.showOpenDialog(kms);
        if (option == JFileChooser.APPROVE_OPTION)
        {
            File f = fileChooser.getSelectedFile();
            reloadFile(f);
        }
        else if (option == JFileChooser.ERROR_OPTION)
        {
            JOptionPane.showMessageDialog(kms, "An error occurred trying to select file", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void reloadPressed()
    {
        // Without a loaded file the text field still holds "No file loaded.", so no reload is
        // tried.
        if (keyFile != null)
        {
            File f = new File(srcFileTextField.getText());
            reloadFile(f);
        }
    }

    private void reloadFile(File srcFile)
    {
        try
        {
            log.debug("Attempting to load key file: " + srcFile);

            // keyFile is assigned only if the constructor returns; on KeyFileException the
            // previous file and path stay shown and usable.
            keyFile = new KeyFile(srcFile);

            log.debug("Got key file: " + srcFile);

            // updating src file text field and GUI
            srcFileTextField.setText(srcFile.getAbsolutePath());
            updateGui();
        }
        catch (KeyFileException x)
        {
            log.warn("Failed to load key file", x);
            JOptionPane.showMessageDialog(kms, x.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void updateGui()
    {
        log.debug("Updating GUI...");

        boolean keyFileLoaded = keyFile != null;

        // buttons
        migrateButton.setEnabled(keyFileLoaded);
        reloadButton.setEnabled(keyFileLoaded);

        // rku
        chooseRkuLabel.setEnabled(keyFileLoaded);
        rkuCombo.setEnabled(keyFileLoaded);

        if (keyFileLoaded)
        {
            Key key = keyFile.getSourceKey();

            try
            {
                // key
                StringBuilder keyInfo = new StringBuilder();
                keyInfo.append(key.getSMType()).append(",  ").append(key.getKeyType()).append(",  ");
                keyInfo.append("Component=").append(key.getComponent()).append(",  ");
                keyInfo.append("Size=").append(key.getKeySize()).append(" bits").append(",  ");
                keyInfo.append("SMExtension=").append(ByteArrayUtilities.stringify(key.getSMExtension())).append(",  ");
                keyInfo.append("MK Identifier=").append(ByteArrayUtilities.stringify_nospaces(key.getMKIdentifier()));
                setLabel(keyTypeLabel, keyInfo.toString(), true);

                // usage
                KeyUsage usages[] = key.getKeyUsage();
                // Always fills all three labels; for example, a key with two usages shows levels 0
                // and 1, and level 2 shows "(none)".
                for (int level = 0; level < keyUsageLabels.length; level++)
                {
                    String kuTxt = "Level " + level + " Usage:   ";

                    if (level < usages.length)
                    {
                        KeyUsage ku = usages[level];
                        kuTxt += "Algorithm=";
                        kuTxt += ku.getAlgorithm();
                        kuTxt += ", Usage=";
                        kuTxt += ku.getUsage();
                    }
                    else
                    {
                        kuTxt += "(none)";
                    }

                    setLabel(keyUsageLabels[level], kuTxt, true);
                }

                // field tables
                fieldTablePanel.remove(headerTable);
                fieldTablePanel.remove(versionTable);
                headerTable = new FieldSetterTable("Header attributes", keyFile.getHeaderAttribStore());
                versionTable = new FieldSetterTable("Version attributes", keyFile.getVersionAttribStore());
                fieldTablePanel.add(headerTable);
                fieldTablePanel.add(versionTable);

                // Options are rebuilt for the loaded key; ZMK is then removed, so it can never be
                // selected.
                rkuCombo.updateOptions(key);
                rkuCombo.removeOption(RefinedKeyUsage.ZMK);
            }
            catch (Exception x)
            {
                log.warn("Failed to show GUI", x);
                JOptionPane.showMessageDialog(kms, x.getMessage(), "Failed to update GUI", JOptionPane.ERROR_MESSAGE);
            }
        }
        else
        {
            setLabel(keyTypeLabel, "No key is currently loaded.", true);

            for (JLabel kul : keyUsageLabels)
            {
                // Passing false draws "-" in the background colour, so the label keeps its space
                // but shows nothing visible.
                setLabel(kul, "-", false);
            }
        }

        // field setter tables (only relevant for affina config files)
        boolean isAffinaConfigFile = keyFileLoaded && keyFile.isAffinaConfigFile();
        affinaConfigPropsLabel.setEnabled(isAffinaConfigFile);
        headerTable.setEnabled(isAffinaConfigFile);
        versionTable.setEnabled(isAffinaConfigFile);

        // Re-lays out the container after the tables were removed and re-added.
        validate();
    }

    private void migratePressed()
    {
        // Reachable only with a loaded file, because updateGui disables Migrate otherwise.
        try
        {
            // updating key file with setter table values
            headerTable.apply();
            versionTable.apply();

            // generate migrated key object(s)
            Key sourceKey = keyFile.getSourceKey();
            // The combo selection is passed even when the combo is hidden or the key is RSA; the
            // migrator decides how to use it.
            Key migratedKey = keyMigrator.migrateKey(sourceKey,  rkuCombo.getSelectedRKU());
            String xml = keyFile.toXml(migratedKey);

            // suggest file name
            // from the loaded key's path, not the chooser's last pick, which may have failed to load
            File inputFile = new File(srcFileTextField.getText());
            File suggestion = getOutputFileSuggestion(inputFile);

            // get output file
            JFileChooser saveFileChooser = new JFileChooser();
            saveFileChooser.setSelectedFile(suggestion);
            // If the user cancels the save dialog, nothing is written and no message is shown.
            int option = saveFileChooser.showSaveDialog(kms);
            if (option == JFileChooser.APPROVE_OPTION)
            {
                File outputFile = saveFileChooser.getSelectedFile();
                // Opening the stream truncates any existing file at that path without asking.
                FileOutputStream out = new FileOutputStream(outputFile);
                try
                {
                    // getBytes() encodes with the platform default charset.
                    out.write(xml.getBytes());
                    out.flush();
                }
                finally
                {
                    // Closes the stream even if the write fails; that IOException then reaches the
                    // catch below.
                    out.close();
                }
                JOptionPane.showMessageDialog(kms, "Migrated key saved successfully:\n" + outputFile, "Migration Successful", JOptionPane.INFORMATION_MESSAGE);
            }
        }
        catch (SecureCryptoException x)
        {
            log.warn("Failed to migrate key", x);
            JOptionPane.showMessageDialog(kms, x.getMessage(), "Failed to migrate key", JOptionPane.ERROR_MESSAGE);
        }
        catch (KeyFileException x)
        {
            log.warn("Failed to migrate key", x);
            JOptionPane.showMessageDialog(kms, x.getMessage(), "Failed to migrate key", JOptionPane.ERROR_MESSAGE);
        }
        catch (IOException x)
        {
            log.warn("Failed to save migrated key", x);
            JOptionPane.showMessageDialog(kms, x.getMessage(), "Failed to save key", JOptionPane.ERROR_MESSAGE);
        }
    }

    private File getOutputFileSuggestion(File inputFile)
    {
        // break input file name into its filename.extension components

        String filename;
        String extension;

        String inputFileName = inputFile.getName();
        // Greedy group 1 runs up to the last dot, so "a.b.xml" gives "a.b" and ".xml"; ".hidden"
        // gives "" and ".hidden".
        Matcher m = Pattern.compile("(.*)\\.([^\\.]*)?").matcher(inputFileName);
        if (m.matches())
        {
            filename = m.group(1);
            extension = "." + m.group(2);
        }
        else
        {
            // A name with no dot does not match, so "keyobj" becomes "keyobj-migrated" with no
            // extension.
            filename = inputFileName;
            extension = "";
        }

        // create new
        return new File(inputFile.getParent(), filename + "-migrated" + extension);
    }

    private void cancelPressed()
    {
        // dispose releases the window's native resources after it is hidden.
        setVisible(false);
        dispose();
    }

    // #################
    // Utility Functions
    // #################

    private static void setLabel(JLabel label, String text, boolean visible)
    {
        // Hiding works by painting the text in the label's background colour. Showing takes the
        // default foreground of a fresh JLabel, which restores the look-and-feel colour after an
        // earlier hide.
        Color color = visible ? new JLabel().getForeground() : label.getBackground();
        label.setForeground(color);
        label.setText(text);
    }

    // ##############################
    // Inner Classes
    // ##############################

    private class FieldSetterTable extends JPanel
    {
        /**
         * Panel holding a title, a scrollable two-column grid of attribute name and value, and
         * Apply and Revert buttons acting on all rows.
         */
        private final JLabel titleLabel;
        private final JButton applyButton;
        private final JButton revertButton;

        private final FieldSetterTableRow[] rows;

        FieldSetterTable(String title, KeyFile.AttributeStore attribs)
        {
            // create the table (main panel)
            JPanel mainPanel = new JPanel(new GridBagLayout());
            mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            // A null store gives zero rows, so apply and revert do nothing and only the title and
            // buttons appear.
            if (attribs == null)
            {
                rows = new FieldSetterTableRow[0];
            }
            else
            {
                String[] attribNames = attribs.getAttribNames();
                rows = new FieldSetterTableRow[attribNames.length];
                for (int i = 0; i < attribNames.length; i++)
                {
                    rows[i] = new FieldSetterTableRow(attribs, i);
                    // Label column: weight 1 and no fill. Value column: weightx 5 with BOTH fill,
                    // so text fields take most of the width.
                    mainPanel.add(
                        rows[i].getLabel(), new GridBagConstraints(
                            0, i, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(2, 0, 0, 5), 0, 0));
                    mainPanel.add(
                        rows[i].getTextField(), new GridBagConstraints(
                            1, i, 1, 1, 5, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
                            new Insets(2, 0, 0, 0), 0, 0));
                }
            }

            // apply/revert buttons
            JPanel buttonPanel = new JPanel();

            applyButton = new JButton("Apply");
            applyButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    apply();
                }
            });
            buttonPanel.add(applyButton);

            revertButton = new JButton("Revert");
            revertButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    revert();
                }
            });
            buttonPanel.add(revertButton);

            // "squeezing" the main panel
            JPanel squeezedUp = new JPanel(new BorderLayout());
            // Putting the grid at NORTH keeps rows at their natural height at the top, rather than
            // stretched over the scroll area.
            squeezedUp.add(mainPanel, BorderLayout.NORTH);

            // putting the main panel (the table) in a scroll pane
            JScrollPane scrollPane = new JScrollPane(
                squeezedUp,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

            // put the table in the this panel (so it's squeezed into the fieldTablePanel)
            setLayout(new BorderLayout());
            setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

            titleLabel = new JLabel(title);
            add(titleLabel, BorderLayout.NORTH);
            add(scrollPane, BorderLayout.CENTER);
            add(buttonPanel, BorderLayout.SOUTH);
        }

        /**
         * JPanel.setEnabled does not reach child components, so the title and buttons are switched
         * explicitly. The rows' text fields are not switched and stay editable.
         */
        @Override
        public void setEnabled(boolean enabled)
        {
            super.setEnabled(enabled);

            titleLabel.setEnabled(enabled);
            applyButton.setEnabled(enabled);
            revertButton.setEnabled(enabled);
        }

        private void apply()
        {
            // Writes every row back with no validation; values are only trimmed in the row.
            for (FieldSetterTableRow row : rows)
            {
                row.apply();
            }
        }

        private void revert()
        {
            for (FieldSetterTableRow row : rows)
            {
                row.revert();
            }
        }
    }

    private class FieldSetterTableRow
    {
        private final KeyFile.AttributeStore attribs;
        private final int itemNo;
        private final JTextField textField;

        /**
         * Binds one text field to index itemNo of the store; the index must stay valid for the
         * store's attribute list.
         */
        FieldSetterTableRow(KeyFile.AttributeStore attribs, int itemNo)
        {
            this.attribs = attribs;
            this.itemNo = itemNo;
            this.textField = new JTextField();

            // Fills the field with the store's current value so the row starts in sync.
            revert();
        }

        JLabel getLabel()
        {
            // Builds a new label on each call; the table calls it once per row.
            return new JLabel(attribs.getAttribNames()[itemNo] + ": ");
        }

        JTextField getTextField()
        {
            return textField;
        }

        void revert()
        {
            textField.setText(attribs.getAttribValue(itemNo));
        }

        void apply()
        {
            // Surrounding whitespace is dropped, so " 0A " is stored as "0A".
            attribs.setAttribValue(itemNo, textField.getText().trim());
        }
    }
}
