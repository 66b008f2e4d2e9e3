/*
 * Stand-in for the Thales HSM console library (com.evvalio.hsmconsole).
 */
package com.evvalio.hsmconsole;

/**
 * The console session's way to talk to the operator.
 */
public interface HsmConsoleUserInteraction {
    void informationMessage(String message);

    /** The text entered, or null when the user cancelled. */
    String getData(String message, boolean hidden);

    /** true for Yes. */
    boolean userQuery(String message);
}
