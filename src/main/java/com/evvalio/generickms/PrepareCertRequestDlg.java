package com.evvalio.generickms;

import com.evvalio.common.utilities.ByteArrayUtilities;
import com.evvalio.securecrypto.AuthenticKey;
import com.evvalio.securecrypto.HashParams;
import com.evvalio.securecrypto.PadMode;
import com.evvalio.securecrypto.ProtectedKey;

import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.security.provider.IAIK;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigInteger;
import java.security.Security;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.apache.log4j.Logger;

/**
 * Dialog for preparing certificate requests for the selected asymmetric keys
 */
public class PrepareCertRequestDlg extends Hsm9000PrepareCertRequestDlgBase
{
	// This is the Log4j logger that will be used to log events by this class
	private static final Logger log = Logger.getLogger( PrepareCertRequestDlg.class );

	private static final String DATEFORMAT = "MMyy";

	private final JPanel gtePanel = new JPanel();
	private final JPanel mchipPanel = new JPanel();
	private final JPanel pkcs10Panel = new JPanel();

	// The tracking number
	private final IntegerTextField trackingNumTextField = new IntegerTextField();

	private final HexTextField issuerPublicKeyFileIndexTextFieldMchip = new HexTextField( 6 );
	private final HexTextField certificateSerialNumberTextFieldMchip = new HexTextField( 6 );

	// The service ID
	private final JTextField serviceIDTextField = new JTextField();

	// The iin
	private final IntegerTextField iinTextField = new IntegerTextField();
	private final IntegerTextField iinTextFieldMchip = new IntegerTextField();


	private final DateSelectionPanel expiryPanel = new DateSelectionPanel();
	private final DateSelectionPanel expiryPanelMchip = new DateSelectionPanel();

	private final JButton createCertButton = new JButton();

	private final JRadioButton pkcs10RadioButton = new JRadioButton();
	private final JRadioButton multosRadioButton = new JRadioButton();
	private final JRadioButton vsdcRadioButton = new JRadioButton();
	private final JRadioButton mchipRadioButton = new JRadioButton();


	// list of selected keys
	private Object [] keyNames;

	// Set once Create is pressed, so the button stays disabled while the requests are made
	private volatile boolean creating;

	/**
	 * Constructor
	 * @param frame             a parent frame
	 * @param selectedKeyNames  the selected key file names
	 * @param sci               the HSM interface
	 */
	public PrepareCertRequestDlg(Kms frame, String []selectedKeyNames, GkmsHsm sci)
	{
		super(frame, sci);
		try
		{
			JPanel requestPanel  = new JPanel(new GridBagLayout());
			requestPanel.setPreferredSize(new Dimension(450, 250));
			requestPanel.setBorder(new EtchedBorder());

			// panel holding input details
			JPanel keyDetailsPanel = new JPanel(new GridBagLayout());

			// The button stays disabled until checkFieldContents finds the chosen format's fields
			// filled.
			createCertButton.setEnabled(false);
			createCertButton.setText("Create Cert Request");
			createCertButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent actionEvent)
				{
					createCertPressed();
				} 
			});


			// Cancel button to close the dialog with no action
			JButton cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent actionEvent)
				{
					cancelPressed();
				}
			});

			pkcs10Panel.setLayout(new GridBagLayout());
			// Only the VSDC fields start visible, matching the default selection set below.
			mchipPanel.setVisible(false);
			pkcs10Panel.setVisible(false);

			pkcs10RadioButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent actionEvent)
				{
					pkcs10RadioPressed();
				}
			});
			pkcs10RadioButton.setText("PKCS#10");

			multosRadioButton.setText("Multos");
			multosRadioButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent actionEvent)
				{
					multosRadioPressed();
				}
			});

			vsdcRadioButton.setSelected(true);
			vsdcRadioButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent actionEvent)
				{
					gteemvRadioPressed();   
				}
			});
			vsdcRadioButton.setText("VSDC");


			mchipRadioButton.setText("M/Chip");
			mchipRadioButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent actionEvent)
				{
					mchipRadioPressed();   
				}
			});

			JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 5, 0));
			buttonPanel.add(createCertButton, null);
			buttonPanel.add(cancelButton, null);

			keyDetailsPanel.add(new JLabel("Key name"),
					new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

			JPanel certAuthPanel = new JPanel();
			certAuthPanel.add(vsdcRadioButton);
			certAuthPanel.add(mchipRadioButton);
			certAuthPanel.add(pkcs10RadioButton);
			certAuthPanel.add(multosRadioButton, null);
			keyDetailsPanel.add(certAuthPanel,new GridBagConstraints(0, 2, 3, 1, 0.0, 0.0
					,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(20, 0, 0, 0), 0, 0));

			JScrollPane keyNameScrollPane = new JScrollPane();
			JList keyNameList = new JList();
			keyNameScrollPane.getViewport().add(keyNameList, null);
			keyDetailsPanel.add(keyNameScrollPane,
					new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 5, 5), 0, 0));
			requestPanel.add(keyDetailsPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
					new Insets(0, 0, 2, 0), 0, 0));

			gtePanel.setLayout(new GridBagLayout());

			// Add the fields requesting the information for the cert


			// the tracking number field
			gtePanel.add(new JLabel("Tracking number"),
					new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, 
							new Insets(5, 5, 0, 0), 0, 0));
			gtePanel.add(trackingNumTextField, new GridBagConstraints(1, 0, 1, 1,1.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
					new Insets(5, 5, 0, 5), 0, 0));

			// Service ID
			gtePanel.add(new JLabel("Service ID"), new GridBagConstraints(0, 1, 1, 1,0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, 
					new Insets(5, 5, 0, 0), 0, 0));
			gtePanel.add(serviceIDTextField, new GridBagConstraints(1, 1, 1, 1,1.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
					new Insets(5, 5, 0, 5), 0, 0));

			// iin
			gtePanel.add(new JLabel("iin"), new GridBagConstraints(0, 2, 1, 1,0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, 
					new Insets(5, 5, 0, 0), 0, 0));
			gtePanel.add(iinTextField, new GridBagConstraints(1, 2, 1, 1,1.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
					new Insets(5, 5, 0, 5), 0, 0));

			//now the expiry date
			gtePanel.add(new JLabel("Expiry date"), new GridBagConstraints(0, 3, 1, 1,0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, 
					new Insets(5, 5, 0, 0), 0, 0));
			gtePanel.add(expiryPanel, new GridBagConstraints(1, 3, 1, 1,1.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, 
					new Insets(5, 5, 0, 5), 0, 0));
			requestPanel.add(pkcs10Panel, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			//PKCS10 panel
			pkcs10Panel.add(new JLabel("Country name"),new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
			pkcs10Panel.add(countryNameTextField,new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));

			//organization name
			pkcs10Panel.add(new JLabel("Organization name"),new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
			pkcs10Panel.add(organizationNameTextField,new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));

			//common name
			pkcs10Panel.add(new JLabel("Common name"), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
			pkcs10Panel.add(commonNameTextField,new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
			//finally the buttons
			requestPanel.add(buttonPanel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE
					, new Insets(5, 0, 5, 0), 0, 0));


			//**********************
			// mchip panel
			//**********************
			mchipPanel.setLayout(new GridBagLayout());
			mchipPanel.add(new JLabel("Issuer Public Key File Index"),
					new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, 
							new Insets(5, 5, 0, 0), 0, 0));
			mchipPanel.add(issuerPublicKeyFileIndexTextFieldMchip, new GridBagConstraints(1, 0, 1, 1,1.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
					new Insets(5, 5, 0, 5), 0, 0));

			// Certificate serial number
			mchipPanel.add(new JLabel("Certificate Serial Number"), new GridBagConstraints(0, 1, 1, 1,0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, 
					new Insets(5, 5, 0, 0), 0, 0));
			mchipPanel.add(certificateSerialNumberTextFieldMchip, new GridBagConstraints(1, 1, 1, 1,1.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
					new Insets(5, 5, 0, 5), 0, 0));

			// iin
			mchipPanel.add(new JLabel("iin"), new GridBagConstraints(0, 2, 1, 1,0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, 
					new Insets(5, 5, 0, 0), 0, 0));
			mchipPanel.add(iinTextFieldMchip, new GridBagConstraints(1, 2, 1, 1,1.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
					new Insets(5, 5, 0, 5), 0, 0));
			// now the expiry date
			mchipPanel.add(new JLabel("Expiry date"), new GridBagConstraints(0, 3, 1, 1,0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, 
					new Insets(5, 5, 0, 0), 0, 0));
			mchipPanel.add(expiryPanelMchip, new GridBagConstraints(1, 3, 1, 1,1.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, 
					new Insets(5, 5, 0, 5), 0, 0));

			// gtePanel and mchipPanel share grid cell (0,2). The radio handlers keep at most one
			// of them visible.
			requestPanel.add(gtePanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
					new Insets(0, 0, 0, 0), 0, 0));



			requestPanel.add(mchipPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
					new Insets(0, 0, 0, 0), 0, 0));


			getContentPane().add(requestPanel, BorderLayout.CENTER);



			// Set up the certificate type radio button group
			ButtonGroup certAuthButtonGroup = new ButtonGroup();
			certAuthButtonGroup.add(vsdcRadioButton);
			certAuthButtonGroup.add(mchipRadioButton);
			certAuthButtonGroup.add(pkcs10RadioButton);
			certAuthButtonGroup.add(multosRadioButton);

			// set date component for expiry date

			expiryPanel.setDate(Calendar.getInstance());
			// Only month and year are used, since the date is formatted as MMyy.
			expiryPanel.showDay(false);

			expiryPanelMchip.setDate(Calendar.getInstance());
			expiryPanelMchip.showDay(false);

			// set the range for the tracking field

			trackingNumTextField.setRange(0, 999999);


			// set maximum range for iin

			iinTextField.setRange(0, 99999999);
			iinTextFieldMchip.setRange(0, 99999999);


			// some aesthetic preferences for text alignment

			trackingNumTextField.setHorizontalAlignment(JTextField.RIGHT);
			iinTextField.setHorizontalAlignment(JTextField.RIGHT);

			issuerPublicKeyFileIndexTextFieldMchip.setHorizontalAlignment(JTextField.RIGHT);
			certificateSerialNumberTextFieldMchip.setHorizontalAlignment(JTextField.RIGHT);
			iinTextFieldMchip.setHorizontalAlignment(JTextField.RIGHT);

			DocumentListener documentListener = new DocumentListener()
			{
				public void insertUpdate(DocumentEvent documentEvent)
				{
					checkFieldContents();
				}                               

				public void removeUpdate(DocumentEvent documentEvent)
				{
					checkFieldContents();
				}                               

				public void changedUpdate(DocumentEvent documentEvent)
				{
					checkFieldContents();
				}                               
			};

			// Service ID is up to 8 hex chars
			serviceIDTextField.setDocument(new HexStringFormatDocument(8));
			serviceIDTextField.getDocument().addDocumentListener(documentListener);

			trackingNumTextField.getDocument().addDocumentListener(documentListener);
			iinTextField.getDocument().addDocumentListener(documentListener);

			issuerPublicKeyFileIndexTextFieldMchip.getDocument().addDocumentListener(documentListener);
			certificateSerialNumberTextFieldMchip.getDocument().addDocumentListener(documentListener);
			iinTextFieldMchip.getDocument().addDocumentListener(documentListener);

			countryNameTextField.getDocument().addDocumentListener(documentListener);
			organizationNameTextField.getDocument().addDocumentListener(documentListener);
			commonNameTextField.getDocument().addDocumentListener(documentListener);


			IAIK iaikProvider = new IAIK();
			Security.addProvider(iaikProvider);

			pack();

			// put the keys selected into the list
			// Remove duplicate names
			Map<String, String> nameMap = new HashMap<String, String>();

			// Names that give the same noTypeToString value collapse into one entry, so each key
			// name is processed once.
			for (String selectedKeyName: selectedKeyNames)
			{
				// Create a KmsFileName object out of each filename to parse the filename
				KmsFileName keyFileName = new KmsFileName(selectedKeyName);
				String noTypeName = keyFileName.noTypeToString();

				nameMap.put(noTypeName, noTypeName);
			}                               

			// Set all the key names from the hash map into the keyNames list, but sort them first
			keyNames = nameMap.values().toArray();
			// Sorting fixes the processing order, and with it which key gets which VSDC tracking
			// number and IIN.
			Arrays.sort( keyNames );
			keyNameList.setListData(keyNames);
			keyNameList.setVisibleRowCount(1);
			setLocationRelativeTo(parent);

		}
		catch (Exception x)
		{
			log.warn("Failed to construct", x);
		}


	}      

	private void multosRadioPressed()
	{
		gtePanel.setVisible(false);
		mchipPanel.setVisible(false);
		pkcs10Panel.setVisible(false);
		checkFieldContents();
	}

	private void mchipRadioPressed()
	{
		gtePanel.setVisible(false);
		pkcs10Panel.setVisible(false);
		mchipPanel.setVisible(true);
		checkFieldContents();

		log.info("mchip button selected");
	}

	private void gteemvRadioPressed()
	{
		mchipPanel.setVisible(false);
		pkcs10Panel.setVisible(false);
		gtePanel.setVisible(true);
		checkFieldContents();
	}

	private void pkcs10RadioPressed()
	{
		mchipPanel.setVisible(false);
		gtePanel.setVisible(false);
		pkcs10Panel.setVisible(true);
		checkFieldContents();
	}

	/**
	 * Method called when user clicks cancel
	 * Dispose of the dialog
	 */
	private void cancelPressed()
	{
		closeDialog();
	}      

	/**
	 * Check they've got data in all the input fields, before allowing programm to enter key
	 */
	private void checkFieldContents()
	{
		// Multos has no input fields, so the button is enabled whenever Multos is selected.
		boolean createButtonState = true;

		if (vsdcRadioButton.isSelected())
		{
			createButtonState =
					serviceIDTextField.getText().length() > 0 &&
					trackingNumTextField.getText().length() > 0 &&
					iinTextField.getText().length() > 0;
		}
		else if (pkcs10RadioButton.isSelected())
		{
			createButtonState =
					countryNameTextField.getText().length() > 0 &&
					organizationNameTextField.getText().length() > 0 &&
					commonNameTextField.getText().length() > 0;
		}
		else if (mchipRadioButton.isSelected())
		{
			createButtonState = 
					issuerPublicKeyFileIndexTextFieldMchip.getText().length() > 0 &&
					certificateSerialNumberTextFieldMchip.getText().length() > 0 &&
					iinTextFieldMchip.getText().length() > 0;
		}

		createCertButton.setEnabled(createButtonState && !creating);
	}

	/*
	 * Generates certificates for all selected keys in a background thread.
	 */
	private void createCertPressed()
	{
		creating = true;
		createCertButton.setEnabled(false);
		//do this action in a separate thread, so that can display progression using prgress bar..
		Thread t = new Thread() 
		{
			public void run() 
			{
				String errorMessage = null;
				// The progress range is one step per key name.
				int numCerts = keyNames.length;
				int numCertsSoFar = 0;

				//Create a Progress Monitor window...
				ProgressMonitor asymKeyMon = new ProgressMonitor(parent
						, "Generating asymmetric keys certificate", "", 0, numCerts);

				// The popup decision is made after 1 ms, so the monitor shows almost at once.
				asymKeyMon.setMillisToDecideToPopup(1);
				asymKeyMon.setProgress(0);

				try 
				{
					//for each key pair, get the corresponding keys and generate certificate in the specified format...
					do
					{
						//get the keys.....
						KeyTableItem cKeyItem = parent.getByID("C"+ keyNames[numCertsSoFar]);
						KeyTableItem pKeyItem = parent.getByID("P"+ keyNames[numCertsSoFar]);

						StringBuilder message = new StringBuilder(500);

						//First check that the keys are RSA keys; missing keys are reported below
						if(cKeyItem == null || cKeyItem.getKey().getEncodingAlgorithm().isRSA() )
						{
							//generate certificate based on radio button selection...

							//VSDC certificate
							if (vsdcRadioButton.isSelected()) 
							{
								if(cKeyItem != null && pKeyItem != null)
								{
									generateVsdcCert( cKeyItem, pKeyItem );
									//update the fields
									trackingNumTextField.setText(Integer.toString( trackingNumTextField.getValue() + 1));
									iinTextField.setText(Integer.toString( iinTextField.getValue() + 1));
								}
								else
								{
									//show message to the user...
									String type;

									if(cKeyItem == null)
									{
										type = "C";
									}
									else
									{
										type = "P";
									}

									message.append("Unable to generate VSDC certificate for ")
										.append(type)
										.append(keyNames[numCertsSoFar])
										.append(" Corresponding private key missing in key table");

									parent.getLoggingWindow().addLogMessage(message.toString());
									JOptionPane.showMessageDialog(PrepareCertRequestDlg.this
											, message.toString(), "Certificate generation failed", JOptionPane.PLAIN_MESSAGE );
								}
							} 
							else if (mchipRadioButton.isSelected()) 
							{
								if(cKeyItem != null && pKeyItem != null)
								{
									generateMChipCert( cKeyItem, pKeyItem);
								}                                               
								else
								{
									//show message to the user...
									message.append("Unable to generate M/Chip certificate for ")
										.append(cKeyItem == null ? "C" : "P")
										.append(keyNames[numCertsSoFar])
										.append(" Corresponding private key missing in key table");

									parent.getLoggingWindow().addLogMessage(message.toString());
									JOptionPane.showMessageDialog(PrepareCertRequestDlg.this
											, message.toString(), "Certificate generation failed", JOptionPane.PLAIN_MESSAGE );
								}
							} 
							else  if (pkcs10RadioButton.isSelected())
							{
								if(cKeyItem != null && pKeyItem != null)
								{
									generatePKCS10Cert(cKeyItem, pKeyItem);
								}
								else
								{
									//show message to the user...
									String type;

									if(cKeyItem == null)
									{
										type = "C";
									}
									else
									{
										type = "P";
									}

									message.append("Unable to generate pkcs#10 certificate for ")
										.append(type)
										.append(keyNames[numCertsSoFar])
										.append(" Corresponding private key missing in key table");

									parent.getLoggingWindow().addLogMessage(message.toString());
									JOptionPane.showMessageDialog(PrepareCertRequestDlg.this
											, message.toString(), "Certificate generation failed", JOptionPane.PLAIN_MESSAGE );
								}
							} 
							else 
							{                                               
								if(cKeyItem != null)
								{
									generateMultosCert(cKeyItem);
								}                                               
								else  
								{
									//show message to the user...
									message.append("Unable to generate multos certificate for ")
										.append("C")
										.append(keyNames[numCertsSoFar])
										.append(" Corresponding private key missing in key table");

									parent.getLoggingWindow().addLogMessage(message.toString());
									JOptionPane.showMessageDialog(PrepareCertRequestDlg.this
											, message.toString(), "Certificate generation failed", JOptionPane.PLAIN_MESSAGE );
								}
							}

							//increment the number of certs so far...
							numCertsSoFar++;
							asymKeyMon.setProgress(numCertsSoFar);

							if( !multosRadioButton.isSelected() )
							{
							}
						}
						else
						{
							message.append("The keys are not an asymmetric pair ")
								.append("C")
								.append(keyNames[numCertsSoFar])
								.append(" ")
								.append("P")
								.append(keyNames[numCertsSoFar]);

							parent.getLoggingWindow().addLogMessage(message.toString());
							JOptionPane.showMessageDialog(PrepareCertRequestDlg.this
									, message.toString(), "Certificate generation failed", JOptionPane.PLAIN_MESSAGE );

							//Since the error has been displayed, end the loop...by setting the no. of certs done to value of no.of certs
							numCertsSoFar = numCerts;
						}
					}
					while(numCertsSoFar < numCerts);
				}
				catch(Throwable ex) 
				{
					errorMessage = "Failed to store certified key - " + ex.getMessage();
				}
				finally
				{
					if(errorMessage != null)
					{
						parent.getLoggingWindow().addLogMessage(errorMessage);
						JOptionPane.showMessageDialog(PrepareCertRequestDlg.this
								, errorMessage, "Certificate generation failed", JOptionPane.PLAIN_MESSAGE );
					}

					// The monitor and the dialog are closed on every path, including after an
					// error.
					asymKeyMon.close();

					//Finally, close the dialog window.                     
					closeDialog();
				}
			} 
		};

		t.start();
	}
	
	/**
	 * Returns the leading modVal.length - numLsBytes bytes and drops the least significant tail;
	 * 128 bytes minus 40 leaves the first 88. A numLsBytes larger than the array throws.
	 */
	private byte[] getMsModVal(final byte [] modVal, final int numLsBytes)
	{
		final int newLen = modVal.length - numLsBytes;
		
		byte [] s = new byte [newLen];
		
		System.arraycopy(modVal, 0, s, 0, newLen);
		
		return s;
	}

	/**
	 * Builds a VSDC certificate request for the key pair, signs it with the
	 * private key and writes the request and its hash to file
	 */
	private void generateVsdcCert(KeyTableItem cKeyItem, KeyTableItem pKeyItem) throws Throwable
	{
		//First validate the data
		PubKeyComponents pkComp = new PubKeyComponents(cKeyItem);

		// VSDC accepts only exponents 3 and 65537. Others are reported and nothing is written.
		if( pkComp.exp.equals(new BigInteger("3")) ||  pkComp.exp.equals(new BigInteger("65537")))
		{

			//pad out the serviceID if it's not all 8 characters long
			String serviceIDPadded = serviceIDTextField.getText();

			// The ID is right-padded with '0' to 8 hex characters, which is 4 bytes; "1A2" becomes
			// "1A200000".
			while( serviceIDPadded.length() < 8 )
			{
				serviceIDPadded = serviceIDPadded + "0";
			}
			byte[] serviceID = KmsUtilities.hexStrToByte( serviceIDPadded );

			//pad out the tracking number field on the left
			String trackingNumPadded = trackingNumTextField.getText();

			// The number is left-padded to 6 digits and then read as hex, so the decimal digits
			// are packed two per byte: 42 becomes "000042" and bytes 00 00 42.
			while( trackingNumPadded.length() < 6 )
			{
				trackingNumPadded =  "0" + trackingNumPadded;
			}
			byte[] trackingNumber = KmsUtilities.hexStrToByte( trackingNumPadded );

			//format IIN number
			String iinNumberPadded = iinTextField.getText();

			// The IIN is right-padded with 'f' to 8 digits, which is 4 bytes; 123456 becomes
			// "123456ff".
			while( iinNumberPadded.length() < 8 ) 
			{
				iinNumberPadded = iinNumberPadded + "f";
			}

			byte[] iinNumber = KmsUtilities.hexStrToByte( iinNumberPadded );
			// modLen must be 80 to 192 bytes in steps of 16, that is 640 to 1536 bits. Any other
			// size is reported and nothing is written.
			int  modLen =  cKeyItem.getKey().getKeySize()/8;

			// Check that Modulus length is one required
			if ( modLen == 80 || modLen == 96 || modLen == 112 || modLen == 128 || modLen == 144 
					|| modLen == 160 || modLen == 176 || modLen == 192 ) 
			{

				byte[] modulusVal = pkComp.modAsBytes();
				byte[] exponentVal = pkComp.expAsBytes();

				// Construct the message
				byte[] block1 = new byte [modulusVal.length + exponentVal.length + trackingNumber.length + 3];

				// process block 1
				int ptr = 0;
				// Block 1 is 0x22, the modulus length, the modulus, the exponent length, the
				// exponent and the tracking number. The 3 extra bytes in its size are the two
				// header bytes and the exponent length byte.
				block1[ptr++] = 0x22;
				block1[ptr++] = (byte)modLen;

				System.arraycopy(modulusVal, 0, block1, ptr, modulusVal.length);
				ptr += modulusVal.length;

				block1[ptr++] = (byte)exponentVal.length;

				System.arraycopy(exponentVal, 0, block1, ptr, exponentVal.length);
				ptr += exponentVal.length;

				System.arraycopy(trackingNumber, 0, block1, ptr, trackingNumber.length);

				// process block2 
				// convert the new date bvalues from data in the DateSelectionPanel
				// We need it in the form {MM}{YY} i.e month followed by year.
				// we use SimpleDateFormat in this way

				// This converts the expiry date from the GUI component to the Hex format required
				DateFormat KmsFormat = new SimpleDateFormat(DATEFORMAT);
				// MMyy read as hex gives 2 bytes: the month and the two-digit year, each as a
				// packed digit pair.
				String tempStr = KmsFormat.format(expiryPanel.getDate());
				byte[] newDate = KmsUtilities.hexStrToByte(tempStr);

				//Only the most significant part of the modulus goes into this block
				
				byte [] msModVal = getMsModVal(modulusVal, 39 + exponentVal.length);
				

				// The fixed part is 19 bytes: the tag, the 4-byte service ID, 0x02, the 4-byte
				// IIN, the 2-byte date, the 3-byte tracking number and 4 indicator/length bytes.
				// With the trimmed modulus and the exponent, the total is modLen - 20.
				byte[] block2MinusHash = new byte [1 + serviceID.length + 1 + iinNumber.length 
				                                   + newDate.length + trackingNumber.length + 4 + msModVal.length + exponentVal.length];

				// Process block 2
				ptr = 0;

				block2MinusHash[ptr++] = 0x23;

				System.arraycopy(serviceID, 0, block2MinusHash, ptr, serviceID.length);

				ptr += serviceID.length;

				block2MinusHash[ptr++] = (byte) 0x02;

				System.arraycopy(iinNumber, 0, block2MinusHash, ptr, iinNumber.length);

				ptr += iinNumber.length;

				System.arraycopy(newDate, 0, block2MinusHash, ptr, newDate.length);

				ptr += newDate.length;

				System.arraycopy(trackingNumber, 0, block2MinusHash, ptr, trackingNumber.length);

				ptr += trackingNumber.length;

				block2MinusHash[ptr++] = 0x01;
				block2MinusHash[ptr++] = 0x01;
				block2MinusHash[ptr++] = (byte)modLen;
				block2MinusHash[ptr++] = (byte)exponentVal.length;

				System.arraycopy(msModVal, 0, block2MinusHash, ptr, msModVal.length);

				ptr += msModVal.length;

				System.arraycopy(exponentVal, 0, block2MinusHash, ptr, exponentVal.length);

				// build 20 byte hash
				byte[] hashForBlock2 = sci.buildHash(block2MinusHash, HashParams.SHA1);

				// Create array of bytes made up of block2 and the hash
				byte[] block2IncHash = new byte [block2MinusHash.length + hashForBlock2.length];
				System.arraycopy(block2MinusHash, 0, block2IncHash, 0, block2MinusHash.length);
				System.arraycopy(hashForBlock2, 0, block2IncHash, block2MinusHash.length, hashForBlock2.length);

				// Now we sign
				byte[] signatureBlock = sci.signMessage(block2IncHash,
						HashParams.NO_HASH, PadMode.NoPadding, (ProtectedKey)pKeyItem.getKey());

				// We have all the required pieces to put together
				byte[] certificateRequest = new byte[block1.length + signatureBlock.length];
				System.arraycopy(block1, 0, certificateRequest,
						0, block1.length);
				System.arraycopy(signatureBlock, 0, certificateRequest,
						block1.length, signatureBlock.length);

				// Write Certificat request to file and display message
				// set CC{tracking} .INP and HASH file type

				String filename = "CC" + trackingNumPadded;
				// The request is saved as CC{tracking}.INP and the hash as upper-case hex text in
				// CC{tracking}.HASH, with the tracking number already padded to 6 digits.
				KmsUtilities.writeBytes(filename + ".INP", certificateRequest, "Save VSDC Certificate and Hash");
				String hashStr = KmsUtilities.convertBytes(hashForBlock2, false, false).toUpperCase();
				KmsUtilities.writeBytes(filename + ".HASH", hashStr.getBytes(), null);
				parent.getLoggingWindow().addLogMessage("Sucessfully stored certified key as VSDC");
			}
			else
			{
				JOptionPane.showMessageDialog(PrepareCertRequestDlg.this
						, "Key length not supported for VSDC: " + modLen + " bytes", "Store certified key failed", JOptionPane.ERROR_MESSAGE );
				parent.getLoggingWindow().addLogMessage("Failed to store certified key as VSDC");
			}
		}
		else
		{
			parent.getLoggingWindow().addLogMessage("Failed to store certified key as VSDC, exponent not equal to 3 or 65537");
			JOptionPane.showMessageDialog(PrepareCertRequestDlg.this
					, "Issuer Public Key Exponent must be equal to 3 or 65537", "Create certified key failed", JOptionPane.ERROR_MESSAGE );
		}
	}      

	/**
	 * Builds a self signed M/Chip issuer public key for the key pair and
	 * writes it and its hash to file
	 */
	private void generateMChipCert(KeyTableItem cKeyItem, KeyTableItem pKeyItem) throws Throwable
	{

		try {
			log.info("start generating mchip certificate");

			//First validate the data
			PubKeyComponents pkComp = new PubKeyComponents(cKeyItem);

			// M/Chip accepts only exponent 3, which is hard-coded as 0x03 in both the message and
			// the file.
			if( pkComp.exp.equals(new BigInteger("3")) )
			{		

				byte[] pkmod = pkComp.mod.toByteArray();


				// BigInteger.toByteArray can add a leading zero sign byte. Zero bytes are stripped
				// while the length is not a multiple of 8, so 129 bytes starting with 0x00 become
				// 128.
				while( pkmod.length % 8 != 0 && pkmod[0] == (byte)0x00) // if the modulus is not a multiple of 8 bytes, then remove leading zeroes!
				{
					byte[] temp = new byte [pkmod.length-1];
					System.arraycopy(pkmod, 1, temp, 0, temp.length);
					pkmod = temp;
				}

				log.info("pkmod = "+ ByteArrayUtilities.stringify_nospaces(pkmod) );
				log.info("pkmod length = "+ pkmod.length );


				// Layout is [0] 0x11, [1..4] IIN, [5..6] expiry, [7..9] serial number, [10] 0x01,
				// [11] 0x01, [12] modulus length, [13] exponent length 1, [14..] modulus, and the
				// last byte is exponent 3.
				byte[] MSG = new byte [15 + pkmod.length];
				MSG[0] = 0x11; // followed by the iin

				MSG[10] = 0x01;
				MSG[11] = 0x01;
				MSG[13] = 0x01;
				MSG[MSG.length-1] = 0x03; // exponent

				// The length is written as hex text, turned into bytes, and only the first byte is
				// used. A 128-byte modulus gives "80" and so 0x80.
				byte[] b_pklen = ByteArrayUtilities.byteify( Integer.toHexString(pkmod.length)+ ""  );
				MSG[12] = b_pklen[0]; // pk len

				System.arraycopy(pkmod, 0, MSG, 14, pkmod.length);


				// pad or truncate the iin to 8 hex digits
				String iinNumberPadded = iinTextFieldMchip.getText().trim();
				// The IIN is cut to 8 hex digits or right-padded with 'f' up to 8, giving 4 bytes.
				if(iinNumberPadded.length() > 8)
				{
					iinNumberPadded = iinNumberPadded.substring(0,8);
				}
				else
				{
					while( iinNumberPadded.length() < 8 ) 
					{
						iinNumberPadded = iinNumberPadded + "f";
					}
				}

				byte[] iinNumber = KmsUtilities.hexStrToByte( iinNumberPadded );

				System.arraycopy(iinNumber, 0, MSG, 1, iinNumber.length);
				log.info("iin included");

				// This converts the expiry date from the GUI component to the Hex format required
				DateFormat KmsFormat = new SimpleDateFormat(DATEFORMAT);
				String tempStr = KmsFormat.format(expiryPanelMchip.getDate());
				byte[] date = KmsUtilities.hexStrToByte(tempStr);

				System.arraycopy(date, 0, MSG, 5, date.length);
				log.info("date included");

				byte[] certSerialNumber = certificateSerialNumberTextFieldMchip.getValue();

				// The serial number is copied from byte 7 and the fixed bytes start at 10, so it
				// is expected to be 3 bytes.
				System.arraycopy(certSerialNumber, 0, MSG, 7, certSerialNumber.length);
				log.info("tracking number included");

				log.info("MSG = "+ ByteArrayUtilities.stringify_nospaces(MSG) );

				// build the sha1 hash
				byte[] hash = sci.buildHash(MSG, HashParams.SHA1);

				log.info("hash = "+ ByteArrayUtilities.stringify_nospaces(hash) +" length = "+ hash.length);

				// construct 'To-Be-Signed' block ready for RSA signing with the cert
				byte[] TBS = new byte[1 + 14 + pkmod.length-36 + 20 + 1 ];

				TBS[0] = 0x6a;
				System.arraycopy(MSG, 0, TBS, 1, 14);
				System.arraycopy(pkmod, 0, TBS, 15, pkmod.length-36);
				System.arraycopy(hash, 0, TBS, 15 + pkmod.length-36, 20);
				TBS[TBS.length-1] = (byte)0xBC;

				log.info("TBS = "+ ByteArrayUtilities.stringify_nospaces(TBS) + " length = "+ TBS.length);

				// create RSA signature
				byte[] signatureBlock = sci.signMessage(TBS,
						HashParams.NO_HASH, PadMode.NoPadding, (ProtectedKey)pKeyItem.getKey());

				log.info("signatureBlock = "+ ByteArrayUtilities.stringify_nospaces(signatureBlock) + " length = "+ signatureBlock.length);

				// We have all the required pieces to put together

				// write the self signed issuer public key to file
				byte[] writeToFile = new byte [11 + signatureBlock.length + pkmod.length];
				System.arraycopy(iinNumber, 0, writeToFile, 0, iinNumber.length); // 4 bytes
				byte[] issPKFileIndex = issuerPublicKeyFileIndexTextFieldMchip.getValue();
				// Byte 7 is set right after this copy, so the index is expected to take 3 bytes.
				System.arraycopy(issPKFileIndex, 0, writeToFile, 4, issPKFileIndex.length);
				writeToFile[7] = (byte)0x01;
				writeToFile[8] = (byte)pkmod.length; // PK len (expecting only one byte per this length)
				writeToFile[9] = (byte)0x01;

				System.arraycopy(pkmod, 0, writeToFile, 10, pkmod.length);

				writeToFile[9 + pkmod.length +1] = (byte)0x03; // always

				System.arraycopy(signatureBlock, 0, writeToFile, 9 + pkmod.length + 2 , signatureBlock.length);

				log.info("self signed iss pk = "+ ByteArrayUtilities.stringify_nospaces(writeToFile) + " length = "+ writeToFile.length);

				String issPKFileIndexHex = ByteArrayUtilities.stringify_nospaces(issPKFileIndex);
				// filename should be named '01{iss pk file index}.sip'

				String fileName = "01"+ issPKFileIndexHex +".sip";


				KmsUtilities.writeBytes(fileName, writeToFile, "Save MChip Certificate and Hash");


				fileName = "01"+ issPKFileIndexHex +".hip";

				// write the hash to file
				KmsUtilities.writeBytes(fileName, hash, null);
				parent.getLoggingWindow().addLogMessage("Sucessfully stored certified key as MChip");
			}
			else
			{
				parent.getLoggingWindow().addLogMessage("Failed to store certified key as MCHIP, exponent not equal to 3");
				JOptionPane.showMessageDialog(PrepareCertRequestDlg.this
						, "Issuer Public Key Exponent must be equal to 3", "Create certified key failed", JOptionPane.ERROR_MESSAGE );
			}
		}
		catch (Exception x) {
			log.warn("Failed to generate MChip certificate", x);
			JOptionPane.showMessageDialog(PrepareCertRequestDlg.this, "Failed: " + x.getMessage(), "Certificate Generation Failed", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Generates certificates which can be imported onto Multos smartcards
	 * <br><br>
	 * 
	 * The certificate consists of a two byte modulus length followed by the modulus.
	 * 
	 * @param cKeyItem the public key item
	 * @throws Throwable
	 */
	private void generateMultosCert(KeyTableItem cKeyItem) throws Throwable
	{
		final String fnId = "GenerateMultosCert"; 
		
		log.trace("enter:" + fnId);

		//First validate the data
		PubKeyComponents pkComp = new PubKeyComponents(cKeyItem);

		byte[] modulusVal = pkComp.modAsBytes();
		final int keySize = cKeyItem.getKey().getKeySize()/8;
		
		byte [] multosCert = new byte [ 2 + keySize];
		
		//Set the header - 2 bytes representing the length of the modulus
		multosCert[0] = (byte)(keySize / 256);
		multosCert[1] = (byte)(keySize % 256);
		
		//Add the modulus
		System.arraycopy(modulusVal, 0, multosCert, 2, keySize);
		
		//Get the Filename without the key-type, this can be done by passing the keyName to the corresponding KMSFilename obj.
		String certFileName = KmsFileName.noTypeToString(KmsFileName.getFileId(cKeyItem.getKeyName()), "PUBKEY");

		KmsUtilities.writeBytes(certFileName, multosCert, "Save Multos Certificate");
		
		String msg = "Successfully stored certified key " + certFileName + " as Multos";
		
		//Log it as a successful operation....
		parent.getLoggingWindow().addLogMessage(msg);
		
		//Debug, add an entry in the log file too..
		log.debug(msg);
		
		//Show a message to the user...
		JOptionPane.showMessageDialog(this, msg, "Stored certified key", JOptionPane.INFORMATION_MESSAGE);
		
		log.trace("exit:" + fnId);
	}


	/**
	 * Reads the modulus and public exponent from the DER SEQUENCE returned by extractPublicKey,
	 * with element 0 as the modulus and element 1 as the exponent. Only AuthenticKey items are
	 * accepted; anything else throws.
	 */
	private class PubKeyComponents
	{
		public BigInteger mod;
		public BigInteger exp;

		public PubKeyComponents(KeyTableItem cKeyItem) throws Throwable
		{
			if (cKeyItem.getKey() instanceof AuthenticKey) 
			{
				SEQUENCE seq = (SEQUENCE)DerCoder.decode( ((AuthenticKey)cKeyItem.getKey()).extractPublicKey() );

				INTEGER modInt = (INTEGER)seq.getComponentAt(0);
				INTEGER expInt = (INTEGER)seq.getComponentAt(1);
				mod = (BigInteger)modInt.getValue();
				exp = (BigInteger)expInt.getValue();
			}
			else
			{
				throw new Exception("Authentic key expected");
			}
		}

		public byte[] modAsBytes() { return KmsUtilities.bigIntegerToByte(mod); }
		public byte[] expAsBytes() { return KmsUtilities.bigIntegerToByte(exp); }
	}


	/**
	 * This document accepts only hex digits and refuses any insert that would make the text
	 * longer than maxLen characters, beeping instead.
	 */
	private class HexStringFormatDocument extends PlainDocument 
	{
		private int maxLen;

		public HexStringFormatDocument(final int maxLen)
		{
			this.maxLen = maxLen;
		}

		public void insertString(int offs, String text, AttributeSet attributes) throws BadLocationException 
		{
			// A null insert is ignored.
			if (text == null) {
				return;
			}

			try 
			{
				//First see what the length would be like after insertion.....

				int len = getLength();
				String testString;

				// The candidate text is the existing text plus the insert. Position does not
				// matter because only each character's hex validity is checked.
				if(len == 0)
				{
					testString = text;
				}
				else if(len > 0 && len < maxLen)
				{
					testString =  getText(0, len) + text;
				}
				else
				{
					throw new NumberFormatException("Too long");
				}
				if(testString.length() > maxLen)
				{
					throw new NumberFormatException("Too long");
				}

				//See if it will throw exception...
				for(int f = 0; f < testString.length(); f ++)
				{
					// Each character must parse in radix 16; otherwise the NumberFormatException
					// rejects the whole insert.
					Integer.parseInt(testString.charAt(f) + "", 16);
				}

				//If there was no exception, then insert the text...
				super.insertString(offs, text, attributes);

			} 
			catch (NumberFormatException nfEx) 
			{
				Toolkit.getDefaultToolkit().beep();
				//Do not insert the string..
			}
		}
	}
}
