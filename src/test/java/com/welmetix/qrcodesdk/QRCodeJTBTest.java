/*
 * Tests QRCodeJTB's SM2 flow under Robolectric against CodeIssuer. The first test checks a fresh
 * compressed key, a certificate issued for it, and a code made of the certificate, a 4-byte time,
 * a 0x15 byte and an SM2 signature that is checked with the user's own public key. The second test
 * sets the static private key to null through reflection to reach the refusal messages. Every test
 * first runs initSDK.
 */
package com.welmetix.qrcodesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zz.gmhelper.SM2Util;

import issuer.CodeIssuer;

@RunWith(RobolectricTestRunner.class)
public class QRCodeJTBTest {
    @Before
    public void init() {
        assertTrue(QRCodeJTB.initSDK(RuntimeEnvironment.getApplication()));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    @Test
    public void keyCertificateAndSignedQRCode() throws Exception {
        String first = QRCodeJTB.generateKey();
        String key = QRCodeJTB.generateKey();
        assertNotEquals(first, key);
        // 66 hex characters are 33 bytes, the compressed point form of a prefix byte followed by
        // X.
        assertEquals(66, key.length());

        long expTime = now() + 3600;
        String cert = new CodeIssuer().jtbUserCert(key, expTime);
        assertTrue(QRCodeJTB.writeUserCert(cert));
        assertEquals(expTime, QRCodeJTB.getCertExpireTime());
        // Allows two seconds between the SDK stamping the generate time and this check.
        assertTrue(Math.abs(QRCodeJTB.getCertGenerateTime() - now()) <= 2);

        long before = now();
        byte[] code = Hex.decode(QRCodeJTB.generateQRCode());
        // jtbUserCert yields 195 body bytes plus a 64-byte r||s, so the certificate is 518 hex
        // characters and certLength is 259.
        int certLength = cert.length() / 2;
        assertArrayEquals(Hex.decode(cert), Arrays.copyOf(code, certLength));
        int time = ByteBuffer.wrap(code).getInt(certLength);
        assertTrue(time >= before && time <= now());
        assertEquals(0x15, code[certLength + 4]);
        SM2Signer verifier = new SM2Signer(PlainDSAEncoding.INSTANCE);
        // Verifies with the public key decoded from the compressed hex, so the code must have been
        // signed by the key that generateKey created. The signed range is the certificate plus the
        // time, and it excludes the 0x15 byte.
        verifier.init(false, new ECPublicKeyParameters(SM2Util.DOMAIN_PARAMS.getCurve().decodePoint(Hex.decode(key)), SM2Util.DOMAIN_PARAMS));
        verifier.update(code, 0, certLength + 4);
        // The signature is everything after the 0x15 byte, in the plain r||s form that
        // PlainDSAEncoding expects.
        assertTrue(verifier.verifySignature(Arrays.copyOfRange(code, certLength + 5, code.length)));

        QRCodeJTB.clearCert();
        assertEquals(0, QRCodeJTB.getCertExpireTime());
        assertEquals(0, QRCodeJTB.getCertGenerateTime());
        assertEquals("用户证书不存在", QRCodeJTB.getLastErrMsg());
    }

    @Test
    public void refusesWithoutKeyOrCertificate() throws Exception {
        Field priKey = QRCodeJTB.class.getDeclaredField("priKey");
        priKey.setAccessible(true);
        // Clearing the static private key reproduces the state before generateKey, and the message
        // then names the missing key pair even though the certificate string is empty.
        priKey.set(null, null);
        assertFalse(QRCodeJTB.writeUserCert(""));
        assertEquals("未生成密钥对，写入失败", QRCodeJTB.getLastErrMsg());

        // With no certificate stored, generateQRCode returns null and reports the
        // certificate-format message.
        QRCodeJTB.clearCert();
        assertNull(QRCodeJTB.generateQRCode());
        assertEquals("证书格式错误，未证书写入", QRCodeJTB.getLastErrMsg());
    }
}
