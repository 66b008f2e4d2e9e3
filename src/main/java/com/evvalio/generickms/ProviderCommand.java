package com.evvalio.generickms;

import org.apache.log4j.Logger;

/**
 * Base for commands that act through the crypto-module provider; holds the one provider currently
 * connected, shared by every command.
 */
public abstract class ProviderCommand extends Command {
    private static final Logger log = Logger.getLogger(ProviderCommand.class);

    private static KmProvider provider;

    public ProviderCommand(Kms parent) {
        super(parent);
    }

    /**
     * Null until a provider has been connected.
     */
    public static KmProvider getProvider() {
        return provider;
    }

    /**
     * Makes the provider current and switches the window to it: its menu bar, its extra menu and
     * exit commands (built after the switch, as they read the current provider), and its status.
     */
    protected void setProvider(KmProvider newProvider) {
        if (provider != null && provider != newProvider) {
            try {
                provider.dispose();
            } catch (RuntimeException x) {
                log.warn("Cannot dispose of the previous provider", x);
            }
        }
        provider = newProvider;
        getParent().changeMenu(newProvider);
        getParent().addCryptoModuleCommands(newProvider.getExtraModuleName(), newProvider.getExtraModuleCommands(), newProvider.getExitCommands());
        newProvider.setConnectionStatus();
    }

    /**
     * Null when there is no provider.
     */
    protected GkmsHsm getSCI() {
        return provider == null ? null : provider.getSCI();
    }

    /**
     * By default a command can run once a provider is connected.
     */
    public boolean canExecute() {
        return provider != null;
    }
}
