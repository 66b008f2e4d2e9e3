/*
 * Transport key given whole: a keyCV plus a ProtectedKey, both fixed at construction.
 */
package com.evvalio.generickms;

import com.evvalio.securecrypto.ProtectedKey;

public class TransportKeyWholeData extends TransportKeyData
{
    private ProtectedKey pKey;

    public TransportKeyWholeData(String keyCV, ProtectedKey pKey)
    {
        super(keyCV);
        this.pKey = pKey;
    }

    public ProtectedKey getWholeTransportKey()
    {
        return pKey;
    }
}
