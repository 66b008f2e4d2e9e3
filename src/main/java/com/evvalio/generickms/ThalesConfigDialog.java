/*
 * Builds a modal dialog that collects connection settings for a Thales HSM of a given HsmType:
 * serial line parameters, an IP address and port, and a profile ID. Profiles are properties files
 * in the working directory, named as the ID plus getConfigFileExtension(). Picking an ID in the
 * editable combo loads that file into the fields through setStoredProfile, and toProperties
 * produces the same keys for saving. Edits to the ID, IP or port run fieldsChanged, which keeps
 * the completion flag that the Connect and Save commands read through isComplete. Those commands
 * read the settings back through the getters, and Connect hands the GkmsHsm it creates back
 * through setSCI.
 */
package com.evvalio.generickms;

import com.evvalio.securecrypto.HsmType;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

import javax.comm.CommPortIdentifier;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

public class ThalesConfigDialog
    extends KmsCompletableDialog
{
    private static final Logger log = Logger.getLogger(ThalesConfigDialog.class);

    /**
     * Keys of a profile properties file. toProperties writes them and setStoredProfile reads them
     * back, so renaming one stops files already saved from loading that value.
     */
    private static final String COM_PORT_PROPERTY = "comPort";
    private static final String BAUD_RATE_PROPERTY = "baudRate";
    private static final String BITS_PROPERTY = "bits";
    private static final String STOP_BITS_PROPERTY = "stopBits";
    private static final String PARITY_PROPERTY = "parity";
    private static final String IP_ADDRESS_PROPERTY = "ipAddress";
    private static final String PORT_NUMBER_PROPERTY = "portNumber";

    /**
     * Display strings for the serial option combos. The getters compare the selected text against
     * these same constants, so the combo items and the mappings must stay in step.
     */
    private static final String BRATE_50 = "50";
    private static final String BRATE_75 = "75";

    private static final String BRATE_110 = "110";
    private static final String BRATE_134 = "134";
    private static final String BRATE_150 = "150";
    private static final String BRATE_200 = "200";
    private static final String BRATE_300 = "300";
    private static final String BRATE_600 = "600";
    private static final String BRATE_1200 = "1200";
    private static final String BRATE_1800 = "1800";
    private static final String BRATE_2400 = "2400";
    private static final String BRATE_4800 = "4800";
    private static final String BRATE_9600 = "9600";
    private static final String BRATE_19200 = "19200";
    private static final String BRATE_38400 = "38400";
    private static final String BRATE_57600 = "57600";
    private static final String BRATE_115200 = "115200";
    private static final String BITS_5 = "5";
    private static final String BITS_6 = "6";
    private static final String BITS_7 = "7";
    private static final String BITS_8 = "8";
    private static final String STOPBITS_1 = "1";
    private static final String STOPBITS_1_5 = "1.5";
    private static final String STOPBITS_2 = "2";
    private static final String PARITY_NONE = "None";
    private static final String PARITY_ODD = "Odd";
    private static final String PARITY_EVEN = "Even";
    private static final String PARITY_MARK = "Mark";
    private static final String PARITY_SPACE = "Space";


    private final JPanel mainPanel = new JPanel();

    private final JComboBox comPortComboBox = new JComboBox();
    private final JComboBox baudRateComboBox = new JComboBox();
    private final JComboBox bitsComboBox = new JComboBox();
    private final JComboBox stopBitsComboBox = new JComboBox();
    private final JComboBox parityComboBox = new JComboBox();
    private final JTextField ipAddressTextField = new JTextField();
    private final IntegerTextField portTextField = new IntegerTextField();

    private final JComboBox hsmIdCombo = new JComboBox();

    protected final HsmType hsmType;

    private JTextComponent editorComponent = null;

    /**
     * Last completion state reported. fieldsChanged compares against it so that a completion event
     * fires only when the state flips.
     */
    private boolean currentCompletionState;

    /**
     * Set through setSCI; the Connect command stores the GkmsHsm it creates here.
     */
    private GkmsHsm sci;

    /**
     * Creates a dialog for configuring the connection to a Thales HSM.
     * @param parent
     */
    public ThalesConfigDialog(Kms parent, HsmType hsmType)
    {
        super(parent, true);

        this.hsmType = hsmType;

        // Any exception while building is reported to the parent's logging window rather than
        // thrown, so the dialog may come back only partly filled.
        try
        {
            setTitle(hsmType + " Configuration");
            

            mainPanel.setLayout(new GridBagLayout());
            mainPanel.setMinimumSize(new Dimension(250, 400));
            getContentPane().add(mainPanel, BorderLayout.CENTER);

            // Rows 1 to 9 each hold one label and its field; row 10 below holds the buttons.
            addToMainPanel(new JLabel("ID"), hsmIdCombo, 1);

            addToMainPanel(new JLabel("HSM Type"), new JLabel(hsmType.getName()), 2);

            addToMainPanel(new JLabel("Com Port"), comPortComboBox, 3);

            addToMainPanel(new JLabel("Baud Rate"), baudRateComboBox, 4);

            addToMainPanel(new JLabel("Bits"), bitsComboBox, 5);

            addToMainPanel(new JLabel("Stop bits"), stopBitsComboBox, 6);

            addToMainPanel(new JLabel("Parity"), parityComboBox, 7);

            addToMainPanel(new JLabel("IP Address"), ipAddressTextField, 8);
            
            addToMainPanel(new JLabel("Port"), portTextField, 9);
            

            JPanel buttonPanel = new JPanel();
            // The button panel spans three columns and stays centred at its preferred size.
            mainPanel.add(buttonPanel, new GridBagConstraints(0,10,3,1,0.0,0.0,GridBagConstraints.CENTER,
                GridBagConstraints.NONE,new Insets(0,0,5,0),0,0));
            
            baudRateComboBox.addItem(BRATE_50);
            baudRateComboBox.addItem(BRATE_75);
            baudRateComboBox.addItem(BRATE_110);
            baudRateComboBox.addItem(BRATE_134);
            baudRateComboBox.addItem(BRATE_150);
            baudRateComboBox.addItem(BRATE_200);
            baudRateComboBox.addItem(BRATE_300);
            baudRateComboBox.addItem(BRATE_600);
            baudRateComboBox.addItem(BRATE_1200);
            baudRateComboBox.addItem(BRATE_1800);
            baudRateComboBox.addItem(BRATE_2400);
            baudRateComboBox.addItem(BRATE_4800);
            baudRateComboBox.addItem(BRATE_9600);
            baudRateComboBox.addItem(BRATE_19200);
            baudRateComboBox.addItem(BRATE_38400);
            baudRateComboBox.addItem(BRATE_57600);
            baudRateComboBox.addItem(BRATE_115200);
            // Defaults before any profile loads are 38400 baud, 7 data bits and odd parity. Stop
            // bits stay at "1", the first item added, which the combo selects on its own.
            baudRateComboBox.setSelectedItem(BRATE_38400);          

            bitsComboBox.addItem(BITS_5);
            bitsComboBox.addItem(BITS_6);
            bitsComboBox.addItem(BITS_7);
            bitsComboBox.addItem(BITS_8);
            bitsComboBox.setSelectedItem(BITS_7);

            stopBitsComboBox.addItem(STOPBITS_1);
            stopBitsComboBox.addItem(STOPBITS_1_5);
            stopBitsComboBox.addItem(STOPBITS_2);

            parityComboBox.addItem(PARITY_NONE);
            parityComboBox.addItem(PARITY_ODD);
            parityComboBox.addItem(PARITY_EVEN);
            parityComboBox.addItem(PARITY_MARK);
            parityComboBox.addItem(PARITY_SPACE);

            parityComboBox.setSelectedItem(PARITY_ODD);

            KmsButton connectButton = new KmsButton(new ThalesConnectCommand(parent, this));
            // Connect and Save are registered with this dialog; both commands' canExecute return
            // isComplete, the flag that fieldsChanged maintains.
            connectButton.setContextSensitive(this);

            KmsButton saveButton = new KmsButton(new ThalesSaveConfigCommand(parent, this));
            saveButton.setContextSensitive(this);

            KmsButton cancelButton = new KmsButton(new CancelDialogCommand(parent, this));
            // Cancel does not make the focused field run its input verifier, so it still works
            // while a field holds invalid text.
            cancelButton.setVerifyInputWhenFocusTarget(false);

            buttonPanel.add(connectButton);
            buttonPanel.add(saveButton);
            buttonPanel.add(cancelButton);

            // Any insert, removal or attribute change in the IP or port text rechecks
            // completeness.
            DocumentListener documentListener = new DocumentListener()
            {
                public void insertUpdate(DocumentEvent e)
                {
                    fieldsChanged();
                }

                public void removeUpdate(DocumentEvent e)
                {
                    fieldsChanged();
                }

                public void changedUpdate(DocumentEvent e)
                {
                    fieldsChanged();
                }
            };

            ipAddressTextField.getDocument().addDocumentListener(documentListener);
            portTextField.getDocument().addDocumentListener(documentListener);
            
            // Picking or committing an ID first loads that profile's file, which rewrites the
            // other fields, and only then rechecks completeness against the loaded values.
            hsmIdCombo.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    setStoredProfile();
                    fieldsChanged();
                }
            });

            // Editable, so a new profile ID can be typed; the typed text is what Save uses as the
            // file name.
            hsmIdCombo.setEditable(true);

            // Fill the ID combo with the config profiles saved in the current directory.
            File f = new File(".");
            // Held in a final local so that the anonymous filter below can use it.
            final String fileExt = getConfigFileExtension();

            // Lists only names in the working directory that end with the extension. With ".XCfg",
            // "lab.XCfg" matches and "lab.txt" does not.
            File[] configFiles = f.listFiles(new FilenameFilter()
            {
                public boolean accept(File dir, String name)
                {
                    return name.endsWith(fileExt);
                }

            });

            String[] configFilenames = new String[configFiles.length];

            for (int i = 0; i < configFiles.length; i++)
            {
                String name = configFiles[i].getName();
                // Cuts the extension off to leave the profile ID, so "lab.XCfg" gives "lab". A
                // file named only ".XCfg" has extPos 0 and keeps its full name.
                int extPos = name.indexOf(getConfigFileExtension());
                if (extPos > 0)
                {
                    name = name.substring(0, extPos);
                }
                configFilenames[i] = name;
            }

            // Sorted so that IDs appear in alphabetical order; addConfigFile keeps the same order
            // when new IDs are saved.
            Arrays.sort(configFilenames);

            // The ports are listed first, so the first profile, which loads as it is added, finds
            // its stored COM port in the combo.
            updateComPortCombo();

            for (String configfilename : configFilenames)
            {
                hsmIdCombo.addItem(configfilename);
            }

            pack();
        }
        catch (Exception e)
        {
            parent.getLoggingWindow().addLogMessage("Unable to create Thales dialog " + e.getMessage());
        }
    }

    /**
     * Suffix of profile files for this HSM type, built from its short name: a short name of "X"
     * gives ".XCfg". Listing, loading and saving profiles all use it, so they agree on file names.
     */
    String getConfigFileExtension()
    {
        // Created per hsmType.
        return "." + hsmType.getShortName() + "Cfg";
    }

    /**
     * Places the label in column 0 and its field in column 1 of row y. The 0.25 and 0.75 weights
     * give most spare width to the field, which stretches horizontally.
     */
    private void addToMainPanel(JLabel label, JComponent component, int y)
    {
        mainPanel.add(label, new GridBagConstraints(0, y, 1, 1, 0.25, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        mainPanel.add(component, new GridBagConstraints(1, y, 1, 1, 0.75, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
    }

    /**
     * Returns the cached flag from fieldsChanged, not a fresh check of the fields.
     */
    public boolean isComplete()
    {
        return currentCompletionState;
    }

    public String getIPAddress()
    {
        return ipAddressTextField.getText();
        
    }
    
    public int getPortNumber()
    {
        return portTextField.getValue();
    }

    public void setSCI(GkmsHsm sci)
    {
        this.sci = sci;
    }

    public GkmsHsm getSCI()
    {
        return sci;
    }

    private void fieldsChanged()
    {
        Object selectedId = hsmIdCombo.getSelectedItem();
        String hsmId = null;

        if (selectedId == null)
        {
            if (editorComponent != null)
            {
                hsmId = editorComponent.getText();
            }
        }
        else
        {
            hsmId = selectedId.toString();
        }

        boolean newState = hsmId != null && hsmId.length() > 0
            && ipAddressTextField.getDocument().getLength() > 0
            && portTextField.getDocument().getLength() > 0;

        // Fires only on a change, so typing more characters into an already complete form raises
        // no further events.
        if (currentCompletionState != newState)
        {
            currentCompletionState = newState;
            fireCompletionEvent(currentCompletionState);
        }
    }

    /**
     * Parses the selected baud text, so "38400" gives 38400.
     */
    public int getBaudRate()
    {
        return Integer.parseInt(baudRateComboBox.getSelectedItem().toString());
    }

    public HsmType getHsmType()
    {
        return hsmType;
    }
    
    /**
     * Maps the selected text "5" to "8" onto 5 to 8; text matching no constant gives 0.
     */
    public int getDataBits()
    {
        String selectedBits = bitsComboBox.getSelectedItem().toString();
        int dataBits = 0;
        
        if (BITS_5.equals(selectedBits))
        {
            dataBits = 5;
        }
        else if (BITS_6.equals(selectedBits))
        {
            dataBits = 6;
        }
        else if (BITS_7.equals(selectedBits))
        {
            dataBits = 7;
        }
        else if (BITS_8.equals(selectedBits))
        {
            dataBits = 8;
        }
        return dataBits;
    }
    
    /**
     * "1" gives 1, "2" gives 2 and "1.5" gives 3. Text matching no constant gives 0.
     */
    public int getStopBits()
    {
        String selectedBits = stopBitsComboBox.getSelectedItem().toString();
        int stopBits = 0;
        
        if (STOPBITS_1.equals(selectedBits))
        {
            stopBits = 1;
        }
        else if (STOPBITS_1_5.equals(selectedBits))
        {
            stopBits = 3;
        }
        else if (STOPBITS_2.equals(selectedBits))
        {
            stopBits = 2;
        }
        
        return stopBits;
    }
    
    /**
     * None, Odd, Even, Mark and Space give 0 to 4 in that order. Unmatched text also gives 0, the
     * same as None.
     */
    public int getParity()
    {
        String selectedParity = parityComboBox.getSelectedItem().toString();
        int parity = 0;
        
        if (PARITY_NONE.equals(selectedParity))
        {
            parity = 0;
        }
        else if (PARITY_ODD.equals(selectedParity))
        {
            parity = 1;
        }
        else if (PARITY_EVEN.equals(selectedParity))
        {
            parity = 2;
        }
        else if (PARITY_MARK.equals(selectedParity))
        {
            parity = 3;
        }
        else if (PARITY_SPACE.equals(selectedParity))
        {
            parity = 4;
        }
        
        return parity;
    }
    
    /**
     * Returns the selected or committed ID text. Save builds the profile file name from it.
     */
    public String getRG7000ID()
    {
        return hsmIdCombo.getSelectedItem().toString();
    }

    public String getComPort()
    {
        return comPortComboBox.getSelectedItem().toString();
    }

    /**
     * Adds a config file name to the ID combo, keeps the list sorted and selects the new entry.
     *
     */
    public void addConfigFile(String configFile)
    {
        // The combo is refilled from a sorted copy of its items. Each selection change during the
        // refill runs the ID listener, which loads that profile, so the final setSelectedItem
        // leaves the fields holding the new entry's file. An ID that is already listed gets added
        // a second time; Save calls this only for files that did not exist before.
        hsmIdCombo.addItem(configFile);
        String[] configNames = new String[hsmIdCombo.getItemCount()];

        for (int i = 0; i < configNames.length; i++)
        {
            configNames[i] = hsmIdCombo.getItemAt(i).toString();
        }
        
        hsmIdCombo.removeAllItems();

        Arrays.sort(configNames);

        for (String configName : configNames)
        {
            hsmIdCombo.addItem(configName);
        }
        
        hsmIdCombo.setSelectedItem(configFile);
    }

    /**
     * Makes an exact, case-sensitive comparison against each listed ID and stops at the first
     * match.
     */
    public boolean isProfileDefined(String profileName)
    {
        boolean found = false;
        for (int i = 0; i < hsmIdCombo.getItemCount() && !found; i++)
        {
            found = profileName.equals(hsmIdCombo.getItemAt(i).toString());
        }

        return found;
    }

    /**
     * Writes the current fields under the same keys that setStoredProfile reads. The port is
     * written as the integer from getValue, not as the raw text.
     */
    public Properties toProperties()
    {
        Properties prop = new Properties();

        prop.put(COM_PORT_PROPERTY,comPortComboBox.getSelectedItem().toString());
        prop.put(BAUD_RATE_PROPERTY, baudRateComboBox.getSelectedItem().toString());
        prop.put(BITS_PROPERTY, bitsComboBox.getSelectedItem().toString());
        prop.put(STOP_BITS_PROPERTY, stopBitsComboBox.getSelectedItem().toString());
        prop.put(PARITY_PROPERTY, parityComboBox.getSelectedItem().toString());
        prop.put(IP_ADDRESS_PROPERTY, ipAddressTextField.getText());
        prop.put(PORT_NUMBER_PROPERTY, Integer.toString(portTextField.getValue()));

        return prop;
    }

    /**
     * Looks up the available COM ports whenever the dialog is shown and warns if none are found.
     */
    @Override
    public void setVisible(boolean visible)
    {
        // Only showing refreshes the ports; hiding goes straight to the superclass. The warning
        // appears before the dialog itself is shown.
        if (visible)
        {
            int comPortsFound = updateComPortCombo();

            if (comPortsFound == 0)
            {
                log.warn("No COM ports could be found");
                JOptionPane.showMessageDialog(getParent(), "No COM ports could be detected.\n"
                    + "Either your computer has no COM ports or you are using a version of Java that is incompatible with GKMS.",
                    "No COM ports detected.", JOptionPane.ERROR_MESSAGE);

            }
        }

        super.setVisible(visible);
    }

    /**
     * Adds each serial port that javax.comm reports and is not yet listed, and returns how many
     * serial ports it saw this time, including those already listed. Other port types are skipped.
     * Ports that disappear stay in the combo.
     */
    private int updateComPortCombo()
    {
        Enumeration comPorts = CommPortIdentifier.getPortIdentifiers();
        CommPortIdentifier portId;

        int comPortsFound = 0;

        while (comPorts.hasMoreElements())
        {
            portId = (CommPortIdentifier)comPorts.nextElement();

            if (CommPortIdentifier.PORT_SERIAL == portId.getPortType())
            {
                String comPortName = portId.getName();
                log.trace("COM port found: " + comPortName);
                // Shown again, the dialog keeps the ports already listed and their selection.
                if (((DefaultComboBoxModel) comPortComboBox.getModel()).getIndexOf(comPortName) < 0)
                {
                    comPortComboBox.addItem(comPortName);
                }
                comPortsFound++;
            }
        }
        return comPortsFound;
    }

    /**
     * Loads the profile named by the current selection; with no selection nothing is loaded.
     */
    private synchronized void setStoredProfile()
    {
        Object selecetedObj = hsmIdCombo.getSelectedItem();

        if (selecetedObj != null)
        {
            setStoredProfile(selecetedObj.toString());
        }
    }

    /**
     * Reads "<profile><extension>" from the working directory, the same place the constructor
     * lists. For a non-editable combo, a value that is not in its list leaves that combo's
     * selection unchanged. A missing or unreadable file only logs a warning and keeps the current
     * fields.
     */
    private void setStoredProfile(String profile)
    {
        Properties props = new Properties();

        try
        {
            FileInputStream in = new FileInputStream(profile + getConfigFileExtension());
            try
            {
                props.load(in);
            }
            finally
            {
                // Closed in finally so the stream is released even when load fails.
                in.close();
            }

            comPortComboBox.setSelectedItem(props.getProperty(COM_PORT_PROPERTY));

            baudRateComboBox.setSelectedItem(props.getProperty(BAUD_RATE_PROPERTY));

            bitsComboBox.setSelectedItem(props.getProperty(BITS_PROPERTY));

            stopBitsComboBox.setSelectedItem(props.getProperty(STOP_BITS_PROPERTY));

            parityComboBox.setSelectedItem(props.getProperty(PARITY_PROPERTY));

            ipAddressTextField.setText(props.getProperty(IP_ADDRESS_PROPERTY));

            portTextField.setText(props.getProperty(PORT_NUMBER_PROPERTY));

        }
        catch (IOException x)
        {
            log.warn("Failed to load Config Dialog properties: " + x);
        }
    }
}
