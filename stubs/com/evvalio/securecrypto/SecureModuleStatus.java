/*
 * Stand-in for the outside HSM host-command library (com.evvalio.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package com.evvalio.securecrypto;

/**
 * Opaque value of the host-command API; GKMS only passes it through.
 */
public class SecureModuleStatus {
}
