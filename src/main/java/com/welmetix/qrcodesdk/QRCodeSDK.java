/*
 * Implements the RSA QR flow in stages that share static state. initSDK opens the LitePal database
 * and sets algType only for RSA, and generateKey then keeps a fresh 768-bit key pair in
 * lastUserPukKey and lastUserPrivateKey. writeUserCert verifies the issuer certificate with its
 * embedded 1024-bit key, checks that the user certificate carries the last generated public key,
 * and saves both to CertBean before clearing the in-memory pair. generateQRCode later needs only
 * the saved row: it builds a byte buffer, hashes it with SHA-1, encrypts 96 bytes with the user
 * key and returns a prefixed Base64 string.
 */
package com.welmetix.qrcodesdk;

import android.content.Context;
import android.text.TextUtils;

import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.List;

import org.litepal.LitePal;
import org.litepal.tablemanager.Connector;

public class QRCodeSDK {
    /**
     * RSA算法
     */
    public static final int CERT_TYPE_RSA = 0x01;
    /**
     * SM算法
     */
    public static final int CERT_TYPE_SM = 0x02;
    /**
     * 使用RSA算法标识
     */
    public static final int QRCODE_ALG_TYPE_RSA = 0x01;
    /**
     * 二维码版本
     */
    public static final int QRCODE_VER = 0x01;
    /**
     * SDK版本
     */
    public static final String SDK_VER = "1.3";
    /**
     * Stays None until initSDK is called with RSA; generateKey refuses to run before that.
     */
    static AlgType algType = AlgType.None;
    /**
     * The first four bytes of an issuer certificate must equal these ASCII letters.
     */
    static final byte[] CERT_ID = new byte[]{
            'C', 'E', 'R', 'T'
    };
    static final int CI_KEY_SIZE_BIT = 1024;
    /**
     * 128 bytes: the issuer modulus length and the size of every block decrypted with the issuer
     * key. The user key is 32 bytes shorter, 96 bytes or 768 bits.
     */
    static final int CI_KEY_SIZE_BYTE = CI_KEY_SIZE_BIT / 8;
    /**
     * 用户密钥(字节)
     */
    static final int USER_KEY_SIZE_BYTE = CI_KEY_SIZE_BYTE - 32;
    /**
     * 用户密钥
     */
    static final int USER_KEY_SZIE_BIT = USER_KEY_SIZE_BYTE * 8;

    /**
     * 最后一次生成的用户公钥
     */
    static RSAPublicKey lastUserPukKey;
    /**
     * 最后一次生成的用户私钥
     */
    static RSAPrivateKey lastUserPrivateKey;

    static String errMsg;

    /**
     * 初始化SDK
     *
     * @param context 上下文
     * @param alg     算法类型
     * @return 初始化成功返回true，否则false
     */
    public static boolean initSDK(Context context, AlgType alg) {
        LitePal.initialize(context);
        Connector.getDatabase();
        // Any other type, including None, returns false and leaves algType unchanged, so
        // generateKey keeps failing.
        if (alg == AlgType.RSA) {
            algType = alg;
            return true;
        } else {
            errMsg = "算法类型不支持，SDK初始化失败!";
            return false;
        }
    }

    /**
     * 生成RSA 768比特用户密钥对
     * 密钥保留在SDK内部
     *
     * @return 用户公钥模(96字节)，未加密传输
     */
    public static String generateKey() {
        if (algType == AlgType.None) {
            errMsg = "SDK未初始化，请先初始化!";
            return null;
        } else {
            // Keeps generating until the check passes: a top byte of 0x4F is rejected and 0x50
            // accepted. Shifting right by 760 leaves the top byte of a 768-bit number, so a
            // passing exponent also fills all 96 bytes, which writeUserCert relies on when it
            // keeps only the last 96.
            while (true) {
                KeyPair keyPair = RSA.generateRSAKeyPair(USER_KEY_SZIE_BIT);

                lastUserPukKey = (RSAPublicKey) keyPair.getPublic();
                lastUserPrivateKey = (RSAPrivateKey) keyPair.getPrivate();
                //私钥D的第一个字节必须不小于0x50
                if (lastUserPrivateKey.getPrivateExponent().shiftRight(USER_KEY_SZIE_BIT - 8).intValue() >= 0x50) {
                    break;
                }
            }
            //取公钥模的低96字节
            byte[] pukKey = lastUserPukKey.getModulus().toByteArray();
            // toByteArray adds a leading sign byte when the top bit is set, giving 97 bytes.
            // Starting at the length minus 96 skips that byte: offset 1 in that case and 0
            // otherwise.
            return Util.bytesToStr(pukKey, pukKey.length - USER_KEY_SIZE_BYTE, USER_KEY_SIZE_BYTE);
        }
    }

    /**
     * 写入发码方证书及用户证书
     *
     * @param issuerCert     发码方证书(0x109字节hex)
     * @param userCert       用户证书(155Byte)
     * @param ciKeyVersion   发码方密钥版本(低7比特与证书版本比较)
     * @param qrCodeKeyVersion  二维码版本(hex，仅支持01)
     * @return 写入成功返回true，失败false
     */
    public static boolean writeUserCert(String issuerCert, String userCert, String ciKeyVersion, String qrCodeKeyVersion) {
        // The public modulus is compared against the certificate and the private exponent is
        // saved, so generateKey must run first in the same process.
        if (lastUserPukKey == null) {
            //未生成密钥对
            errMsg = "用户秘钥未生成，请先生成用户秘钥!";
            return false;
        }

        // Read as hex, so "01" gives 1; text that is not hex throws NumberFormatException.
        int qrVer = Integer.valueOf(qrCodeKeyVersion,16);
        if (qrVer != QRCODE_VER) {
            errMsg = "二维码版本不支持，支持01版本!";
            return false;
        }

        // 0x109 bytes is 265, or 530 hex characters. The layout is four id bytes, type, version,
        // two length bytes, key number, a 128-byte modulus at offset 9 and a 128-byte signed block
        // at offset 137.
        if (issuerCert.length() != 0x109*2) {
            errMsg = "发码方证书长度错误，期望长度0x109字节";
            return false;
        }
        //发码方证书
        byte[] issuerCertData = Util.strToBytes(issuerCert);
        if (!Util.arrayCompare(CERT_ID, 0, issuerCertData, 0, CERT_ID.length)) {
            errMsg = "发码方证书结构错误，应以CERT开头";
            return false;
        }
        //算法加密类型
        int sysAlgType = issuerCertData[4] & 0xFF;
        //证书版本
        int sysCiKeyVer = issuerCertData[5] & 0xFF;
        //证书长度
        int sysCiKeyLen = ((issuerCertData[6] & 0xFF) << 8) | (issuerCertData[7] & 0xFF);

        // The big-endian length counts everything after the first eight bytes, so it must be
        // 0x0101, which is 257.
        if (sysCiKeyLen + 8 != issuerCertData.length) {
            errMsg = "发码方证书结构错误";
            return false;
        }
        //证书序号
        int sysCiKeyId = issuerCertData[8] & 0xFF;
        if ((sysCiKeyId < 0x01) || (sysCiKeyId > 0x03)) {
            errMsg = "发码方证书KID错误";
            return false;
        }

        // Parsed as decimal, unlike the version above. Only its low seven bits are compared, so
        // "129" matches version byte 1, and the full 129 is what gets saved.
        int user_sysver = Integer.valueOf(ciKeyVersion);
        if ((user_sysver & 0x7F) != sysCiKeyVer) {
            errMsg = "证书版本检查失败，请确认证书及";
            return false;
        }

        if (sysAlgType == CERT_TYPE_RSA) {
            RSAPublicKey ciPublicKey = RSA.generateRSAPublicKey(issuerCertData, 0x09, CI_KEY_SIZE_BYTE);
            byte[] plainCertInfo = RSA.decrypt(issuerCertData, 0x09 + CI_KEY_SIZE_BYTE, CI_KEY_SIZE_BYTE, ciPublicKey);

            SHA_1 sha = new SHA_1();
            // SHA-1 over the first 137 bytes, the header and modulus, must match the last 20 bytes
            // of the decrypted block.
            byte[] sysCi_sha1 = SHA_1.calc(issuerCertData, 0, 0x09 + CI_KEY_SIZE_BYTE);

            if (!Util.arrayCompare(sysCi_sha1, 0, plainCertInfo, plainCertInfo.length - sysCi_sha1.length, sysCi_sha1.length)) {
                errMsg = "发码方证书验证失败";
                return false;
            } else {
                // 155 bytes: a 128-byte block encrypted with the issuer key followed by 27 plain
                // bytes.
                if (userCert.length() != 155 * 2) {
                    errMsg = "用户证书格式错误，长度不合法";
                    return false;
                }
                byte[] cert = Util.strToBytes(userCert);
                byte[] plainCert = RSA.decrypt(cert, 0, CI_KEY_SIZE_BYTE, ciPublicKey);
                if ((plainCert[0] != 0x6A) || (plainCert[CI_KEY_SIZE_BYTE - 1] != (byte) 0xBC)) {
                    errMsg = "用户证书校验失败";
                    return false;
                } else {
                    // The hash runs over 106 decrypted bytes from offset 1 and then the 27 plain
                    // bytes at offset 128. It must match decrypted bytes 107 to 126, just before
                    // the trailing marker byte.
                    sha.update(plainCert, 1, 106);
                    if (!Util.arrayCompare(plainCert, 107, sha.doFinal(cert, CI_KEY_SIZE_BYTE, 27), 0, 20)) {
                        errMsg = "用户证书校验失败";
                        return false;
                    } else {
                        byte[] userPubkey = lastUserPukKey.getModulus().toByteArray();
                        // The low 96 bytes of the user modulus are split in two: the first 69 must
                        // appear at decrypted offset 38, and the last 27 must equal the plain
                        // bytes at offset 0x80 of the certificate.
                        if (!Util.arrayCompare(plainCert, 38, userPubkey, userPubkey.length - USER_KEY_SIZE_BYTE, USER_KEY_SIZE_BYTE - 27) || !Util.arrayCompare(cert, 0x80, userPubkey, userPubkey.length - 27, 27)) {
                            errMsg = "用户证书公钥检查失败";
                            return false;
                        } else {
                            //解析用户证书有效截止时间
                            long userCI_ExpirtTime = (plainCert[29] & 0xFF) << 24 | (plainCert[30] & 0xFF) << 16
                                    | (plainCert[31] & 0xFF) << 8 | (plainCert[32] & 0xFF);
                            //保存用户密钥
                            clearCert();
                            // clearCert runs just before this, so CertBean.getCert, which takes
                            // the first row, finds only this record.
                            CertBean certBean = new CertBean();
                            certBean.setQrCodeKeyVer(user_sysver);
                            certBean.setQrCodeVer(qrVer);
                            certBean.setKeyID(sysCiKeyId);
                            certBean.setUserCert(userCert);
                            certBean.setGenTime(System.currentTimeMillis() / 1000);
                            certBean.setExpTime(userCI_ExpirtTime);
                            certBean.setUserPublicKey(Util.bytesToStr(userPubkey, userPubkey.length - USER_KEY_SIZE_BYTE, USER_KEY_SIZE_BYTE));
                            // Only the last 96 bytes are kept, which drops a possible sign byte;
                            // the exponent check in generateKey ensures nothing significant is
                            // lost.
                            byte[] priKey = lastUserPrivateKey.getPrivateExponent().toByteArray();
                            certBean.setUserPrivateKey(Util.bytesToStr(priKey, priKey.length - USER_KEY_SIZE_BYTE, USER_KEY_SIZE_BYTE));
                            certBean.save();
                            // Clearing the pair means writing another certificate needs a new
                            // generateKey call.
                            lastUserPukKey = null;
                            lastUserPrivateKey = null;
                            return true;
                        }
                    }
                }
            }
        } else if (sysAlgType == CERT_TYPE_SM) {
            errMsg = "发码方证书算法不支持";
            return false;
        } else {
            errMsg = "发码方证书算法不支持";
            return false;
        }
    }

    /**
     * 生成二维码数据
     *
     * @param referMerAcronym 发码方标识(2字符)，作为二维码前缀
     * @param iCreateType     发码方式
     * @param extendData      位置信息(8字节)，可为null
     * @param price           价格，为-1时不写入价格
     * @param summary         渠道扩展数据(60字符)，可为null
     * @param couponId        优惠券号(0代表无优惠券)
     * @param barcode         电子票号(不使用传null，电子票号必须为36长度)
     * @param eticketdata    商户电子票码内自定义数据(8字符)
     * @return 成功返回二维码数据，失败返回null
     */
    public static String generateQRCode(String referMerAcronym, int iCreateType, byte[] extendData, int price, String summary, int couponId, String barcode, String eticketdata) {
        if (referMerAcronym.length() != 2) {
            errMsg = "发码方标识错误，应为2字符标识";
            return null;
        }

        if (extendData != null && extendData.length != 8) {
            errMsg = "位置信息长度错误，长度应为8字节";
            return null;
        }

        // Exactly 60 characters are required, but only the first 31 bytes of its default-charset
        // encoding are used further down.
        if (summary != null && summary.length() != 60) {
            errMsg = "渠道扩展数据长度错误，长度应为30字节";
            return null;
        }

        CertBean certBean = CertBean.getCert();
        if (certBean == null) {
            errMsg = "未生找到用户证书";
            return null;
        }
        byte[] userPrivateKey = Util.strToBytes(certBean.getUserPrivateKey());
        byte[] userPublickKey = Util.strToBytes(certBean.getUserPublicKey());
        if (userPrivateKey == null || userPublickKey == null) {
            errMsg = "未生成用户秘钥";
            return null;
        }
        if (certBean.getExpTime() < System.currentTimeMillis() / 1000) {
            errMsg = "证书已过期";
            return null;
        }
        // 257 bytes: a header at 0 to 5, the 155-byte user certificate at 6 to 160, then from 161
        // (0xA1) the 96 bytes that are later encrypted.
        byte[] lastUserQRCodeData = new byte[156 + 101];
        byte[] userCi = Util.strToBytes(certBean.getUserCert());

        int codeType = 0;
        // With no coupon and no barcode, the stored QR version becomes the type, and writeUserCert
        // only ever saves it as 1. Anything else selects type 2, which needs a 36-hex-character,
        // 18-byte barcode.
        if (couponId == 0 && (barcode == null || TextUtils.isEmpty(barcode))) {
            codeType = certBean.getQrCodeVer();
        } else {
            if (!TextUtils.isEmpty(barcode) && barcode.length() != 36) {
                errMsg = "电子票号数据长度错误，长度应为18字节";
                return null;
            }
            codeType = 2;
        }

        lastUserQRCodeData[0] = (byte) certBean.getQrCodeVer();
        lastUserQRCodeData[1] = QRCODE_ALG_TYPE_RSA;
        lastUserQRCodeData[2] = (byte) certBean.getKeyID();
        lastUserQRCodeData[3] = (byte) certBean.getQrCodeKeyVer();

        lastUserQRCodeData[4] = 0;//0
        lastUserQRCodeData[5] = (byte) 0xFB;//-5
        //拷贝用户证书
        System.arraycopy(userCi, 0, lastUserQRCodeData, 6, userCi.length);

        lastUserQRCodeData[6 + userCi.length] = 75;
        int lastSegStartOffs = 1;
        //数据段
        byte[] SegData;
        long timeSys = System.currentTimeMillis() / 1000;
        // Types 0 and 1 fill bytes 162 to 185 with 0xBB, put the 50-byte segment at 186 and its
        // 20-byte hash at 236, ending at 255. Type 2 grows the buffer to 258 bytes and puts a
        // 76-byte segment at 162 and the hash at 238.
        if (codeType == 0 || codeType == 1) {
            for(int i = 1; i < 25; i++){
                lastUserQRCodeData[6 + userCi.length+ i] = -69;
            }
            lastSegStartOffs = 25;
            SegData = new byte[25 + 25];
        } else if (codeType == 2) {
            SegData = new byte[24 + 25 + 25 + 2];
            lastUserQRCodeData = Arrays.copyOf(lastUserQRCodeData, lastUserQRCodeData.length + 1);
        } else {
            SegData = null;
        }
        //SegData[0-3] 时间戳
        SegData[0] = (byte) (timeSys >> 24);
        SegData[1] = (byte) (timeSys >> 16);
        SegData[2] = (byte) (timeSys >> 8);
        SegData[3] = (byte) timeSys;
        //SegData[4-5] 发码方式
        SegData[4] = (byte) (iCreateType >> 8);
        SegData[5] = (byte) iCreateType;
        //SegData[6-13] 扩展数据可以是位置信息
        if (extendData!=null) {
            System.arraycopy(extendData, 0, SegData, 6, extendData.length);
        }
        //SegData[14]、SegData[20-49] 渠道扩展数据
        if(summary!=null&&!summary.isEmpty()){//乘车码时组装代码
            byte[] tem = summary.getBytes();
            SegData[14] = tem[0];
            System.arraycopy(tem, 1, SegData, 20, 30);
        }
        //price为-1时置SegData[15]标志，否则SegData[16-19]写入价格
        if (price == -1) {
            SegData[15] = 1;
        } else {
            SegData[16] = (byte) (price >> 24);
            SegData[17] = (byte) (price >> 16);
            SegData[18] = (byte) (price >> 8);
            SegData[19] = (byte) price;
        }

        // Type 2 adds the coupon at 50 to 53, the barcode at 54 to 71 and four eticket bytes at 72
        // to 75. Missing or wrong-length eticket data becomes "00000000", and a missing barcode
        // becomes 36 zeros.
        if (codeType == 2) {
            SegData[50] = (byte) (couponId >> 24);
            SegData[51] = (byte) (couponId >> 16);
            SegData[52] = (byte) (couponId >> 8);
            SegData[53] = (byte) couponId;
            if(barcode==null||TextUtils.isEmpty(barcode)){
                StringBuffer stringBuffer = new StringBuffer();
                for(int i = 0;i<36;i++){
                    stringBuffer.append("0");
                }
                barcode = stringBuffer.toString();
            }
            if(eticketdata==null||TextUtils.isEmpty(eticketdata)|| eticketdata.length() !=8){
                eticketdata = "00000000";
            }
            byte[] barcodes = Util.strToBytes(barcode);
            byte[] eticketdatas = Util.strToBytes(eticketdata);
            System.arraycopy(barcodes, 0, SegData, 54, barcodes.length);
            System.arraycopy(eticketdatas, 0, SegData, 72, eticketdatas.length);

            System.arraycopy(SegData,0,lastUserQRCodeData,6+userCi.length+lastSegStartOffs,SegData.length);
            SHA_1 sha = new SHA_1();
            // SHA-1 over the user certificate followed by the segment.
            sha.update(userCi,0,userCi.length);
            byte[] sha_b = sha.doFinal(SegData,0,SegData.length);
            System.arraycopy(sha_b, 0, lastUserQRCodeData, 6 + userCi.length + lastSegStartOffs + SegData.length, sha_b.length);

        } else {
            System.arraycopy(SegData,0,lastUserQRCodeData,6+userCi.length+lastSegStartOffs,SegData.length);
            SHA_1 sha = new SHA_1();
            sha.update(userCi,0,userCi.length);
            byte[] sha_b = sha.doFinal(SegData,0,SegData.length);
            System.arraycopy(sha_b, 0, lastUserQRCodeData, 6 + userCi.length+lastSegStartOffs + SegData.length, sha_b.length);
        }

        //由模和私钥指数生成用户私钥
        RSAPrivateKey pri = RSA.generateRSAPrivateKey(userPublickKey, 0, userPublickKey.length, userPrivateKey, 0, userPrivateKey.length);

        //用用户私钥加密数据段
        byte[] encryptedData = RSA.encrypt(lastUserQRCodeData, 0xA1, USER_KEY_SIZE_BYTE, pri);
        // Bytes 161 to 256 are replaced by their encryption, covering the 75 marker, the segment
        // and the hash; for type 2 the last hash byte, at 257, stays outside this range.
        System.arraycopy(encryptedData, 0, lastUserQRCodeData, 0xA1, USER_KEY_SIZE_BYTE);
        errMsg = "二维码生成成功";
        // The result is the two-character identifier followed by the Base64 text of the whole
        // buffer.
        return referMerAcronym + Util.bytesToBase64(lastUserQRCodeData);
    }

    /**
     * 获取证书有效截止时间（秒）
     */
    public static long getCertExpireTime() {
        // Same first-row lookup as CertBean.getCert; 0 means no certificate and also sets errMsg.
        List<CertBean> certs = LitePal.findAll(CertBean.class);
        if(certs!=null && certs.size()>0){
            CertBean cert = certs.get(0);
            if(cert!=null)
                return cert.getExpTime();
        }
        errMsg="用户证书不存在";
        return 0;
    }

    /**
     * 用户证书生成时间
     */
    public static long getCertGenerateTime() {
        List<CertBean> certs = LitePal.findAll(CertBean.class);
        if(certs!=null && certs.size()>0){
            CertBean cert = certs.get(0);
            if(cert!=null)
                return cert.getGenTime();
        }
        errMsg="用户证书不存在";
        return 0;
    }

    /**
     * 清空用户证书
     */
    public static void clearCert() {
        // Deletes every CertBean row; writeUserCert calls it before saving.
        LitePal.deleteAll(CertBean.class);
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
    public static String getVersion(){
        return SDK_VER;
    }

    /**
     * initSDK accepts only RSA; None marks the SDK as not initialized.
     */
    public enum AlgType {None, RSA}
}
