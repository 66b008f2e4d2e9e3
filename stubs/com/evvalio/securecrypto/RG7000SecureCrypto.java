/*
 * Stand-in for the outside HSM host-command library (com.evvalio.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package com.evvalio.securecrypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.pkcs.RSAPublicKey;

import com.evvalio.common.utilities.ByteArrayUtilities;

import net.aconite.securecrypto.PS9000AuthenticKey;
import net.aconite.securecrypto.PS9000ProtectedKey;
import net.aconite.securecrypto.ThalesSecureCrypto;

/**
 * Host-command access to an RG7000-family HSM (RG7000, CM250, RG8000), computed on the software
 * HSM. Keys come out in RG7000 form: DES keys as the hex text of the key under the LMK, RSA keys
 * under LMK pair 38-39 variant 9. PS9000SecureCrypto runs the same commands with PS9000 forms.
 */
public class RG7000SecureCrypto extends ThalesSecureCrypto {
    private final HsmConnectionParams params;

    /** Keys are made in PS9000 form, and keys under a KEK are exchanged as Thales text. */
    private final boolean ps9000;

    private boolean closed;

    protected RG7000SecureCrypto(HsmConnectionParams params, String smType) {
        this.params = params;
        this.ps9000 = "PS9000".equals(smType);
    }

    // ---------------------------------------------------------------- connection and status

    /** The software HSM, once this instance is known to reach it. */
    private SoftwareHsm hsm() throws SecureCryptoException {
        if (params.host == null) {
            throw new SecureCryptoException("No HSM is reached with the connection parameters " + params.typeCode);
        }
        if (closed) {
            throw new SecureCryptoException("The connection to the HSM is closed");
        }
        return SoftwareHsm.get();
    }

    private byte[] lmk() throws SecureCryptoException {
        return hsm().requireLmk();
    }

    @Override
    public String getLMKCheckValue() throws SecureCryptoException {
        return hsm().lmkCheckValue();
    }

    @Override
    public SecureModuleStatus getStatus() throws SecureCryptoException {
        hsm();
        return new SecureModuleStatus();
    }

    @Override
    public void close() {
        closed = true;
    }

    // ---------------------------------------------------------------- DES keys

    @Override
    public ProtectedKey generateKey(KeyUsage[] keyUsage, int keyLengthInBytes) throws SecureCryptoException {
        return desKey(ps9000, SoftwareHsm.randomKey(keyLengthInBytes), keyUsage, null);
    }

    @Override
    public ProtectedKey generateKey(KeyUsage[] keyUsage, RefinedKeyUsage refinedKeyUsage, String scheme,
            byte[] schemeMKId) throws SecureCryptoException {
        Algorithm alg = keyUsage[0].getAlgorithm();
        int length = alg.isSingleDES() ? 8 : alg.isDoubleDES() ? 16 : 24;
        return desKey(ps9000, SoftwareHsm.randomKey(length), keyUsage, refinedKeyUsage);
    }

    @Override
    public byte[] calculateKeyCheckValue(ProtectedKey key) throws SecureCryptoException {
        if (isRsa(key)) {
            throw new SecureCryptoModuleException("Check values are calculated for DES keys only");
        }
        return SoftwareHsm.checkValue(clearDes(key, lmk()));
    }

    @Override
    public KeyAndCheckValue formSymmetricKeyFromComponents(String[] keyComponents, RefinedKeyUsage refinedKeyUsage)
            throws SecureCryptoException {
        byte[] lmk = lmk();
        byte[] key = null;
        for (String component : keyComponents) {
            byte[] clear = SoftwareHsm.ecb(false, lmk, desBytes(component));
            key = key == null ? clear : SoftwareHsm.xor(key, clear);
        }
        return new KeyAndCheckValue(ThalesKey.of(SoftwareHsm.ecb(true, lmk, key)),
                SoftwareHsm.hex(SoftwareHsm.checkValue(key)));
    }

    /**
     * The key enciphered under the KEK (ECB per block) as hex text; the PS9000 puts "X" or "Y"
     * before a double or triple-length key.
     */
    @Override
    public byte[] exportEncipheredKey(ProtectedKey keyEncipheringKey, ProtectedKey keyForExport)
            throws SecureCryptoException {
        byte[] lmk = lmk();
        byte[] enc = SoftwareHsm.ecb(true, clearDes(keyEncipheringKey, lmk), clearDes(keyForExport, lmk));
        String scheme = ps9000 ? enc.length == 16 ? "X" : enc.length == 24 ? "Y" : "" : "";
        return (scheme + SoftwareHsm.hex(enc)).getBytes();
    }

    /**
     * RG7000 data is the binary key, PS9000 data "", "X" or "Y" and the hex text. The L1 and lower
     * levels of the transport key become the levels of the imported key.
     */
    @Override
    public ProtectedKey importEncipheredKey(byte[] data, ProtectedKey keyEncipheringKey) throws SecureCryptoException {
        KeyUsage[] levels = keyEncipheringKey.keyUsage;
        if (levels.length < 2) {
            throw new SecureCryptoException("The transport key has no level 1 usage for the imported key");
        }
        return desKey(ps9000, unwrap(data, keyEncipheringKey), Arrays.copyOfRange(levels, 1, levels.length), null);
    }

    /** As above, the key of the given type. */
    @Override
    public ProtectedKey importEncipheredKey(byte[] data, ProtectedKey keyEncipheringKey,
            RefinedKeyUsage refinedKeyUsage) throws SecureCryptoException {
        return desKey(ps9000, unwrap(data, keyEncipheringKey), null, refinedKeyUsage);
    }

    public ProtectedKey importEncipheredKeyPVK(byte[] data, ProtectedKey zmk) throws SecureCryptoException {
        return importEncipheredKey(data, zmk, RefinedKeyUsage.PVK);
    }

    public ProtectedKey importEncipheredKeyZPK(byte[] data, ProtectedKey zmk) throws SecureCryptoException {
        return importEncipheredKey(data, zmk, RefinedKeyUsage.ZPK);
    }

    private byte[] unwrap(byte[] data, ProtectedKey kek) throws SecureCryptoException {
        byte[] enc = ps9000 ? desBytes(new String(data)) : data;
        if (enc.length != 8 && enc.length != 16 && enc.length != 24) {
            throw new SecureCryptoException("An enciphered key must be 8, 16 or 24 bytes long");
        }
        return SoftwareHsm.ecb(false, clearDes(kek, lmk()), enc);
    }

    @Override
    public byte[] translateDESKey(ProtectedKey protectedKey, RefinedKeyUsage refinedKeyUsage)
            throws SecureCryptoException {
        byte[] lmk = lmk();
        return ThalesKey.of(SoftwareHsm.ecb(true, lmk, clearDes(protectedKey, lmk))).getBytes();
    }

    /**
     * A DES key under the current LMK. Without explicit levels they come from the key type; an
     * RG7000 key without a key type is kept under LMK pair 04-05 variant 0.
     */
    private ProtectedKey desKey(boolean ps9000Form, byte[] clear, KeyUsage[] keyUsage, RefinedKeyUsage rku)
            throws SecureCryptoException {
        byte[] enc = SoftwareHsm.ecb(true, lmk(), clear);
        String mkId = getLMKCheckValue();
        if (ps9000Form) {
            if (rku == null) {
                throw new SecureCryptoException("A PS9000 key needs a key type");
            }
            return new PS9000ProtectedKey(new ThalesKey(ThalesKey.of(enc)), rku, mkId);
        }
        byte[] ext = (rku == null ? RefinedKeyUsage.ZMK : rku).smExt7000;
        KeyUsage[] levels = keyUsage != null ? keyUsage : rku.getKeyUsageArray(clear.length * 8);
        return new RG7000ProtectedKey(levels, clear.length * 8, mkId, ext[0], ext[1], SoftwareHsm.hex(enc).getBytes());
    }

    /** The clear value of a DES key, its native hex text (a Thales scheme letter allowed) deciphered. */
    private static byte[] clearDes(Key key, byte[] lmk) throws SecureCryptoException {
        return SoftwareHsm.ecb(false, lmk, desBytes(new String(key.keyValue)));
    }

    /** Hex text of an enciphered DES key, spaces and a leading Thales scheme letter allowed, as bytes. */
    private static byte[] desBytes(String text) throws SecureCryptoException {
        String hex = text.replace(" ", "").toUpperCase();
        try {
            return ByteArrayUtilities.byteify_nospaces(hex.substring(hex.length() % 16 == 1 ? 1 : 0));
        } catch (NumberFormatException x) {
            throw new SecureCryptoException("Badly formed key: " + text);
        }
    }

    // ---------------------------------------------------------------- RSA keys

    @Override
    public KeyPair generateKey(RsaKeyGenOptions options) throws SecureCryptoException {
        java.security.KeyPair pair = rsaKeyPair(options.keyBits, options.publicExponent);
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) pair.getPrivate();
        return new KeyPair(authentic(ps9000, der(key), options.keyUsage),
                privateKey(ps9000, key, options.keyUsage));
    }

    private static java.security.KeyPair rsaKeyPair(int bits, byte[] exponent) throws SecureCryptoException {
        if (bits < 512 || bits > 4096) {
            throw new SecureCryptoModuleException("RSA keys must be 512 to 4096 bits long");
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(new RSAKeyGenParameterSpec(bits, new BigInteger(1, exponent)));
            return generator.generateKeyPair();
        } catch (GeneralSecurityException x) {
            throw new SecureCryptoException("RSA key generation failed: " + x.getMessage(), x);
        }
    }

    /** A private key: its PKCS#8 encoding enciphered under the LMK. */
    private ProtectedKey privateKey(boolean ps9000Form, RSAPrivateCrtKey key, KeyUsage keyUsage)
            throws SecureCryptoException {
        byte[] blob = SoftwareHsm.cbcPadded(true, lmk(), key.getEncoded());
        int bits = key.getModulus().bitLength();
        String mkId = getLMKCheckValue();
        return ps9000Form ? new PS9000ProtectedKey(bits, keyUsage, mkId, blob)
                : new RG7000ProtectedKey(new KeyUsage[] {keyUsage}, bits, mkId, (byte) 38, (byte) 9, blob);
    }

    /** The DER RSAPublicKey of a key pair. */
    private static byte[] der(RSAPrivateCrtKey key) throws SecureCryptoException {
        return der(key.getModulus(), key.getPublicExponent());
    }

    private static byte[] der(BigInteger modulus, BigInteger exponent) throws SecureCryptoException {
        try {
            return new RSAPublicKey(modulus, exponent).getEncoded();
        } catch (java.io.IOException x) {
            throw new SecureCryptoException("Cannot encode the public key", x);
        }
    }

    /** An authentic public key: the DER RSAPublicKey and its MAC under the LMK. */
    private AuthenticKey authentic(boolean ps9000Form, byte[] der, KeyUsage keyUsage) throws SecureCryptoException {
        int bits = new DerEncodedPublicKey(der).getKeySize();
        String mkId = getLMKCheckValue();
        byte[] mac = mac(der, lmk());
        return ps9000Form ? new PS9000AuthenticKey(bits, keyUsage, mkId, der, mac)
                : new RG7000AuthenticKey(new KeyUsage[] {keyUsage}, bits, mkId, SoftwareHsm.concat(der, mac),
                        Component.Complete);
    }

    /** The MAC of a public key: the first 4 bytes of the last 3DES-CBC block under the LMK. */
    private static byte[] mac(byte[] der, byte[] lmk) throws SecureCryptoException {
        byte[] cbc = SoftwareHsm.cbcPadded(true, lmk, der);
        return Arrays.copyOfRange(cbc, cbc.length - 8, cbc.length - 4);
    }

    /** The DER of a public key value (DER and MAC) after its MAC has been checked under the LMK. */
    private static byte[] verifiedDer(byte[] value, byte[] lmk) throws SecureCryptoException {
        byte[] der = Arrays.copyOf(value, Math.max(0, value.length - 4));
        if (!Arrays.equals(mac(der, lmk), Arrays.copyOfRange(value, der.length, value.length))) {
            throw new SecureCryptoException("The MAC of the public key does not verify under the LMK");
        }
        return der;
    }

    private static RSAPrivateCrtKey clearRsa(byte[] blob, byte[] lmk) throws SecureCryptoException {
        try {
            return (RSAPrivateCrtKey) KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(SoftwareHsm.cbcPadded(false, lmk, blob)));
        } catch (Exception x) {
            throw new SecureCryptoException("Not an RSA private key under this LMK", x);
        }
    }

    private static boolean isRsa(Key key) {
        return key.keyType == KeyType.AUTHENTIC || key.keyUsage[0].getAlgorithm().isRSA();
    }

    @Override
    public byte[] translateRSAPrivateKey(byte[] privateKeyBytes) throws SecureCryptoException {
        byte[] lmk = lmk();
        return SoftwareHsm.cbcPadded(true, lmk, clearRsa(privateKeyBytes, lmk).getEncoded());
    }

    @Override
    public byte[] signMessage(byte[] message, HashParams hashParams, PadMode padMode, ProtectedKey signingKey)
            throws SecureCryptoException {
        return sign(clearRsa(signingKey.keyValue, lmk()), message, hashParams, padMode);
    }

    private static byte[] sign(PrivateKey key, byte[] message, HashParams hashParams, PadMode padMode)
            throws SecureCryptoException {
        try {
            if (hashParams == HashParams.SHA1 && padMode == PadMode.PKCS1) {
                Signature signature = Signature.getInstance("SHA1withRSA");
                signature.initSign(key);
                signature.update(message);
                return signature.sign();
            }
            if (hashParams == HashParams.NO_HASH && padMode == PadMode.NoPadding) {
                Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
                rsa.init(Cipher.ENCRYPT_MODE, key);
                return rsa.doFinal(message);
            }
        } catch (GeneralSecurityException x) {
            throw new SecureCryptoException("Signing failed: " + x.getMessage(), x);
        }
        throw new SecureCryptoException("Signing with " + hashParams + " and " + padMode + " is not supported");
    }

    @Override
    public byte[] buildHash(byte[] image, HashParams hashParams) throws SecureCryptoException {
        hsm();
        if (hashParams != HashParams.SHA1) {
            throw new SecureCryptoException("Hash " + hashParams + " is not supported");
        }
        try {
            return MessageDigest.getInstance("SHA-1").digest(image);
        } catch (GeneralSecurityException x) {
            throw new SecureCryptoException("SHA-1 failed", x);
        }
    }

    /**
     * An issuer key pair with its self-signed certificate request. VSDC and American Express: block 1
     * (22, modulus, exponent, tracking number) followed by the raw RSA signature of block 2 (23,
     * service ID, 02, IIN, expiry, tracking number, 01 01, lengths, leading modulus bytes, exponent)
     * and its SHA-1 hash. MasterCard: IIN, key index, 01, lengths, modulus, exponent and the raw RSA
     * signature of 6A, the message header, leading modulus bytes, the SHA-1 hash of the message
     * (11, IIN, expiry, serial number, 01 01, lengths, modulus, exponent) and BC.
     */
    @Override
    public IssuerCertRequest generateIssuerCertRequest(int modulusLength, byte[] publicExponent, CardScheme cardScheme,
            HashAlgorithm hashAlgorithm, SignatureAlgorithm signatureAlgorithm, String bin,
            byte[] certificateExpirationDate, byte[] serviceIdentifierOrCertificateSerialNumber,
            byte[] trackingNumberOrIssuerPublicKeyIndex, PrimeStrength primeStrength) throws SecureCryptoException {
        byte[] lmk = lmk();
        int len = modulusLength / 8;
        if (len < 64 || len > 248 || modulusLength % 8 != 0) {
            throw new SecureCryptoModuleException("Issuer keys must be 512 to 1984 bits long");
        }
        java.security.KeyPair pair = rsaKeyPair(modulusLength, publicExponent);
        RSAPrivateCrtKey priv = (RSAPrivateCrtKey) pair.getPrivate();
        byte[] n = unsigned(priv.getModulus(), len);
        byte[] e = unsigned(priv.getPublicExponent(), 0);
        byte[] iin = ByteArrayUtilities.byteify_nospaces((bin + "FFFFFFFF").substring(0, 8));
        byte[] lengths = {1, 1, (byte) len, (byte) e.length};
        byte[] hash;
        byte[] cert;
        if (cardScheme == CardScheme.MasterCard) {
            byte[] msg = SoftwareHsm.concat(new byte[] {0x11}, iin, certificateExpirationDate,
                    serviceIdentifierOrCertificateSerialNumber, lengths, n, e);
            hash = buildHash(msg, HashParams.SHA1);
            byte[] sig = sign(priv, SoftwareHsm.concat(new byte[] {0x6A}, Arrays.copyOf(msg, 14),
                    Arrays.copyOf(n, len - 36), hash, new byte[] {(byte) 0xBC}), HashParams.NO_HASH, PadMode.NoPadding);
            cert = SoftwareHsm.concat(iin, trackingNumberOrIssuerPublicKeyIndex, Arrays.copyOfRange(lengths, 1, 4), n,
                    e, sig);
        } else {
            byte[] track = trackingNumberOrIssuerPublicKeyIndex;
            byte[] block2 = SoftwareHsm.concat(new byte[] {0x23}, serviceIdentifierOrCertificateSerialNumber,
                    new byte[] {2}, iin, certificateExpirationDate, track, lengths,
                    Arrays.copyOf(n, len - 39 - e.length), e);
            hash = buildHash(block2, HashParams.SHA1);
            byte[] sig = sign(priv, SoftwareHsm.concat(block2, hash), HashParams.NO_HASH, PadMode.NoPadding);
            cert = SoftwareHsm.concat(new byte[] {0x22, (byte) len}, n, new byte[] {(byte) e.length}, e, track, sig);
        }
        byte[] der = der(priv);
        return new IssuerCertRequest(der, mac(der, lmk), SoftwareHsm.cbcPadded(true, lmk, priv.getEncoded()), cert,
                hash);
    }

    /** Big-endian bytes without a sign byte, left-padded with zeros to at least the length. */
    private static byte[] unsigned(BigInteger value, int length) {
        byte[] bytes = value.toByteArray();
        if (bytes[0] == 0 && bytes.length > 1) {
            bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        return bytes.length >= length ? bytes : SoftwareHsm.concat(new byte[length - bytes.length], bytes);
    }

    // ---------------------------------------------------------------- Multos

    /**
     * A Multos TKCK file: "TKCK", 2 method bytes, consignment ID (8), date (4), time (3), MKD
     * certification method ID (2), key length (2), modulus, SHA-1 of method ID, length and modulus.
     */
    public AuthenticKey importMultosCAPublicKey(byte[] tkckPk) throws SecureCryptoException {
        try {
            int length = ((tkckPk[23] & 0xFF) << 8) | (tkckPk[24] & 0xFF);
            byte[] hashed = Arrays.copyOfRange(tkckPk, 21, 25 + length);
            if (tkckPk.length < 45 + length || !Arrays.equals(buildHash(hashed, HashParams.SHA1),
                    Arrays.copyOfRange(tkckPk, 25 + length, 45 + length))) {
                throw new SecureCryptoException("The hash of the Multos TKCK does not verify");
            }
            return importHashModulus(Arrays.copyOfRange(hashed, 4, hashed.length));
        } catch (ArrayIndexOutOfBoundsException x) {
            throw new SecureCryptoException("The Multos TKCK is too short");
        }
    }

    /** A Multos modulus (CA public key with exponent 3, or hash modulus) as an authentic key. */
    public AuthenticKey importHashModulus(byte[] hashModulus) throws SecureCryptoException {
        return authentic(ps9000, der(new BigInteger(1, hashModulus), BigInteger.valueOf(3)),
                new KeyUsage(Algorithm.RSA, Usage.VEK));
    }

    // ---------------------------------------------------------------- native keys, migration

    @Override
    public Key importNativeKey(String smType, byte[] nativeKey, RefinedKeyUsage refinedKeyUsage, KeyUsage[] keyUsage,
            String smSpecificId, Component component, int cryptoEngineVersion) throws SecureCryptoException {
        return importNativeKey(KeyType.PROTECTED, smType, 0, nativeKey, refinedKeyUsage, keyUsage, smSpecificId,
                component, cryptoEngineVersion);
    }

    /** The native value is checked under the LMK (DES keys deciphered, RSA keys decoded, MACs verified). */
    @Override
    public Key importNativeKey(KeyType privateOrAuthentic, String smType, int keySize, byte[] nativeKey,
            RefinedKeyUsage refinedKeyUsage, KeyUsage[] keyUsage, String smSpecificId, Component component,
            int cryptoEngineVersion) throws SecureCryptoException {
        byte[] lmk = lmk();
        boolean ps9000Form = "PS9000".equals(smType);
        KeyUsage level0 = keyUsage == null ? null : keyUsage[0];
        Key key;
        if (privateOrAuthentic == KeyType.AUTHENTIC) {
            key = authentic(ps9000Form, verifiedDer(nativeKey, lmk), level0);
        } else if (refinedKeyUsage == RefinedKeyUsage.RSA_PRIV || level0 != null && level0.getAlgorithm().isRSA()) {
            key = privateKey(ps9000Form, clearRsa(nativeKey, lmk), level0);
        } else {
            byte[] clear = SoftwareHsm.ecb(false, lmk, desBytes(new String(nativeKey)));
            key = desKey(ps9000Form, clear, keyUsage, refinedKeyUsage);
        }
        key.component = component;
        return key;
    }

    /** The key re-enciphered (or re-MACed) from the old LMK to the current one, with its MK identifier. */
    @Override
    public Key migrateKeyFromOldToNewMasterKey(Key key) throws SecureCryptoException {
        byte[] lmk = lmk();
        byte[] old = hsm().getOldLmk();
        if (old == null) {
            throw new SecureCryptoException("No old master key (LMK) is loaded");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        key.exportKey(out);
        Key copy = SCIXMLKeyFactory.createSCIKey(new ByteArrayInputStream(out.toByteArray()));
        if (key.keyType == KeyType.AUTHENTIC) {
            byte[] der = verifiedDer(key.keyValue, old);
            copy.keyValue = SoftwareHsm.concat(der, mac(der, lmk));
        } else if (isRsa(key)) {
            copy.keyValue = SoftwareHsm.cbcPadded(true, lmk, clearRsa(key.keyValue, old).getEncoded());
        } else {
            byte[] enc = SoftwareHsm.ecb(true, lmk, clearDes(key, old));
            copy.keyValue = ("PS9000".equals(key.smType) ? ThalesKey.of(enc) : SoftwareHsm.hex(enc)).getBytes();
        }
        copy.mkIdentifier = ByteArrayUtilities.byteify_nospaces(getLMKCheckValue());
        return copy;
    }

    /** E.g. "Double length DES key, LMK pair 04-05 variant 0" or "1024-bit RSA public key, key type 00D". */
    @Override
    public String getKeyDescription(Key key) throws SecureCryptoException {
        hsm();
        String what = isRsa(key) ? key.keySize + "-bit RSA " + (key.keyType == KeyType.AUTHENTIC ? "public" : "private")
                : new String[] {"Single", "Double", "Triple"}[key.keySize / 64 - 1]
                        + " length DES";
        byte[] ext = key.smExtension;
        return what + " key, " + ("PS9000".equals(key.smType) ? "key type " + new String(ext)
                : String.format("LMK pair %02d-%02d variant %d", ext[0], ext[0] + 1, ext[1]));
    }

    // ---------------------------------------------------------------- not provided

    private static SecureCryptoException notProvided(String method) {
        return new SecureCryptoException(method + " is not provided by the stand-in HSM");
    }

    @Override
    public byte[] buildHash(byte[] image, FragmentSetArray fragSetArray, HashParams hashParams)
            throws SecureCryptoException {
        throw notProvided("buildHash");
    }

    @Override
    public byte[] generateRandom(int size) throws SecureCryptoException {
        throw notProvided("generateRandom");
    }

    @Override
    public boolean getAvailability() throws SecureCryptoException {
        throw notProvided("getAvailability");
    }

    @Override
    public Capability getCapability(Function function, String smType) throws SecureCryptoException {
        throw notProvided("getCapability");
    }

    @Override
    public boolean isCanHandleMkId(byte[] mkId) throws SecureCryptoException {
        throw notProvided("isCanHandleMkId");
    }

    @Override
    public byte[] wrapKey(ProtectedKey kek, PadMode padMode, CipherMode cipherMode, byte[] iv,
            ProtectedKey keyToBeWrapped) throws SecureCryptoException {
        throw notProvided("wrapKey");
    }

    @Override
    public byte[] reEncipherData(ProtectedKey fromKey, ProtectedKey toKey, CipherMode fromCipherMode,
            CipherMode toCipherMode, byte[] fromIV, byte[] toIV, byte[] input) throws SecureCryptoException {
        throw notProvided("reEncipherData");
    }

    @Override
    public byte[] generatePVV(ProtectedKey zpk, ProtectedKey pvk, byte[] pinBlock, PINBlockFormat pinBlockFormat,
            String pan, int pvki) throws SecureCryptoException {
        throw notProvided("generatePVV");
    }

    @Override
    public byte[] translatePINFormat(ProtectedKey zpk, byte[] inputPinBlock, PINBlockFormat inputPinBlockFormat,
            String pan, PINBlockFormat outputPinBlockFormat, OutputEncMode outputEncMode) throws SecureCryptoException {
        throw notProvided("translatePINFormat");
    }

    @Override
    public byte[] translatePin(ProtectedKey fromKey, ProtectedKey toKey, byte[] inputPinBlock,
            PINBlockFormat inputPinBlockFormat, String pan, PINBlockFormat outputPinBlockFormat)
            throws SecureCryptoException {
        throw notProvided("translatePin");
    }

    @Override
    public AuthenticKey verifyPublicKey(Key[] authenticationKeys, Usage usage, VerifyAlgorithm verifyAlgorithm,
            byte[] publicKeyCertificate) throws SecureCryptoException {
        throw notProvided("verifyPublicKey");
    }

    @Override
    public byte[] buildSecureImage(byte[] image, ProtectedKey key, CipherMode cipherMode, byte[] iv,
            FragmentSetArray fragSet) throws SecureCryptoException {
        throw notProvided("buildSecureImage");
    }

    @Override
    public byte[] buildSecureImage(byte[] image, AuthenticKey key, FragmentSetArray fragSet)
            throws SecureCryptoException {
        throw notProvided("buildSecureImage");
    }

    @Override
    public byte[] mac(byte[] image, MacParams macParams) throws SecureCryptoException {
        throw notProvided("mac");
    }

    @Override
    public KeyKcv deriveEmvCardKey(ProtectedKey masterKey, DerivationOption derivationOption, String pan,
            byte[] panSequenceNumber, ProtectedKey kek, CipherMode mode, byte[] iv) throws SecureCryptoException {
        throw notProvided("deriveEmvCardKey");
    }

    @Override
    public byte[] generateSdaSignature(byte[] dataAuthenticationCode, byte[] staticAuthenticationData,
            HashAlgorithm hashAlgorithm, ProtectedKey signingKey) throws SecureCryptoException {
        throw notProvided("generateSdaSignature");
    }

    @Override
    public byte[] generateSdaSignature(ProtectedKey mkDAC, String pan, byte[] panSequenceNumber,
            byte[] staticAuthenticationData, HashAlgorithm hashAlgorithm, ProtectedKey signingKey)
            throws SecureCryptoException {
        throw notProvided("generateSdaSignature");
    }

    @Override
    public EmvDdaData generateEmvDdaData(RsaKeyType rsaKeyType, int bitLength, byte[] publicExponent, ProtectedKey kek,
            PrimeStrength primeStrength, PadMode padMode, CipherMode mode, byte[] iv,
            EmvCertificateType emvCertificateType, CardScheme cardScheme, HashAlgorithm hashAlgorithm,
            SignatureAlgorithm signatureAlgorithm, String pan, byte[] certificateExpirationDate,
            byte[] certificateSerialNumber, byte[] staticAuthenticationData, ProtectedKey issuerPrivateKey)
            throws SecureCryptoException {
        throw notProvided("generateEmvDdaData");
    }

    @Override
    public EmvDdaData generateEmvDdaData(RsaKeyType rsaKeyType, ProtectedKey iccPrivateKey, AuthenticKey iccPublicKey,
            ProtectedKey kek, PadMode padMode, CipherMode mode, byte[] iv, EmvCertificateType emvCertificateType,
            CardScheme cardScheme, HashAlgorithm hashAlgorithm, SignatureAlgorithm signatureAlgorithm, String pan,
            byte[] certificateExpirationDate, byte[] certificateSerialNumber, byte[] staticAuthenticationData,
            ProtectedKey issuerPrivateKey) throws SecureCryptoException {
        throw notProvided("generateEmvDdaData");
    }

    @Override
    public DerivedGPKeys deriveGlobalPlatformKeys(ProtectedKey masterKey, byte[] derivationData, ProtectedKey kek)
            throws SecureCryptoException {
        throw notProvided("deriveGlobalPlatformKeys");
    }
}
