/*
 * Collects the settings for generating RSA key pairs: a key identifier and issue number, usage,
 * algorithm, key length, public exponent and number of keys. Each edit to the three number fields
 * and each validity change reported by the key identifier panel re-runs checkCompleteness, which
 * caches the result in screenCompleted and fires a completion event. The Generate button is made
 * context sensitive to this dialog, and its GenerateAsymmetricKeyActionCommand reads the values
 * back through the getters, writing the issue number back between copies.
 */
package com.evvalio.generickms;

import com.evvalio.securecrypto.Algorithm;
import com.evvalio.securecrypto.Usage;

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

/**
     This dialog offers the user the option of specifying various parameters for
     the Generation of RSA keys, which include  name of the key, the usage, the
     algorithm, length, public exponent and number of keys. GenerateAsymmetricKeyActionCommand 
     handles the generation of the keys.

     @see GenerateAsymmetricKeyActionCommand
*/
public class GenerateAsymmetricKeyDlg 
        extends KmsCompletableDialog 
        implements KmsKeyIdentListener, DocumentListener 
{
	private static final Logger log = Logger.getLogger(GenerateAsymmetricKeyDlg.class);
	
        /**
         * Besides the key identifier and issue number, this panel also holds the usage, algorithm,
         * length, exponent and count rows that the constructor adds to it.
         */
        private final KmsKeyIdentPanel kmsKeyIdentPanel = new KmsKeyIdentPanel();
        private final UsageCombo usageCombo = new UsageCombo();
        private final JComboBox keyAlgorithmCombo = new JComboBox();
        private final IntegerTextField keyLengthField = new IntegerTextField();
        private final IntegerTextField pubExpIntegerTextField = new IntegerTextField();
        private final IntegerTextField numCopiesintegerTextField = new IntegerTextField();
        
        /**
         * Result of the last checkCompleteness call. It starts false, so isComplete reports false
         * until an identifier event or a field edit has run the check.
         */
        private boolean screenCompleted;

        
        /**
         Basic constructor. Sets up the dialog, and installs appropriate listeners. The key name
         lookup is loaded from the KMS key names file.
         
         @param kms The KMS
         @see KmsKeyIdentListener
       */                      
       public GenerateAsymmetricKeyDlg(Kms kms)
       {
            super(kms, "Generate Asymmetric Key", true);
            kmsKeyIdentPanel.loadLookUp(kms.getKeyNamesFilename());
            kmsKeyIdentPanel.setFrame(kms);
                         
            try {
            
                JPanel panel = new JPanel(new GridBagLayout());                                
                panel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(134, 134, 134)), "Asymmetric Key Options"));
                
                GridLayout buttonPanelLayout = new GridLayout();
                buttonPanelLayout.setColumns(2);
                buttonPanelLayout.setHgap(5);
                JPanel buttonPanel = new JPanel(buttonPanelLayout);
                                                                                             
                keyLengthField.setHorizontalAlignment(SwingConstants.RIGHT);
                keyLengthField.addDocumentListener(this);
            
                // The default exponent of 3 is odd, which the action command requires, and the
                // default count of 1 lets it run without a numeric issue number. Both defaults are
                // set before this dialog is added as a listener, so setting them does not run
                // checkCompleteness.
                pubExpIntegerTextField.setText("3");
                pubExpIntegerTextField.setHorizontalAlignment(SwingConstants.RIGHT);
                pubExpIntegerTextField.addDocumentListener(this);
                
                numCopiesintegerTextField.setText("1");
                numCopiesintegerTextField.setHorizontalAlignment(SwingConstants.RIGHT);
                numCopiesintegerTextField.addDocumentListener(this);
                
                getContentPane().add(panel);
                
                // The outer panel has the identifier panel in row 0 and the buttons in row 2. The
                // option rows go into the identifier panel at rows 2 to 6, with labels in column 0
                // and fields in column 1.
                panel.add(buttonPanel,   new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
                panel.add(kmsKeyIdentPanel,           new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                kmsKeyIdentPanel.add(new JLabel("Usage:"), new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
                kmsKeyIdentPanel.add(usageCombo, new GridBagConstraints(1, 2, 1, 1, .2, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
                kmsKeyIdentPanel.add(new JLabel("Algorithm"), new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
                kmsKeyIdentPanel.add(keyAlgorithmCombo, new GridBagConstraints(1, 3, 1, 1, .2, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));                
                kmsKeyIdentPanel.add(new JLabel("Key Length (bits):"), new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
                kmsKeyIdentPanel.add(keyLengthField,  new GridBagConstraints(1, 4, 1, 1, .2, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));       
                kmsKeyIdentPanel.add(new JLabel("Public Exponent:"), new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
                kmsKeyIdentPanel.add(pubExpIntegerTextField,  new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
                kmsKeyIdentPanel.add(numCopiesintegerTextField,     new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
                kmsKeyIdentPanel.add(new JLabel("Number of Keys:"), new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
                                               
                kmsKeyIdentPanel.addKmsKeyIdentListener(this);

                usageCombo.showKDK(false);

                // This one command is both the Generate button's action and the source of the SCI
                // used to choose which algorithms to offer. It reads everything back from this
                // dialog through the getters below.
                GenerateAsymmetricKeyActionCommand gkac = new GenerateAsymmetricKeyActionCommand(kms, this);

                // RSA algorithms are only offered when the SCI runs Datacard firmware.
                if(gkac.getSCI().isDatacardFirmware()) {
                    // When the SCI does not run Datacard firmware the combo stays empty, so
                    // getKeyAlgorithm then returns null.
                    keyAlgorithmCombo.addItem(Algorithm.RSA_CRT);
                    keyAlgorithmCombo.addItem(Algorithm.RSA_MODEXP);
                }

                KmsButton generateButton = new KmsButton(gkac);
                generateButton.setContextSensitive(this);
                buttonPanel.add(generateButton);

                KmsButton cancelButton = new KmsButton(new CancelDialogCommand(kms, this));
                // Turning off input verification on this button lets Cancel be pressed even while
                // the focused field would fail its verifier.
                cancelButton.setVerifyInputWhenFocusTarget(false);
                buttonPanel.add(cancelButton);
                
                // The exponent is read through get32BitValue, which returns a long. The
                // completeness check and getPublicExponent both read it this way.
                pubExpIntegerTextField.set32BitMode(true);
                // pack sizes the dialog to its parts, and the dialog is then placed relative to
                // the KMS frame.
                pack();
                setLocationRelativeTo(kms);
                 
            } catch (Exception x) { 
            
            	// A failure is logged and shown; the dialog may then be shown partly built.
            	log.error("Error constructing Generate Asymmetric Key dialog", x);
            	JOptionPane.showMessageDialog(kms, x.getMessage(), "Error constructing Generate Asymmetric Key dialog", JOptionPane.ERROR_MESSAGE);
            }
           

       }

        
        /**
             Method may be called by KmsKeyIdent Panel to indicate that the key name is valid.
             
             @see KmsKeyIdentListener             
         */                     
        public void keyIdentifierFormedValidated()
        {
                // The identifier is part of the completeness rule, so a change in its validity
                // must recompute the result.
                checkCompleteness();
        }
        
        
        /**
             Method may be called by KmsKeyIdent Panel to indicate that the key name is invalid.
             
             @see KmsKeyIdentListener             
         */                     
        public void keyIdentifierFormedInvalidated()
        {
                // Mirrors keyIdentifierFormedValidated; an identifier that becomes invalid drops
                // the dialog out of the complete state.
                checkCompleteness();
        }
        
        
        /**
         * Together with insertUpdate and removeUpdate, this means any change to the length,
         * exponent or count text recomputes completeness.
         */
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
                
        /*
        * To be considered complete, the key identifier must be complete and the public exponent,
        * key length and number of keys must all be positive.
        */
        private void checkCompleteness() 
        {
              // The && chain stops at the first false term, so the number fields are not read
              // while the identifier is incomplete. For example, a valid identifier, exponent 3,
              // length 2048 and count 0 gives false. The check does not test that the exponent is
              // odd; the action command rejects an even one when Generate runs.
              screenCompleted = kmsKeyIdentPanel.isComplete() && 
                                pubExpIntegerTextField.get32BitValue() > 0L && 
                                keyLengthField.getValue() > 0 && 
                                numCopiesintegerTextField.getValue() > 0;

              // Fires on every check, whether or not the state changed, so listeners always see
              // the latest result.
              fireCompletionEvent(screenCompleted);        
        }
        
        /**
             Returns whether the dialog is complete, as determined by the last call to checkCompleteness

             @return True if the dialog is complete, in which case it can be closed.
         */                  
        public boolean isComplete() 
        {
            // Returns the cached value and does not recompute it, so it reflects the last field or
            // identifier event.
            return screenCompleted;
        }
          
        
        public Algorithm getKeyAlgorithm()
        {
                // getSelectedItem is null when the combo is empty, and the cast passes that null
                // through.
                return (Algorithm) keyAlgorithmCombo.getSelectedItem();
        }
        
        public Usage getKeyUsage() 
        {
            return usageCombo.getSelectedUsage();
        }
        
        public int getKeyLength()
        {
                return keyLengthField.getValue();
        }
        
        public long getPublicExponent()
        {
                return pubExpIntegerTextField.get32BitValue();
        }
        
        public int getNumberofCopies()
        {
                return numCopiesintegerTextField.getValue();
        }
        
        public String getPublicKeyName() {
                // The public name uses the "C" prefix and getPrivateKeyName uses "P" on the same
                // identifier, so the names of one pair differ only in that prefix.
                return new KmsFileName("C", kmsKeyIdentPanel.getValidKeyIdentifier()).toString();
        }
       
        public String getPrivateKeyName() {
                return new KmsFileName("P", kmsKeyIdentPanel.getValidKeyIdentifier()).toString();
        }
        
        public String getIssueNumber()
        {
          
            // GenerateAsymmetricKeyActionCommand parses this as an integer. When it does not
            // parse, the command accepts only a count of 1.
            return kmsKeyIdentPanel.getIssueNumber();

        }
        
        public void setIssueNumber(String iNum)
        {
          
           // After each generated pair, GenerateAsymmetricKeyActionCommand writes the next issue
           // number here if the start number was numeric. The panel then shows the number that
           // would come next.
           kmsKeyIdentPanel.setIssueNumber(iNum);

        }


        
        
}
