/*
 * 替代实现(stub)：发码方服务器。真实服务器在此无法获得，本类只随测试与示例编译，不进入SDK。
 * 用自己的 RSA-1024 密钥对(公钥指数65537)签发 QRCodeSDK 的发码方证书与用户证书，
 * 用自己的 SM2 密钥对签发 QRCodeJTB 的用户证书。
 */
package issuer;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.zz.gmhelper.SM2Util;

/**
 * Each instance makes its own RSA-1024 and SM2 keys and issues hex certificates with them:
 * issuerCert writes a 0x89-byte header plus modulus, then signs a 128-byte block (0x6A marker,
 * header bytes, SHA-1) by raw private-key exponentiation; userCert signs a similar block ending in
 * 0xBC; jtbUserCert appends a 64-byte SM2 r||s signature.
 */
public class CodeIssuer {
    /**
     * 发码方密钥版本，即应用写入证书时传入的ciKeyVersion
     */
    public static final int KEY_VERSION = 1;
    /**
     * 发码方证书序号
     */
    public static final int KID = 1;
    private final RSAPrivateKey rsaKey;
    private final AsymmetricCipherKeyPair sm2Key = SM2Util.generateKeyPairParameter();

    public CodeIssuer() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F4));
        rsaKey = (RSAPrivateKey) generator.generateKeyPair().getPrivate();
    }

    /**
     * 发码方证书(0x109字节hex)：CERT、算法01、密钥版本、长度0x0101、KID、公钥模(128字节)、签名(128字节)
     */
    public String issuerCert() throws GeneralSecurityException {
        byte[] cert = new byte[0x109];
        ByteBuffer.wrap(cert).put("CERT".getBytes(StandardCharsets.US_ASCII)).put((byte) 0x01).put((byte) KEY_VERSION)
                .putShort((short) 0x101).put((byte) KID).put(BigIntegers.asUnsignedByteArray(128, rsaKey.getModulus()));
        byte[] block = new byte[128];
        block[0] = 0x6A;
        System.arraycopy(cert, 0, block, 1, 107);
        System.arraycopy(sha1(Arrays.copyOf(cert, 0x89)), 0, block, 108, 20);
        System.arraycopy(sign(block), 0, cert, 0x89, 128);
        return Hex.toHexString(cert);
    }

    /**
     * 为用户公钥模(96字节hex)签发用户证书(155字节hex)，expTime为有效截止时间(秒)
     */
    public String userCert(String userPublicKey, long expTime) throws GeneralSecurityException {
        byte[] key = Hex.decode(userPublicKey);
        byte[] block = new byte[128];
        block[0] = 0x6A;
        ByteBuffer.wrap(block).putInt(29, (int) expTime);
        System.arraycopy(key, 0, block, 38, 69);
        byte[] keyRest = Arrays.copyOfRange(key, 69, 96);
        System.arraycopy(sha1(Arrays.copyOfRange(block, 1, 107), keyRest), 0, block, 107, 20);
        block[127] = (byte) 0xBC;
        return Hex.toHexString(sign(block)) + Hex.toHexString(keyRest);
    }

    /**
     * 为压缩SM2公钥(33字节hex)签发乘车码用户证书(hex)：用户公钥，第191至194字节为有效截止时间(秒)，其余保留为0，
     * 之后是发码方对这195字节的SM2签名 r||s
     */
    public String jtbUserCert(String userPublicKey, long expTime) throws CryptoException {
        byte[] body = new byte[195];
        System.arraycopy(Hex.decode(userPublicKey), 0, body, 0, 33);
        ByteBuffer.wrap(body).putInt(191, (int) expTime);
        byte[] signature = SM2Util.decodeDERSM2Sign(SM2Util.sign((ECPrivateKeyParameters) sm2Key.getPrivate(), body));
        return Hex.toHexString(body) + Hex.toHexString(signature);
    }

    /**
     * 发码方私钥运算(无填充)
     */
    private byte[] sign(byte[] block) {
        return BigIntegers.asUnsignedByteArray(128, new BigInteger(1, block).modPow(rsaKey.getPrivateExponent(), rsaKey.getModulus()));
    }

    private static byte[] sha1(byte[]... parts) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        for (byte[] part : parts) {
            digest.update(part);
        }
        return digest.digest();
    }
}
