/*
 * Builds a dialog that collects the parameters for generating RSA key pairs and the certificate
 * fields of one card scheme, and exposes them through getters to the generate command made in the
 * constructor. Typed keys in the key length, number of keys and tab fields, scheme radio clicks
 * and key identifier listener callbacks all lead to checkCompleteness. That method caches the
 * result in screenCompleted and fires a completion event. Each scheme radio handler selects its
 * own radio, clears the other two and enables only the matching tab. getSelectedTab maps the
 * selected radio to its tab, and every scheme-specific getter delegates to that tab, so fields the
 * chosen scheme lacks come back as null.
 */
package com.evvalio.generickms;

import com.evvalio.securecrypto.Algorithm;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

/**
 * A dialog for generating and exporting an RSA asymmetric key pair
 */
public class Hsm9000GenerateExportAsymmetricKeyDlg
        extends KmsCompletableDialog
        implements KmsKeyIdentListener {
    private static final Logger log = Logger.getLogger(Hsm9000GenerateExportAsymmetricKeyDlg.class);
    private final KmsKeyIdentPanel kmsKeyIdentPanel = new KmsKeyIdentPanel();
    private final JComboBox keyAlgorithmCombo = new JComboBox();
    private final IntegerTextField keyLengthField = new IntegerTextField();
    private final IntegerTextField numKeysTextField = new IntegerTextField();
    /**
     * Only the "3" exponent radio is kept as a field, because getPublicExponent reads the exponent
     * from this one button.
     */
    private final JRadioButton pubExp3Radio;
    private final JRadioButton visaRadio;
    private final JRadioButton mChipRadio;
    private final JRadioButton amexRadio;
    private final JTabbedPane tabbedPane;
    private final VisaAmexTab visaTab;
    private final MChipTab mChipTab;
    private final VisaAmexTab amexTab;

    /**
     * Result of the most recent checkCompleteness run; isComplete returns this cached value and
     * does not recompute it.
     */
    private boolean screenCompleted;


    public Hsm9000GenerateExportAsymmetricKeyDlg(Kms kms) {
        super(kms, "Generate & Export Asymmetric Key", true);
        // Fills the key identifier panel's lookup from the key names file supplied by the Kms
        // frame.
        this.kmsKeyIdentPanel.loadLookUp(kms.getKeyNamesFilename());

        this.kmsKeyIdentPanel.setFrame(kms);

        // The tabs must exist before visaRadioClicked runs below, because it selects and enables
        // tabs. Each Tab constructor also registers completeness key listeners on its fields. The
        // VSDC and Amex tabs are separate VisaAmexTab instances, so their inputs are held apart.
        this.visaTab = new VisaAmexTab();
        this.mChipTab = new MChipTab();
        this.amexTab = new VisaAmexTab();

        final JPanel certSchemePanel = new JPanel();
        visaRadio = new JRadioButton("VSDC");
        visaRadio.setSelected(true);
        visaRadio.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                visaRadioClicked();
            }
        });

        certSchemePanel.add(visaRadio);

        this.mChipRadio = new JRadioButton("M/Chip");
        mChipRadio.setSelected(false);
        mChipRadio.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                mChipRadioClicked();
            }
        });
        certSchemePanel.add(mChipRadio);

        this.amexRadio = new JRadioButton("Amex");
        amexRadio.setSelected(false);
        amexRadio.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                amexRadioClicked();
            }
        });
        certSchemePanel.add(amexRadio);

        tabbedPane = new JTabbedPane();
        tabbedPane.addTab("VSDC", visaTab);
        tabbedPane.addTab("M/Chip", mChipTab);
        tabbedPane.addTab("Amex", amexTab);
        // Runs after all three tabs are added, so that indexes 0 to 2 exist. It leaves only the
        // VSDC tab enabled and runs the first completeness check.
        visaRadioClicked();


        // Created outside the try because pubExp3Radio is a final field, which Java requires to be
        // assigned on every path, including the catch path. The 65537 radio stays local, since any
        // state other than "3" selected means 65537.
        pubExp3Radio = new JRadioButton("3", true);
        final JRadioButton pubExp65537Radio = new JRadioButton("65537", false);
        // Any failure while building the layout is logged and the dialog is left partly built, so
        // the caller gets no exception.
        try {



            final JPanel panel = new JPanel(new GridBagLayout());

            panel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134)),
                    "Asymmetric Key Options"));

            final GridLayout buttonPanelLayout = new GridLayout();
            buttonPanelLayout.setColumns(2);
            buttonPanelLayout.setHgap(5);
            final JPanel buttonPanel = new JPanel(buttonPanelLayout);
            keyLengthField.setHorizontalAlignment(SwingConstants.RIGHT);

            final JPanel pubExpPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            pubExpPanel.add(pubExp3Radio);
            pubExpPanel.add(pubExp65537Radio);
            // The ButtonGroup keeps the two exponent choices mutually exclusive. The scheme radios
            // have no group and get the same effect from their click handlers.
            final ButtonGroup bg = new ButtonGroup();
            bg.add(pubExp3Radio);
            bg.add(pubExp65537Radio);

            //
            // Add a key listener to the text field so we can tell when the input state changes
            //
            numKeysTextField.setText("1");
            numKeysTextField.setHorizontalAlignment(SwingConstants.RIGHT);
            // Only these two outer fields are wired here; the tab fields are wired in the Tab
            // constructors.
            setKeyListenerTo(keyLengthField, numKeysTextField);
            //
            // Lay out the Swing controls
            //
            getContentPane().add(panel);
            // The outer panel holds only the identity panel at row 0 and the buttons at row 2. The
            // key options below go into kmsKeyIdentPanel itself, at rows 3 to 8.
            panel.add(buttonPanel,
                    new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

            panel.add(kmsKeyIdentPanel,
                    new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

            kmsKeyIdentPanel.add(new JLabel("Algorithm"),
                    new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
            kmsKeyIdentPanel.add(keyAlgorithmCombo,
                    new GridBagConstraints(1, 3, 1, 1, 0.2, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));

            kmsKeyIdentPanel.add(new JLabel("Key Length (bits):"),
                    new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
            kmsKeyIdentPanel.add(keyLengthField,
                    new GridBagConstraints(1, 4, 1, 1, 0.2, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));

            kmsKeyIdentPanel.add(new JLabel("Public Exponent:"),
                    new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
            kmsKeyIdentPanel.add(pubExpPanel,
                    new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));


            kmsKeyIdentPanel.add(new JLabel("Number of Keys:"),
                    new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));


            kmsKeyIdentPanel.add(numKeysTextField,
                    new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));

            kmsKeyIdentPanel.add(new JLabel("Certificate Scheme:"),
                    new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));


            kmsKeyIdentPanel.add(certSchemePanel,
                    new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));

            // The scheme tabs span five columns so they can stretch across the width of the option
            // rows.
            kmsKeyIdentPanel.add(tabbedPane,
                    new GridBagConstraints(0, 8, 5, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));

            // Registers this dialog so that a change in key identifier validity calls
            // keyIdentifierFormedValidated or keyIdentifierFormedInvalidated, which rerun
            // checkCompleteness.
            kmsKeyIdentPanel.addKmsKeyIdentListener(this);

            //
            // Configure the key algorithm drop down box with suitable objects
            //
            final Hsm9000GenerateExportAsymmetricKeyActionCommand gkac = new Hsm9000GenerateExportAsymmetricKeyActionCommand(kms, this);
            // RSA_CRT is added first, and an empty JComboBox selects the first item added, so it
            // becomes the default algorithm.
            this.keyAlgorithmCombo.addItem(Algorithm.RSA_CRT);
            this.keyAlgorithmCombo.addItem(Algorithm.RSA_MODEXP);

            //
            // Create the button panel
            //
            final KmsButton generateButton = new KmsButton(gkac);
            generateButton.setContextSensitive(this);
            buttonPanel.add(generateButton);
            final KmsButton cancelButton = new KmsButton(new CancelDialogCommand(kms, this));
            // Lets Cancel take focus without running input verification on the field being left,
            // so the dialog can close with invalid input.
            cancelButton.setVerifyInputWhenFocusTarget(false);
            buttonPanel.add(cancelButton);
            // Packing comes after every component is added, so the size fits the final content;
            // the dialog is then placed relative to the Kms frame.
            pack();
            setLocationRelativeTo(kms);
        } catch (Exception x) {
            log.error("Error constructing Generate Asymmetric Key dialog", x);
        }
    }

    public void keyIdentifierFormedValidated() {
        checkCompleteness();
    }

    public void keyIdentifierFormedInvalidated() {
        checkCompleteness();
    }

    /**
     * True only when the identifier is complete, both key length and key count are positive, and
     * the selected tab is complete. For example, identifier complete, length 2048, count 1 and all
     * VSDC fields filled gives true. The event fires on every call, even when the value has not
     * changed.
     */
    private void checkCompleteness() {
        screenCompleted = kmsKeyIdentPanel.isComplete() && keyLengthField.getValue() > 0 && numKeysTextField.getValue() > 0;
        // The tab is chosen from the selected radio, not from the visible tab, although the radio
        // handlers keep the two in step.
        screenCompleted &= getSelectedTab().isComplete();
        fireCompletionEvent(screenCompleted);
    }

    public boolean isComplete() {
        return screenCompleted;
    }

    public Algorithm getKeyAlgorithm() {
        // The cast holds because the combo is filled only with Algorithm values.
        return (Algorithm) keyAlgorithmCombo.getSelectedItem();
    }

    public int getKeyLength() {
        return keyLengthField.getValue();
    }


    public long getPublicExponent() {
        // Returns 3 when that radio is selected and 65537 in every other case.
        return pubExp3Radio.isSelected() ? 3 : 65537;
    }

    public int getNumberOfKeys() {
        return numKeysTextField.getValue();
    }

    public String getPublicKeyName() {
        // The public and private names share the validated identifier and differ only in the "C"
        // or "P" prefix given to KmsFileName.
        return new KmsFileName("C", kmsKeyIdentPanel.getValidKeyIdentifier()).toString();
    }

    public String getPrivateKeyName() {
        return new KmsFileName("P", kmsKeyIdentPanel.getValidKeyIdentifier()).toString();
    }

    public String getIssueNumber() {
        return kmsKeyIdentPanel.getIssueNumber();
    }

    public void setIssueNumber(String iNum) {
        kmsKeyIdentPanel.setIssueNumber(iNum);
    }

    /**
     * One listener instance is shared by all the given fields. It rechecks completeness on typed,
     * pressed and released events, so a single keystroke triggers several checks.
     */
    private void setKeyListenerTo(JTextField... textFields) {
        final KeyListener keyListener = new KeyListener() {
            public void keyTyped(KeyEvent e) {
                checkCompleteness();
            }

            public void keyPressed(KeyEvent e) {
                checkCompleteness();
            }

            public void keyReleased(KeyEvent e) {
                checkCompleteness();
            }
        };
        for (JTextField tf : textFields) {
            tf.addKeyListener(keyListener);
        }
    }

    /**
     * Tab indexes 0, 1 and 2 follow the addTab order VSDC, M/Chip, Amex. Disabling the other tabs
     * stops the user from editing another scheme's fields.
     */
    private void visaRadioClicked() {
        visaRadio.setSelected(true);
        mChipRadio.setSelected(false);
        amexRadio.setSelected(false);

        tabbedPane.setEnabledAt(0, true);
        tabbedPane.setEnabledAt(1, false);
        tabbedPane.setEnabledAt(2, false);
        tabbedPane.setSelectedComponent(visaTab);

        checkCompleteness();
    }

    /**
     * Same pattern as visaRadioClicked, with only index 1 (M/Chip) left enabled.
     */
    private void mChipRadioClicked() {
        visaRadio.setSelected(false);
        mChipRadio.setSelected(true);
        amexRadio.setSelected(false);

        tabbedPane.setEnabledAt(0, false);
        tabbedPane.setEnabledAt(1, true);
        tabbedPane.setEnabledAt(2, false);
        tabbedPane.setSelectedComponent(mChipTab);

        checkCompleteness();
    }

    /**
     * Same pattern as visaRadioClicked, with only index 2 (Amex) left enabled.
     */
    private void amexRadioClicked() {
        visaRadio.setSelected(false);
        mChipRadio.setSelected(false);
        amexRadio.setSelected(true);

        tabbedPane.setEnabledAt(0, false);
        tabbedPane.setEnabledAt(1, false);
        tabbedPane.setEnabledAt(2, true);
        tabbedPane.setSelectedComponent(amexTab);

        checkCompleteness();
    }

    /**
     * The scheme flags are package-private so that code in the same package, such as the generate
     * command, can read the chosen scheme.
     */
    boolean isVisa() {
        return visaRadio.isSelected();
    }

    boolean isMChip() {
        return mChipRadio.isSelected();
    }

    boolean isAmex() {
        return amexRadio.isSelected();
    }



    /**
     * Returns null under M/Chip, because MChipTab has no tracking number.
     */
    String getTrackingNumber() {
        return getSelectedTab().getTrackingNumber();
    }

    String getServiceID() {
        return getSelectedTab().getServiceID();
    }

    String getIIN() {
        return getSelectedTab().getIIN();
    }

    String getExpiryDate() {
        return getSelectedTab().getExpiryDate();
    }

    /**
     * Returns null under VSDC or Amex, because only MChipTab holds an issuer public key index.
     */
    String getIssuerPublicKeyFileIndex() {
        return getSelectedTab().getIssuerPublicKeyIndex();
    }

    String getCertificateSerialNumber() {
        return getSelectedTab().getCertSerialNumber();
    }

    /**
     * VSDC is tested first. If neither VSDC nor M/Chip is selected, the Amex tab is returned by
     * default.
     */
    private Tab getSelectedTab() {
        if (isVisa())
            return visaTab;
        else if (isMChip())
            return mChipTab;
        else
            return amexTab;
    }


    /**
     * Holds the IIN and expiry inputs that all schemes share. As an inner class it uses the outer
     * log and setKeyListenerTo.
     */
    private abstract class Tab extends JPanel {
        protected final IntegerTextField iinTextField = new IntegerTextField();
        protected final DateSelectionPanel expiryPanel = new DateSelectionPanel();

        protected Tab() {
            // Hides the day so that only month and year are chosen, which matches the MMYY output
            // of getExpiryDate.
            expiryPanel.showDay(false);
            expiryPanel.setDate(new GregorianCalendar());

            try {
                // Limits the IIN to at most eight decimal digits, the width that getIIN pads to.
                iinTextField.setRange(0, 99999999);
            } catch (final BadIntegerFieldRangeException x) {
                log.warn("Failed to set the range for the IIN field", x);
            }
            setKeyListenerTo(iinTextField);

        }


        /**
         * Checks only that the text is non-empty; the numeric range is left to the field.
         */
        boolean isComplete() {
            return iinTextField.getText().length() > 0;
        }

        String getIIN() {
            // Pads on the right with F to eight characters, so "4761" becomes "4761FFFF". Eight
            // digits pass through unchanged, and longer text is cut to its first eight.
            final String iin = iinTextField.getText() + "FFFFFFFF";
            return iin.substring(0, 8);
        }

        /**
         * Builds MMYY from the zero-based Calendar month plus one and the year mod 100. For
         * example, MONTH 2 and a year ending in 07 give "003" becoming "03" and "007" becoming
         * "07", so the result is "0307".
         */
        String getExpiryDate() {
            final Calendar cal = expiryPanel.getCalendar();
            final int year = cal.get(Calendar.YEAR) % 100;
            final int month = cal.get(Calendar.MONTH) + 1;

            final String monthStr = "00" + month;
            final String yearStr = "00" + year;
            final String mm = monthStr.substring(monthStr.length() - 2);
            final String yy = yearStr.substring(yearStr.length() - 2);
            return mm + yy;

        }

        abstract String getServiceID();

        abstract String getTrackingNumber();

        abstract String getCertSerialNumber();

        abstract String getIssuerPublicKeyIndex();
    }

    /**
     * Used for both VSDC and Amex; the two differ only in the tab title.
     */
    private class VisaAmexTab extends Tab {

        private final IntegerTextField trackingNumberTextField = new IntegerTextField();
        private final HexTextField serviceIDTextField = new HexTextField(8);

        private VisaAmexTab() {
            super();

            // Registers completeness listeners on the scheme-specific fields; the IIN was already
            // wired by the Tab constructor.
            setKeyListenerTo(trackingNumberTextField, serviceIDTextField);

            try {

                // Limits the tracking number to six decimal digits, the width getTrackingNumber
                // pads to.
                trackingNumberTextField.setRange(0, 999999);
            } catch (final BadIntegerFieldRangeException x) {
                log.warn("Failed to set the range for the trackingNumber field", x);
            }
            final JLabel trackingNumberLabel = new JLabel("Tracking Number:");
            final JLabel serviceIDLabel = new JLabel("Service ID:");
            final JLabel iinLabel = new JLabel("IIN:");
            final JLabel expiryLabel = new JLabel("Expiry Date:");


            // Lays out a two-column grid of label and input, one row per field.
            this.setLayout(new GridBagLayout());
            this.add(trackingNumberLabel, new GridBagConstraints(0, 0, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
            this.add(trackingNumberTextField, new GridBagConstraints(1, 0, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
            this.add(serviceIDLabel, new GridBagConstraints(0, 1, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
            this.add(serviceIDTextField, new GridBagConstraints(1, 1, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
            this.add(iinLabel, new GridBagConstraints(0, 2, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
            this.add(iinTextField, new GridBagConstraints(1, 2, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
            this.add(expiryLabel, new GridBagConstraints(0, 3, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
            this.add(expiryPanel, new GridBagConstraints(1, 3, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        }

        /**
         * Every field except the expiry date must be non-empty, since the date panel always holds
         * a value.
         */
        boolean isComplete() {
            return trackingNumberTextField.getText().length() > 0 && serviceIDTextField.getText().length() > 0 && super.isComplete();
        }

        @Override
        String getServiceID() {
            // Pads on the right with "0" to eight characters, so "A1B2" becomes "A1B20000".
            final String serviceID = this.serviceIDTextField.getText() + "00000000";
            return serviceID.substring(0, 8);
        }

        @Override
        String getTrackingNumber() {
            // Pads on the left with zeros and keeps the last six characters, so "42" becomes
            // "000042".
            final String trackingNum = "000000" + trackingNumberTextField.getText();
            return trackingNum.substring(trackingNum.length() - 6);
        }

        @Override
        String getCertSerialNumber() {
            // This scheme has no certificate serial number or issuer key index, so both getters
            // return null.
            return null;
        }

        @Override
        String getIssuerPublicKeyIndex() {
            return null;
        }
    }

    /**
     * The M/Chip tab takes an issuer public key file index and a certificate serial number in
     * place of a tracking number and service ID.
     */
    private class MChipTab
            extends Tab {

        private final HexTextField issPubKeyFileIndexTextField = new HexTextField(6);
        private final HexTextField certSerialNumberTextField = new HexTextField(6);

        private MChipTab() {
            super();
            // Registers completeness listeners on both hex fields; the IIN was already wired by
            // the Tab constructor.
            setKeyListenerTo(issPubKeyFileIndexTextField, certSerialNumberTextField);
            try {
                iinTextField.setRange(0, 99999999);

            } catch (BadIntegerFieldRangeException x) {
                log.warn("Failed to set the range for the IIN Panel", x);
            }


            final JLabel issPubKeyFileIndexLabel = new JLabel("Issuer Public Key File Index:");
            final JLabel certSerialNumberLabel = new JLabel("Certificate Serial Number:");
            final JLabel iinLabel = new JLabel("IIN:");

            final JLabel expiryLabel = new JLabel("Expiry Date:");


            // Lays out a two-column grid of label and input, one row per field.
            this.setLayout(new GridBagLayout());
            this.add(issPubKeyFileIndexLabel, new GridBagConstraints(0, 0, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
            this.add(issPubKeyFileIndexTextField, new GridBagConstraints(1, 0, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
            this.add(certSerialNumberLabel, new GridBagConstraints(0, 1, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
            this.add(certSerialNumberTextField, new GridBagConstraints(1, 1, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
            this.add(iinLabel, new GridBagConstraints(0, 2, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
            this.add(iinTextField, new GridBagConstraints(1, 2, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
            this.add(expiryLabel, new GridBagConstraints(0, 3, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
            this.add(expiryPanel, new GridBagConstraints(1, 3, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        }

        @Override
        boolean isComplete() {

            // Both hex fields and the IIN must be non-empty for M/Chip to count as complete.
            return issPubKeyFileIndexTextField.getText().length() > 0 && certSerialNumberTextField.getText().length() > 0 && super.isComplete();
        }

        @Override
        String getServiceID() {
            // M/Chip has no service ID or tracking number, so both getters return null.
            return null;
        }

        @Override
        String getTrackingNumber() {
            return null;
        }

        @Override
        String getCertSerialNumber() {
            // Both values come from the hex fields' getHexifiedValue, not from their raw text.
            return certSerialNumberTextField.getHexifiedValue();
        }

        @Override
        String getIssuerPublicKeyIndex() {
            return issPubKeyFileIndexTextField.getHexifiedValue();
        }
    }
}
