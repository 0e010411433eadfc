/*
 * Exercises QRCodeSDK's RSA mode under Robolectric against one CodeIssuer that all tests share:
 * initialisation, key generation, certificate writing and its refusals, and QR code generation.
 * register chains generateKey, issuer.userCert and writeUserCert, so most tests start from a valid
 * stored certificate. open undoes the user-key operation on a code to expose the plain block,
 * which the tests then read at fixed byte offsets. Some tests set package-visible static fields
 * such as algType and lastUserPukKey directly to reach error paths.
 */
package com.welmetix.qrcodesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.tablemanager.Connector;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import issuer.CodeIssuer;

@RunWith(RobolectricTestRunner.class)
public class QRCodeSDKTest {
    /**
     * 60 characters long; the shorter "short" is refused with the 30-byte length message, while
     * this value passes.
     */
    private static final String SUMMARY = "0123456789ABCDEFGHIJ0123456789ABCDEFGHIJ0123456789ABCDEFGHIJ";
    private static CodeIssuer issuer;
    /**
     * Set by register and read by open and the hash check, so a test must call register before
     * relying on them.
     */
    private String key;
    private String userCert;

    @BeforeClass
    public static void startIssuer() throws Exception {
        issuer = new CodeIssuer();
    }

    @Before
    public void init() {
        assertTrue(QRCodeSDK.initSDK(RuntimeEnvironment.getApplication(), QRCodeSDK.AlgType.RSA));
    }

    /**
     * 生成密钥并写入发码方为其签发的证书
     */
    private boolean register(long expTime) throws Exception {
        key = QRCodeSDK.generateKey();
        userCert = issuer.userCert(key, expTime);
        // The key version "1" must match the version byte in the issuer certificate, and "01" is
        // the only code version accepted.
        return QRCodeSDK.writeUserCert(issuer.issuerCert(), userCert, String.valueOf(CodeIssuer.KEY_VERSION), "01");
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * 用用户公钥打开二维码中0xA1起的96字节
     */
    private byte[] open(String code) {
        // The first two characters are the issuer mark "AB", and the rest is standard Base64 of
        // the binary code.
        byte[] data = Base64.getDecoder().decode(code.substring(2));
        // 0xA1 is 161, so this takes the 96 bytes after the first 161.
        BigInteger block = new BigInteger(1, Arrays.copyOfRange(data, 0xA1, 0xA1 + 96));
        // Raising to 65537 modulo the user modulus inverts the SDK's unpadded private-key
        // operation. key holds the whole modulus, since generateKey returns 192 hex characters,
        // which is 96 bytes.
        return BigIntegers.asUnsignedByteArray(96, block.modPow(BigInteger.valueOf(65537), new BigInteger(1, Hex.decode(key))));
    }

    private static String flip(String hex, int index) {
        // Turns the digit at index into '1' if it was '0' and into '0' otherwise, which changes
        // the value while keeping the length.
        return hex.substring(0, index) + (hex.charAt(index) == '0' ? '1' : '0') + hex.substring(index + 1);
    }

    private static void assertRefused(String message, boolean result) {
        assertFalse(message, result);
        assertEquals(message, QRCodeSDK.getLastErrMsg());
    }

    @Test
    public void initSDKOpensTheDatabaseForRSAOnly() {
        assertTrue(Connector.getDatabase().isOpen());
        assertFalse(QRCodeSDK.initSDK(RuntimeEnvironment.getApplication(), QRCodeSDK.AlgType.None));
        assertEquals("算法类型不支持，SDK初始化失败!", QRCodeSDK.getLastErrMsg());
    }

    @Test
    public void generateKeyNeedsInitAndGivesTheLow96BytesOfTheModulus() {
        // Setting algType directly imitates an uninitialised SDK, and the init() call below
        // restores it.
        QRCodeSDK.algType = QRCodeSDK.AlgType.None;
        assertNull(QRCodeSDK.generateKey());
        assertEquals("SDK未初始化，请先初始化!", QRCodeSDK.getLastErrMsg());

        init();
        String key = QRCodeSDK.generateKey();
        // 192 hex characters are 96 bytes, a 768-bit value that must equal the modulus of the
        // stored public key.
        assertEquals(192, key.length());
        assertEquals(QRCodeSDK.lastUserPukKey.getModulus(), new BigInteger(key, 16));
    }

    @Test
    public void writeUserCertStoresTheIssuedCertificate() throws Exception {
        long expTime = now() + 3600;
        assertTrue(register(expTime));
        assertEquals(expTime, QRCodeSDK.getCertExpireTime());
        // The SDK sets the generate time itself when the certificate is written, so only a
        // two-second window can be checked.
        assertTrue(Math.abs(QRCodeSDK.getCertGenerateTime() - now()) <= 2);
    }

    @Test
    public void writeUserCertRefusesBadCertificates() throws Exception {
        String issuerCert = issuer.issuerCert();
        // Clearing lastUserPukKey reproduces the state before any generateKey call.
        QRCodeSDK.lastUserPukKey = null;
        assertRefused("用户秘钥未生成，请先生成用户秘钥!", QRCodeSDK.writeUserCert(issuerCert, "", "1", "01"));

        String key = QRCodeSDK.generateKey();
        String cert = issuer.userCert(key, now() + 3600);
        assertRefused("二维码版本不支持，支持01版本!", QRCodeSDK.writeUserCert(issuerCert, cert, "1", "02"));
        // Dropping two hex characters leaves 0x108 bytes instead of the 0x109 (265) bytes
        // required.
        assertRefused("发码方证书长度错误，期望长度0x109字节", QRCodeSDK.writeUserCert(issuerCert.substring(2), cert, "1", "01"));
        // Replaces the first byte of the CERT tag with 00.
        assertRefused("发码方证书结构错误，应以CERT开头", QRCodeSDK.writeUserCert("00" + issuerCert.substring(2), cert, "1", "01"));
        // Hex characters 16 and 17 are byte 8, the KID, which comes after CERT (bytes 0-3), the
        // algorithm, the version and the 2-byte length; 04 replaces KID 1.
        String badKid = issuerCert.substring(0, 16) + "04" + issuerCert.substring(18);
        assertRefused("发码方证书KID错误", QRCodeSDK.writeUserCert(badKid, cert, "1", "01"));
        // "2" differs from KEY_VERSION 1, which the certificate carries.
        assertRefused("证书版本检查失败，请确认证书及", QRCodeSDK.writeUserCert(issuerCert, cert, "2", "01"));
        // Hex character 40 is in byte 20, inside the issuer modulus at bytes 9 to 136, so the
        // issuer signature no longer matches.
        assertRefused("发码方证书验证失败", QRCodeSDK.writeUserCert(flip(issuerCert, 40), cert, "1", "01"));
        // One extra byte makes the user certificate 156 bytes instead of 155.
        assertRefused("用户证书格式错误，长度不合法", QRCodeSDK.writeUserCert(issuerCert, cert + "00", "1", "01"));
        // Character 300 lies in byte 150, inside the 27 key bytes that follow the 128-byte signed
        // block, so the recovered hash no longer matches.
        assertRefused("用户证书校验失败", QRCodeSDK.writeUserCert(issuerCert, flip(cert, 300), "1", "01"));
        String otherKey = issuer.userCert(flip(key, 10), now() + 3600);
        // This certificate is validly issued, but for a modulus with one digit changed, so it
        // fails only the comparison with the generated key.
        assertRefused("用户证书公钥检查失败", QRCodeSDK.writeUserCert(issuerCert, otherKey, "1", "01"));
        // Byte 4 (hex characters 8 and 9) is the algorithm, 01 in issuerCert. This change also
        // breaks the signature, so the expected message shows that the algorithm is checked before
        // the signature.
        String sm = issuerCert.substring(0, 8) + "02" + issuerCert.substring(10);
        assertRefused("发码方证书算法不支持", QRCodeSDK.writeUserCert(sm, cert, "1", "01"));
    }

    @Test
    public void generateQRCodeSignsTheSegmentWithTheUserKey() throws Exception {
        assertTrue(register(now() + 3600));
        byte[] location = {1, 2, 3, 4, 5, 6, 7, 8};
        long before = now();
        // Passes the mark, 3, an 8-byte location, 1234 and the 60-character summary; the coupon
        // value 0 and the null barcode and ticket leave those fields out.
        String code = QRCodeSDK.generateQRCode("AB", 3, location, 1234, SUMMARY, 0, null, null);
        assertTrue(code.startsWith("AB"));

        byte[] plain = open(code);
        // The plain block holds 0x4B at byte 0, 0xBB filler at bytes 1-24, a 50-byte segment at
        // bytes 25-74 and its SHA-1 at bytes 75-94.
        assertEquals(0x4B, plain[0]);
        for (int i = 1; i < 25; i++) {
            assertEquals((byte) 0xBB, plain[i]);
        }
        byte[] segment = Arrays.copyOfRange(plain, 25, 75);
        // Segment offsets: 0 holds the time, 4 the short 3, 6-13 the location, and 16 the int
        // 1234.
        ByteBuffer seg = ByteBuffer.wrap(segment);
        assertTrue(seg.getInt(0) >= before && seg.getInt(0) <= now());
        assertEquals(3, seg.getShort(4));
        assertArrayEquals(location, Arrays.copyOfRange(segment, 6, 14));
        assertEquals(1234, seg.getInt(16));
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        // The hash covers the user certificate bytes first and then the segment, which ties the
        // code to the written certificate.
        sha.update(Hex.decode(userCert));
        assertArrayEquals(sha.digest(segment), Arrays.copyOfRange(plain, 75, 95));
    }

    @Test
    public void generateQRCodeCarriesCouponBarcodeAndETicketData() throws Exception {
        assertTrue(register(now() + 3600));
        String barcode = "0102030405060708090A0B0C0D0E0F101112";
        String code = QRCodeSDK.generateQRCode("AB", 3, null, -1, null, 7, barcode, "A1B2C3D4");

        // This view starts at plain byte 1, so offset 50 is plain byte 51: the coupon value 7 sits
        // there, the 18 barcode bytes at offsets 54-71 and the ticket at 72-75.
        ByteBuffer seg = ByteBuffer.wrap(Arrays.copyOfRange(open(code), 1, 77));
        assertEquals(7, seg.getInt(50));
        assertArrayEquals(Hex.decode(barcode), Arrays.copyOfRange(seg.array(), 54, 72));
        // The literal 0xA1B2C3D4 is a negative int, and getInt returns the same signed value, so
        // the two compare equal.
        assertEquals(0xA1B2C3D4, seg.getInt(72));
        // A coupon value given without a barcode or ticket is still accepted.
        assertNotNull(QRCodeSDK.generateQRCode("AB", 3, null, -1, null, 7, null, null));
    }

    @Test
    public void generateQRCodeRefusesBadInputAndMissingOrExpiredCertificates() throws Exception {
        assertTrue(register(now() + 3600));
        assertNull(QRCodeSDK.generateQRCode("A", 3, null, -1, null, 0, null, null));
        assertEquals("发码方标识错误，应为2字符标识", QRCodeSDK.getLastErrMsg());
        // Location is 7 bytes instead of 8.
        assertNull(QRCodeSDK.generateQRCode("AB", 3, new byte[7], -1, null, 0, null, null));
        assertEquals("位置信息长度错误，长度应为8字节", QRCodeSDK.getLastErrMsg());
        assertNull(QRCodeSDK.generateQRCode("AB", 3, null, -1, "short", 0, null, null));
        assertEquals("渠道扩展数据长度错误，长度应为30字节", QRCodeSDK.getLastErrMsg());
        // "0102" is 2 bytes instead of 18.
        assertNull(QRCodeSDK.generateQRCode("AB", 3, null, -1, null, 7, "0102", null));
        assertEquals("电子票号数据长度错误，长度应为18字节", QRCodeSDK.getLastErrMsg());

        QRCodeSDK.clearCert();
        assertNull(QRCodeSDK.generateQRCode("AB", 3, null, -1, null, 0, null, null));
        assertEquals("未生找到用户证书", QRCodeSDK.getLastErrMsg());

        // A certificate that expired 10 seconds ago is still accepted by writeUserCert; the expiry
        // is enforced only by generateQRCode.
        assertTrue(register(now() - 10));
        assertNull(QRCodeSDK.generateQRCode("AB", 3, null, -1, null, 0, null, null));
        assertEquals("证书已过期", QRCodeSDK.getLastErrMsg());
    }

    @Test
    public void clearCertRemovesTheCertificate() throws Exception {
        assertTrue(register(now() + 3600));
        QRCodeSDK.clearCert();
        // Once the certificate is cleared, both time getters return 0 and set the
        // missing-certificate message.
        assertEquals(0, QRCodeSDK.getCertExpireTime());
        assertEquals(0, QRCodeSDK.getCertGenerateTime());
        assertEquals("用户证书不存在", QRCodeSDK.getLastErrMsg());
    }
}
