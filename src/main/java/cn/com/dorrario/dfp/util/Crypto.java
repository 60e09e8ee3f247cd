/*
 * A singleton with two separate schemes. encrypt and decrypt are a pair for local text, and
 * sm2Encrypt seals text for the server. encrypt puts a fresh random 12-byte IV ahead of the
 * AES-GCM output and Base64-encodes the whole. decrypt splits that same layout apart, so both must
 * agree on IV_LENGTH and the 128-bit tag. One SecureRandom serves the IVs and SM2.
 */
package cn.com.dorrario.dfp.util;

import cn.com.dorrario.dfp.common.config.DfpConfig;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.encoders.Hex;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the local cache (Base64 text of IV and ciphertext) and SM2 for the request body.
 */
public class Crypto {
    /**
     * GCM with the 128-bit tag set below appends 16 bytes, so the sealed output is the text's byte
     * length plus 16.
     */
    private static final String AES = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final byte[] KEY = "dfp-cache-key-71".getBytes(StandardCharsets.UTF_8);
    private final SecureRandom random = new SecureRandom();

    private static class InstanceHolder {
        private static final Crypto INSTANCE = new Crypto();
    }

    public static Crypto getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public String encrypt(String text) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(AES);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // The output is the IV followed by ciphertext and tag. For a 5-byte text that is 12 +
            // 5 + 16 = 33 bytes, which Base64 turns into 44 characters.
            byte[] out = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            // Any failure gives null rather than an exception, including a null text, which throws
            // on getBytes.
            Logger.error("encrypt failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Null for null input or anything this class did not encrypt.
     */
    public String decrypt(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] in = Base64.getDecoder().decode(text);
            Cipher cipher = Cipher.getInstance(AES);
            // The IV is read from the first IV_LENGTH bytes of the input. A shorter input, bad
            // Base64 or a tag mismatch throws and gives null below.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * SM2 (C1C3C2) with the hex public key DfpConfig.getKey() on sm2p256v1, as hex.
     */
    public String sm2Encrypt(String text) throws Exception {
        // The public key is read from DfpConfig on every call, so it must be set before any text
        // is sealed. Bad hex or an invalid point throws to the caller, unlike the AES methods.
        X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
        ECDomainParameters domain = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
        ECPublicKeyParameters key = new ECPublicKeyParameters(
                curve.getCurve().decodePoint(Hex.decode(DfpConfig.getInstance().getKey())), domain);
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(key, random));
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        // The cipher is point C1, hash C3 and ciphertext C2 in that order, returned as one hex
        // string.
        return Hex.toHexString(engine.processBlock(plain, 0, plain.length));
    }
}
