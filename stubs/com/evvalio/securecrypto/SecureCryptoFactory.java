/*
 * Stand-in for the outside HSM host-command library (com.evvalio.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package com.evvalio.securecrypto;

import net.aconite.securecrypto.PS9000SecureCrypto;

/**
 * Connects to a security module. The stand-in HSM is reached only on this machine.
 */
public class SecureCryptoFactory {
    public static SecureCrypto getSecureCrypto(HsmConnectionParams params, boolean thales) throws SecureCryptoException {
        String host = params.host;
        if (host != null && !host.equals("localhost") && !host.startsWith("127.") && !host.equals("::1")) {
            throw new SecureCryptoException("Cannot connect to HSM at " + host + ":" + params.port);
        }
        if ("PS9000".equals(params.typeCode)) {
            return new PS9000SecureCrypto(params);
        }
        if (host == null || "RG7000".equals(params.typeCode) || "CM250".equals(params.typeCode)
                || "RG8000".equals(params.typeCode)) {
            return new RG7000SecureCrypto(params, "RG7000");
        }
        throw new SecureCryptoException("Unknown HSM type " + params.typeCode);
    }
}
