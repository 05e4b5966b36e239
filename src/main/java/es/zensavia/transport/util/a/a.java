package es.zensavia.transport.util.a;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Checks Fernet tokens: version byte 0x80, 8-byte time, 16-byte IV, AES-128-CBC ciphertext and an
 * HMAC-SHA256 over all before it. The key is the URL-safe Base64 text of 32 bytes: the first 16 sign,
 * the last 16 encrypt.
 */
public final class a {

    private static final int HEADER = 1 + 8 + 16;

    private static final int SIGNATURE = 32;

    private final Mac mac;

    private final Cipher cipher;

    private final SecretKeySpec encryptionKey;

    public a(final byte[] key) throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException,
            NoSuchPaddingException {
        final byte[] raw;
        try {
            raw = Base64.getUrlDecoder().decode(key);
        } catch (final IllegalArgumentException cause) {
            throw new InvalidKeyException(cause);
        }
        if (raw.length != 32) {
            throw new InvalidKeyException("Fernet key must be 32 bytes, not " + raw.length);
        }
        this.mac = Mac.getInstance("HmacSHA256");
        this.mac.init(new SecretKeySpec(raw, 0, 16, "HmacSHA256"));
        this.encryptionKey = new SecretKeySpec(raw, 16, 16, "AES");
        this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    }

    /**
     * Reads a whole decoded token, checks its version and signature and decrypts it.
     *
     * @throws GeneralSecurityException when the token is malformed, its signature differs or it does not decrypt
     */
    public void a(final InputStream token) throws IOException, GeneralSecurityException {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final byte[] chunk = new byte[4096];
        for (int read; (read = token.read(chunk)) != -1; ) {
            buffer.write(chunk, 0, read);
        }
        final byte[] bytes = buffer.toByteArray();
        if (bytes.length < HEADER + 16 + SIGNATURE || bytes[0] != (byte) 0x80) {
            throw new SignatureException("not a Fernet token");
        }
        final int signed = bytes.length - SIGNATURE;
        this.mac.update(bytes, 0, signed);
        if (!MessageDigest.isEqual(this.mac.doFinal(), Arrays.copyOfRange(bytes, signed, bytes.length))) {
            throw new SignatureException("Fernet token signature differs");
        }
        this.cipher.init(Cipher.DECRYPT_MODE, this.encryptionKey, new IvParameterSpec(bytes, 9, 16));
        this.cipher.doFinal(bytes, HEADER, signed - HEADER);
    }
}
