/*
 * Stand-in for the Thales HSM device itself: one software HSM inside the program's process,
 * shared by every SecureCrypto instance and every console session. Not part of the outside
 * library's API; the stand-ins of com.evvalio.securecrypto, net.aconite.securecrypto and
 * com.evvalio.hsmconsole keep their state here.
 */
package com.evvalio.securecrypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.evvalio.common.utilities.ByteArrayUtilities;

/**
 * The state of the software HSM (master key, old master key, authorised flag) and the DES
 * arithmetic that every stand-in host or console command shares.
 */
public final class SoftwareHsm {
    private static final SoftwareHsm instance = new SoftwareHsm();

    private static final SecureRandom random = new SecureRandom();

    private byte[] lmk;

    private byte[] oldLmk;

    private boolean authorised;

    private final List<Runnable> watchers = new ArrayList<Runnable>();

    private SoftwareHsm() {
    }

    public static SoftwareHsm get() {
        return instance;
    }

    /** The LMK, a double-length 3DES key, or null when none is loaded. */
    public synchronized byte[] getLmk() {
        return lmk;
    }

    public synchronized void setLmk(byte[] lmk) {
        this.lmk = lmk;
        fireChanged();
    }

    public synchronized byte[] getOldLmk() {
        return oldLmk;
    }

    public synchronized void setOldLmk(byte[] oldLmk) {
        this.oldLmk = oldLmk;
        fireChanged();
    }

    public synchronized boolean isAuthorised() {
        return authorised;
    }

    public synchronized void setAuthorised(boolean authorised) {
        this.authorised = authorised;
        fireChanged();
    }

    /** Console sessions are told here whenever the state changes. */
    public synchronized void addWatcher(Runnable watcher) {
        watchers.add(watcher);
    }

    public synchronized void removeWatcher(Runnable watcher) {
        watchers.remove(watcher);
    }

    private void fireChanged() {
        for (Runnable watcher : new ArrayList<Runnable>(watchers)) {
            watcher.run();
        }
    }

    /** The LMK, failing with SecureCryptoException when none is loaded. */
    public byte[] requireLmk() throws SecureCryptoException {
        byte[] key = getLmk();
        if (key == null) {
            throw new SecureCryptoException("No master key (LMK) is loaded");
        }
        return key;
    }

    /** The full 8-byte block of zeros enciphered under the LMK, as 16 upper-case hex digits. */
    public String lmkCheckValue() throws SecureCryptoException {
        return hex(ecb(true, requireLmk(), new byte[8]));
    }

    /** A key enciphered block by block under the LMK. */
    public byte[] encipherUnderLmk(byte[] clear) throws SecureCryptoException {
        return ecb(true, requireLmk(), clear);
    }

    public byte[] decipherUnderLmk(byte[] enciphered) throws SecureCryptoException {
        return ecb(false, requireLmk(), enciphered);
    }

    /** First 3 bytes of the DES/3DES encryption of eight zero bytes under the clear key. */
    public static byte[] checkValue(byte[] clearKey) throws SecureCryptoException {
        return Arrays.copyOf(ecb(true, clearKey, new byte[8]), 3);
    }

    /** DES (8-byte key) or 3DES (16 or 24 bytes) in ECB mode, no padding. */
    public static byte[] ecb(boolean encrypt, byte[] key, byte[] data) throws SecureCryptoException {
        return crypt(encrypt, key, data, "ECB/NoPadding", null);
    }

    /** 3DES-CBC with a zero IV and PKCS#5 padding, for RSA private keys under the LMK. */
    public static byte[] cbcPadded(boolean encrypt, byte[] key, byte[] data) throws SecureCryptoException {
        return crypt(encrypt, key, data, "CBC/PKCS5Padding", new IvParameterSpec(new byte[8]));
    }

    private static byte[] crypt(boolean encrypt, byte[] key, byte[] data, String mode, IvParameterSpec iv)
            throws SecureCryptoException {
        try {
            String alg = key.length == 8 ? "DES" : "DESede";
            byte[] k = key.length == 16 ? concat(key, Arrays.copyOf(key, 8)) : key;
            Cipher cipher = Cipher.getInstance(alg + "/" + mode);
            int op = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            if (iv == null) {
                cipher.init(op, new SecretKeySpec(k, alg));
            } else {
                cipher.init(op, new SecretKeySpec(k, alg), iv);
            }
            return cipher.doFinal(data);
        } catch (GeneralSecurityException x) {
            throw new SecureCryptoException("Cipher failure: " + x.getMessage(), x);
        }
    }

    /** A random DES key of the given length in bytes, odd parity. */
    public static byte[] randomKey(int lengthInBytes) {
        byte[] key = new byte[lengthInBytes];
        random.nextBytes(key);
        return oddParity(key);
    }

    /** Sets each byte's low bit so that the byte has an odd number of one bits. */
    public static byte[] oddParity(byte[] key) {
        for (int i = 0; i < key.length; i++) {
            int b = key[i] & 0xFE;
            key[i] = (byte) (Integer.bitCount(b) % 2 == 0 ? b | 1 : b);
        }
        return key;
    }

    public static byte[] xor(byte[] a, byte[] b) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
        return out;
    }

    public static byte[] concat(byte[]... parts) {
        byte[] out = new byte[0];
        for (byte[] part : parts) {
            out = Arrays.copyOf(out, out.length + part.length);
            System.arraycopy(part, 0, out, out.length - part.length, part.length);
        }
        return out;
    }

    /** Upper-case hex, no spaces. */
    public static String hex(byte[] data) {
        return ByteArrayUtilities.stringify_nospaces(data);
    }
}
