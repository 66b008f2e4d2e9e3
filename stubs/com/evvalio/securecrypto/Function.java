/*
 * Stand-in for the outside HSM host-command library (com.evvalio.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package com.evvalio.securecrypto;

/**
 * Option of host commands that GKMS only passes through; the stand-in defines no values.
 */
public enum Function {
}
