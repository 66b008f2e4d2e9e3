/*
 * Dialog that collects the options for generating an asymmetric key: a key identifier, algorithm,
 * PKI key type, key length, public exponent and number of keys. Every option row sits inside the
 * key identifier panel. The panel's validity events, like every edit of the three number fields,
 * rerun checkCompleteness. That check caches its result for isComplete and fires a completion
 * event, and the Generate button is bound to this dialog as its context. The generate command
 * built here is handed this dialog and reads the entered values back through the getters;
 * setIssueNumber lets a caller change the issue number held by the identifier panel.
 */
package com.evvalio.generickms;

import com.evvalio.securecrypto.Algorithm;
import com.evvalio.securecrypto.PKIKeyType;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;

public class Hsm9000GenerateAsymmetricKeyDlg extends KmsCompletableDialog
    implements KmsKeyIdentListener, DocumentListener
{
    private static final Logger log = Logger
        .getLogger(Hsm9000GenerateAsymmetricKeyDlg.class);

    /**
     * Besides the option rows, this panel supplies the key identifier used for both key names and
     * the issue number.
     */
    private final KmsKeyIdentPanel kmsKeyIdentPanel = new KmsKeyIdentPanel();

    private final JComboBox keyAlgorithmCombo = new JComboBox();

    private final PKIKeyTypeCombo pkiKeyTypeCombo = new PKIKeyTypeCombo();

    private final IntegerTextField keyLengthField = new IntegerTextField();

    private final IntegerTextField pubExpIntegerTextField = new IntegerTextField();

    private final IntegerTextField numCopiesintegerTextField = new IntegerTextField();

    /**
     * Stays false until the first document or identifier event reaches checkCompleteness, so a
     * freshly opened dialog reports incomplete.
     */
    private boolean screenCompleted;

    public Hsm9000GenerateAsymmetricKeyDlg(Kms kms)
    {
        super(kms, "Generate Asymmetric Key", true);
        // The key-name lookup is loaded before any layout so the identifier panel is ready when
        // rows are added to it.
        kmsKeyIdentPanel.loadLookUp(kms.getKeyNamesFilename());
        kmsKeyIdentPanel.setFrame(kms);

        try
        {
            JPanel panel = new JPanel(new GridBagLayout());
            panel.setBorder(new TitledBorder(BorderFactory
                .createEtchedBorder(Color.white, new Color(134, 134, 134)),
                "Asymmetric Key Options"));

            GridLayout buttonPanelLayout = new GridLayout();
            buttonPanelLayout.setColumns(2);
            buttonPanelLayout.setHgap(5);
            JPanel buttonPanel = new JPanel(buttonPanelLayout);

            keyLengthField.setHorizontalAlignment(SwingConstants.RIGHT);
            keyLengthField.addDocumentListener(this);

            // With the defaults of exponent 3 and one key, only a valid identifier and a key
            // length above zero are still needed for completion.
            pubExpIntegerTextField.setText("3");
            pubExpIntegerTextField.setHorizontalAlignment(SwingConstants.RIGHT);
            pubExpIntegerTextField.addDocumentListener(this);

            numCopiesintegerTextField.setText("1");
            numCopiesintegerTextField.setHorizontalAlignment(SwingConstants.RIGHT);
            numCopiesintegerTextField.addDocumentListener(this);

            getContentPane().add(panel);
            panel.add(buttonPanel, new GridBagConstraints(0, 2, 2, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 5), 0, 0));
            panel.add(kmsKeyIdentPanel, new GridBagConstraints(0, 0, 2, 1, 1.0,
                0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

            // The option rows go into the identifier panel at grid rows 3 to 7, with labels in
            // column 0 and inputs in column 1, below its own identifier fields.
            kmsKeyIdentPanel.add(new JLabel("Algorithm"),
                new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(0, 5, 5, 0), 0, 0));
            kmsKeyIdentPanel.add(keyAlgorithmCombo, new GridBagConstraints(1,
                3, 1, 1, 0.2, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
            kmsKeyIdentPanel.add(new JLabel("PKI Key Type"),
                new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(0, 5, 5, 0), 0, 0));
            kmsKeyIdentPanel.add(pkiKeyTypeCombo, new GridBagConstraints(1, 4,
                2, 1, 0.2, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
            kmsKeyIdentPanel.add(new JLabel("Key Length (bits):"),
                new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(0, 5, 0, 0), 0, 0));
            kmsKeyIdentPanel.add(keyLengthField, new GridBagConstraints(1, 5,
                1, 1, 0.2, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
            kmsKeyIdentPanel.add(new JLabel("Public Exponent:"),
                new GridBagConstraints(0, 6, 2, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(0, 5, 0, 0), 0, 0));
            kmsKeyIdentPanel.add(pubExpIntegerTextField,
                new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 5, 5, 0), 0, 0));
            // This field is added before its label; the grid position, not the add order, places
            // the label to its left.
            kmsKeyIdentPanel.add(numCopiesintegerTextField,
                new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 5, 5, 0), 0, 0));
            kmsKeyIdentPanel.add(new JLabel("Number of Keys:"),
                new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(0, 5, 0, 0), 0, 0));
            // Needed so that the identifier becoming valid or invalid rechecks completeness, not
            // just edits of the number fields.
            kmsKeyIdentPanel.addKmsKeyIdentListener(this);

            Hsm9000GenerateAsymmetricKeyActionCommand gkac = new Hsm9000GenerateAsymmetricKeyActionCommand(
                kms, this);
            // Algorithms are offered only on PS9000 firmware; otherwise the combo stays empty and
            // getKeyAlgorithm returns null.
            if (gkac.getSCI().isPS9000Firmware())
            {
                keyAlgorithmCombo.addItem(Algorithm.RSA_CRT);
                keyAlgorithmCombo.addItem(Algorithm.RSA_MODEXP);
            }

            KmsButton generateButton = new KmsButton(gkac);
            generateButton.setContextSensitive(this);
            buttonPanel.add(generateButton);

            KmsButton cancelButton = new KmsButton(new CancelDialogCommand(kms,
                this));
            // Lets Cancel take focus without first running input verification on a field that
            // holds invalid text.
            cancelButton.setVerifyInputWhenFocusTarget(false);
            buttonPanel.add(cancelButton);
            // Set after the default text; the exponent is always read back through get32BitValue.
            pubExpIntegerTextField.set32BitMode(true);

            pack();
            setLocationRelativeTo(kms);
        }
        catch (Exception x)
        {
            // Construction failures are logged and shown; the dialog may then be shown partly built.
            log.error("Error constructing Generate Asymmetric Key dialog", x);
            JOptionPane.showMessageDialog(kms, x.getMessage(),
                "Error constructing Generate Asymmetric Key dialog", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Identifier events and all three document events below funnel into the same recheck.
     */
    public void keyIdentifierFormedValidated()
    {
        checkCompleteness();
    }

    public void keyIdentifierFormedInvalidated()
    {
        checkCompleteness();
    }

    public void changedUpdate(DocumentEvent e)
    {
        checkCompleteness();
    }

    public void insertUpdate(DocumentEvent e)
    {
        checkCompleteness();
    }

    public void removeUpdate(DocumentEvent e)
    {
        checkCompleteness();
    }

    /**
     * Complete means a complete identifier and all three numbers above zero; for example, a key
     * length of 0 or an empty count field keeps it false.
     */
    private void checkCompleteness()
    {
        screenCompleted = kmsKeyIdentPanel.isComplete()
            && pubExpIntegerTextField.get32BitValue() > 0
            && keyLengthField.getValue() > 0
            && numCopiesintegerTextField.getValue() > 0;
        // Fired on every recheck, even when the result has not changed.
        fireCompletionEvent(screenCompleted);
    }

    public boolean isComplete()
    {
        return screenCompleted;
    }

    public Algorithm getKeyAlgorithm()
    {
        // Returns null when the combo has no items.
        return (Algorithm) keyAlgorithmCombo.getSelectedItem();
    }

    public int getKeyLength()
    {
        return keyLengthField.getValue();
    }

    /**
     * Read as a long through the field's 32-bit mode.
     */
    public long getPublicExponent()
    {
        return pubExpIntegerTextField.get32BitValue();
    }

    public int getNumberofCopies()
    {
        return numCopiesintegerTextField.getValue();
    }

    public String getPublicKeyName()
    {
        // Both key names come from the same valid identifier and differ only in the leading letter
        // given to KmsFileName.
        return new KmsFileName("C", kmsKeyIdentPanel.getValidKeyIdentifier())
            .toString();
    }

    public String getPrivateKeyName()
    {
        return new KmsFileName("P", kmsKeyIdentPanel.getValidKeyIdentifier())
            .toString();
    }

    public String getIssueNumber()
    {
        return kmsKeyIdentPanel.getIssueNumber();
    }

    /**
     * Writes straight into the identifier panel, so later calls to getIssueNumber see the new
     * value.
     */
    public void setIssueNumber(String iNum)
    {
        kmsKeyIdentPanel.setIssueNumber(iNum);
    }

    public PKIKeyType getPKIKeyType()
    {
        return pkiKeyTypeCombo.getSelectedPKIKeyType();
    }
}
