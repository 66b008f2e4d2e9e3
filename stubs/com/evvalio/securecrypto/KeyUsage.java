/*
 * Stand-in for the outside HSM host-command library (com.evvalio.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package com.evvalio.securecrypto;

/**
 * One level of a key's usage: the algorithm and what the key may do at that level.
 */
public class KeyUsage {
    private final Algorithm algorithm;

    private final Usage usage;

    public KeyUsage(Algorithm algorithm, Usage usage) {
        this.algorithm = algorithm;
        this.usage = usage;
    }

    public Algorithm getAlgorithm() {
        return algorithm;
    }

    public Usage getUsage() {
        return usage;
    }

    @Override
    public String toString() {
        return algorithm + " " + usage;
    }
}
