/*
 * Stand-in for the Thales HSM console library (com.evvalio.hsmconsole): a console session on the
 * software HSM.
 */
package com.evvalio.hsmconsole;

/**
 * A console command failed or was cancelled.
 */
public class HsmConsoleException extends Exception {
    HsmConsoleException(String message) {
        super(message);
    }
}
