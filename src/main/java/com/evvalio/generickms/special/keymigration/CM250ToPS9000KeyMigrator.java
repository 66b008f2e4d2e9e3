/*
 * Converts a key held by the source security module into a PS9000 key object. migrateKey stores
 * the source key, plus the algorithm and usage of its first key usage, in fields; the private
 * helpers read srcKey from there instead of taking it as a parameter, so they only work after
 * migrateKey has set it. Only keys whose SM type is "RG7000" are accepted. RSA keys must also
 * carry one specific SM extension: protected ones are re-encrypted through the HSM, and public
 * ones are wrapped without any change. Every other algorithm goes down the DES path.
 */
package com.evvalio.generickms.special.keymigration;

import com.evvalio.generickms.GkmsHsm;
import com.evvalio.hsm.HsmUtilities;
import com.evvalio.securecrypto.Algorithm;
import com.evvalio.securecrypto.DerEncodedPublicKey;
import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.KeyType;
import com.evvalio.securecrypto.KeyUsage;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.RefinedKeyUsage;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.Usage;

import java.util.Arrays;

import net.aconite.securecrypto.PS9000AuthenticKey;
import net.aconite.securecrypto.PS9000ProtectedKey;

import org.apache.log4j.Logger;

public class CM250ToPS9000KeyMigrator implements KeyMigrator {

	private static final Logger log = Logger.getLogger(CM250ToPS9000KeyMigrator.class);

    private final GkmsHsm hsm;

    /**
     * Each call to migrateKey overwrites these fields, so they only describe the key from the most
     * recent call.
     */
    private Key srcKey;
	private Usage usage;
	private Algorithm alg;

    public CM250ToPS9000KeyMigrator(GkmsHsm hsm) {
        this.hsm = hsm;
    }

	/**
	 * The main migrating function for this class.
	 * @param srcKey the incoming key to be migrated
	 * @param rku if migrating a DES key, this is used to pass the DES Key Scheme that the key should be imported as/for usage
	 * @throws SecureCryptoException
	 */

	public Key migrateKey(Key srcKey, RefinedKeyUsage rku) throws SecureCryptoException {

		this.srcKey = srcKey;
		// An empty usage array is rejected. When there are several usages, only the first decides
		// the algorithm, and only the first is copied into the RSA results.
		KeyUsage[] keyUsages = srcKey.getKeyUsage();
		if (keyUsages.length == 0) {
			throw new SecureCryptoException("Key does not contain any key usage data");
		} else {
			usage = keyUsages[0].getUsage();
			alg = keyUsages[0].getAlgorithm();
		}
		
		String smType = srcKey.getSMType();
		// Any other SM type falls through to the exception at the end. A null SM type throws
		// NullPointerException here.
		if (smType.equals("RG7000")) {
			Key retVal;
			// Any algorithm outside this RSA family is treated as a DES key. The extension check
			// therefore applies only to RSA keys.
			if (alg == Algorithm.RSA || alg == Algorithm.RSA_CRT || alg == Algorithm.RSA || alg == Algorithm.RSA_MODEXP || alg == Algorithm.RSA_ALL) {
				byte[] smExtension = srcKey.getSMExtension();
				if (Arrays.equals(smExtension, new byte[]{(byte)0x26, (byte)0x09})) {		//LMK pair 38-39, variant 9
					// PROTECTED means an encrypted private key. Every other key type is handled as
					// a DER-encoded public key.
					if (srcKey.getKeyType() == KeyType.PROTECTED) {
						retVal = migrateRSAPrivateKey();
					}
					else {
						retVal = migrateRSAPublicKey();
					}
				}
				else {
					throw new SecureCryptoException("Only keys with LMK Pair 38-39, Variant 9 are supported for migration");
				}
			}
			else {
				retVal = migrateDESKey(rku);
			}
			return retVal;
		}
		throw new SecureCryptoException("Only keys with smType=\"RG7000\" are supported, but this key has smType=" + smType);
	}


    private PS9000ProtectedKey migrateRSAPrivateKey() throws SecureCryptoException {

    	byte[] privateKeyBytes = srcKey.getKeyValue();
    	// The HSM re-encrypts the private key blob, and only its output is wrapped. The key size
    	// is still read from the source key.
    	byte[] newPrivateKeyBytes = hsm.translateRSAPrivateKey(privateKeyBytes);

		PS9000ProtectedKey ps9000Key = createPS9000RsaProtectedKey(newPrivateKeyBytes);
		return ps9000Key;
    }

    private PS9000AuthenticKey migrateRSAPublicKey() throws SecureCryptoException {

    	byte[] publicKeyBytes = srcKey.getKeyValue();
		// The DER value is parsed only to get the key size. The original bytes are passed on
		// unchanged.
		DerEncodedPublicKey deKey = new DerEncodedPublicKey(publicKeyBytes);
		int keySize = deKey.getKeySize();
		
		return createPS9000AuthenticKey(publicKeyBytes, keySize);
    }

	private ProtectedKey migrateDESKey(RefinedKeyUsage rku) throws SecureCryptoException {

		// A source key here that is not a ProtectedKey throws ClassCastException rather than
		// SecureCryptoException.
		ProtectedKey desKey = (ProtectedKey) srcKey;
		byte[] translatedDesKey = hsm.translateDESKey(desKey, rku);
		PS9000ProtectedKey ps9000Key = createPS9000ProtectedKey(translatedDesKey, rku);

		return ps9000Key;
	}


    private PS9000ProtectedKey createPS9000ProtectedKey(byte[] nativeKey, RefinedKeyUsage rku) throws SecureCryptoException {
    	String mkIdStr = getPS9000MkIdStr();
    	PS9000ProtectedKey ps9000Key = new PS9000ProtectedKey(rku, mkIdStr, nativeKey);
    	return ps9000Key;
    }

    private PS9000ProtectedKey createPS9000RsaProtectedKey(byte[] nativeKey) throws SecureCryptoException {
    	String mkIdStr = getPS9000MkIdStr();
    	int keySize = srcKey.getKeySize();
    	KeyUsage[] keyUsages = srcKey.getKeyUsage();
    	KeyUsage keyUsage = keyUsages[0];
    	PS9000ProtectedKey ps9000Key = new PS9000ProtectedKey(keySize, keyUsage, mkIdStr, nativeKey);
    	return ps9000Key;
    }

    private PS9000AuthenticKey createPS9000AuthenticKey(byte[] nativeKey, int keySize) throws SecureCryptoException {
    	String mkIdStr = getPS9000MkIdStr();
    	// The source key's component is carried over, together with its first usage.
    	PS9000AuthenticKey ps9000Key = new PS9000AuthenticKey(keySize, srcKey.getKeyUsage()[0], mkIdStr, nativeKey, srcKey.getComponent(), 1);
    	return ps9000Key;
    }

	private String getPS9000MkIdStr() throws SecureCryptoException {
    	byte[] mkId = srcKey.getMKIdentifier();
    	String mkIdStr = HsmUtilities.stringify_nospaces(mkId);
    	// Assuming two hex characters per byte, a 5-byte identifier gives 10 characters, for
    	// example "0A1B2C3D4E", which becomes "0A1B2C". Identifiers of 3 bytes or fewer are kept
    	// whole.
    	if (mkIdStr.length() > 6) {
    		//	Keep only the first 3 bytes (6 hex characters) of the MKIdentifier
    		mkIdStr = mkIdStr.substring(0, 6);
    	}
		return mkIdStr;
	}
}
