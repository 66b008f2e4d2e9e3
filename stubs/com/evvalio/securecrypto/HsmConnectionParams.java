/*
 * Stand-in for the outside HSM host-command library (com.evvalio.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package com.evvalio.securecrypto;

/**
 * Where the HSM is and which model it is. The one-argument form names parameters that reach no HSM.
 */
public class HsmConnectionParams {
    final String host;

    final int port;

    final String typeCode;

    /** Parameters that reach no HSM (e.g. "FAKE"): the instance built from them fails on its first call. */
    public HsmConnectionParams(String name) {
        this(null, 0, name);
    }

    public HsmConnectionParams(String host, int port, String typeCode) {
        this.host = host;
        this.port = port;
        this.typeCode = typeCode;
    }
}
