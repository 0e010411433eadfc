/*
 * Wraps raw RSA with the fixed public exponent 65537: key pair generation, rebuilding keys from
 * unsigned big-endian byte ranges, and unpadded modular exponentiation. Both key builders turn
 * their byte ranges into BigIntegers through toInt and hand a spec to generateKey. decrypt and
 * encrypt both go through modPow and differ only in which exponent of the key they apply.
 */
package com.welmetix.qrcodesdk;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.KeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import org.bouncycastle.util.BigIntegers;

/**
 * RSA运算，公钥指数固定为65537，模与指数均为无符号大端字节
 */
class RSA {
    static final BigInteger PUBLIC_EXPONENT = RSAKeyGenParameterSpec.F4;

    /**
     * 生成bits比特的RSA密钥对
     */
    static KeyPair generateRSAKeyPair(int bits) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(new RSAKeyGenParameterSpec(bits, PUBLIC_EXPONENT));
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            // Checked provider failures, such as a bit size the provider rejects, are rethrown
            // unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 由模生成公钥
     */
    static RSAPublicKey generateRSAPublicKey(byte[] n, int off, int len) {
        return (RSAPublicKey) generateKey(new RSAPublicKeySpec(toInt(n, off, len), PUBLIC_EXPONENT));
    }

    /**
     * 由模和私钥指数生成私钥
     */
    static RSAPrivateKey generateRSAPrivateKey(byte[] n, int nOff, int nLen, byte[] d, int dOff, int dLen) {
        return (RSAPrivateKey) generateKey(new RSAPrivateKeySpec(toInt(n, nOff, nLen), toInt(d, dOff, dLen)));
    }

    /**
     * 公钥运算(无填充)，返回len字节
     */
    static byte[] decrypt(byte[] buf, int off, int len, RSAPublicKey key) {
        return modPow(buf, off, len, key.getPublicExponent(), key.getModulus());
    }

    /**
     * 私钥运算(无填充)，返回len字节
     */
    static byte[] encrypt(byte[] buf, int off, int len, RSAPrivateKey key) {
        return modPow(buf, off, len, key.getPrivateExponent(), key.getModulus());
    }

    private static Key generateKey(KeySpec spec) {
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            // Any spec that is not an RSAPublicKeySpec is built as a private key; the two callers
            // pass only the public or the private RSA spec.
            return spec instanceof RSAPublicKeySpec ? factory.generatePublic(spec) : factory.generatePrivate(spec);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BigInteger toInt(byte[] b, int off, int len) {
        // Signum 1 reads the bytes as unsigned, so a leading 0x80 byte still gives a positive
        // number. copyOfRange zero-pads when off + len runs past the array end, and throws only
        // when off lies outside it.
        return new BigInteger(1, Arrays.copyOfRange(b, off, off + len));
    }

    private static byte[] modPow(byte[] buf, int off, int len, BigInteger exponent, BigInteger modulus) {
        // The result is left-padded to exactly len bytes, whatever the size of the modulus.
        // asUnsignedByteArray throws when the value needs more than len bytes, which can only
        // happen when the modulus is longer than len; for example, a 96-byte block under a 768-bit
        // modulus always fits.
        return BigIntegers.asUnsignedByteArray(len, toInt(buf, off, len).modPow(exponent, modulus));
    }
}
