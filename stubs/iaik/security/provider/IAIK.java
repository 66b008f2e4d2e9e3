/*
 * Stand-in for IAIK-JCE (iaik.security.provider): the program only registers this provider and
 * never asks it for an algorithm, so it offers none.
 */
package iaik.security.provider;

import java.security.Provider;

/**
 * An empty JCA provider named IAIK.
 */
public final class IAIK extends Provider {
    public IAIK() {
        super("IAIK", 1.0, "Stand-in for the IAIK provider (no algorithms)");
    }
}
