/*
 * Stand-in for the outside HSM host-command library (com.evvalio.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package com.evvalio.securecrypto;

/**
 * The Thales HSM models GKMS drives.
 */
public enum HsmType {
    RG7000_HSM_TYPE("Thales RG7000", "RG7000"),
    CM250_HSM_TYPE("Thales CM250", "CM250"),
    RG8000_HSM_TYPE("Thales RG8000", "RG8000"),
    PS9000_HSM_TYPE("Thales PS9000", "PS9000");

    private final String name;

    private final String shortName;

    HsmType(String name, String shortName) {
        this.name = name;
        this.shortName = shortName;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    /** The code that HsmConnectionParams carries to SecureCryptoFactory: the short name. */
    public String getTypeCode() {
        return shortName;
    }

    @Override
    public String toString() {
        return name;
    }
}
