/*
 * Command behind the Save button: it writes the dialog's settings as a properties file named after
 * the profile ID and asks before replacing an existing file. A new file's ID is added to the
 * dialog's ID combo. Whatever the outcome, the message goes both to the main logging window and to
 * a message box.
 */
package com.evvalio.generickms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JOptionPane;

public class ThalesSaveConfigCommand extends Command
{
    private final ThalesConfigDialog cfgDialog;

    public ThalesSaveConfigCommand(Kms kms, ThalesConfigDialog cfgDialog)
    {
        super(kms);
        this.cfgDialog = cfgDialog;
    }

    @Override
    public void execute()
    {
        String message = null;
        int messageType = JOptionPane.INFORMATION_MESSAGE;

        // Resolved against the working directory: ID "lab" with extension ".XCfg" gives
        // "lab.XCfg".
        String configFileName = cfgDialog.getRG7000ID() + cfgDialog.getConfigFileExtension();

        try
        {
            File configFile = new File(configFileName);

            boolean overWrite = true;
            // Recorded before writing, because afterwards the file always exists and the combo
            // update below depends on whether it was new.
            boolean profileExists = configFile.exists();

            if (profileExists)
            {
                overWrite = JOptionPane.showConfirmDialog(cfgDialog, "Overwrite existing file?", "File already exists",
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
            }

            if (overWrite)
            {
                FileOutputStream fos = new FileOutputStream(configFile);
                try
                {
                    Properties prop = cfgDialog.toProperties();
                    prop.store(fos, "Connection Config");
                }
                finally
                {
                    fos.close();
                }
                // Only new profiles are added, so an overwritten profile is not listed twice.
                if (!profileExists)
                {
                    cfgDialog.addConfigFile(cfgDialog.getRG7000ID());
                }
                message = "Successfully saved Thales configuration ";
            }
            else
            {
                message = "Save Thales configuration cancelled by user";
            }
        }
        catch (IOException x)
        {
            message = "Failed to save Thales configuration " + x.getMessage();
            messageType = JOptionPane.ERROR_MESSAGE;
        }
        finally
        {

            // Runs after success, refusal and I/O failure alike; each path sets the message before
            // reaching here.
            getParent().getLoggingWindow().addLogMessage(message);

            JOptionPane.showMessageDialog(cfgDialog, message, "Thales Configuration save", messageType);
        }
    }

    @Override
    public String getDisplayName()
    {
        return "Save";
    }

    @Override
    public boolean canExecute()
    {
        return cfgDialog.isComplete();
    }

}
