/*
 * Generates one or more asymmetric issuer key pairs with certificate requests for Visa, MasterCard
 * or Amex, from values entered in the export dialog. execute disables the dialog and moves the
 * work to a new thread. There executeGen validates the inputs, asks the secure crypto interface
 * for one certificate request per key, and stores both keys through addToKeyTable. Only when both
 * keys were stored does writeCertToFile save the self-signed certificate and hash. After each key
 * the issue number is advanced in the dialog; the dialog closes on success or cancel, stays open
 * on error, and is re-enabled in every case.
 */
package com.evvalio.generickms;

import com.evvalio.common.utilities.ByteArrayUtilities;
import com.evvalio.securecrypto.CardScheme;
import com.evvalio.securecrypto.HashAlgorithm;
import com.evvalio.securecrypto.IssuerCertRequest;
import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.KeyUsage;
import com.evvalio.securecrypto.PrimeStrength;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.SecureCryptoModuleException;
import com.evvalio.securecrypto.SignatureAlgorithm;
import com.evvalio.securecrypto.Usage;

import java.io.IOException;
import java.math.BigInteger;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

import net.aconite.securecrypto.PS9000AuthenticKey;
import net.aconite.securecrypto.PS9000ProtectedKey;

import org.apache.log4j.Logger;

public class Hsm9000GenerateExportAsymmetricKeyActionCommand extends ProviderCommand
{
    private static final Logger log = Logger
        .getLogger(Hsm9000GenerateExportAsymmetricKeyActionCommand.class);

    private final Hsm9000GenerateExportAsymmetricKeyDlg gskDlg;

    public Hsm9000GenerateExportAsymmetricKeyActionCommand(Kms kms,
        Hsm9000GenerateExportAsymmetricKeyDlg gskDlg)
    {
        super(kms);
        this.gskDlg = gskDlg;
    }

    public String getDisplayName()
    {
        return "Generate";
    }

    public boolean canExecute()
    {
        // The Generate button is usable only while the dialog reports its inputs complete.
        return gskDlg.isComplete();
    }

    public void execute()
    {
        // Generation runs on its own thread so the progress monitor can update. The dialog takes
        // no input until the thread ends, so nothing the user does races with it.
        gskDlg.setEnabled(false);
        new Thread(new Runnable()
        {
            public void run()
            {
                executeGen();
            }
        }).start();
    }

    private void executeGen()
    {
        ProgressMonitor asymKeyMon = null;
        try
        {
            // All dialog values are read before any validation, so a bad exponent or issue number
            // is reported only after these reads.
            int numKeys = gskDlg.getNumberOfKeys();
            long pubExp = gskDlg.getPublicExponent();
            // The exponent is passed to the request as bytes, made via BigInteger from the long
            // value.
            byte[] publicExponent = KmsUtilities
                .bigIntegerToByte(new BigInteger(Long.toString(pubExp)));
            int modulusLen = gskDlg.getKeyLength();
            String iin = gskDlg.getIIN();

            String expiryDateMMYY = gskDlg.getExpiryDate();
            byte[] expiryDateMMYYBcd = ByteArrayUtilities
                .byteify_nospaces(expiryDateMMYY);

            // Visa is tested first, then MChip, then Amex; if none is selected nothing is
            // generated and the user sees only the internal-error message.
            CardScheme cardScheme;
            if (gskDlg.isVisa())
                cardScheme = CardScheme.VSDC;
            else if (gskDlg.isMChip())
                cardScheme = CardScheme.MasterCard;
            else if (gskDlg.isAmex())
                cardScheme = CardScheme.AmericanExpress;
            else
            {
                log.error("Scheme is not Visa, MChip nor Amex");
                throw new SecureCryptoException("Internal error - see logs");
            }

            if ((pubExp != 3) && (pubExp != 65537))
            {
                throw new SecureCryptoException(
                    "The Public Exponent must be either 3 or 65537");
            }

            int startIssueNumber;
            try
            {
                // The issue number must parse as an integer; it is the start value that is
                // incremented once per generated key.
                startIssueNumber = Integer.parseInt(gskDlg.getIssueNumber());
            }
            catch (NumberFormatException x)
            {
                throw new SecureCryptoException("Issuer number is not numeric");
            }

            // One key runs without a progress monitor; more than one gets a monitor ranging from 0
            // to numKeys, set to pop up almost at once.
            if (numKeys < 1)
            {
                throw new SecureCryptoException(
                    "Number of keys must be at least 1");
            }
            else if (numKeys > 1)
            {
                asymKeyMon = new ProgressMonitor(gskDlg,
                    "Generating asymmetric keys", "", 0, numKeys);
                asymKeyMon.setMillisToDecideToPopup(1);
                asymKeyMon.setProgress(0);
            }

            // The check value is stored with each generated key to record which master key
            // protects it.
            String mkIdStr = getSCI().getLMKCheckValue();
            // One usage, built from the dialog's algorithm, is shared by the public and private
            // key of every pair.
            KeyUsage keyUsage = new KeyUsage(gskDlg.getKeyAlgorithm(),
                Usage.BDK);

            int numGenerated = 0;
            // With one key the loop runs once and cannot be cancelled; with several it stops when
            // all are done or the monitor is cancelled, so a cancel leaves the keys made so far in
            // place.
            while (numGenerated < numKeys
                && (numKeys == 1 || (asymKeyMon != null && !asymKeyMon
                    .isCanceled())))
            {
                String serviceIdOrCertSerialNumHex;
                String trackingNumberOrIssuerPublicKeyIndexHex;

                // MasterCard requests take the certificate serial number and issuer public key
                // file index; the other schemes take service ID and tracking number in the same
                // argument slots.
                if (cardScheme == CardScheme.MasterCard)
                {
                    serviceIdOrCertSerialNumHex = gskDlg
                        .getCertificateSerialNumber();
                    trackingNumberOrIssuerPublicKeyIndexHex = gskDlg
                        .getIssuerPublicKeyFileIndex();
                }
                else
                {
                    serviceIdOrCertSerialNumHex = gskDlg.getServiceID();
                    trackingNumberOrIssuerPublicKeyIndexHex = gskDlg
                        .getTrackingNumber();
                }

                byte[] serviceIdOrCertSerialNumBcd = ByteArrayUtilities
                    .byteify(serviceIdOrCertSerialNumHex);
                byte[] trackingNumberOrIssuerPublicKeyIndexBcd = ByteArrayUtilities
                    .byteify(trackingNumberOrIssuerPublicKeyIndexHex);

                IssuerCertRequest certReq = getSCI()
                    .generateIssuerCertRequest(modulusLen, publicExponent,
                        cardScheme, HashAlgorithm.SHA1,
                        SignatureAlgorithm.EmvRSA, iin, expiryDateMMYYBcd,
                        serviceIdOrCertSerialNumBcd,
                        trackingNumberOrIssuerPublicKeyIndexBcd,
                        PrimeStrength.STRONG);

                byte[] publicKeyBytes = certReq.getPublicKey();
                byte[] privateKeyBytes = certReq.getPrivateKey();
                byte[] hash = certReq.getHashValue();
                byte[] mac = certReq.getMac();
                byte[] certificate = certReq
                    .getSelfSignedIssuerPublicKeyCertificate();

                // The certificate is written only if both the public and private keys were added
                // to the repository.
                boolean added = addToKeyTable(publicKeyBytes, privateKeyBytes,
                    modulusLen, mac, keyUsage, mkIdStr);
                if (added)
                {
                    writeCertToFile(cardScheme, certificate, hash);
                }

                // Advanced on every pass whether or not the keys were added; for example, a start
                // of 5 with 3 keys leaves 8 in the dialog.
                gskDlg.setIssueNumber(Integer.toString(++startIssueNumber));

                if (asymKeyMon != null)
                {
                    // Progress counts finished keys, so with 3 keys it goes 1, 2, 3.
                    asymKeyMon.setProgress(numGenerated + 1);
                }
                ++numGenerated;
            }

            if (asymKeyMon != null && asymKeyMon.isCanceled())
            {
                getParent().getLoggingWindow().addLogMessage(
                    "Creating Asymmetric Keys cancelled by user.");
            }

            // Reached on success and after a cancel; errors skip it and leave the dialog open for
            // another attempt.
            closeDlg();
        }
        catch (SecureCryptoModuleException x)
        {
            log.warn("Failed to generate asymmetric key", x);
            JOptionPane.showMessageDialog(gskDlg, x.getMessage(),
                "Asymmetric key generation failed (Module restriction)",
                JOptionPane.ERROR_MESSAGE);
        }
        catch (SecureCryptoException x)
        {
            log.warn("Failed to generate asymmetric key", x);
            JOptionPane.showMessageDialog(gskDlg, x.getMessage(),
                "Asymmetric key generation failed", JOptionPane.ERROR_MESSAGE);
        }
        catch (IOException x)
        {
            log.warn("Failed to write certificate to file", x);
            JOptionPane.showMessageDialog(gskDlg,
                "Failed to write certificate to file: " + x.getMessage(),
                "File write failed", JOptionPane.ERROR_MESSAGE);
        }
        finally
        {
            // Closes a monitor left open by a failure partway, and gives the dialog back its input.
            if (asymKeyMon != null)
            {
                asymKeyMon.close();
            }
            gskDlg.setEnabled(true);
        }
    }

    private boolean addToKeyTable(byte[] publicKeyBytes,
        byte[] privateKeyBytes, int modulusLen, byte[] mac, KeyUsage ku,
        String mkIdStr) throws SecureCryptoException
    {
        // The public key keeps the MAC returned with the request; the private key is built from
        // the protected bytes alone.
        Key publicKey = new PS9000AuthenticKey(modulusLen, ku, mkIdStr,
            publicKeyBytes, mac);
        Key privateKey = new PS9000ProtectedKey(modulusLen, ku, mkIdStr,
            privateKeyBytes);

        String keyName = gskDlg.getPublicKeyName();
        KeyTableItem kti = new KeyTableItem(publicKey, keyName, "Public Key");

        // The private key is added only after the public key was added; a public entry already
        // added stays in place when the private add then returns false.
        boolean added = getKeyRepository().addKeyTableItem(kti, "N/A");
        if (added)
        {
            getParent().getLoggingWindow().addLogMessage(
                "Created asymmetric public key " + keyName);

            keyName = gskDlg.getPrivateKeyName();
            kti = new KeyTableItem(privateKey, keyName, "Private Key");

            added = getKeyRepository().addKeyTableItem(kti, "N/A");
            if (added)
            {
                getParent().getLoggingWindow().addLogMessage(
                    "Created asymmetric secret key " + keyName);
            }
        }
        return added;
    }

    private void writeCertToFile(CardScheme cardScheme, byte[] certificate,
        byte[] hash) throws IOException
    {
        log.info("Self-signed Issuer Public Key = "
            + ByteArrayUtilities.stringify_nospaces(certificate) + " length = "
            + certificate.length);

        // The three scheme checks are independent ifs, but only the one branch matching the scheme
        // writes files.
        if (cardScheme == CardScheme.VSDC)
        {
            // For example, a tracking number of 0001 gives CC0001.INP for the certificate and
            // CC0001.HASH for the hash as uppercase text.
            String filename = "CC" + gskDlg.getTrackingNumber();
            KmsUtilities.writeBytes(filename + ".INP", certificate,
                "Save VSDC Certificate and Hash");
            String hashStr = KmsUtilities.convertBytes(hash, false, false)
                .toUpperCase();
            KmsUtilities
                .writeBytes(filename + ".HASH", hashStr.getBytes(), null);
            getParent().getLoggingWindow().addLogMessage(
                "Sucessfully stored certified key as VSDC");
        }
        if (cardScheme == CardScheme.MasterCard)
        {
            String issPKFileIndexHex = gskDlg.getIssuerPublicKeyFileIndex();
            // MChip names use the issuer public key file index, and the hash is written as raw
            // bytes rather than as text.
            String fileName = "01" + issPKFileIndexHex + ".sip";
            KmsUtilities.writeBytes(fileName, certificate,
                "Save MChip Certificate and Hash");
            fileName = "01" + issPKFileIndexHex + ".hip";
            KmsUtilities.writeBytes(fileName, hash, null);
            getParent().getLoggingWindow().addLogMessage(
                "Sucessfully stored certified key as MChip");
        }
        if (cardScheme == CardScheme.AmericanExpress)
        {
            String filename = "Amex-" + gskDlg.getTrackingNumber();
            KmsUtilities.writeBytes(filename + ".INP", certificate,
                "Save Amex Certificate and Hash");
            String hashStr = KmsUtilities.convertBytes(hash, false, false)
                .toUpperCase();
            KmsUtilities
                .writeBytes(filename + ".HASH", hashStr.getBytes(), null);
            getParent().getLoggingWindow().addLogMessage(
                "Sucessfully stored certified key as Amex");
        }
    }

    /**
     * Hides and disposes the dialog, then repaints the parent so the main window reflects the new
     * keys.
     */
    private void closeDlg()
    {
        gskDlg.setVisible(false);
        gskDlg.dispose();
        getParent().repaint();
    }
}
