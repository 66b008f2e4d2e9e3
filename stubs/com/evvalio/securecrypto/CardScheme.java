/*
 * Stand-in for the outside HSM host-command library (com.evvalio.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package com.evvalio.securecrypto;

/**
 * Payment scheme whose issuer certificate request layout is used.
 */
public enum CardScheme {
    VSDC, MasterCard, AmericanExpress
}
