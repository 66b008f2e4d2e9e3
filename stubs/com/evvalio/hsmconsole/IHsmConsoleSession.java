/*
 * Stand-in for the Thales HSM console library (com.evvalio.hsmconsole).
 */
package com.evvalio.hsmconsole;

import java.io.IOException;

import com.evvalio.securecrypto.RefinedKeyUsage;

/**
 * A console session on an HSM: master keys, authorised state, key components and status.
 */
public interface IHsmConsoleSession {
    void addHSMStatusListener(HsmStatusChangeListener listener);

    void removeHSMStatusListener(HsmStatusChangeListener listener);

    /** The status bits of HSMStatusEvent. */
    int getHsmStatus();

    boolean isOnline();

    boolean isSecure();

    boolean isAuthorised();

    void enterAuthorisedState(HsmConsoleUserInteraction ui) throws HsmConsoleException;

    void cancelAuthorisedState() throws HsmConsoleException;

    void loadLMK(HsmConsoleUserInteraction ui) throws HsmConsoleException;

    void loadOldLMK(HsmConsoleUserInteraction ui) throws HsmConsoleException;

    void eraseOldLMK(HsmConsoleUserInteraction ui) throws HsmConsoleException;

    UserRequestStatus generateExportLMK(HsmConsoleUserInteraction ui) throws HsmConsoleException;

    String getMasterKeyCheckValue(long waitMillis) throws HsmConsoleException;

    ZMKComponent generateKeyComponent(RefinedKeyUsage rku, int keyLengthInBits) throws HsmConsoleException;

    ZMKComponent encryptClearKeyComponent(String clearComponent, RefinedKeyUsage rku) throws HsmConsoleException;

    EncryptedZMK formZMKfromEncryptedComponents(String label, String[] encryptedComponents)
            throws HsmConsoleException, IOException;

    /** Ends the session and releases its serial port. */
    void close();
}
