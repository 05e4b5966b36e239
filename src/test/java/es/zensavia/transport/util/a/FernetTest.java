/*
 * Builds Fernet tokens by hand from a fixed key and checks that class a accepts a genuine one. It
 * also checks that a refuses a token with one flipped byte, one with another version byte, and
 * keys that do not decode to 32 bytes.
 */
package es.zensavia.transport.util.a;

import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class FernetTest {

    private static final byte[] RAW_KEY = new byte[32];

    static {
        for (int c = 0; c < RAW_KEY.length; c++) {
            // Each byte is c*7+1, so the bytes run from 1 to 218 and the two 16-byte halves
            // differ.
            RAW_KEY[c] = (byte) (c * 7 + 1);
        }
    }

    /**
     * Encoding 32 bytes gives 44 Base64 characters, including one padding sign, which is the text
     * form a's constructor decodes.
     */
    private static final byte[] KEY_TEXT = Base64.getUrlEncoder().encode(RAW_KEY);

    /** A token laid out by the Fernet format: version, time, IV, AES-128-CBC ciphertext, HMAC-SHA256. */
    private static byte[] token(final int version) throws GeneralSecurityException {
        final byte[] iv = new byte[16];
        Arrays.fill(iv, (byte) 9);
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(RAW_KEY, 16, 16, "AES"), new IvParameterSpec(iv));
        // The 12-byte plaintext pads to one 16-byte AES block.
        final byte[] ciphertext = cipher.doFinal("secret=value".getBytes(StandardCharsets.UTF_8));
        // The buffer is 25 bytes of header, 16 of ciphertext and 32 of HMAC, 73 in all, which is
        // exactly the shortest token a accepts.
        final ByteBuffer body = ByteBuffer.allocate(25 + ciphertext.length + 32);
        body.put((byte) version).putLong(1700000000L).put(iv).put(ciphertext);
        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(RAW_KEY, 0, 16, "HmacSHA256"));
        // The HMAC covers the first 41 bytes, everything before the signature, as a checks it.
        mac.update(body.array(), 0, body.position());
        return body.put(mac.doFinal()).array();
    }

    @Test
    public void acceptsATokenMadeWithTheSameKey() throws Exception {
        new a(KEY_TEXT).a(new ByteArrayInputStream(token(0x80)));
    }

    @Test
    public void refusesAChangedTokenAndAnotherVersion() throws Exception {
        final byte[] changed = token(0x80);
        changed[5] ^= 1; // the time field: only the signature covers it
        assertThrows(GeneralSecurityException.class, () -> new a(KEY_TEXT).a(new ByteArrayInputStream(changed)));
        final byte[] other = token(0x81);
        // This token is correctly signed, so a refuses it on its first byte alone.
        assertThrows(GeneralSecurityException.class, () -> new a(KEY_TEXT).a(new ByteArrayInputStream(other)));
    }

    @Test
    public void refusesAKeyThatIsNot32Bytes() {
        final byte[] shortKey = Base64.getUrlEncoder().encode(new byte[16]);
        // Sixteen bytes decode without error but fail the length check; the empty key decodes to
        // zero bytes and fails it too.
        assertThrows(InvalidKeyException.class, () -> new a(shortKey));
        assertThrows(InvalidKeyException.class, () -> new a(new byte[0]));
    }
}
