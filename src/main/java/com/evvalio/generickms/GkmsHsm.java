package com.evvalio.generickms;

import com.evvalio.securecrypto.AuthenticKey;
import com.evvalio.securecrypto.Capability;
import com.evvalio.securecrypto.CardScheme;
import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.Component;
import com.evvalio.securecrypto.DerivationOption;
import com.evvalio.securecrypto.DerivedGPKeys;
import com.evvalio.securecrypto.EmvCertificateType;
import com.evvalio.securecrypto.EmvDdaData;
import com.evvalio.securecrypto.FragmentSetArray;
import com.evvalio.securecrypto.Function;
import com.evvalio.securecrypto.HashAlgorithm;
import com.evvalio.securecrypto.HashParams;
import com.evvalio.securecrypto.HsmConnectionParams;
import com.evvalio.securecrypto.IssuerCertRequest;
import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.KeyAndCheckValue;
import com.evvalio.securecrypto.KeyKcv;
import com.evvalio.securecrypto.KeyPair;
import com.evvalio.securecrypto.KeyType;
import com.evvalio.securecrypto.KeyUsage;
import com.evvalio.securecrypto.MacParams;
import com.evvalio.securecrypto.OutputEncMode;
import com.evvalio.securecrypto.PINBlockFormat;
import com.evvalio.securecrypto.PadMode;
import com.evvalio.securecrypto.PrimeStrength;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.RG7000SecureCrypto;
import com.evvalio.securecrypto.RefinedKeyUsage;
import com.evvalio.securecrypto.RsaKeyGenOptions;
import com.evvalio.securecrypto.RsaKeyType;
import com.evvalio.securecrypto.SecureCrypto;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.SecureCryptoFactory;
import com.evvalio.securecrypto.SecureModuleStatus;
import com.evvalio.securecrypto.SignatureAlgorithm;
import com.evvalio.securecrypto.Usage;
import com.evvalio.securecrypto.VerifyAlgorithm;

import net.aconite.securecrypto.PS9000SecureCrypto;
import net.aconite.securecrypto.ThalesSecureCrypto;

/**
 * Proxy over one SecureCrypto instance. Every public operation first runs checkSci, which probes
 * the module and rebuilds the connection when the probe fails, so each call costs one extra
 * getStatus round trip before the real work.
 */
public class GkmsHsm {
    private final HsmConnectionParams connectionParams;
    /**
     * Null only after close() or after a reconnect whose factory call threw. checkSci rebuilds it
     * on the next operation.
     */
    private SecureCrypto sci;
    
    /**
     * Creates an HSM using fake connection parameters, so that it
     * fails on the first call instead of connecting to a real module.
     * 
     * @return an HSM that will fail on the first call.
     * @throws SecureCryptoException if there is a low level error building the SCI
     */
    public static GkmsHsm getFakeSci() throws SecureCryptoException {
        HsmConnectionParams fakeConnectionParams = new HsmConnectionParams("FAKE");
        return new GkmsHsm(fakeConnectionParams);
    }

    /**
     * Create and initialise a proxy HSM.
     *
     * @param connectionParams the parameters for connecting to the
     *      underlying HSM.
     * @throws SecureCryptoException if there is a severe problem
     *      creating the secure crypto instance
     */
    public GkmsHsm(HsmConnectionParams connectionParams) throws SecureCryptoException {
        this.connectionParams = connectionParams;
        sci = null;
        // Connects eagerly, so a failure to build the instance is thrown from the constructor, not
        // from the first call.
        reconnect();
    }
    
    /**
     * Only valid when the factory built a ThalesSecureCrypto. Any other instance fails the cast
     * with a ClassCastException, not a SecureCryptoException. The cast applies to the instance
     * left by checkSci, which may be a fresh one.
     */
    public String getLMKCheckValue() throws SecureCryptoException {
	    checkSci();
	    return ((ThalesSecureCrypto) sci).getLMKCheckValue();
    }
    
    /**
     * Requires an RG7000SecureCrypto instance; check isDatacardFirmware first, since any other
     * instance fails the cast with a ClassCastException.
     */
    public ProtectedKey importEncipheredKeyPVK(byte[] data, ProtectedKey key) throws SecureCryptoException {
    	checkSci();
    	return ((RG7000SecureCrypto) sci).importEncipheredKeyPVK(data, key);
    }
    
    /**
     * Same RG7000SecureCrypto precondition as importEncipheredKeyPVK.
     */
    public ProtectedKey importEncipheredKeyZPK(byte[] data, ProtectedKey key) throws SecureCryptoException {
	    checkSci();
	    return ((RG7000SecureCrypto)sci).importEncipheredKeyZPK(data, key);
    }

    /**
     * Same RG7000SecureCrypto precondition as importEncipheredKeyPVK.
     */
    public AuthenticKey importHashModulus(byte[] hashModulus) throws SecureCryptoException {
	    checkSci();
	    return ((RG7000SecureCrypto) sci).importHashModulus(hashModulus);
    }

    /**
     * Same RG7000SecureCrypto precondition as importEncipheredKeyPVK.
     */
    public AuthenticKey importMultosCAPublicKey(byte[] tkck_pk) throws SecureCryptoException {
	    checkSci();
	    return ((RG7000SecureCrypto) sci).importMultosCAPublicKey(tkck_pk);
    }
    
    public byte[] calculateKeyCheckValue(ProtectedKey pKey) throws SecureCryptoException {
    	checkSci();
    	return sci.calculateKeyCheckValue(pKey);
    }
    
    /**
     * True exactly when the RG7000-only methods above can be cast successfully. checkSci runs
     * first, so the answer describes the instance after any reconnect.
     */
    public boolean isDatacardFirmware() throws SecureCryptoException {
    	checkSci();
    	return sci instanceof RG7000SecureCrypto;
    }
    
    
    /**
     * checkSci runs first, so the answer describes the instance after any reconnect, as in
     * isDatacardFirmware.
     */
    public boolean isPS9000Firmware() throws SecureCryptoException {
	    checkSci();
	    return sci instanceof PS9000SecureCrypto;
    }
    
    /**
     * Builds a hash over the image data.
     *
     * @param image the image data to compute the hash for.
     * @param fragSetArray the fragment set for the intended use of the image data.
     * @param hashParams the parameters to use for building the hash
     * @return the hash data.
     * @throws SecureCryptoException on any error
     */
    public byte[] buildHash(byte[] image, FragmentSetArray fragSetArray, HashParams hashParams) throws SecureCryptoException {
    	checkSci();
    	return sci.buildHash(image, fragSetArray, hashParams);
    }

    /**
     * Builds a hash over the image data.
     *
     * @param image the image data to compute the hash for.
     * @param hashParams the parameters to use for building the hash
     * @return the hash data.
     * @throws SecureCryptoException on any error
     */
    public byte[] buildHash(byte[] image, HashParams hashParams) throws SecureCryptoException {
    	checkSci();
    	return sci.buildHash(image, hashParams);
    }

    /**
     * Export a key enciphered under a key enciphering key.
     *
     * @param keyEncipheringKey
     * @param keyForExport
     * @return encrypted key
     * @throws SecureCryptoException if there is an error exporting the key
     */
    public byte[] exportEncipheredKey(ProtectedKey keyEncipheringKey, ProtectedKey keyForExport) throws SecureCryptoException {
    	checkSci();
	    return sci.exportEncipheredKey(keyEncipheringKey, keyForExport);
    }

    /**
     * Generate a new key from random numbers.
     *
     * @param keyUsage specify application to which key is to be applied
     * @param keyLengthInBytes the key length in bytes.
     * @return protected key where the key has been populated from a random integer
     * @throws SecureCryptoException if there is an error generating the key
     */
    public ProtectedKey generateKey(KeyUsage[] keyUsage, int keyLengthInBytes) throws SecureCryptoException {
    	checkSci();
	    return sci.generateKey(keyUsage, keyLengthInBytes);
    }

    /**
     * Generate a new key from random numbers.
     *
     * @param keyUsage specify application to which key is to be applied
     * @param refinedKeyUsage the refined usage of the key
     * @param scheme Name of Master Key Scheme to use when generating the MK.
     * @param schemeMKId the scheme master key id or null if none required.
     * @return protected key where the key has been populated from a random integer
     * @throws SecureCryptoException if there is an error generating the key
     */
    public ProtectedKey generateKey(KeyUsage[] keyUsage, RefinedKeyUsage refinedKeyUsage, String scheme, byte[] schemeMKId) throws SecureCryptoException {
    	// schemeMKId may be null when the scheme needs no master key id; it is passed through
    	// unchanged.
    	checkSci();
    	return sci.generateKey(keyUsage, refinedKeyUsage, scheme, schemeMKId);
    }

    /**
     * Generate a new RSA key pair.
     *
     * @param keyGenOptions the options for generating the key pair.
     * @return the generated key pair
     * @throws SecureCryptoException if there is an error generating the key
     */
    public KeyPair generateKey(RsaKeyGenOptions keyGenOptions) throws SecureCryptoException {
	    checkSci();
	    return sci.generateKey(keyGenOptions);
    }

    /**
     * Return "size" random bytes generated by the HSM.
     *
     * @param size the number of random bytes to return
     * @return an array of random bytes
     * @throws SecureCryptoException if there is an error generating the random bytes
     */
    public byte[] generateRandom(int size) throws SecureCryptoException {
    	checkSci();
	    return sci.generateRandom(size);
    }
    
    /**
     * Test if the SecureModule is available.
     *
     * @return true if the module is available, otherwise false.
     * @throws SecureCryptoException if there is a major problem communicating with the module
     */
    public boolean getAvailability() throws SecureCryptoException {
    	checkSci();
	    return sci.getAvailability();
    }  

    /**
     * Unlike the other operations, the module type is named by the caller rather than taken from
     * the connected instance.
     */
    public Capability getCapability(Function function, String smType) throws SecureCryptoException {
    	checkSci();
    	return sci.getCapability(function, smType);
    }

    /**
     * Generate an issuer certificate request.
     *
     * @throws SecureCryptoException on error during the operation
     */
    public IssuerCertRequest generateIssuerCertRequest(int modulusLength,
		    byte[] publicExponent, CardScheme cardScheme,
		    HashAlgorithm hashAlgorithm, SignatureAlgorithm signatureAlgorithm,
		    String bin, byte[] certificateExpirationDate,
		    byte[] serviceIdentifierOrCertificateSerialNumber,
		    byte[] trackingNumberOrIssuerPublicKeyIndex,
		    PrimeStrength primeStrength) throws SecureCryptoException {
	    checkSci();
	    return sci.generateIssuerCertRequest(modulusLength, publicExponent, cardScheme, hashAlgorithm, signatureAlgorithm, bin, certificateExpirationDate, serviceIdentifierOrCertificateSerialNumber, trackingNumberOrIssuerPublicKeyIndex, primeStrength);
    }

     /**
      * Import a key that is enciphered with another key.
      *
      * @param data              the secure key data
      * @param keyEncipheringKey the key maching the secure key.
      * @return the protected form of the key.
      * @throws SecureCryptoException on error during the operation
      */
     public ProtectedKey importEncipheredKey(byte[] data, ProtectedKey keyEncipheringKey) throws SecureCryptoException{
     	checkSci();
        return sci.importEncipheredKey(data, keyEncipheringKey);
     }

    /**
	 * Import a key that is enciphered with another key.
	 *
     * @param data the secure key data
     * @param keyEncipheringKey the key maching the secure key.
     * @param refinedKeyUsage the refined usage of the key
	 * @return the protected form of the key.
     * @throws SecureCryptoException on error during the operation
	 */
    public ProtectedKey importEncipheredKey(byte[] data, ProtectedKey keyEncipheringKey, RefinedKeyUsage refinedKeyUsage) throws SecureCryptoException {
    	checkSci();
        return sci.importEncipheredKey(data, keyEncipheringKey, refinedKeyUsage);
    }
    
    /**
     * Identify if the MKIdentifier data is suitable for loading a key into the current module.
     *
     * @param mkId the MKConfig bytes array of data.
     * @return true if mkId identifies supplied data as being suitable for processing by current
     *      session
     * @throws SecureCryptoException if there is an error processing the applicability
     */
    public boolean isCanHandleMkId(byte[] mkId) throws SecureCryptoException {
    	checkSci();
	    return sci.isCanHandleMkId(mkId);
    }

    /**
     * Encrypt the target key with the KEK.
     *
     * @param kek the key encrypting key.
     * @param padMode pad mode to use to wrap the keyToBeWrapped
     * @param cipherMode what cipher mode to use for wrapping <code>keyToBeWrapped</code>
     * @param iv the iv data for cipherMode
     * @param keyToBeWrapped the key to be wrapped
     * @return the encrypted key.
     * @throws SecureCryptoException on error during the operation
     */
    public byte[] wrapKey(ProtectedKey kek, PadMode padMode, CipherMode cipherMode, byte[] iv, ProtectedKey keyToBeWrapped) throws SecureCryptoException {
    	checkSci();
	    return sci.wrapKey(kek, padMode, cipherMode, iv, keyToBeWrapped);
    }

    /**
     * Retrieve a description of the key. The description should
     * be sufficient to allow the user to identify the key.
     *
     * @param key to get the description for.
     * @return the description for the key
     * @throws SecureCryptoException if there is a problem describing the key
     *
     */
    public String getKeyDescription(Key key) throws SecureCryptoException {
    	checkSci();
	    return sci.getKeyDescription(key);
    }

    /**
     * Forms a symmetric key from a set of components.
     *
     * @param keyComponents the key components
     * @param refinedKeyUsage the refined usage of the formed key
     * @return the formed key and its check value.
     * @throws SecureCryptoException if the key could not be formed.
     */
    public KeyAndCheckValue formSymmetricKeyFromComponents(String[] keyComponents, RefinedKeyUsage refinedKeyUsage) throws SecureCryptoException {
    	checkSci();
	    return sci.formSymmetricKeyFromComponents(keyComponents, refinedKeyUsage);
    }

    /**
     * Re-encrypt data from the fromKey to the toKey. 
     *
     * @param fromKeyIdentifier the key the input data is enciphered under.
     * @param toKeyIdentifier the key to encipher the output data under.
     * @param fromCipherMode the cipher mode of the input data
     * @param toCipherMode the cipher mode of the output data
     * @param fromIV the iv of the input data
     * @param toIV the iv of the output data
     * @param input enciphered data encrypted with fromKey.
     * @return toKey enciphered data
     * @throws SecureCryptoException on error during the operation
     */
    public byte[] reEncipherData(ProtectedKey fromKeyIdentifier,
                        ProtectedKey toKeyIdentifier,
                        CipherMode fromCipherMode,
				  CipherMode toCipherMode,
                        byte[] fromIV,
				  byte[] toIV,
				  byte[] input) throws SecureCryptoException {
    	checkSci();
	    return sci.reEncipherData(fromKeyIdentifier,
                                  toKeyIdentifier,
						    fromCipherMode,
						    toCipherMode,
						    fromIV,
						    toIV,
                                  input);
    }

    /**
     * Generate a PVV for the supplied pin block.
     *
     * @param kpeZPK KEK Protected ZPK (Zone pin key)
     * @param kpePVK KEK Protected PVK (PIN Verification key)
     * @param pinBlock PIN Block
     * @param pinBlockFormat PIN Block Format
     * @param pan account number (Primary Account Number, account identifier data)
     * @param pvki PIN Verification key index
     * @return generated PVV
     * @throws SecureCryptoException on error during the operation
     */
    public byte[] generatePVV(ProtectedKey kpeZPK,
                             ProtectedKey kpePVK,
			     byte[] pinBlock,
			     PINBlockFormat pinBlockFormat,
			     String pan,
			     int pvki) throws SecureCryptoException {
		checkSci();
	    return sci.generatePVV(kpeZPK, kpePVK, pinBlock, pinBlockFormat, pan, pvki);
    }

    /**
     * Translates PIN block between PIN formats.
     *
     * @param kpeZPK KEK Protected ZPK
     * @param inputPinBlock Input PIN Block
     * @param inputPinBlockFormat Input PIN Block Format
     * @param pan account number (Primary Account Number, account identifier data)
     * @param outputPinBlockFormat Output PIN Block format.
     * @param outputEncMode mode to use for encrypting PIN Block
     * @return translated PIN block
     * @throws SecureCryptoException on error during the operation
     */
    public byte[] translatePINFormat(ProtectedKey kpeZPK,
			     byte[] inputPinBlock,
			     PINBlockFormat inputPinBlockFormat,
			     String pan,
			     PINBlockFormat outputPinBlockFormat,
				  OutputEncMode outputEncMode) throws SecureCryptoException {
    	checkSci();
	    return sci.translatePINFormat(kpeZPK, inputPinBlock,
				       inputPinBlockFormat, pan, outputPinBlockFormat, outputEncMode);
    }


    /**
     * Translates a PIN block from one key and format to another.
     *
     * @param fromKey the key the input PIN block is enciphered under
     * @param toKey the key to re encrypt the PIN Block to.
     * @param inputPinBlock Input PIN Block
     * @param inputPinBlockFormat Input PIN Block Format
     * @param pan account number (Primary Account Number, account identifier data)
     * @param outputPinBlockFormat Output PIN Block format.
     * @return translated PIN block
     * @throws SecureCryptoException on error during the operation
     */
    public byte[] translatePin(ProtectedKey fromKey,
			     ProtectedKey toKey,
			     byte[] inputPinBlock,
			     PINBlockFormat inputPinBlockFormat,
			     String pan,
			     PINBlockFormat outputPinBlockFormat) throws SecureCryptoException {
    	checkSci();
	    return sci.translatePin(fromKey, toKey, inputPinBlock,
			     inputPinBlockFormat, pan, outputPinBlockFormat);
    }

    /**
     * Get the status of a SecureModule.
     *
     * @return a SecureModuleStatus object describing the current status of the module.
     * @throws SecureCryptoException if there is a major problem communicating with the module
     * @see SecureModuleStatus
     */
    public SecureModuleStatus getStatus() throws SecureCryptoException{
    	checkSci();
	    return sci.getStatus();
    } 

    
    /**
     * This overload takes no KeyType or key size; the other overload adds both for private or
     * authentic keys.
     */
    public Key importNativeKey(String smType, byte[] nativeKey, RefinedKeyUsage refinedKeyUsage,
                                      KeyUsage[] keyUsage, String smSpecificId,
                                      Component component,
                                      int cryptoEngineVersion)
            throws SecureCryptoException {
        checkSci();
    	return sci.importNativeKey(smType, nativeKey, refinedKeyUsage,	keyUsage, smSpecificId, component, cryptoEngineVersion);
    }

    public Key importNativeKey(KeyType privateOrAuthentic, String smType,
                                      int keySize, byte[] nativeKey, RefinedKeyUsage refinedKeyUsage,
                                      KeyUsage[] keyUsage, String smSpecificId,
                                      Component component,
                                      int cryptoEngineVersion)
            throws SecureCryptoException {
        checkSci();
    	return sci.importNativeKey(privateOrAuthentic, smType, keySize, nativeKey, refinedKeyUsage,	keyUsage, smSpecificId, component, cryptoEngineVersion);
    }


    public byte[] signMessage(byte[] message, HashParams hashParams, PadMode padMode, ProtectedKey signingKey) throws SecureCryptoException{
    	checkSci();
        return sci.signMessage(message, hashParams, padMode, signingKey);
    }
    

    public AuthenticKey verifyPublicKey(Key[] authenticationPrivateKey,			                Usage usage,
							 VerifyAlgorithm verifyAlgorithm,
							 byte[] publicKeyCertificate) throws SecureCryptoException{
    	checkSci();
	    return sci.verifyPublicKey(authenticationPrivateKey, usage, verifyAlgorithm,
							      publicKeyCertificate);
    }     

    public byte[] buildSecureImage(byte[] image, ProtectedKey mKey,
                                           CipherMode cipherMode, byte[] iv,
                                           FragmentSetArray fragSet)
        throws SecureCryptoException {
        checkSci();
        return sci.buildSecureImage(image,mKey,cipherMode,iv,fragSet);
    }
    
    public byte[] buildSecureImage(byte[] image, AuthenticKey mKey,
                                   FragmentSetArray fragSet)
        throws SecureCryptoException {
        checkSci();
        return sci.buildSecureImage(image,mKey,fragSet);
	}

    public byte[] mac(byte[] image, MacParams macParams) throws SecureCryptoException{
        checkSci();
        return sci.mac(image, macParams);
    }

	/**
	 * Safe to call twice, since the second call finds sci null and does nothing. Closing does not
	 * retire the object: the next operation reconnects through checkSci.
	 */
	public void close() {
		if (sci!=null) {
			sci.close();
			sci=null;
		}
	}

	public KeyKcv deriveEmvCardKey(ProtectedKey masterKey,
			DerivationOption derivationOption, String pan, byte[] panSequenceNumber,
			ProtectedKey kek, CipherMode mode, byte[] iv) throws SecureCryptoException {
		checkSci();
		return sci.deriveEmvCardKey(masterKey, derivationOption, pan, panSequenceNumber, kek, mode, iv);
	}

	public byte[] generateSdaSignature(byte[] dataAuthenticationCode, byte[] staticAuthenticationData,
			HashAlgorithm hashAlgorithm, ProtectedKey signingKey) throws SecureCryptoException {
		checkSci();
		return sci.generateSdaSignature(dataAuthenticationCode, staticAuthenticationData, hashAlgorithm, signingKey);
	}

	public byte[] generateSdaSignature(ProtectedKey mkDAC, 
			String pan, byte[] panSequenceNumber, byte[] staticAuthenticationData,
			HashAlgorithm hashAlgorithm, ProtectedKey signingKey) throws SecureCryptoException {
		checkSci();
		return sci.generateSdaSignature(mkDAC, pan, panSequenceNumber, staticAuthenticationData,
										hashAlgorithm, signingKey);
	}

	public EmvDdaData generateEmvDdaData(RsaKeyType rsaKeyType,
			int bitLength, byte[] publicExponent, ProtectedKey kek,
			PrimeStrength primeStrength, PadMode padMode,
			CipherMode mode, byte[] iv,
			EmvCertificateType emvCertificateType, CardScheme cardScheme,
			HashAlgorithm hashAlgorithm,
			SignatureAlgorithm signatureAlgorithm, String pan, byte[] certificateExpirationDate,
			byte[] certificateSerialNumber, byte[] staticAuthenticationData, 
			ProtectedKey issuerPrivateKey) throws SecureCryptoException {
    	checkSci();
	    return sci.generateEmvDdaData(rsaKeyType, bitLength, publicExponent, kek, primeStrength, padMode, mode, iv,
	    							  emvCertificateType, cardScheme, hashAlgorithm,
										signatureAlgorithm, pan, certificateExpirationDate,
					                	certificateSerialNumber, staticAuthenticationData, issuerPrivateKey);
    }

	public EmvDdaData generateEmvDdaData(RsaKeyType rsaKeyType,
			ProtectedKey iccPrivateKey, AuthenticKey iccPublicKey,
			ProtectedKey kek, PadMode padMode, CipherMode mode,
			byte[] iv, EmvCertificateType emvCertificateType,
            CardScheme cardScheme,
            HashAlgorithm hashAlgorithm, SignatureAlgorithm signatureAlgorithm,
            String pan, byte[] certificateExpirationDate, byte[] certificateSerialNumber,
            byte[] staticAuthenticationData,
            ProtectedKey issuerPrivateKey) throws SecureCryptoException {
		checkSci();						  
		return sci.generateEmvDdaData(rsaKeyType, iccPrivateKey, iccPublicKey, kek, padMode, mode, iv,
				emvCertificateType, cardScheme, hashAlgorithm,
				signatureAlgorithm, pan, certificateExpirationDate,
                certificateSerialNumber, staticAuthenticationData,
                issuerPrivateKey);
	}

	public byte[] translateRSAPrivateKey(byte[] privateKeyBytes) throws SecureCryptoException {
		checkSci();
		return sci.translateRSAPrivateKey(privateKeyBytes);
	}

	public byte[] translateDESKey(ProtectedKey protectedKey, RefinedKeyUsage refinedKeyUsage) throws SecureCryptoException {
		checkSci();
		return sci.translateDESKey(protectedKey, refinedKeyUsage);
	}

	public Key migrateKeyFromOldToNewMasterKey(Key key) throws SecureCryptoException {
		checkSci();
		return sci.migrateKeyFromOldToNewMasterKey(key);
	}


	public DerivedGPKeys deriveGlobalPlatformKeys(ProtectedKey masterKey, byte[] derivationData, ProtectedKey kek) throws SecureCryptoException {
		checkSci();
		return sci.deriveGlobalPlatformKeys(masterKey, derivationData, kek);
	}

	/**
	 * Runs before every operation. When sci is null, a new instance is built and then probed like
	 * any other, so one call can reconnect twice.
	 */
	private void checkSci() throws SecureCryptoException {
		if (sci==null) {
			reconnect();
		}
		// Any SecureCryptoException from the probe is discarded and answered with a single
		// reconnect. The new instance is not probed again, so a module that is still down fails on
		// the real operation that follows. An exception from reconnect itself propagates to the
		// caller.
		try {
			sci.getStatus();
		} catch (SecureCryptoException x) {
			reconnect();
		}
	}

	/**
	 * Closes the old instance before building a new one, so a failed probe never leaves two
	 * connections open.
	 */
	private void reconnect() throws SecureCryptoException {
        if (sci!=null) {
            sci.close();
            // Cleared before the factory call so that, if getSecureCrypto throws, sci stays null
            // and the next checkSci tries again instead of reusing a closed instance.
            sci=null;
        }
		sci = SecureCryptoFactory.getSecureCrypto(connectionParams,true);
	}
}
