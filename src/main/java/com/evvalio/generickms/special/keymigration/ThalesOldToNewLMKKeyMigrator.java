package com.evvalio.generickms.special.keymigration;

import com.evvalio.generickms.GkmsHsm;
import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.RefinedKeyUsage;
import com.evvalio.securecrypto.SecureCryptoException;

import org.apache.log4j.Logger;

/**
 * Migrates keys by delegating to the HSM's old-to-new master key operation.
 */
public class ThalesOldToNewLMKKeyMigrator implements KeyMigrator {
	
	/**
	 * The log4j logger instance
	 */
	private final static Logger log = Logger.getLogger(ThalesOldToNewLMKKeyMigrator.class);
	
	/**
	 * The HSM used to migrate the keys
	 */
	private final GkmsHsm hsm;
	
	
	/**
	 * Main constructor
	 * @param hsm  The HSM to connect to
	 */
	public ThalesOldToNewLMKKeyMigrator(GkmsHsm hsm) {
		this.hsm = hsm;
	}

	
	public Key migrateKey(Key srcKey, RefinedKeyUsage rku) throws SecureCryptoException {
		// rku is not used; the result depends only on the source key and the HSM.
		return hsm.migrateKeyFromOldToNewMasterKey(srcKey);
	}

}
