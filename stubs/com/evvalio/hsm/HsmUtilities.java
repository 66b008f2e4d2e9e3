/*
 * Stand-in for the outside HSM helper library (com.evvalio.hsm), which no registry serves: only
 * the member GKMS calls.
 */
package com.evvalio.hsm;

import com.evvalio.common.utilities.ByteArrayUtilities;

/**
 * Hex formatting of HSM data.
 */
public class HsmUtilities {
    /**
     * Upper-case hex with no spaces, e.g. "0A1B2C3D".
     */
    public static String stringify_nospaces(byte[] data) {
        return ByteArrayUtilities.stringify_nospaces(data);
    }
}
