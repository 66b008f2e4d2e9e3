/*
 * Stand-in for the Thales HSM console library (com.evvalio.hsmconsole).
 */
package com.evvalio.hsmconsole;

/**
 * Outcome of a console request that the user may cancel.
 */
public enum UserRequestStatus {
    OK, FAILED, USER_CANCELLED
}
