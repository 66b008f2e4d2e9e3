/*
 * Chooses the extra commands the main window offers, based on the HSM provider type. RG7000, CM250
 * and RG8000 share one set, PS9000 gets another, and every other type gets an empty array.
 */
package com.evvalio.generickms.special;

import com.evvalio.generickms.AddedKmsFunctions;
import com.evvalio.generickms.Command;
import com.evvalio.generickms.Kms;
import com.evvalio.generickms.special.keymigration.Hsm9000ImportAndMigrateKeys;
import com.evvalio.securecrypto.HsmType;

public class KmsSpecial implements AddedKmsFunctions {
	@Override
	public Command[] getRestrictedCommands(final Kms kmsMainWindow, final HsmType providerType) {
		final Command[] extras;
		if (providerType == HsmType.RG7000_HSM_TYPE || providerType == HsmType.CM250_HSM_TYPE || providerType == HsmType.RG8000_HSM_TYPE) {
			// ShowKeyValue is built with true here, so every native value is shown as hex for
			// these HSM types.
			extras = new Command[] { new ImportKeySinglePart(kmsMainWindow), new ShowKeyValue(kmsMainWindow, true), new ShowClearKeyValue(kmsMainWindow), new MigrateFromOldToNewLmk(kmsMainWindow), new Hsm250MigrateKeys(kmsMainWindow) };
		} else if (providerType == HsmType.PS9000_HSM_TYPE) {
			extras = new Command[] { new Hsm9000ImportSymmetricKeySinglePart(kmsMainWindow), new Hsm9000ImportAsymmetricKeySinglePart(kmsMainWindow), new ShowKeyValue(kmsMainWindow, true), new Hsm9000ImportAndMigrateKeys(kmsMainWindow), new MigrateFromOldToNewLmk(kmsMainWindow) };
		} else {
			// An empty array rather than null lets callers loop over the result without a check.
			extras = new Command[0];
		}
		return extras;
	}
}
