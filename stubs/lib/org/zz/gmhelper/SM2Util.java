/*
 * 替代实现(stub)：gmhelper 的 SM2Util，本机可用的仓库中没有 gmhelper。
 * 只含 SDK 调用的成员，运算交给 BouncyCastle(曲线 sm2p256v1，SM2Signer 默认用户ID)。
 */
package org.zz.gmhelper;

import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.BigIntegers;

/**
 * Uses the sm2p256v1 curve in DOMAIN_PARAMS to generate key pairs, give a public point as 64-byte
 * X||Y without its 0x04 prefix, sign with SM2Signer, and turn a DER signature into 32-byte r and s
 * halves.
 */
public class SM2Util {
    private static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");
    public static final ECDomainParameters DOMAIN_PARAMS =
            new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN(), CURVE.getH());

    public static AsymmetricCipherKeyPair generateKeyPairParameter() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(DOMAIN_PARAMS, new SecureRandom()));
        return generator.generateKeyPair();
    }

    /**
     * 64字节公钥 X||Y
     */
    public static byte[] getRawPublicKey(ECPublicKeyParameters publicKey) {
        byte[] encoded = publicKey.getQ().getEncoded(false);
        return Arrays.copyOfRange(encoded, 1, encoded.length);
    }

    /**
     * DER编码的SM2签名
     */
    public static byte[] sign(ECPrivateKeyParameters privateKey, byte[] data) throws CryptoException {
        SM2Signer signer = new SM2Signer();
        signer.init(true, new ParametersWithRandom(privateKey, new SecureRandom()));
        signer.update(data, 0, data.length);
        return signer.generateSignature();
    }

    /**
     * DER签名转为64字节 r||s
     */
    public static byte[] decodeDERSM2Sign(byte[] derSign) {
        ASN1Sequence sequence = ASN1Sequence.getInstance(derSign);
        byte[] rs = new byte[64];
        for (int i = 0; i < 2; i++) {
            byte[] half = BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(sequence.getObjectAt(i)).getValue());
            System.arraycopy(half, 0, rs, 32 * i, 32);
        }
        return rs;
    }
}
