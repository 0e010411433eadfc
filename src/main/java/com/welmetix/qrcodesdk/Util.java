/*
 * Static byte helpers built on BouncyCastle and android.util.Base64: uppercase hex conversion,
 * concatenation, range comparison, single-line Base64, and compression of a raw 64-byte curve
 * point X||Y into the 33-byte prefixed form.
 */
package com.welmetix.qrcodesdk;

import android.util.Base64;

import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;

class Util {
    /**
     * 字节数组转大写hex字符串
     */
    static String bytesToStr(byte[] b) {
        return bytesToStr(b, 0, b.length);
    }

    /**
     * 字节数组中从off起len字节转大写hex字符串
     */
    static String bytesToStr(byte[] b, int off, int len) {
        return Hex.toHexString(b, off, len).toUpperCase();
    }

    /**
     * hex字符串转字节数组，null返回null
     */
    static byte[] strToBytes(String s) {
        // Only a null string is mapped to null; characters that are not hex make Hex.decode throw.
        return s == null ? null : Hex.decode(s);
    }

    /**
     * 依次拼接字节数组
     */
    static byte[] merge(byte[]... arrays) {
        return Arrays.concatenate(arrays);
    }

    /**
     * 比较a从aOff起与b从bOff起的len字节是否相同
     */
    static boolean arrayCompare(byte[] a, int aOff, byte[] b, int bOff, int len) {
        return Arrays.areEqual(a, aOff, aOff + len, b, bOff, bOff + len);
    }

    /**
     * 字节数组转Base64(不换行)
     */
    static String bytesToBase64(byte[] b) {
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    /**
     * 64字节公钥X||Y压缩为33字节：Y为偶数时0x02，奇数时0x03，再接X
     */
    static byte[] compress(byte[] xy) {
        byte[] b = new byte[33];
        // The parity comes from the low bit of Y's last byte, so a Y ending in 0x07 gives the
        // prefix 0x03. The input must hold at least 64 bytes.
        b[0] = (byte) (2 + (xy[63] & 1));
        System.arraycopy(xy, 0, b, 1, 32);
        return b;
    }
}
