/*
 * Command behind the dialog's Connect button: it builds HsmConnectionParams from the dialog's IP
 * address, port and HSM type code, creates a GkmsHsm with them and hands it back to the dialog. It
 * can execute only while the dialog reports complete. A SecureCryptoException from creating either
 * object is logged and shown to the user instead of being thrown.
 */
package com.evvalio.generickms;

import com.evvalio.securecrypto.HsmConnectionParams;
import com.evvalio.securecrypto.SecureCryptoException;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class ThalesConnectCommand extends Command
{
    private static final Logger log = Logger.getLogger(ThalesConnectCommand.class);

    private ThalesConfigDialog cfgDialog;

    public ThalesConnectCommand(Kms kms, ThalesConfigDialog cfgDialog)
    {
        super(kms);
        this.cfgDialog = cfgDialog;
    }

    @Override
    public void execute()
    {
        try
        {
            HsmConnectionParams connectionParams = new HsmConnectionParams(cfgDialog.getIPAddress(), cfgDialog.getPortNumber(), 
                cfgDialog.getHsmType().getTypeCode());

            GkmsHsm hsm =  new GkmsHsm(connectionParams);

            cfgDialog.setSCI(hsm);
            // Reached only when the GkmsHsm was created, so after a failure the dialog stays open
            // for another try.
            cfgDialog.hide(true);
        }
        catch (SecureCryptoException x)
        {
            String errMsg = "Failed to connect to Thales HSM: " + x.getMessage();
            log.warn(errMsg, x);
            JOptionPane.showMessageDialog(cfgDialog, errMsg, "Failed to connect", JOptionPane.ERROR_MESSAGE);
            // The same message also goes to the main logging window, so it remains after the box
            // is closed.
            getParent().getLoggingWindow().addLogMessage(errMsg);
        }
    }

    @Override
    public String getDisplayName()
    {
        return "Connect";
    }

    @Override
    public boolean canExecute()
    {
        return cfgDialog.isComplete();
    }

}
