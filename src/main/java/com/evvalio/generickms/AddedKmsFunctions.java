package com.evvalio.generickms;

import com.evvalio.securecrypto.HsmType;

/**
 * This interface is used to allow plugin functionality to be configured into the KMS.
 */
public interface AddedKmsFunctions {    
    
    /**
     * Returns a list of the additional restricted commands that should be configured into the KMS
     * 
     * @param kms the KMS
     * @param hsmType the HSM type of the currently loaded provider
     * 
     * @return a command array
     */
    Command[] getRestrictedCommands(Kms kms, HsmType hsmType);
    
}
