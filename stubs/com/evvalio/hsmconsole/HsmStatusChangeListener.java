/*
 * Stand-in for the Thales HSM console library (com.evvalio.hsmconsole).
 */
package com.evvalio.hsmconsole;

/**
 * Told whenever the console session's status bits change.
 */
public interface HsmStatusChangeListener {
    void statusChanged(HSMStatusEvent event);
}
