/*
 * Stand-in for the outside HSM host-command library (com.evvalio.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package com.evvalio.securecrypto;

/**
 * A generated issuer key pair with its self-signed certificate request for the card scheme: the
 * public key (DER) and its MAC, the private key under the LMK, the request and its hash.
 */
public class IssuerCertRequest {
    private final byte[] publicKey;

    private final byte[] mac;

    private final byte[] privateKey;

    private final byte[] certificate;

    private final byte[] hashValue;

    IssuerCertRequest(byte[] publicKey, byte[] mac, byte[] privateKey, byte[] certificate, byte[] hashValue) {
        this.publicKey = publicKey;
        this.mac = mac;
        this.privateKey = privateKey;
        this.certificate = certificate;
        this.hashValue = hashValue;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public byte[] getMac() {
        return mac;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    public byte[] getSelfSignedIssuerPublicKeyCertificate() {
        return certificate;
    }

    public byte[] getHashValue() {
        return hashValue;
    }
}
