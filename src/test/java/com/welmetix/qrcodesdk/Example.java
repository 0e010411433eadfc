/*
 * Runs the SDK end to end under Robolectric and prints each call's result with the last error
 * message, without asserting anything. The RSA flow goes initSDK, then generateKey, then
 * writeUserCert with certificates that CodeIssuer signs for that key, then two generateQRCode
 * calls: one plain, and one with coupon, barcode and ticket fields. The QRCodeJTB flow repeats the
 * same init, key, certificate and code steps. Each step needs the one before it, because the
 * certificate is bound to the freshly generated key.
 */
package com.welmetix.qrcodesdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import issuer.CodeIssuer;

/**
 * README的示例：应用调用SDK，发码方服务器由stubs/server中的CodeIssuer代替。
 * 运行：mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private static void print(String call, Object result, String errMsg) {
        System.out.println(call + " -> " + result + "  (" + errMsg + ")");
    }

    @Test
    public void run() throws Exception {
        CodeIssuer server = new CodeIssuer();
        // Sets the expiry 30 days ahead in epoch seconds: 30 * 24 * 3600 = 2,592,000 seconds are
        // added to now.
        long expTime = System.currentTimeMillis() / 1000 + 30 * 24 * 3600;

        print("QRCodeSDK.initSDK", QRCodeSDK.initSDK(RuntimeEnvironment.getApplication(), QRCodeSDK.AlgType.RSA), QRCodeSDK.getLastErrMsg());
        String key = QRCodeSDK.generateKey();
        print("QRCodeSDK.generateKey", key, QRCodeSDK.getLastErrMsg());
        // The third argument is the issuer key version as text, and "01" is the QR code version;
        // the SDK test shows "02" is refused.
        boolean written = QRCodeSDK.writeUserCert(server.issuerCert(), server.userCert(key, expTime), String.valueOf(CodeIssuer.KEY_VERSION), "01");
        print("QRCodeSDK.writeUserCert", written, QRCodeSDK.getLastErrMsg());
        print("QRCodeSDK.generateQRCode", QRCodeSDK.generateQRCode("AB", 1, null, 500, null, 0, null, null), QRCodeSDK.getLastErrMsg());
        // The barcode is 36 hex characters, which is the 18 bytes the SDK requires, and the ticket
        // is 4 bytes. The SDK test shows that these fields and the value 42 are carried inside the
        // signed block.
        print("QRCodeSDK.generateQRCode (coupon)", QRCodeSDK.generateQRCode("AB", 1, null, -1, null, 42,
                "0102030405060708090A0B0C0D0E0F101112", "A1B2C3D4"), QRCodeSDK.getLastErrMsg());

        print("QRCodeJTB.initSDK", QRCodeJTB.initSDK(RuntimeEnvironment.getApplication()), QRCodeJTB.getLastErrMsg());
        String jtbKey = QRCodeJTB.generateKey();
        print("QRCodeJTB.generateKey", jtbKey, QRCodeJTB.getLastErrMsg());
        print("QRCodeJTB.writeUserCert", QRCodeJTB.writeUserCert(server.jtbUserCert(jtbKey, expTime)), QRCodeJTB.getLastErrMsg());
        print("QRCodeJTB.generateQRCode", QRCodeJTB.generateQRCode(), QRCodeJTB.getLastErrMsg());
    }
}
