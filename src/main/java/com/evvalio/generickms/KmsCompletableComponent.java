/*
 * Contract for input components that report whether they are complete and notify registered
 * KmsCompletionListeners.
 */
package com.evvalio.generickms;

public interface KmsCompletableComponent {

    public abstract boolean isComplete();

    public abstract void addCompletionListener(KmsCompletionListener kui);

}
