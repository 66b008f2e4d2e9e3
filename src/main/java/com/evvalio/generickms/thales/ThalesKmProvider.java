package com.evvalio.generickms.thales;

import com.evvalio.generickms.Command;
import com.evvalio.generickms.GkmsHsm;
import com.evvalio.generickms.KeyTableItem;
import com.evvalio.generickms.KmProvider;
import com.evvalio.generickms.Kms;
import com.evvalio.generickms.KmsException;
import com.evvalio.generickms.KmsFileName;
import com.evvalio.generickms.KmsUtilities;
import com.evvalio.generickms.ProviderCommand;
import com.evvalio.generickms.ThalesConfigDialog;
import com.evvalio.hsmconsole.HSMStatusEvent;
import com.evvalio.hsmconsole.HsmConsoleException;
import com.evvalio.hsmconsole.HsmConsoleSession;
import com.evvalio.hsmconsole.HsmStatusChangeListener;
import com.evvalio.hsmconsole.IHsmConsoleSession;
import com.evvalio.hsmconsole.UserRequestStatus;
import com.evvalio.hsmconsole.ZMKComponent;
import com.evvalio.securecrypto.AuthenticKey;
import com.evvalio.securecrypto.HsmType;
import com.evvalio.securecrypto.ImportedKey;
import com.evvalio.securecrypto.KeyUsage;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.RefinedKeyUsage;
import com.evvalio.securecrypto.SecureCryptoException;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * A <code>KmProvider</code> implementation for Thales HSM's.
 * This abstract base class uses the Secure Crypto 'Commands over COM Port' package to implement
 * some of the required functionality.
 * <p/>
 */
public abstract class ThalesKmProvider extends KmProvider implements HsmStatusChangeListener {

  private static final Logger log = Logger.getLogger(ThalesKmProvider.class);

  // Default RG7000 - Max wait time for LMK operations to complete
  private static final long MASTER_KEY_WAIT_TIME = 10000;
  // Standard number of components for all imports & exports
  private static final int NUM_COMPONENTS = 3;

  // constants to allow decision of import type
  private static final String ZPK = "ZPK";
  private static final String PVK = "PVK";

  // A copy of the configurator's config dialog
  protected final ThalesConfigDialog configDialog;

  // An instance of the Secure Crypto API.
  protected IHsmConsoleSession consoleSession;

  // A set of working vars 
  private String[] zmkComponents;
  private KeyUsage[] multiCompUsage;

  /**
   * Constructs a <code>ThalesKmProvider</code> for Thales RG7000 / nShield HSM's.
   *
   * @param parent  The parent <code>Kms</code>.
   * @param hsmType The hsmType of the HSM i.e. nShield or RG7
   */
  public ThalesKmProvider(Kms parent, HsmType hsmType) {

    super(parent);

    // javax.comm looks for its driver setting in javax.comm.properties under the JRE lib
    // directory. If the file is missing, one naming the Win32 driver is written; an existing file
    // is never changed. Any I/O failure is only logged, and construction continues.
    String javaHome = System.getProperty("java.home");
    String commsPropsFilename = javaHome + "/lib/javax.comm.properties";

    try {

      // Check it exists
      FileInputStream is = new FileInputStream(commsPropsFilename);
      // The stream is opened only to test that the file exists; nothing is read from it.
      is.close();
    } catch (FileNotFoundException e) {
      // No file so create new one
      try {
        DataOutputStream os = new DataOutputStream(new FileOutputStream(commsPropsFilename));
        os.writeBytes("Driver=com.sun.comm.Win32Driver\n");
        os.flush();
        os.close();
      } catch (IOException x) {
        log.warn("Error attempting to create new file: " + commsPropsFilename, x);
      }
    } catch (IOException x) {
      log.warn("Error attempting to load: " + commsPropsFilename, x);
    }
    this.configDialog = new ThalesConfigDialog(parent, hsmType);
  }

  /**
   * Return any commands specific to this module. In this case the Authorise &
   * UnAuthorise commands.
   *
   * @return An array of Command objects which should be added to the
   *         menu bar when the module has been selected.
   */
  @Override
  public Command[] getExtraModuleCommands() {
    // Fresh command objects are built on every call, each told whether the HSM has multiple
    // authorised states.
    return new Command[]{
        new EnterAuthorisedStateCommand(getUI(), isMultipleAuthStates()),
        new CancelAuthorisedStateCommand(getUI(), isMultipleAuthStates())
    };
  }

  /**
   * Return any commands specific to the exit sequence for this module. In this case 'Unauthorise'.
   *
   * @return An array of Command objects for the exit sequence
   */
  @Override
  public Command[] getExitCommands() {
    return new Command[]{
        new CancelAuthorisedStateCommand(getUI(), isMultipleAuthStates())
    };
  }

  /**
   * Loads the master key onto the HSM
   * <p/>
   * Asks the <code>consoleSession</code> to load the master key, then refreshes the SCI.
   */
  @Override
  public void loadMasterKey() {
    try {
      // On failure the error goes to the log, the logging window and an error dialog; nothing is
      // thrown to the caller. setSCI runs only after the LMK load succeeds.
      consoleSession.loadLMK(new ThalesHsmConsoleUI(getUI(), consoleSession));
      setSCI();
      getUI().getLoggingWindow().addLogMessage("Master key loaded successfully");
    } catch (HsmConsoleException x) {
      log.warn("Failed to load LMK", x);
      String msg = "Failed to load master key: " + x.getMessage();
      getUI().getLoggingWindow().addLogMessage(msg);
      JOptionPane.showMessageDialog(getUI(), msg, "Load master key", JOptionPane.ERROR_MESSAGE);
    }
  }

  @Override
  public void loadOldMasterKey() {
    try {
      consoleSession.loadOldLMK(new ThalesHsmConsoleUI(getUI(), consoleSession));
      setSCI();
      getUI().getLoggingWindow().addLogMessage("Old Master key loaded successfully");
    } catch (HsmConsoleException x) {
      log.warn("Failed to load Old LMK", x);
      String msg = "Failed to load old master key: " + x.getMessage();
      getUI().getLoggingWindow().addLogMessage(msg);
      JOptionPane.showMessageDialog(getUI(), msg, "Load old master key", JOptionPane.ERROR_MESSAGE);
    }
  }

  @Override
  public void eraseOldMasterKey() {
    try {
      consoleSession.eraseOldLMK(new ThalesHsmConsoleUI(getUI(), consoleSession));
      setSCI();
      getUI().getLoggingWindow().addLogMessage("Old Master key erased successfully");
    } catch (HsmConsoleException x) {
      log.warn("Failed to erase Old LMK", x);
      String msg = "Failed to erase old master key: " + x.getMessage();
      getUI().getLoggingWindow().addLogMessage(msg);
      JOptionPane.showMessageDialog(getUI(), msg, "Erase old master key", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Generates and Exports a new RG7000 master key
   */
  @Override
  public void generateExportMasterKey() {

    // The message and messageType are filled according to the outcome. The finally block always
    // writes the message to the logging window, and shows a dialog unless the user cancelled.
    int messageType = -1;
    StringBuilder message = new StringBuilder(250);
    boolean displayStatusMessage = true;

    try {

      UserRequestStatus status = consoleSession.generateExportLMK(new ThalesHsmConsoleUI(getUI(), consoleSession));

      if (status == UserRequestStatus.OK) {
        // The SCI is refreshed only when the HSM reports OK.
        setSCI();

        message.append("Successfully generated and exported master key for ").append(configDialog.getRG7000ID());
        messageType = JOptionPane.INFORMATION_MESSAGE;
      } else if (status == UserRequestStatus.FAILED) {
        message.append("Failed to generate and export master key");
        messageType = JOptionPane.ERROR_MESSAGE;
      } else if (status == UserRequestStatus.USER_CANCELLED) {
        message.append("User cancelled");
        messageType = JOptionPane.INFORMATION_MESSAGE;
        displayStatusMessage = false;
      }
    } catch (HsmConsoleException x) {
      message.append("Failed to generate and export master key for ").append(configDialog.getRG7000ID()).append(": ").append(x.getMessage());
      messageType = JOptionPane.ERROR_MESSAGE;
    } finally {
      getUI().getLoggingWindow().addLogMessage(message.toString());
      if (displayStatusMessage)
        JOptionPane.showMessageDialog(getUI(), message.toString(), "Generate and Export key complete", messageType);
    }
  }

  /**
   * Shows the modal <code>ThalesConfigDialog</code> then closes down any existing Secure Crypto
   * connection and opens up a new one.
   *
   * @return <code>true</code> if <code>this</code> <code>KmProvider</code> is available for
   *         performing subsequent operations.
   */
  @Override
  public boolean configureProvider() {
    // The dialog is modal, so this blocks until it closes. A new session is opened only when the
    // dialog was actioned and returned an SCI, and setSCI is skipped if the COM port cannot be
    // opened.
    configDialog.setVisible(true);
    if (configDialog.wasActioned()) {
      GkmsHsm sci = configDialog.getSCI();
      if (sci != null) {
        try {
          setConsoleSession();
          setSCI(sci);
        } catch (ComPortException x) {
          log.warn("Could not connect to COM port", x);
          JOptionPane.showMessageDialog(getUI(), x.getMessage(), "Failed to connect to COM Port", JOptionPane.ERROR_MESSAGE);
        }
      }
    }

    // If the console session is available then this provider is 'available' for use.
    return consoleSession != null;
  }

  /**
   * Asks the <code>consoleSession</code> to close down any open Secure Crypto connection, and drops
   * it, so the provider is no longer available until a new session is opened.
   */
  @Override
  public void close() {
    if (consoleSession != null)
      consoleSession.close();
    consoleSession = null;
  }


  /**
   * Asks <code>consoleSession</code> for the master key check value. Will wait
   * at most <code>MASTER_KEY_WAIT_TIME</code> ms for an answer.

   * @return The key check value, or null if the key could not be obtained.
   */
  @Override
  public String getMasterKeyID() {
    // Returns null when there is no session or the HSM call fails; the failure is only written to
    // the logging window. The wait is at most 10000 ms.
    String id = null;
    try {
      if (consoleSession != null)
        id = consoleSession.getMasterKeyCheckValue(MASTER_KEY_WAIT_TIME);
    } catch (HsmConsoleException hcX) {
      getUI().getLoggingWindow().addLogMessage("Failed to get master key" + hcX);
    }
    return id;
  }

  /**
   * Returns an instance of the current <code>IHsmConsoleSession</code>
   * 
   * @return The current IHsmConsoleSession 
   */
  public IHsmConsoleSession getConsoleSession() {
    return consoleSession;
  }

  /**
   * Whether the HSM uses multiple authorised states
   *
   * @return <code>true</code> if there are multiple authorised states, <code>false</code> if not
   */
  protected abstract boolean isMultipleAuthStates();

  /**
   * Retrieves the current <code>KmProvider</code> and, if there is one, closes it down
   */
  private void closeCurrentConsoleSession() {
    // This closes whichever provider ProviderCommand currently holds, which need not be this
    // instance.
    KmProvider currentProvider = ProviderCommand.getProvider();
    if (currentProvider != null)
      currentProvider.close();
  }

  /**
  *  Will create a new <code>IHsmConsoleSession</code> for a <code>ThalesKmProvider</code> to use
  * from the settings of the <code>configDialog</code>
  * <p/>
  * @throws ComPortException If the connection cannot be made
  *
  */
  private void setConsoleSession() throws ComPortException {
    // get the current port
    String comPortNum = configDialog.getComPort();

    // close any current session
    closeCurrentConsoleSession();

    // errMsg doubles as the failure flag: each catch fills it, and a single throw after the block
    // reports it.
    String errMsg = null;
    SerialPort comPort = null;
    try {
      CommPortIdentifier cpi = CommPortIdentifier.getPortIdentifier(comPortNum);
      // The port is opened with the RG7000 ID as owner name and a 0 ms timeout, so a port held by
      // another owner fails at once with PortInUseException.
      comPort = (SerialPort) cpi.open(configDialog.getRG7000ID(), 0);
      comPort.setSerialPortParams(configDialog.getBaudRate(), configDialog.getDataBits(),
          configDialog.getStopBits(), configDialog.getParity());
      // Flow control is off; the baud rate, data bits, stop bits and parity all come from the
      // config dialog.
      comPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);

      // Create the Secure Crypto console session
      this.consoleSession = HsmConsoleSession.getInstance(configDialog.getHsmType(), comPort, getUI());
      // Registering this provider makes every HSM status change refresh the connection display
      // through statusChanged.
      consoleSession.addHSMStatusListener(this);
    } catch (NoSuchPortException x) {
      errMsg = "COM port does not exist: " + comPortNum;
      log.warn(errMsg, x);
    } catch (PortInUseException x) {
      errMsg = "COM port is in use: " + comPortNum;
      log.warn(errMsg, x);
    } catch (UnsupportedCommOperationException x) {
      errMsg = "Unsupported operation performed on " + comPortNum;
      log.warn(errMsg, x);
    } catch (TooManyListenersException x) {
      errMsg = "Too many listeners on " + comPortNum;
      log.warn(errMsg, x);
    } catch (IOException x) {
      errMsg = "I/O Exception when trying to open connection to " + comPortNum + " : " + x.getMessage();
      log.warn(errMsg, x);
    }

    if (errMsg != null) {
      // A port opened before the failure is released, so a later connect can open it again.
      if (comPort != null)
        comPort.close();
      getUI().getLoggingWindow().addLogMessage("Unable to connect : " + errMsg);
      throw new ComPortException(errMsg);
    }

  }

  @Override
  public void dispose() {
    // consoleSession is null when no session was opened, or it has been closed since.
    if (consoleSession != null)
      consoleSession.removeHSMStatusListener(this);
  }

  /**
   * Updates the GUI connection status with a description of the current console session.
   */
  @Override
  public synchronized void setConnectionStatus() {

    // Example result: ID(ip-port COM1 Secure-Authorised) - type name. Secure takes precedence over
    // Online/Offline, and an authorised session also selects Kms.AUTHORISED for the display.
    if (consoleSession != null) {
      StringBuffer connectionDescription = new StringBuffer(configDialog.getRG7000ID());
      connectionDescription.append("(").append(configDialog.getIPAddress()).append("-").append(configDialog.getPortNumber());

      connectionDescription.append(" ").append(configDialog.getComPort()).append(" ");

      if (consoleSession.isSecure())
        connectionDescription.append("Secure");
      else
        connectionDescription.append((consoleSession.isOnline()) ? "Online" : "Offline");

      if (consoleSession.isAuthorised())
        connectionDescription.append("-Authorised");

      connectionDescription.append(") - ").append(configDialog.getHsmType().getName());

      if (consoleSession.isAuthorised())
        getUI().setConnectionID(connectionDescription.toString(), Kms.AUTHORISED);
      else
        getUI().setConnectionID(connectionDescription.toString(), Kms.NOT_AUTHORISED);

    } else
      getUI().setSecureMode(Kms.NOT_CONNECTED);
  }

  @Override
  public String getExtraModuleName() {
    return "Thales Extras";
  }

  @Override
  public boolean isAuthorised() {
    return (consoleSession != null && consoleSession.isAuthorised());
  }

  @Override
  public int getNumComponents() {
    return NUM_COMPONENTS;
  }

  /**
   * Imports a component for multi-component symmetric key generation.
   *
   * @param componentNum the component number. Starts at 1 and ends at <code>getNumComponents()</code>.
   * @param keyData      the component key data.
   * @return the component Key Check Value as a hex string.
   * @throws KmsException if an error occurs encrypting the encoded key data.
   */
  @Override
  public String importMultiComponentSymmetricKey(KeyUsage[] keyUsage,
                                                RefinedKeyUsage rku, int componentNum,
                                                byte[] keyData) throws KmsException {

    String componentCV = null;

    // Validate the component
    if ((componentNum > 0) && (componentNum <= NUM_COMPONENTS)) {

      // Initialise working arrays if we're on the first component
      if (componentNum == 1) {
        // Component 1 must be imported first: it allocates the component array and fixes the key
        // usage, which later components ignore.
        this.zmkComponents = new String[NUM_COMPONENTS];
        this.multiCompUsage = keyUsage;
      }

      try {
        // Get the key data as text and encrypt it
        String clearKey = KmsUtilities.stripSpaces(KmsUtilities.convertBytes(keyData));

        ZMKComponent encryptedComp = consoleSession.encryptClearKeyComponent(clearKey, rku);
        zmkComponents[componentNum - 1] = encryptedComp.getEncryptedZMK();
        componentCV = convertKeyCV(encryptedComp.getkeyCV());

      } catch (HsmConsoleException x) {
        log.debug("Failed to import multi component symmetric key", x);
        throw new KmsException(x.getMessage());
      }
    }

    return componentCV;
  }

  /**
   * Aborts a multi-component import operation.
   */
  @Override
  public void abortMultiComponentImport() {
    // Clean out the import components
    zmkComponents = null;
    multiCompUsage = null;
  }

  /**
   * Simple utility to format a key check value as three space-separated lower case hex pairs
   *
   * @param longCV The <code>String</code> key check value
   * @return The correctly formatted key check value
   * @throws KmsException If the CV is less than 6 chars long
   */
  protected static String convertKeyCV(String longCV) throws KmsException {

    // Example: "AB CD EF 12" becomes "abcdef12" and then "ab cd ef"; only the first six digits are
    // kept.
    String cv = KmsUtilities.stripSpaces(longCV).toLowerCase();
    if (cv.length() < 6)
      throw new KmsException("Key Check Value is too short (expected 6 digits): " + cv);

    StringBuffer sb = new StringBuffer(8);
    sb.append(cv.substring(0, 2)).append(" ");
    sb.append(cv.substring(2, 4)).append(" ");
    sb.append(cv.substring(4, 6));

    return sb.toString();
  }

  @Override
  public void modifyKeyType(KeyTableItem kti) {
  }

  /**
   * Any HSM status event simply rebuilds the connection description.
   */
  public void statusChanged(HSMStatusEvent event) {
    setConnectionStatus();
  }

  @Override
  public boolean canLoadMasterKey() {
    return consoleSession != null;
  }

  @Override
  public boolean canImportMultosCAPublicKey() {
    return isAuthorised();
  }

  @Override
  public boolean canImportMultosHashModulus() {
    return isAuthorised();
  }

  @Override
  public AuthenticKey importMultosCAPublicKey(byte[] tkck_pk) throws KmsException {
    try {
      return getSCI().importMultosCAPublicKey(tkck_pk);
    } catch (SecureCryptoException x) {
      throw new KmsException(x.getMessage());
    }
  }

  @Override
  public AuthenticKey importMultosHashModulus(byte[] hashModulus) throws KmsException {
    try {
      return getSCI().importHashModulus(hashModulus);
    } catch (SecureCryptoException x) {
      throw new KmsException(x.getMessage());
    }
  }

  @Override
  public boolean canGenerateExportMasterKey() {
    return consoleSession != null;
  }

  @Override
  public boolean canShowClearKey() {
    return false;
  }

  @Override
  public byte[] showClearKey(KeyTableItem kti) throws SecureCryptoException {
    throw new UnsupportedOperationException("showClearKey not yet implemented");
  }

  @Override
  public String getProviderID() {

    StringBuffer connectionDescription = new StringBuffer(configDialog.getRG7000ID());

    connectionDescription.append("(").append(configDialog.getIPAddress()).append("-").append(configDialog.getPortNumber());
    connectionDescription.append(" ").append(configDialog.getComPort()).append(")");

    return connectionDescription.toString();
  }

  @Override
  public ProtectedKey importEncipheredKey(byte[] data, ProtectedKey key, String type) throws KmsException {
    try {
      ProtectedKey retVal;

      // Types are compared case-sensitively. Every failure, including the unknown-type
      // KmsException and a null type, is rewrapped with the "Cannot import enciphered key" prefix.
      if (type.equals(ZPK)) {
        retVal = getSCI().importEncipheredKeyZPK(data, key);
      } else if (type.equals(PVK)) {
        retVal = getSCI().importEncipheredKeyPVK(data, key);
      } else {
        throw new KmsException("RG7000 GKMS specific importEncipheredKey handles only ZPK and PVK");
      }
      return retVal;
    } catch (Throwable x) {
      throw new KmsException("Cannot import enciphered key - " + x);
    }
  }

  @Override
  public final String[] getImportEncipheredKeyTypes() {
    // Only ZPK is offered here, although importEncipheredKey also accepts PVK.
    return new String[]{ZPK};
  }

  @Override
  public ImportedKey formSymmetricKeyFromEncryptedComponents(RefinedKeyUsage rku) throws KmsException {
    // Uses the components and usage stored by importMultiComponentSymmetricKey. Before component 1
    // is imported, or after abortMultiComponentImport, both are null.
    return formSymmetricKeyFromEncryptedComponents(zmkComponents, multiCompUsage, rku);
  }

  /**
   * Forms a symmetric key from the encrypted components, in the way specific to the HSM type.
   * @param encryptedComponents the encrypted key components
   * @param keyUsage the key usage of the components
   * @param rku the refined key usage
   * @return the imported key
   * @throws KmsException if the key cannot be formed
   */
  protected abstract ImportedKey formSymmetricKeyFromEncryptedComponents(
      String[] encryptedComponents, KeyUsage[] keyUsage, RefinedKeyUsage rku) throws KmsException;

  /**
   * Get LMK Key Check Value
   */
  protected String getLMKCheckValue() throws KmsException {
    String mkId;
    try {
      mkId = getSCI().getLMKCheckValue();
    } catch (SecureCryptoException x) {
      log.warn("Failed to get HSM LMK check value", x);
      throw new KmsException("Failed to get HSM LMK check value: " + x.getMessage());
    }
    return mkId;
  }

  // Generates each key component, saves its clear value and check value to files, and returns the encrypted components
  protected String[] generateAndSaveClearKeyComponents(String keyName, RefinedKeyUsage rku, int keySize) throws IOException, HsmConsoleException {
    // For each component the HSM generates it, the user chooses where to save it, and two files
    // are written: COMP<n> with the clear component and COMP<n>CV with the first six check-value
    // digits. Only the encrypted components are returned.
    String[] encryptedComponents = new String[getNumComponents()];

    for (int f = 0; f < getNumComponents(); f++) {
      ZMKComponent zmkComponent = consoleSession.generateKeyComponent(rku, keySize);

      JOptionPane.showMessageDialog(getUI(), "Please specify where you wish to save component " + (f + 1),
          "Exporting component " + (f + 1), JOptionPane.INFORMATION_MESSAGE);

      String keyData = KmsUtilities.stripSpaces(zmkComponent.getClearZMK());
      KmsUtilities.writeBytes(KmsFileName.toString(null, keyName, "COMP" + (f + 1)),
          KmsUtilities.convertASCIIBytesToBinary(keyData),
          "Save Transport Key Component " + (f + 1));

      keyData = KmsUtilities.stripSpaces(zmkComponent.getkeyCV());

      // substring(0, 6) needs at least six characters once spaces are stripped; a shorter check
      // value throws StringIndexOutOfBoundsException.
      KmsUtilities.writeBytes(KmsFileName.toString(null, keyName, "COMP" + (f + 1) + "CV"),
          KmsUtilities.convertASCIIBytesToBinary(keyData.substring(0, 6)),
          null);

      // Keep the encrypted component
      encryptedComponents[f] = zmkComponent.getEncryptedZMK();
    }

    return encryptedComponents;
  }

  /**
   * Exception for COM port issues
   */
  private class ComPortException extends Exception {
    private ComPortException(String message) {
      super(message);
    }
  }
}
