/*
 * Callback with one no-argument method, invoked to signal that a log page was updated.
 */
package com.evvalio.generickms;

public interface KmsAuditLogPageUpdateListener {
    public void logPageUpdated();
}
