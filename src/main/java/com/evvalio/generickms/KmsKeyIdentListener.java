/*
 * Listener interface with two no-argument void callbacks that implementers provide.
 */
package com.evvalio.generickms;

public interface KmsKeyIdentListener {
    
    public void keyIdentifierFormedValidated();
    
    public void keyIdentifierFormedInvalidated();
    
}
