/*
 * Modal dialog that asks for a key id and a key descriptor. OK is enabled only while both fields
 * hold text. showDialog blocks until the dialog is closed. It returns true only if OK was pressed.
 * After that, the caller reads the two entries through getKeyID and getKeyDescription.
 */
package com.evvalio.generickms;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;

/**
 * @see javax.swing.JDialog
 */
class KmsFileNameDescriptor extends JDialog
{
    private static final Logger log = Logger.getLogger(KmsFileNameDescriptor.class);
    
    private final JTextField keyIdField = new JTextField();
    private final JTextField decsriptorField = new JTextField();
    private final JButton okButton = new JButton();
	/**
	 * Set only by okPressed, so Cancel or closing the window leaves it false.
	 */
	private boolean added;
  
	public KmsFileNameDescriptor (Frame frame)
	{
		// The true flag makes the dialog modal, which is why setVisible(true) in showDialog blocks
		// until close runs.
		super(frame, "Add new Key descriptor", true);
		try
        {
            JPanel buttonPanel = new JPanel(new GridLayout(1,2,5,0));
            // Disabled until checkFields sees text in both fields.
            okButton.setEnabled(false);
            okButton.setText("Ok");
            okButton.addActionListener(new ActionListener()
            {
		        public void actionPerformed(ActionEvent e)
		        {
			        okPressed();
                }
            });
            buttonPanel.add(okButton);

            JButton cancelButton = new JButton("Cancel");
            cancelButton.addActionListener(new ActionListener()
            {
			    public void actionPerformed(ActionEvent e)
			    {
				    cancelPressed();
				}
            });
            buttonPanel.add(cancelButton);

            JPanel descriptorPanel = new JPanel(new GridBagLayout());
            descriptorPanel.setBorder(BorderFactory.createEtchedBorder(Color.white,new Color(134, 134, 134)));
            descriptorPanel.add(
                    new JLabel("Key Id:"),
                    new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0)
				    );
            descriptorPanel.add(
                    keyIdField,
                    new GridBagConstraints(1,0,2,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(5,0,5,5),0,0)
                    );
            descriptorPanel.add(
                    new JLabel("Key descriptor:"),
                    new GridBagConstraints(0,1,1,2,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,5,5,5),0,0)
                    );
            descriptorPanel.add(
                decsriptorField,
                new GridBagConstraints(1,1,2,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,5),0,0)
                );
            descriptorPanel.add(
                    buttonPanel,
                    new GridBagConstraints(2,3,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(15,0,5,5),0,0)
                    );

            getContentPane().add(descriptorPanel);
            
        	// A single listener serves both documents, so an edit to either field rechecks both.
        	DocumentListener docListener = new DocumentListener()
	        {
		        // interface DocumentListener
    		    public void insertUpdate(DocumentEvent e) {checkFields();}
    		    public void removeUpdate(DocumentEvent e) {checkFields();}
    		    public void changedUpdate(DocumentEvent e) {checkFields();}
            };
            
            keyIdField.getDocument().addDocumentListener(docListener);
            decsriptorField.getDocument().addDocumentListener(docListener);
            
	        // Pack runs first so the dialog has its final size before it is centred on the frame.
	        pack();
		    setLocationRelativeTo(frame);
		}
        catch(Exception x)
        {
            // A failure here is only logged, and the possibly half-built dialog is still returned
            // to the caller.
            log.warn("Failed to construct KmsFileNameDescriptor", x);
        }
	}

	public String getKeyID() 
	{
		return keyIdField.getText();
	}

	public String getKeyDescription() 
	{
		return decsriptorField.getText();
	}

	/**
	 * 
	 * @return true if a new key was added, false if cancelled.
	 */
	public boolean showDialog() 
	{
		// Returns only after okPressed or cancelPressed has hidden the dialog, or after the window
		// was closed.
		setVisible(true);
		return added;
	}
	
	private void okPressed()
	{
		added = true;
		close();
	}
	
	private void cancelPressed() 
	{
		close();
	}
	
	/**
	 * The text fields keep their contents after dispose, so their values can still be read once
	 * showDialog returns.
	 */
	private void close() 
	{
		setVisible(false);
		dispose();
	}
	
	/**
	 * Any character counts, including spaces; OK is enabled only while both fields have a length
	 * above zero.
	 */
	private void checkFields() 
	{
		okButton.setEnabled(keyIdField.getText().length() > 0 && 
                			decsriptorField.getText().length() > 0);
	}
}
