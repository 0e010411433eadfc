/*
 * Runs an SM2 form of the QR flow. initSDK opens the LitePal database, and generateKey creates a
 * key pair held only in static memory. writeUserCert stores that private key with an issued
 * certificate string in JTBCertBean, and generateQRCode signs the certificate plus the current
 * time with the stored key. writeUserCert must follow generateKey in the same process, while
 * generateQRCode only needs the stored row. Failures set the shared errMsg, which getLastErrMsg
 * returns until a later call overwrites it.
 */
package com.welmetix.qrcodesdk;

import android.content.Context;
import android.util.Log;

import java.math.BigInteger;
import java.util.List;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.pqc.math.linearalgebra.ByteUtils;
import org.litepal.LitePal;
import org.litepal.tablemanager.Connector;
import org.zz.gmhelper.SM2Util;

public class QRCodeJTB {
    /**
     * SDK版本
     */
    public static final String SDK_VER = "1.3";
    /**
     * Set by generateKey and read by writeUserCert; never persisted, so a restart between the two
     * calls makes writeUserCert fail.
     */
    static private ECPrivateKeyParameters priKey;
    static private ECPublicKeyParameters pubKey;
    static private String errMsg;

    public static boolean initSDK(Context context) {
        LitePal.initialize(context);
        Connector.getDatabase();
        return true;
    }

    public static String generateKey(){
        AsymmetricCipherKeyPair keyPair = SM2Util.generateKeyPairParameter();

        priKey = (ECPrivateKeyParameters) keyPair.getPrivate();
        pubKey = (ECPublicKeyParameters) keyPair.getPublic();
        Log.e("公钥",Util.bytesToStr(SM2Util.getRawPublicKey(pubKey)));
        return Util.bytesToStr(Util.compress(SM2Util.getRawPublicKey(pubKey)));
}
    public static boolean writeUserCert(String userCert) {
        if(priKey!=null){
            // Characters 382 to 389 are read as a 32-bit hex number, for example "00000010" gives
            // 16. A shorter string throws StringIndexOutOfBoundsException and non-hex text throws
            // NumberFormatException, both before the old row is deleted.
            long t = Long.parseLong(userCert.substring(382,382+8),16);
            clearCert();
            JTBCertBean certBean = new JTBCertBean();
            certBean.setGenTime(System.currentTimeMillis() / 1000);
            certBean.setUserPrivateKey(ByteUtils.toHexString(priKey.getD().toByteArray()));
            certBean.setSignData(userCert);
            certBean.setExpTime(t);
            certBean.save();
            return true;
        }else{
            errMsg = "未生成密钥对，写入失败";
            return false;
        }
    }
    /**
     * 用户证书生成时间
     */
    public static long getCertGenerateTime() {
        JTBCertBean certBean = JTBCertBean.getCert();
        if(certBean==null){
            errMsg = "用户证书不存在";
            return 0L;
        }
        return certBean.getGenTime();
    }

    /**
     * 生成二维码数据
     */

    public static String generateQRCode() {
        // Current seconds as eight uppercase hex digits, for example 1700000000 becomes
        // "6553F100", so the appended time is four bytes.
        String timeStr = String.format("%08X",System.currentTimeMillis() / 1000);
        JTBCertBean certBean = JTBCertBean.getCert();
        if (certBean == null) {
            errMsg = "证书格式错误，未证书写入";
            return null;
        }
        byte[] dataBtyes = Util.merge(Util.strToBytes(certBean.getSignData()),Util.strToBytes(timeStr));
        // Rebuilds the private scalar from the stored hex on the curve of SM2Util.DOMAIN_PARAMS;
        // new BigInteger exactly reverses the toByteArray used when saving.
        ECPrivateKeyParameters ecPrivateKeyParameters = new ECPrivateKeyParameters(new BigInteger(ByteUtils.fromHexString(certBean.getUserPrivateKey())), SM2Util.DOMAIN_PARAMS);
        //用户私钥签名
        byte[] sign = null;
        try {
            sign = SM2Util.decodeDERSM2Sign(SM2Util.sign(ecPrivateKeyParameters, dataBtyes));
            // Output layout: the certificate bytes, four time bytes, the single byte from "15",
            // then the signature converted from DER by decodeDERSM2Sign.
            byte[] b = Util.merge(dataBtyes,Util.strToBytes("15"),sign);
            errMsg = "二维码生成成功!";
            return Util.bytesToStr(b);
        } catch (CryptoException e) {
            errMsg = "二维码生成失败,加密失败!";
            return null;
        }
    }


    /**
     * 清空用户证书
     */
    public static void clearCert() {
        LitePal.deleteAll(JTBCertBean.class);
    }
    /**
     * 获取证书有效截止时间（秒）
     */
    public static long getCertExpireTime() {
        // Same first-row lookup as JTBCertBean.getCert; 0 means no certificate and also sets
        // errMsg.
        List<JTBCertBean> certs = LitePal.findAll(JTBCertBean.class);
        if(certs!=null && certs.size()>0){
            JTBCertBean cert = certs.get(0);
            if(cert!=null)
                return cert.getExpTime();
        }
        errMsg="用户证书不存在";
        return 0;
    }
    /**
     * 获取SDK错误原因
     */
    public static String getLastErrMsg() {
        return errMsg;
    }
    /**
     * 获取SDK版本
     */
    public static String getVersion() {
        return SDK_VER;
    }
}
