// Part of the stand-in light, written for this project's tests: not a real device. The Bluetooth
// Mesh Profile's security toolbox (section 3.8.2: AES, AES-CMAC, AES-CCM, s1, k1..k4) and P-256
// ECDH, on BouncyCastle's lightweight API.
package com.ralrirex.sigmesh.stub;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.modes.CCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

public final class MeshCrypto {
    private MeshCrypto() {}

    static final SecureRandom RANDOM = new SecureRandom();
    static final X9ECParameters P256 = CustomNamedCurves.getByName("P-256");

    public static byte[] aes(byte[] key, byte[] block) {
        org.bouncycastle.crypto.BlockCipher e = AESEngine.newInstance();
        e.init(true, new KeyParameter(key));
        byte[] out = new byte[16];
        e.processBlock(block, 0, out, 0);
        return out;
    }

    public static byte[] cmac(byte[] key, byte[]... parts) {
        CMac m = new CMac(AESEngine.newInstance());
        m.init(new KeyParameter(key));
        for (byte[] p : parts) m.update(p, 0, p.length);
        byte[] out = new byte[16];
        m.doFinal(out, 0);
        return out;
    }

    /** AES-CCM with a 13-byte nonce and no additional data; decryption answers null on a bad MIC. */
    public static byte[] ccm(boolean encrypt, byte[] key, byte[] nonce, byte[] in, int micLen) {
        CCMModeCipher c = CCMBlockCipher.newInstance(AESEngine.newInstance());
        c.init(encrypt, new AEADParameters(new KeyParameter(key), micLen * 8, nonce));
        try {
            byte[] out = new byte[c.getOutputSize(in.length)];
            int n = c.processBytes(in, 0, in.length, out, 0);
            c.doFinal(out, n);
            return out;
        } catch (InvalidCipherTextException | RuntimeException e) {
            return null;
        }
    }

    public static byte[] s1(byte[] m) { return cmac(new byte[16], m); }

    public static byte[] s1(String m) { return s1(ascii(m)); }

    public static byte[] k1(byte[] n, byte[] salt, byte[] p) { return cmac(cmac(salt, n), p); }

    /** k2 with P = 0x00: {NID} then EncryptionKey (16) then PrivacyKey (16), 33 bytes. */
    public static byte[] k2(byte[] n) {
        byte[] t = cmac(s1("smk2"), n);
        byte[] t1 = cmac(t, new byte[] {0, 1});
        byte[] t2 = cmac(t, t1, new byte[] {0, 2});
        byte[] t3 = cmac(t, t2, new byte[] {0, 3});
        return cat(new byte[] {(byte) (t1[15] & 0x7f)}, t2, t3);
    }

    /** Network ID. */
    public static byte[] k3(byte[] n) {
        return Arrays.copyOfRange(k1(n, s1("smk3"), cat(ascii("id64"), new byte[] {1})), 8, 16);
    }

    /** AID. */
    public static int k4(byte[] n) {
        return k1(n, s1("smk4"), cat(ascii("id6"), new byte[] {1}))[15] & 0x3f;
    }

    public static byte[] identityKey(byte[] netKey) {
        return k1(netKey, s1("nkik"), cat(ascii("id128"), new byte[] {1}));
    }

    public static BigInteger newPrivateKey() {
        return BigIntegers.createRandomInRange(BigInteger.ONE, P256.getN().subtract(BigInteger.ONE), RANDOM);
    }

    /** X || Y, 32 bytes each, big-endian. */
    public static byte[] publicKey(BigInteger priv) {
        ECPoint q = P256.getG().multiply(priv).normalize();
        return cat(q.getAffineXCoord().getEncoded(), q.getAffineYCoord().getEncoded());
    }

    /** X coordinate of priv * peer (X || Y); null when the peer's key is not a point of P-256. */
    public static byte[] ecdh(BigInteger priv, byte[] peer) {
        try {
            ECPoint p = P256.getCurve().decodePoint(cat(new byte[] {4}, peer));
            ECPoint s = p.multiply(priv).normalize();
            return s.isInfinity() ? null : s.getAffineXCoord().getEncoded();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    public static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) b.write(p, 0, p.length);
        return b.toByteArray();
    }

    static byte[] ascii(String s) { return s.getBytes(StandardCharsets.US_ASCII); }
}
