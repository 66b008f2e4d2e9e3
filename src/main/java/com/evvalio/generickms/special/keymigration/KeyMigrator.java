/*
 * Contract that turns a source key into a migrated key, given a refined key usage.
 */
package com.evvalio.generickms.special.keymigration;

import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.RefinedKeyUsage;
import com.evvalio.securecrypto.SecureCryptoException;

public interface KeyMigrator {

	public Key migrateKey(Key srcKey, RefinedKeyUsage rku) throws SecureCryptoException;
	
}
