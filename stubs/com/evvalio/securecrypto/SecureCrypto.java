/*
 * Stand-in for the outside HSM host-command library (com.evvalio.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package com.evvalio.securecrypto;

/**
 * The host commands of a security module.
 */
public interface SecureCrypto {
    byte[] calculateKeyCheckValue(ProtectedKey key) throws SecureCryptoException;

    byte[] buildHash(byte[] image, FragmentSetArray fragSetArray, HashParams hashParams) throws SecureCryptoException;

    byte[] buildHash(byte[] image, HashParams hashParams) throws SecureCryptoException;

    byte[] exportEncipheredKey(ProtectedKey keyEncipheringKey, ProtectedKey keyForExport) throws SecureCryptoException;

    ProtectedKey generateKey(KeyUsage[] keyUsage, int keyLengthInBytes) throws SecureCryptoException;

    ProtectedKey generateKey(KeyUsage[] keyUsage, RefinedKeyUsage refinedKeyUsage, String scheme, byte[] schemeMKId)
            throws SecureCryptoException;

    KeyPair generateKey(RsaKeyGenOptions keyGenOptions) throws SecureCryptoException;

    byte[] generateRandom(int size) throws SecureCryptoException;

    boolean getAvailability() throws SecureCryptoException;

    Capability getCapability(Function function, String smType) throws SecureCryptoException;

    IssuerCertRequest generateIssuerCertRequest(int modulusLength, byte[] publicExponent, CardScheme cardScheme,
            HashAlgorithm hashAlgorithm, SignatureAlgorithm signatureAlgorithm, String bin,
            byte[] certificateExpirationDate, byte[] serviceIdentifierOrCertificateSerialNumber,
            byte[] trackingNumberOrIssuerPublicKeyIndex, PrimeStrength primeStrength) throws SecureCryptoException;

    ProtectedKey importEncipheredKey(byte[] data, ProtectedKey keyEncipheringKey) throws SecureCryptoException;

    ProtectedKey importEncipheredKey(byte[] data, ProtectedKey keyEncipheringKey, RefinedKeyUsage refinedKeyUsage)
            throws SecureCryptoException;

    boolean isCanHandleMkId(byte[] mkId) throws SecureCryptoException;

    byte[] wrapKey(ProtectedKey kek, PadMode padMode, CipherMode cipherMode, byte[] iv, ProtectedKey keyToBeWrapped)
            throws SecureCryptoException;

    String getKeyDescription(Key key) throws SecureCryptoException;

    KeyAndCheckValue formSymmetricKeyFromComponents(String[] keyComponents, RefinedKeyUsage refinedKeyUsage)
            throws SecureCryptoException;

    byte[] reEncipherData(ProtectedKey fromKey, ProtectedKey toKey, CipherMode fromCipherMode, CipherMode toCipherMode,
            byte[] fromIV, byte[] toIV, byte[] input) throws SecureCryptoException;

    byte[] generatePVV(ProtectedKey zpk, ProtectedKey pvk, byte[] pinBlock, PINBlockFormat pinBlockFormat, String pan,
            int pvki) throws SecureCryptoException;

    byte[] translatePINFormat(ProtectedKey zpk, byte[] inputPinBlock, PINBlockFormat inputPinBlockFormat, String pan,
            PINBlockFormat outputPinBlockFormat, OutputEncMode outputEncMode) throws SecureCryptoException;

    byte[] translatePin(ProtectedKey fromKey, ProtectedKey toKey, byte[] inputPinBlock,
            PINBlockFormat inputPinBlockFormat, String pan, PINBlockFormat outputPinBlockFormat)
            throws SecureCryptoException;

    SecureModuleStatus getStatus() throws SecureCryptoException;

    Key importNativeKey(String smType, byte[] nativeKey, RefinedKeyUsage refinedKeyUsage, KeyUsage[] keyUsage,
            String smSpecificId, Component component, int cryptoEngineVersion) throws SecureCryptoException;

    Key importNativeKey(KeyType privateOrAuthentic, String smType, int keySize, byte[] nativeKey,
            RefinedKeyUsage refinedKeyUsage, KeyUsage[] keyUsage, String smSpecificId, Component component,
            int cryptoEngineVersion) throws SecureCryptoException;

    byte[] signMessage(byte[] message, HashParams hashParams, PadMode padMode, ProtectedKey signingKey)
            throws SecureCryptoException;

    AuthenticKey verifyPublicKey(Key[] authenticationKeys, Usage usage, VerifyAlgorithm verifyAlgorithm,
            byte[] publicKeyCertificate) throws SecureCryptoException;

    byte[] buildSecureImage(byte[] image, ProtectedKey key, CipherMode cipherMode, byte[] iv, FragmentSetArray fragSet)
            throws SecureCryptoException;

    byte[] buildSecureImage(byte[] image, AuthenticKey key, FragmentSetArray fragSet) throws SecureCryptoException;

    byte[] mac(byte[] image, MacParams macParams) throws SecureCryptoException;

    /** Releases the connection. */
    void close();

    KeyKcv deriveEmvCardKey(ProtectedKey masterKey, DerivationOption derivationOption, String pan,
            byte[] panSequenceNumber, ProtectedKey kek, CipherMode mode, byte[] iv) throws SecureCryptoException;

    byte[] generateSdaSignature(byte[] dataAuthenticationCode, byte[] staticAuthenticationData,
            HashAlgorithm hashAlgorithm, ProtectedKey signingKey) throws SecureCryptoException;

    byte[] generateSdaSignature(ProtectedKey mkDAC, String pan, byte[] panSequenceNumber,
            byte[] staticAuthenticationData, HashAlgorithm hashAlgorithm, ProtectedKey signingKey)
            throws SecureCryptoException;

    EmvDdaData generateEmvDdaData(RsaKeyType rsaKeyType, int bitLength, byte[] publicExponent, ProtectedKey kek,
            PrimeStrength primeStrength, PadMode padMode, CipherMode mode, byte[] iv,
            EmvCertificateType emvCertificateType, CardScheme cardScheme, HashAlgorithm hashAlgorithm,
            SignatureAlgorithm signatureAlgorithm, String pan, byte[] certificateExpirationDate,
            byte[] certificateSerialNumber, byte[] staticAuthenticationData, ProtectedKey issuerPrivateKey)
            throws SecureCryptoException;

    EmvDdaData generateEmvDdaData(RsaKeyType rsaKeyType, ProtectedKey iccPrivateKey, AuthenticKey iccPublicKey,
            ProtectedKey kek, PadMode padMode, CipherMode mode, byte[] iv, EmvCertificateType emvCertificateType,
            CardScheme cardScheme, HashAlgorithm hashAlgorithm, SignatureAlgorithm signatureAlgorithm, String pan,
            byte[] certificateExpirationDate, byte[] certificateSerialNumber, byte[] staticAuthenticationData,
            ProtectedKey issuerPrivateKey) throws SecureCryptoException;

    byte[] translateRSAPrivateKey(byte[] privateKeyBytes) throws SecureCryptoException;

    byte[] translateDESKey(ProtectedKey protectedKey, RefinedKeyUsage refinedKeyUsage) throws SecureCryptoException;

    Key migrateKeyFromOldToNewMasterKey(Key key) throws SecureCryptoException;

    DerivedGPKeys deriveGlobalPlatformKeys(ProtectedKey masterKey, byte[] derivationData, ProtectedKey kek)
            throws SecureCryptoException;
}
