package com.selralor.plugin.core;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * One Ed25519 key pair, the JDK's own: signs requests and rotation proofs. The public key travels
 * as base64 of its X.509 encoding, the private key is kept as base64 of its PKCS#8 encoding.
 */
public final class Signer {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final PrivateKey privateKey;
    private final PublicKey publicKey;

    private Signer(PrivateKey privateKey, PublicKey publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    /** A fresh key pair. */
    public static Signer generate() {
        try {
            KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
            return new Signer(pair.getPrivate(), pair.getPublic());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("this Java has no Ed25519", e);
        }
    }

    /** A key pair saved with {@link #privateKey()} and {@link #publicKey()}. */
    static Signer restore(String privateKey, String publicKey) throws GeneralSecurityException {
        KeyFactory f = KeyFactory.getInstance("Ed25519");
        return new Signer(f.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey))),
                f.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
    }

    /** Base64 of the public key's X.509 encoding. */
    public String publicKey() {
        return Base64.getEncoder().encodeToString(publicKey.getEncoded());
    }

    /** Base64 of the private key's PKCS#8 encoding. */
    String privateKey() {
        return Base64.getEncoder().encodeToString(privateKey.getEncoded());
    }

    /** Base64 of the signature over the UTF-8 of {@code text}. */
    public String sign(String text) {
        try {
            Signature s = Signature.getInstance("Ed25519");
            s.initSign(privateKey);
            s.update(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(s.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("couldn't sign", e);
        }
    }

    /** A random one-use value for a request. */
    public static String nonce() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** What the new key signs to prove a rotation. */
    public static String rotation(String keyId, String publicKey, String nonce) {
        return "rotate\n" + keyId + "\n" + publicKey + "\n" + nonce;
    }
}
