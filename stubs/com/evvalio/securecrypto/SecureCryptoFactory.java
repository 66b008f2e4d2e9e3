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
    /**
     * @return a PS9000SecureCrypto for the PS9000 type code, else an RG7000SecureCrypto (RG7000, CM250, RG8000)
     * @param option passed as true by GKMS; not used by the stand-in
     */
    public static SecureCrypto getSecureCrypto(HsmConnectionParams params, boolean option)
            throws SecureCryptoException {
        String host = params.host;
        if (host != null && !host.equals("localhost") && !host.startsWith("127.") && !host.equals("::1")) {
            throw new SecureCryptoException("Cannot connect to HSM at " + host + ":" + params.port);
        }
        return "PS9000".equals(params.typeCode) ? new PS9000SecureCrypto(params)
                : new RG7000SecureCrypto(params, "RG7000");
    }
}
