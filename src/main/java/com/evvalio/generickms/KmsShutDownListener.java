package com.evvalio.generickms;

/**
 * Told by Kms when the program is about to exit, before the exit commands run.
 */
public interface KmsShutDownListener {
    void shuttingDown();
}
