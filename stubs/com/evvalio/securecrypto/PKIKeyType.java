/*
 * Stand-in for the outside HSM host-command library (com.evvalio.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package com.evvalio.securecrypto;

/**
 * Use of a generated RSA key pair.
 */
public enum PKIKeyType {
    Signature, Key_management, Signature_and_Key_Management, Type3
}
