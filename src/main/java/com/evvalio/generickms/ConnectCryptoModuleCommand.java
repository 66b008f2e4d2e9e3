/*
 * Command that loads a KmProvider implementation by class name and, when executed, connects it to
 * the KMS. The constructor builds the provider by reflection and turns any loading failure into a
 * KmsException. execute asks the provider to configure itself. Only when configuration succeeds
 * does it install the provider as the current one and log the connection, and the wait cursor
 * shows for the whole attempt.
 */
package com.evvalio.generickms;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class ConnectCryptoModuleCommand extends ProviderCommand {
    private static final Logger log = Logger.getLogger(ConnectCryptoModuleCommand.class);

    private final KmProvider provider;
    private final String friendlyProviderName;

    @SuppressWarnings("unchecked")
    public ConnectCryptoModuleCommand(Kms parent, String friendlyProviderName, String providerClassName, Map<String, String> params) throws KmsException {
        super(parent);
        
        this.friendlyProviderName = friendlyProviderName;
        try {
            log.debug("Using reflection to create a new instance of: " + providerClassName);
            Class providerClass = Class.forName(providerClassName);
            
            // The provider class must declare a public constructor taking exactly (Kms, Map),
            // because getConstructor finds no other.
            Class[] paramTypes = {Kms.class, Map.class};
            Constructor providerConstructor = providerClass.getConstructor(paramTypes);


            provider = (KmProvider) providerConstructor.newInstance(new Object[]{parent, params});
        }
        catch (InvocationTargetException x) {
            log.warn("Error during ConnectCryptoModuleCommand", x);
            // Reports the exception thrown inside the provider's constructor rather than its
            // reflective wrapper.
            throw new KmsException(x.getTargetException().getMessage());
        }
        catch (Throwable x) {
            log.warn("Cannot load crypto module", x);
            throw new KmsException("Cannot load crypto module - " + x.getMessage());
        }
    }

    @Override
    public String getDisplayName() {
        return friendlyProviderName;
    }

    @Override
    public boolean canExecute() {
        return true;
    }

    @Override
    public void execute() {
        Kms parent = getParent();
        StringBuffer message = new StringBuffer(500);
        try {
            parent.setWaitCursorOn(parent, true);
            // A false result keeps the previous provider in place and logs nothing.
            if (provider.configureProvider()) {
                setProvider(provider);
                message.append("Connect to ").append(friendlyProviderName).append(" ").append(provider.getProviderID());
                parent.getLoggingWindow().addLogMessage(message.toString());
            }
        }
        catch (KmsException x) {
            message.append("Failed to connect to ").append(friendlyProviderName).append(" ").append(x.getMessage());
            String msg = message.toString();
            log.warn(msg);
            parent.getLoggingWindow().addLogMessage(msg);
            JOptionPane.showMessageDialog(parent, msg, "Connection failed", JOptionPane.ERROR_MESSAGE);
        }
        finally {
            // The cursor is reset whether configuration succeeded, returned false or threw.
            parent.setWaitCursorOn(parent, false);

        }
        parent.repaint();
    }
}
