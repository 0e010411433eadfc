/*
 * Stores, through LitePal in its own table, the SM2 user record that QRCodeJTB.writeUserCert saves
 * and generateQRCode reads. It has the same fields and AES-encrypted columns as CertBean. The SM2
 * flow only fills genTime, expTime, userPrivateKey and signData, so the version, key number,
 * public key and userCert columns keep their defaults. getCert returns the first row, and the
 * writer clears the table before each save.
 */
package com.welmetix.qrcodesdk;

import java.util.List;

import org.litepal.LitePal;
import org.litepal.annotation.Encrypt;
import org.litepal.crud.LitePalSupport;

class JTBCertBean extends LitePalSupport {
    /**
     * 二维码版本
     */
    private int qrCodeVer;
    /**
     * 发码方证书序号
     */
    private int keyID;
    /**
     * 用户证书版本
     */
    private int qrCodeKeyVer;
    /**
     * 用户证书有效截止时间
     */
    private long expTime;
    /**
     * 本地证书生成时间
     */
    private long genTime;
    /**
     * 用户公钥
     */
    @Encrypt(algorithm = "AES")
    private String userPublicKey;
    /**
     * 用户私钥
     */
    @Encrypt(algorithm = "AES")
    private String userPrivateKey;

    /**
     * 用户证书
     */
    @Encrypt(algorithm = "AES")
    private String userCert;

    /**
     * 用户证书
     */
    @Encrypt(algorithm = "AES")
    private String signData;

    public int getQrCodeKeyVer() {
        return qrCodeKeyVer;
    }

    public int getQrCodeVer() {
        return qrCodeVer;
    }

    /**
     * Seconds value that QRCodeJTB.writeUserCert parses from eight hex characters of the stored
     * certificate string; getCertExpireTime returns it.
     */
    public long getExpTime() {
        return expTime;
    }

    public String getUserCert() {
        return userCert;
    }

    public String getUserPublicKey() {
        return userPublicKey;
    }

    /**
     * Hex form of the SM2 private scalar as BigInteger.toByteArray produced it, so it may carry a
     * leading zero byte; QRCodeJTB rebuilds the same value with new BigInteger.
     */
    public String getUserPrivateKey() {
        return userPrivateKey;
    }

    public long getGenTime() {
        return genTime;
    }

    public int getKeyID() {
        return keyID;
    }

    public void setQrCodeKeyVer(int qrCodeKeyVer) {
        this.qrCodeKeyVer = qrCodeKeyVer;
    }

    public void setQrCodeVer(int qrCodeVer) {
        this.qrCodeVer = qrCodeVer;
    }

    public void setExpTime(long expTime) {
        this.expTime = expTime;
    }

    public void setUserCert(String userCert) {
        this.userCert = userCert;
    }

    public void setUserPublicKey(String userPublicKey) {
        this.userPublicKey = userPublicKey;
    }

    public void setUserPrivateKey(String userPrivateKey) {
        this.userPrivateKey = userPrivateKey;
    }

    public void setGenTime(long genTime) {
        this.genTime = genTime;
    }

    public void setKeyID(int keyID) {
        this.keyID = keyID;
    }
    /**
     * Returns the first row of the table, or null when it is empty; QRCodeJTB treats null as no
     * certificate written.
     */
    public static JTBCertBean getCert(){
        List<JTBCertBean> certs = LitePal.findAll(JTBCertBean.class);
        if(certs!=null && certs.size()>0){
            return certs.get(0);
        }
        return null;
    }

    /**
     * signData, the certificate string this table holds, is not part of the string.
     */
    @Override
    public String toString() {
        return "CertBean{" +
                "qrCodeKeyVer=" + qrCodeKeyVer +
                ", qrCodeVer=" + qrCodeVer +
                ", keyID=" + keyID +
                ", expTime=" + expTime +
                ", genTime=" + genTime +
                ", userPublicKey='" + userPublicKey + '\'' +
                ", userPrivateKey='" + userPrivateKey + '\'' +
                ", userCert='" + userCert + '\'' +
                '}';
    }

    public String getSignData() {
        return signData;
    }

    public void setSignData(String signData) {
        this.signData = signData;
    }
}
