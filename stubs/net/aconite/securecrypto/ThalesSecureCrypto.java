/*
 * Stand-in for the outside HSM host-command library (net.aconite.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package net.aconite.securecrypto;

import com.evvalio.securecrypto.SecureCrypto;
import com.evvalio.securecrypto.SecureCryptoException;

/**
 * Host-command access to a Thales HSM.
 */
public abstract class ThalesSecureCrypto implements SecureCrypto {
    /** The check value of the LMK: eight zero bytes enciphered under it, 16 upper-case hex digits. */
    public abstract String getLMKCheckValue() throws SecureCryptoException;
}
