/*
 * Checks CertificateUtils against four certificates loaded once from a test resource. selectValid,
 * containing and filter take parallel arrays of subject names and certificates, where a null
 * certificate stands for an unmatched name. getAttribute is read by short name and by dotted OID,
 * including a long UTF8String and a BMPString value.
 */
package es.zensavia.transport.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.junit.Test;

public class CertificateUtilsTest {

    /**
     * Each of the 10 NUL characters becomes a 15-character piece, giving 150 characters; the two
     * accented letters take two UTF-8 bytes each, so 170 bytes, too many for a one-byte DER
     * length.
     */
    private static final String LONG_UTF8 = new String(new char[10]).replace("\0", "Zensavia-\u00d1and\u00fa-");

    /** certs.pem, made with keytool: Alice (2020 to 2102), Later (2022 to 2104), Expired (2000), Future (2100). */
    private static X509Certificate alice, later, expired, future;

    @BeforeClass
    public static void loadCertificates() throws Exception {
        // The loader expects the certificates in the resource in this exact order: alice, later,
        // expired, future.
        try (InputStream in = CertificateUtilsTest.class.getResourceAsStream("/certs.pem")) {
            final X509Certificate[] all = CertificateFactory.getInstance("X.509").generateCertificates(in)
                    .toArray(new X509Certificate[0]);
            alice = all[0];
            later = all[1];
            expired = all[2];
            future = all[3];
        }
    }

    @Test
    public void selectValidTakesTheValidCertificateByTheNotBeforeComparison() {
        // Both alice and later are currently valid and later comes first, so returning alice shows
        // the choice compares start dates rather than taking the first valid entry; expired,
        // future and null entries are skipped.
        assertEquals("alice", CertificateUtils.selectValid(new String[]{"later", "expired", "alice", "future", "none"},
                new X509Certificate[]{later, expired, alice, future, null}));
        // When no entry is currently valid, the result is null rather than an exception.
        assertNull(CertificateUtils.selectValid(new String[]{"future", "expired", "none"},
                new X509Certificate[]{future, expired, null}));
    }

    @Test
    public void emptyOrUnequalArraysAreRefused() {
        final X509Certificate[] one = {alice};
        assertThrows(IllegalStateException.class, () -> CertificateUtils.selectValid(new String[0], one));
        // A null array is refused with the same exception as an empty one or arrays of unequal
        // length.
        assertThrows(IllegalStateException.class, () -> CertificateUtils.selectValid(null, one));
        assertThrows(IllegalStateException.class, () -> CertificateUtils.selectValid(new String[]{"a", "b"}, one));
        assertThrows(IllegalStateException.class, () -> CertificateUtils.containing(new String[0], one));
        assertThrows(IllegalStateException.class, () -> CertificateUtils.filter(new String[]{"a", "b"}, one, false));
    }

    @Test
    public void containingKeepsEveryCertificateForTheEmptyNeedleAndFilterKeepsNone() {
        final String[] subjects = {"alice", "none", "later"};
        final X509Certificate[] certificates = {alice, null, later};
        // The null certificate drops its name "none", and the order of the remaining names is
        // kept.
        assertArrayEquals(new String[]{"alice", "later"}, CertificateUtils.containing(subjects, certificates));
        assertArrayEquals(new String[0], CertificateUtils.filter(subjects, certificates, false));
    }

    @Test
    public void getAttributeReadsPlainUtf8AndBmpValues() {
        assertEquals("Alice", CertificateUtils.getAttribute(alice, "CN"));
        // organizationIdentifier: a UTF8String with a long-form DER length
        assertEquals(LONG_UTF8, CertificateUtils.getAttribute(alice, "2.5.4.97"));
        // givenName: a BMPString
        assertEquals("\u0141\u00f3d\u017a \u20ac", CertificateUtils.getAttribute(alice, "2.5.4.42"));
        // Asking for an attribute the subject lacks throws instead of returning null.
        assertThrows(IllegalStateException.class, () -> CertificateUtils.getAttribute(alice, "O"));
    }
}
