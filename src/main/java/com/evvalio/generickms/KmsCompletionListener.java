/*
 * Receives completion changes: completed when input becomes complete, uncompleted when it does
 * not.
 */
package com.evvalio.generickms;

public interface KmsCompletionListener {
    void completed();
    void uncompleted();
}
