/*
 * Stand-in for the outside HSM host-command library (com.evvalio.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package com.evvalio.securecrypto;

/**
 * Thales key types. Each carries its PS9000 key type code (variant digit and LMK pair code) and
 * the RG7000 LMK pair and variant, both of which the stand-in HSM keeps as a key's SM extension.
 */
public enum RefinedKeyUsage {
    ZMK("Zone Master Key (ZMK)", "000", Usage.BDK, 4, 0),
    ZPK("Zone PIN Key (ZPK)", "001", Usage.BDK, 6, 0),
    PVK("PIN Verification Key (PVK)", "002", Usage.VEK, 14, 0),
    TPK("Terminal PIN Key (TPK)", "002", Usage.ECK, 14, 0),
    TMK("Terminal Master Key (TMK)", "002", Usage.ECK, 14, 0),
    TAK("Terminal Authentication Key (TAK)", "003", Usage.BDK, 16, 0),
    ZAK("Zone Authentication Key (ZAK)", "008", Usage.BDK, 26, 0),
    BDK("Base Derivation Key (BDK)", "009", Usage.KDK, 28, 0),
    ZEK("Zone Encryption Key (ZEK)", "00A", Usage.BDK, 30, 0),
    MK_AC("Issuer Master Key for Application Cryptograms (MK-AC)", "109", Usage.KDK, 28, 1),
    MK_SMI("Issuer Master Key for Secure Messaging Integrity (MK-SMI)", "209", Usage.KDK, 28, 2),
    MK_SMC("Issuer Master Key for Secure Messaging Confidentiality (MK-SMC)", "309", Usage.KDK, 28, 3),
    CVK("Card Verification Key (CVK)", "402", Usage.VEK, 14, 4),
    RSA_PUB("RSA Public Key", "00D", Usage.BDK, 38, 9),
    RSA_PRIV("RSA Private Key", "00C", Usage.BDK, 38, 9),
    LMK_3839_V9("Key under LMK pair 38-39 variant 9", "90E", Usage.BDK, 38, 9);

    private final String description;

    private final String smExt9000;

    private final Usage usage;

    /** LMK pair (its first number) and variant: the SM extension of RG7000 keys of this type. */
    final byte[] smExt7000;

    RefinedKeyUsage(String description, String smExt9000, Usage usage, int lmkPair, int variant) {
        this.description = description;
        this.smExt9000 = smExt9000;
        this.usage = usage;
        this.smExt7000 = new byte[] {(byte) lmkPair, (byte) variant};
    }

    /** One key level for a key of this type and length (64, 128 or 192 bits; any length for RSA). */
    public KeyUsage[] getKeyUsageArray(int keyBits) {
        Algorithm alg = name().startsWith("RSA") ? Algorithm.RSA_CRT
                : keyBits == 64 ? Algorithm.DES1E : keyBits == 128 ? Algorithm.DES2EDE : Algorithm.DES3EDE;
        return new KeyUsage[] {new KeyUsage(alg, usage)};
    }

    /** The PS9000 key type code, three characters. */
    public String getSmExt9000() {
        return smExt9000;
    }

    @Override
    public String toString() {
        return description;
    }
}
