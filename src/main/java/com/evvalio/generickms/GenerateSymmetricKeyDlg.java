/*
 * Dialog that collects a key identifier and a chain of up to four levels, L0 to L3, each with an
 * algorithm and a usage, for a new symmetric key. Choosing KDK or TRK as a level's usage enables
 * the next level's combos, and any other usage disables the deeper levels. The key identifier
 * panel reports validation through the two listener callbacks, which set the flag that the
 * Generate command's canExecute reads through isComplete. getKeyUsage, isSingleLength and
 * getKeyName pass the chosen levels, the length and the stored name to
 * GenerateSymmetricKeyActionCommand.
 */
package com.evvalio.generickms;

import com.evvalio.securecrypto.Algorithm;
import com.evvalio.securecrypto.KeyUsage;
import com.evvalio.securecrypto.Usage;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class GenerateSymmetricKeyDlg extends KmsCompletableDialog implements KmsKeyIdentListener {

    private final KmsKeyIdentPanel kmsKeyIdentPanel1 = new KmsKeyIdentPanel();

    /**
     * One usage combo per level. The L3 combo gets no action listener, so choosing KDK or TRK
     * there enables nothing further.
     */
    private final UsageCombo l0KeyUsageCombo = new UsageCombo();
    private final UsageCombo l1KeyUsageCombo = new UsageCombo();
    private final UsageCombo l2KeyUsageCombo = new UsageCombo();
    private final UsageCombo l3KeyUsageCombo = new UsageCombo(false);

    /**
     * Only the L0 algorithm combo has a listener, and it only changes whether TRK is offered in
     * the L0 usage list.
     */
    private final AlgorithmCombo l0KeyAlgCombo = new AlgorithmCombo();
    private final AlgorithmCombo l1KeyAlgCombo = new AlgorithmCombo();
    private final AlgorithmCombo l2KeyAlgCombo = new AlgorithmCombo();
    private final AlgorithmCombo l3KeyAlgCombo = new AlgorithmCombo();
    /**
     * Changed only by the identifier panel's callbacks. It starts false, so Generate is
     * unavailable until the identifier first validates.
     */
    private boolean screenCompleted;
    // TRK is never offered on datacard firmware, whatever the L0 algorithm
    private boolean datacardFirmware;

    public GenerateSymmetricKeyDlg(Kms kms) {
        super(kms, true);

        // The identifier panel loads its look-up from the file named by kms and is given kms as
        // its frame.
        kmsKeyIdentPanel1.loadLookUp(kms.getKeyNamesFilename());
        kmsKeyIdentPanel1.setFrame(kms);

        // Any exception during construction is only printed, and the dialog is left with whatever
        // was built up to that point.
        try {
            setTitle("Generate Symmetric Key");
            JPanel panel1 = new JPanel(new GridBagLayout());
            panel1.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134)),"Symmetric Key Options"));
            JLabel l1KeyUsageLabel = new JLabel("L1 Usage:");
            JLabel l0KeyAlgLabel = new JLabel("L0 Algorithm:");
            // The L1 to L3 combos start disabled and are enabled only by
            // keyUsageCombo_actionPerformed when the level above picks KDK or TRK.
            l1KeyUsageCombo.setEnabled(false);
            // The L0, L1 and L2 usage combos share one handler, which works out the level from
            // e.getSource().
            l1KeyUsageCombo.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            keyUsageCombo_actionPerformed(e);
                        }
                    });
            l1KeyAlgCombo.setEnabled(false);
            l0KeyAlgCombo.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            l0KeyAlgCombo_actionPerformed();
                        }
                    });
            l0KeyUsageCombo.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            keyUsageCombo_actionPerformed(e);
                        }
                    });
            JLabel l1KeyAlgLabel = new JLabel("L1 Algorithm:");
            JLabel l0KeyUsageLabel = new JLabel("L0 Usage:");
            JLabel l2KeyAlgLabel = new JLabel("L2 Algorithm:");
            l2KeyAlgCombo.setEnabled(false);
            JLabel l2KeyUsageLabel = new JLabel("L2 Usage:");
            l2KeyUsageCombo.setEnabled(false);
            l2KeyUsageCombo.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            keyUsageCombo_actionPerformed(e);
                        }
                    });
            JLabel l3KeyAlgLabel = new JLabel("L3 Algorithm:");
            l3KeyAlgCombo.setEnabled(false);
            JLabel l3KeyUsageLabel = new JLabel("L3 Usage:");
            l3KeyUsageCombo.setEnabled(false);
            JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 5, 0));

            getContentPane().add(panel1);
            // panel1 holds the identifier panel in row 0 and the buttons in row 2. The level
            // labels sit in column 0 and the combos in column 1, on rows 1 to 9 inside
            // kmsKeyIdentPanel1. The L2 algorithm cells span two rows, so the L2 usage goes on row
            // 7 and L3 starts at row 8.
            panel1.add(buttonPanel,
                    new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER,
                            GridBagConstraints.NONE,
                            new Insets(5, 5, 5, 5), 0, 0));
            panel1.add(kmsKeyIdentPanel1,
                    new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                            GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(0, 0, 0, 0), 0, 0));
            kmsKeyIdentPanel1.add(l1KeyAlgLabel,
                    new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.NONE,
                            new Insets(0, 5, 5, 0), 0, 0));
            kmsKeyIdentPanel1.add(l1KeyAlgCombo,
                    new GridBagConstraints(1, 3, 1, 1, 0.2, 0.0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(0, 5, 5, 0), 0, 0));
            kmsKeyIdentPanel1.add(l0KeyUsageCombo,
                    new GridBagConstraints(1, 2, 1, 1, 0.2, 0.0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(0, 5, 5, 0), 0, 0));
            kmsKeyIdentPanel1.add(l1KeyUsageLabel,
                    new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 5, 0, 0),
                            0, 0));
            kmsKeyIdentPanel1.add(l0KeyAlgLabel,
                    new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.NONE,
                            new Insets(0, 5, 5, 0), 0, 0));
            kmsKeyIdentPanel1.add(l0KeyAlgCombo,
                    new GridBagConstraints(1, 1, 1, 1, 0.2, 0.0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(0, 5, 5, 0), 0, 0));
            kmsKeyIdentPanel1.add(l0KeyUsageLabel,
                    new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.NONE,
                            new Insets(0, 5, 5, 0), 0, 0));
            kmsKeyIdentPanel1.add(l1KeyUsageCombo,
                    new GridBagConstraints(1, 4, 1, 1, 0.2, 0.0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(0, 5, 5, 0), 0, 0));
            kmsKeyIdentPanel1.add(l2KeyAlgLabel,
                    new GridBagConstraints(0, 5, 1, 2, 0.0, 0.0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.NONE,
                            new Insets(0, 5, 0, 0), 0, 0));
            kmsKeyIdentPanel1.add(l2KeyAlgCombo,
                    new GridBagConstraints(1, 5, 1, 2, 0.0, 0.0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(0, 5, 5, 0), 0, 0));
            kmsKeyIdentPanel1.add(l2KeyUsageLabel,
                    new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.NONE,
                            new Insets(0, 5, 0, 0), 0, 0));
            kmsKeyIdentPanel1.add(l2KeyUsageCombo,
                    new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(0, 5, 5, 0), 0, 0));
            kmsKeyIdentPanel1.add(l3KeyAlgLabel,
                    new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.NONE,
                            new Insets(0, 5, 0, 0), 0, 0));
            kmsKeyIdentPanel1.add(l3KeyAlgCombo,
                    new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(0, 5, 5, 0), 0, 0));
            kmsKeyIdentPanel1.add(l3KeyUsageLabel,
                    new GridBagConstraints(0, 9, 1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.NONE,
                            new Insets(0, 5, 0, 0), 0, 0));
            kmsKeyIdentPanel1.add(l3KeyUsageCombo,
                    new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(0, 5, 5, 0), 0, 0));
            // Validation results from the identifier panel now reach keyIdentifierFormedValidated
            // and keyIdentifierFormedInvalidated.
            kmsKeyIdentPanel1.addKmsKeyIdentListener(this);
            // TRK is offered at L0 at first, and every level starts on ECK.
            l0KeyUsageCombo.showTRK(true);
            l0KeyUsageCombo.setSelectedUsage(Usage.ECK);
            l1KeyUsageCombo.setSelectedUsage(Usage.ECK);
            l2KeyUsageCombo.setSelectedUsage(Usage.ECK);
            l3KeyUsageCombo.setSelectedUsage(Usage.ECK);
            // The Generate command is built here because its SCI is needed to detect the firmware
            // before the combos are finalised. The same instance then drives the Generate button.
            GenerateSymmetricKeyActionCommand gsac = new GenerateSymmetricKeyActionCommand(kms, this);
            datacardFirmware = gsac.getSCI().isDatacardFirmware();
            if (datacardFirmware) {
                //
                // Hide DES2EEE and TRK options on datacard firmware
                //
                l0KeyAlgCombo.showAlgorithm(false, Algorithm.DES2EEE);
                l1KeyAlgCombo.showAlgorithm(false, Algorithm.DES2EEE);
                l2KeyAlgCombo.showAlgorithm(false, Algorithm.DES2EEE);
                l3KeyAlgCombo.showAlgorithm(false, Algorithm.DES2EEE);
                l0KeyUsageCombo.showTRK(false);
                l1KeyUsageCombo.showTRK(false);
                l2KeyUsageCombo.showTRK(false);
                l3KeyUsageCombo.showTRK(false);
            }
            KmsButton generateButton = new KmsButton(gsac);
            // Ties the Generate button to this dialog, whose isComplete is what the command's
            // canExecute returns.
            generateButton.setContextSensitive(this);
            buttonPanel.add(generateButton);
            KmsButton cancelButton = new KmsButton(new CancelDialogCommand(kms, this));
            // In Swing this stops the focused field's InputVerifier from running when Cancel takes
            // focus, so Cancel still works while a field holds invalid input.
            cancelButton.setVerifyInputWhenFocusTarget(false);
            buttonPanel.add(cancelButton);
            // The dialog is packed to its preferred size first, then placed relative to the main
            // window.
            pack();
            setLocationRelativeTo(kms);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps the enabled levels in step with the usages chosen above them. The cast holds because
     * only UsageCombo instances register this handler.
     */
    private void keyUsageCombo_actionPerformed(ActionEvent e) {
        Usage selected = ((UsageCombo)e.getSource()).getSelectedUsage();
        if (selected == Usage.KDK ||
                selected == Usage.TRK) {
            //
            // KDK and TRK enable the next level down
            //
            if (e.getSource() == l0KeyUsageCombo) {
                l1KeyAlgCombo.setEnabled(true);
                l1KeyUsageCombo.setEnabled(true);
            } else if (e.getSource() == l1KeyUsageCombo) {
                l2KeyAlgCombo.setEnabled(true);
                l2KeyUsageCombo.setEnabled(true);
            } else if (e.getSource() == l2KeyUsageCombo) {
                l3KeyAlgCombo.setEnabled(true);
                l3KeyUsageCombo.setEnabled(true);
            }
        } else {
            // For a usage other than KDK or TRK, the level of the combo that fired is found, with
            // L0 as the default.
            int usageLevel = 0;
            if (e.getSource() == l1KeyUsageCombo) {
                usageLevel = 1;
            } else if (e.getSource() == l2KeyUsageCombo) {
                usageLevel = 2;
            }
            //
            // Set purposely flow through
            //
            switch (usageLevel) {
            case 0:
                l1KeyAlgCombo.setEnabled(false);
                l1KeyUsageCombo.setEnabled(false);
                if (l1KeyUsageCombo.getItemCount() > 2) {
                    l1KeyUsageCombo.setSelectedIndex(2);
                }
            case 1:
                l2KeyAlgCombo.setEnabled(false);
                l2KeyUsageCombo.setEnabled(false);
                if (l2KeyUsageCombo.getItemCount() > 2) {
                    l2KeyUsageCombo.setSelectedIndex(2);
                }
            case 2:
                l3KeyAlgCombo.setEnabled(false);
                l3KeyUsageCombo.setEnabled(false);
                if (l3KeyUsageCombo.getItemCount() > 2) {
                    l3KeyUsageCombo.setSelectedIndex(2);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * The completion event fires on every callback, even when the state is unchanged.
     */
    public void keyIdentifierFormedValidated() {
        screenCompleted = true;
        fireCompletionEvent(true);
    }

    public void keyIdentifierFormedInvalidated() {
        screenCompleted = false;
        fireCompletionEvent(false);
    }

    /**
     * DES1E and DES1D remove TRK from the L0 usages. Any other algorithm shows it again, except on
     * datacard firmware, where it stays hidden.
     */
    private void l0KeyAlgCombo_actionPerformed() {
        // Only the L0 usage list is changed. The deeper levels keep the TRK visibility they were
        // given in the constructor.
        Algorithm selectedAlg = l0KeyAlgCombo.getSelectedAlgorithm();
        if (selectedAlg == Algorithm.DES1E || selectedAlg == Algorithm.DES1D) {
            l0KeyUsageCombo.showTRK(false);
        } else {
            l0KeyUsageCombo.showTRK(!datacardFirmware);
        }
    }

    /**
     * Reflects only whether the identifier is valid, not the level choices.
     */
    public boolean isComplete() {
        return screenCompleted;
    }

    /**
     * The deepest enabled algorithm combo sets the number of levels beyond L0.
     */
    public KeyUsage[] getKeyUsage() {
        int numberOfLevels = 0;
        if (l3KeyAlgCombo.isEnabled()) {
            numberOfLevels = 3;
        } else if (l2KeyAlgCombo.isEnabled()) {
            numberOfLevels = 2;
        } else if (l1KeyAlgCombo.isEnabled()) {
            numberOfLevels = 1;
        }

        // The array is indexed by level. Example: L0 KDK, L1 KDK and L2 ECK leave the L2 algorithm
        // enabled and L3 disabled, so numberOfLevels is 2. That gives an array of length 3, and
        // case 2 falls through to fill indices 2, 1 and 0.
        KeyUsage[] keyUsage = new KeyUsage[numberOfLevels + 1];
        switch (numberOfLevels) {
        case 3:
            keyUsage[3] = new KeyUsage(l3KeyAlgCombo.getSelectedAlgorithm(), l3KeyUsageCombo.getSelectedUsage());
        case 2:
            keyUsage[2] = new KeyUsage(l2KeyAlgCombo.getSelectedAlgorithm(), l2KeyUsageCombo.getSelectedUsage());
        case 1:
            keyUsage[1] = new KeyUsage(l1KeyAlgCombo.getSelectedAlgorithm(), l1KeyUsageCombo.getSelectedUsage());
        case 0:
            keyUsage[0] = new KeyUsage(l0KeyAlgCombo.getSelectedAlgorithm(), l0KeyUsageCombo.getSelectedUsage());
            break;
        default:
            break;
        }
        return keyUsage;
    }

    /**
     * Only the L0 algorithm decides the length, and the deeper levels play no part.
     */
    public boolean isSingleLength() {
        return l0KeyAlgCombo.getSelectedAlgorithm().isSingleDES();
    }

    /**
     * Prefixes the validated identifier with "P" through KmsFileName. GenerateTransportKeyCommand
     * uses the same form for its duplicate-name check.
     */
    public String getKeyName() {
        return new KmsFileName("P", kmsKeyIdentPanel1.getValidKeyIdentifier()).toString();
    }
}
