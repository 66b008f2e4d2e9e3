/*
 * Provides the shared behaviour of modal dialogs that build a PKCS#10 certificate request from a
 * key pair held in the key table. A subclass calls generatePKCS10Cert with the public and private
 * key items. The two check methods cast each item's key to the type it needs, and the three
 * subject text fields supply country, organization and common name. saveCertificate then writes
 * the result to a file named from the public key's name. Closing the window by its frame control
 * runs the same closeDialog used for explicit closing, which hides, disposes and repaints the
 * owning Kms frame.
 */
package com.evvalio.generickms;

import com.evvalio.generickms.certificates.KeyCertificate;
import com.evvalio.generickms.certificates.Pkcs10Certificate;
import com.evvalio.hsmconsole.UserRequestStatus;
import com.evvalio.securecrypto.AuthenticKey;
import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.SecureCryptoException;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

/**
 * Base class for HSM9000 specific functions.
 */
@SuppressWarnings("serial")
public abstract class Hsm9000PrepareCertRequestDlgBase extends JDialog {
    private static final Logger log = Logger
            .getLogger(Hsm9000PrepareCertRequestDlgBase.class);

    /**
     * Reference to parent.
     */
    protected final Kms parent;

    /**
     * The hsm.
     */
    protected final GkmsHsm sci;

    protected final JTextField countryNameTextField;

    protected final JTextField organizationNameTextField;

    protected final JTextField commonNameTextField;

    /**
     * The dialog is modal and owned by the Kms frame, so input to that frame is blocked until
     * closeDialog runs. The three subject fields are created here, but this class adds them to no
     * container; it only reads their text when generating a request.
     */
    protected Hsm9000PrepareCertRequestDlgBase(Kms frame, GkmsHsm sci) {
        super(frame, "Create certificate request", true);
        parent = frame;
        this.sci = sci;
        try {
            // ensures clean up
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent evt) {
                    closeDialog();
                }
            });
        } catch (Exception x) {
            log.warn("Failed to construct", x);
        }
        countryNameTextField = new JTextField();
        organizationNameTextField = new JTextField();
        commonNameTextField = new JTextField();
    }

    /**
     * close the dialog
     */
    protected void closeDialog() {
        setVisible(false);
        dispose();
        parent.repaint();
    }

    /**
     * Both key checks run before the certificate is built, so a mismatched item throws
     * SecureCryptoException and nothing is saved. The subject values are taken exactly as
     * currently typed, including empty strings, and the file name comes from the public key item
     * only.
     */
    protected void generatePKCS10Cert(KeyTableItem publicKeyItem, KeyTableItem privateKeyItem)
            throws SecureCryptoException {
        log.trace("enter: generatePKCS10Cert(KeyTableItem publicKeyItem, KeyTableItem privateKeyItem)");
        AuthenticKey publicKey = checkAuthenticKey(publicKeyItem);
        ProtectedKey privateKey = checkProtectedKey(privateKeyItem);
        String keyName = publicKeyItem.getKeyName();
        KeyCertificate cert = new Pkcs10Certificate(publicKey, privateKey,
                countryNameTextField.getText(),
                organizationNameTextField.getText(),
                commonNameTextField.getText(), sci);
        saveCertificate(cert, keyName);
        log.trace("exit: generatePKCS10Cert(KeyTableItem publicKeyItem, KeyTableItem privateKeyItem)");
    }

    /**
     * Derives the file name from the key's file id with the type "PUBKEY". Only a status of OK
     * logs and shows the success message; any other status returns without a message. An
     * IOException from the save is logged and rethrown wrapped in SecureCryptoException, so
     * callers handle a single exception type.
     */
    protected void saveCertificate(KeyCertificate certificate, String keyName) throws SecureCryptoException {
        try {
            String certFileName = KmsFileName
                    .noTypeToString(KmsFileName.getFileId(keyName), "PUBKEY");
            UserRequestStatus status = certificate
                    .saveCertificate(certFileName);
            if (status == UserRequestStatus.OK) {
                String msg = "Successfully stored certified key "
                        + certFileName + " as "
                        + certificate.getCertificateType();
                parent.getLoggingWindow().addLogMessage(msg);
                log.debug(msg);
                JOptionPane.showMessageDialog(this, msg,
                        "Stored certified key",
                        JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (IOException x) {
            log.warn("Failed to save certificate", x);
            throw new SecureCryptoException("Failed to save certificate", x);
        }
    }


    /**
     * Returns the item's key cast to AuthenticKey. A null key fails the instanceof test and so
     * throws just like a key of the wrong type.
     */
    protected static AuthenticKey checkAuthenticKey(KeyTableItem keyTableItem)
            throws SecureCryptoException {
        Key key = keyTableItem.getKey();
        if (key instanceof AuthenticKey)
            return (AuthenticKey) key;
        throw new SecureCryptoException("Key is not an Authentic Key");
    }


    /**
     * Same rule as checkAuthenticKey, but for ProtectedKey, the type required for the private half
     * of the pair.
     */
    protected static ProtectedKey checkProtectedKey(KeyTableItem keyTableItem)
            throws SecureCryptoException {
        Key key = keyTableItem.getKey();
        if (key instanceof ProtectedKey)
            return (ProtectedKey) key;
        throw new SecureCryptoException("Key is not a ProtectedKey Key");
    }

}
