/*
 * Stand-in for the outside HSM host-command library (net.aconite.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package net.aconite.securecrypto;

import com.evvalio.securecrypto.HsmConnectionParams;
import com.evvalio.securecrypto.RG7000SecureCrypto;

/**
 * Host-command access to a PS9000: keys in PS9000 form (Thales key notation, key type codes),
 * keys exported and imported under a ZMK as Thales key text.
 */
public class PS9000SecureCrypto extends RG7000SecureCrypto {
    public PS9000SecureCrypto(HsmConnectionParams params) {
        super(params, "PS9000");
    }
}
