/*
 * Wraps MessageDigest for SHA-1: update accumulates data, and doFinal adds a last range and
 * returns the 20-byte digest, which also resets the instance so it can be reused. calc does both
 * steps in one call on a fresh instance.
 */
package com.welmetix.qrcodesdk;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class SHA_1 {
    private final MessageDigest digest;

    SHA_1() {
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 追加数据
     */
    void update(byte[] buf, int off, int len) {
        digest.update(buf, off, len);
    }

    /**
     * 追加数据并返回20字节摘要
     */
    byte[] doFinal(byte[] buf, int off, int len) {
        update(buf, off, len);
        return digest.digest();
    }

    /**
     * 计算数据的SHA-1摘要
     */
    static byte[] calc(byte[] buf, int off, int len) {
        return new SHA_1().doFinal(buf, off, len);
    }
}
