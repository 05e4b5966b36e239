/*
 * Chooses and filters certificate subject names given as parallel arrays of subjects and X509
 * certificates, and reads one attribute from a certificate's subject distinguished name.
 * selectValid keeps only certificates whose validity window contains the current instant and
 * returns the subject whose certificate starts earliest. filter keeps or drops subjects by a
 * case-insensitive text search over each certificate's string form, and getAttribute parses the
 * subject name into RDNs and turns a hex-encoded DER value into a String. The private helpers each
 * link a method handle once, through bootstrap and the shared Link.cells slots, and reuse the
 * stored call site or stored linkage error on every later call.
 */
package es.zensavia.transport.util;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateUtils {

    private static final Logger log = LoggerFactory.getLogger(CertificateUtils.class);

    /**
     * Both arrays are matched by index, so subjects[i] names certificates[i]. Returns null when no
     * certificate is valid now, so callers must handle null. Example: subject a has a window
     * starting at T2, b has a null certificate (logged and skipped) and c has a window starting at
     * T1 with T1 before T2; both windows contain now, so the method returns c.
     */
    public static String selectValid(final String[] subjects, final X509Certificate[] certificates) {

        // A null or empty subject array fails fast. A null certificate array passes this test but
        // throws NullPointerException when its length is read on the next check.
        if (subjects == null || subjects.length == 0) {
            throw new IllegalStateException(g$DailyRollingFileAppender.K(""));
        } else if (subjects.length != certificates.length) {
            throw new IllegalStateException(g$DailyRollingFileAppender.K(""));
        }

        Date earliest = null;
        String result = null;
        // Now is captured once so that every certificate is judged against the same instant, even
        // if the loop runs slowly.
        final Date now = new Date();
        for (int c = 0; c < subjects.length; c++) {
            final String subject = subjects[c];
            final X509Certificate certificate = certificates[c];
            // Only this skip is logged with its subject; certificates outside their window are
            // dropped without a message.
            if (certificate == null) {
                log.warn(g$DailyRollingFileAppender.K(""), subject);
                continue;
            }
            final Date notBefore = certificate.getNotBefore();
            final Date notAfter = certificate.getNotAfter();
            // Date.before and Date.after are strict, so a certificate whose notBefore or notAfter
            // equals now still counts as valid.
            if (now.before(notBefore) || now.after(notAfter)) {
                continue;
            }
            // The strict after keeps the first subject in array order when two valid certificates
            // share the same notBefore.
            if ((earliest == null) || earliest.after(notBefore)) {
                earliest = notBefore;
                result = subject;
            }
        }
        return result;
    }

    /**
     * Keeps the subjects whose certificate text contains the search text, using filter in its
     * search mode.
     */
    public static String[] containing(final String[] subjects, final X509Certificate[] certificates) {
        return filter(subjects, certificates, true);
    }

    /**
     * With search true, a subject is kept when its certificate text contains one fixed text,
     * ignoring case; with search false, it is kept when the text lacks a fixed text. Null
     * certificates are skipped in both modes. The same argument checks as selectValid apply. The
     * result keeps input order and is an empty array, not null, when nothing qualifies.
     */
    public static String[] filter(final String[] subjects, final X509Certificate[] certificates, boolean search) {

        if (subjects == null || subjects.length == 0) {
            throw new IllegalStateException(d$e.Z(""));
        } else if (subjects.length != certificates.length) {
            throw new IllegalStateException(d$e.Z(""));
        }

        final List<String> result = new ArrayList<String>();
        for (int c = 0; c < subjects.length; c++) {
            if (certificates[c] == null) {
                continue;
            }
            // The match runs over the certificate's whole string form, not over a single field, so
            // the text may be found in any part of it.
            final String text = certificates[c].toString();
            // The two mode branches are exclusive because search cannot change within one
            // iteration.
            if (search) {
                final String contained = d$e.Z("");
                if (StringUtils.containsIgnoreCase(text, contained)) {
                    result.add(subjects[c]);
                }
            }
            if (!search) {
                final String excluded = d$e.Z("");
                if (!StringUtils.containsIgnoreCase(text, excluded)) {
                    result.add(subjects[c]);
                }
            }
        }
        // An empty result is only logged; each mode logs its own warning and returns the empty
        // array.
        if (search && result.isEmpty()) {
            log.warn(d$e.Z(""));
        }
        if (!search && result.isEmpty()) {
            log.warn(d$e.Z(""));
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Reads the subject name that getName returns in RFC 2253 form and returns the value of the
     * first RDN, in the order getRdns lists them, whose type fits the requested attribute. Never
     * returns null: a parse failure or a missing attribute both raise IllegalStateException.
     */
    public static String getAttribute(final X509Certificate certificate, final String attribute) {

        final String description = certificate.getSubjectX500Principal().getName();
        try {
            for (final Rdn rdn : new LdapName(description).getRdns()) {
                // The RDN type is the regular expression and attribute is the input, so for plain
                // types such as CN the check is an exact, case-sensitive match.
                if (!attribute.matches(rdn.getType())) {
                    continue;
                }
                // Rdn.getValue returns a String for ordinary values and a byte array for values
                // written in the '#' hex form, which holds a whole DER element: tag, length, then
                // content.
                final Object encoded = rdn.getValue();
                if (encoded instanceof String) {
                    return (String) encoded;
                }
                // Content starts after the tag byte and one length byte, unless the length uses
                // the long form. Example: bytes 0x0c 0x05 give index 2; bytes 0x0c 0x81 0xc8 give
                // index 2 + 1 = 3.
                final byte[] der = (byte[]) encoded;
                int index = 2;
                // long-form DER length: the low bits give the number of length bytes that follow
                if ((der[1] & 0x80) != 0) {
                    index += (der[1] & 0x7f);
                }
                final byte[] bytes = Arrays.copyOfRange(der, index, der.length);
                // Tag 0x1e is the ASN.1 BMPString, whose content is two-byte characters, so it is
                // decoded as UTF-16. Java's UTF-16 decoder reads big-endian when there is no
                // byte-order mark.
                if (der[0] == (byte) 0x1e) {
                    return new String(bytes, StandardCharsets.UTF_16);
                }
                // Every other tag is decoded as UTF-8, which also covers ASCII-only string types.
                return new String(bytes, StandardCharsets.UTF_8);
            }
        } catch (final InvalidNameException cause) {
            // The requested attribute goes into the message, and the parse error is kept as the
            // cause.
            throw new IllegalStateException(new StringBuilder(g$DailyRollingFileAppender.K("")).append(attribute).append(g$DailyRollingFileAppender.K("")).toString(), cause);
        }
        // Reached only when no RDN type matched.
        throw new IllegalStateException(new StringBuilder(g$DailyRollingFileAppender.K("")).append(attribute).append(g$DailyRollingFileAppender.K("")).toString());
    }

    /**
     * Builds a constant call site from four untyped arguments: a MethodHandles.Lookup, an encoded
     * seed, the MethodType the site must have, and an encoded descriptor. The first eight chars of
     * the seed are packed two per int into four key words, high char shifted 16 bits, so the seed
     * needs at least eight chars. A key passed as char[] is decoded in place.
     */
    private static Object bootstrap(final Object lookup, final Object encoded, final Object type, final Object key) {
        final MethodHandle adapted;
        try {
            final char[] cloned = encoded instanceof char[] ? (char[]) encoded : ((String) encoded).toCharArray();
            final int[] random = new int[]{cloned[1] << 16 | cloned[0], cloned[3] << 16 | cloned[2], cloned[5] << 16 | cloned[4], cloned[7] << 16 | cloned[6]};
            // decodes the call descriptor: kind, owner class, method name and method descriptor
            final char[] data = key instanceof char[] ? (char[]) key : ((String) key).toCharArray();
            // The four accumulators carry over from block to block. At the start of every
            // eight-char block they are stirred 48 times with the key words. Each char is then
            // XORed with the low 16 bits of one accumulator, chosen by its position in the block,
            // and the same pattern repeats for positions 4 to 7.
            final int limit = data.length;
            int unbase = 0;
            int shifted = 0;
            int octal = 0;
            int mask = 0;
            for (int c = 0; c < limit; c++) {
                if (c % 8 == 0) {
                    int w = 47;
                    for (int j = 0; j <= w; ++j) {
                        shifted += (unbase + ((unbase << 6) ^ (unbase >> 8)) + random[j % 4] + j);
                        unbase += (shifted + ((shifted << 6) ^ (shifted >> 8)) + random[j % 4] + j);
                        mask += (octal + ((octal << 6) ^ (octal >> 8)) + random[j % 4] + j);
                        octal += (mask + ((mask << 6) ^ (mask >> 8)) + random[j % 4] + j);
                    }
                }
                switch (c % 8) {
                    case 0:
                        data[c] ^= (unbase >> 16);
                        break;
                    case 1:
                        data[c] ^= shifted;
                        break;
                    case 2:
                        data[c] ^= (octal >> 16);
                        break;
                    case 3:
                        data[c] ^= mask;
                        break;
                    case 4:
                        data[c] ^= (unbase >> 16);
                        break;
                    case 5:
                        data[c] ^= shifted;
                        break;
                    case 6:
                        data[c] ^= (octal >> 16);
                        break;
                    case 7:
                        data[c] ^= mask;
                        break;
                }
            }
            // Decoded layout: data[0] is the kind, data[1] is the owner name length n, chars 2 to
            // n+1 are the owner class name, data[n+2] is the method name length m, the name
            // follows, and the rest is the method descriptor. Example: with n = 3 and m = 2, the
            // owner is chars 2 to 4, the name length is at index 5, the name is chars 6 to 7, and
            // the descriptor starts at 8.
            final Class<?> owner = Class.forName(new String(data, 2, data[1]));
            MethodHandle handle;
            // Kind 0xb8 selects a static lookup; any other kind selects a virtual lookup on the
            // owner class.
            switch (data[0]) {
                case (char) 0xb8:
                    handle = ((MethodHandles.Lookup) lookup).findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), CertificateUtils.class.getClassLoader()));
                    break;
                default:
                    handle = ((MethodHandles.Lookup) lookup).findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), CertificateUtils.class.getClassLoader()));
                    break;
            }
            // asType adapts the found handle to the requested site type, for example Object
            // parameters, so invokeExact with that type works. Any exception in this block,
            // including a class or method that cannot be found, becomes a BootstrapMethodError
            // without a cause.
            adapted = handle.asType((MethodType) type);
        } catch (final Exception anyException) {
            throw new BootstrapMethodError();
        }
        // A ConstantCallSite never changes target, so storing it once is enough for every later
        // call.
        return new ConstantCallSite(adapted);
    }

    /**
     * Resolves the bootstrap method handle once and stores it, or its linkage failure, in cell 1.
     * Later calls return the stored handle or rethrow the same stored error without looking it up
     * again.
     */
    private static MethodHandle bootstrapHandle() {
        final Link link;
        if ((link = Link.cells.get(1)) != null) {
            return (MethodHandle) link.get();
        }
        final MethodHandle bootstrap;
        try {
            // The lookup needs the exact type from bootstrapType: four Object parameters and an
            // Object result.
            bootstrap = MethodHandles.lookup().findStatic(CertificateUtils.class, "", bootstrapType());
        } catch (final ReflectiveOperationException cause) {
            // Reflective failures are turned into the matching LinkageError so they can be stored
            // in a Link and rethrown by get.
            return (MethodHandle) Link.keep(1, null, Link.failure(cause)).get();
        } catch (final LinkageError cause) {
            return (MethodHandle) Link.keep(1, null, cause).get();
        }
        return (MethodHandle) Link.keep(1, bootstrap, null).get();
    }

    /**
     * Each type helper below builds a call-site type with Object parameters, so callers can pass
     * any reference and bootstrap's asType adapts the real method to it.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] descriptor = new Class<?>[]{Object.class, Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, descriptor);
    }

    private static MethodType dateType() {
        final Class<?>[] descriptor = new Class<?>[]{Object.class};
        return MethodType.methodType(Date.class, descriptor);
    }

    private static MethodType booleanType() {
        final Class<?>[] descriptor = new Class<?>[]{Object.class, Object.class};
        return MethodType.methodType(boolean.class, descriptor);
    }

    private static MethodType builderType() {
        final Class<?>[] descriptor = new Class<?>[]{Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, descriptor);
    }

    private static MethodType stringType() {
        final Class<?>[] descriptor = new Class<?>[]{Object.class};
        return MethodType.methodType(String.class, descriptor);
    }

    private static MethodType listType() {
        final Class<?>[] descriptor = new Class<?>[]{Object.class};
        return MethodType.methodType(List.class, descriptor);
    }

    private static MethodType principalType() {
        final Class<?>[] descriptor = new Class<?>[]{Object.class};
        return MethodType.methodType(Principal.class, descriptor);
    }

    /**
     * Links cell 0 on first use through bootstrap with dateType, then calls its target. The fast
     * path reads the cell without a lock. If two threads link at once, keep stores only the first
     * site and both use it. A LinkageError is stored too, so every later call rethrows it instead
     * of retrying.
     */
    private static Date notBefore(final Object _data) {
        final Link link;
        if ((link = Link.cells.get(0)) != null) {
            try {
                // invokeExact needs the call to match the site type exactly: one Object argument
                // and a Date result, which is why the cast is written on the call.
                return (Date) ((CallSite) link.get()).getTarget().invokeExact(_data);
            } catch (final Throwable ignored) {
                throw Link.pass(ignored);
            }
        }
        CallSite site;
        try {
            site = (CallSite) Link.keep(0, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", dateType(), ""), null).get();
        } catch (final LinkageError cause) {
            site = (CallSite) Link.keep(0, null, cause).get();
        }
        try {
            return (Date) site.getTarget().invokeExact(_data);
        } catch (final Throwable ignored) {
            throw Link.pass(ignored);
        }
    }

    /**
     * Same linking pattern as notBefore, stored in cell 2 with an Object to Date type.
     */
    private static Date notAfter(final Object _data) {
        final Link link;
        if ((link = Link.cells.get(2)) != null) {
            try {
                return (Date) ((CallSite) link.get()).getTarget().invokeExact(_data);
            } catch (final Throwable ignored) {
                throw Link.pass(ignored);
            }
        }
        CallSite site;
        try {
            site = (CallSite) Link.keep(2, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", dateType(), ""), null).get();
        } catch (final LinkageError cause) {
            site = (CallSite) Link.keep(2, null, cause).get();
        }
        try {
            return (Date) site.getTarget().invokeExact(_data);
        } catch (final Throwable ignored) {
            throw Link.pass(ignored);
        }
    }

    /**
     * Uses cell 3 and the two-Object to boolean type; the boolean cast makes the invokeExact
     * signature match booleanType.
     */
    private static boolean isBefore(final Object _data, final Object _code) {
        final Link link;
        if ((link = Link.cells.get(3)) != null) {
            try {
                return (boolean) ((CallSite) link.get()).getTarget().invokeExact(_data, _code);
            } catch (final Throwable ignored) {
                throw Link.pass(ignored);
            }
        }
        CallSite site;
        try {
            site = (CallSite) Link.keep(3, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""), null).get();
        } catch (final LinkageError cause) {
            site = (CallSite) Link.keep(3, null, cause).get();
        }
        try {
            return (boolean) site.getTarget().invokeExact(_data, _code);
        } catch (final Throwable ignored) {
            throw Link.pass(ignored);
        }
    }

    /**
     * Uses cell 4 with the same two-Object to boolean type as isBefore.
     */
    private static boolean isAfter(final Object _data, final Object _code) {
        final Link link;
        if ((link = Link.cells.get(4)) != null) {
            try {
                return (boolean) ((CallSite) link.get()).getTarget().invokeExact(_data, _code);
            } catch (final Throwable ignored) {
                throw Link.pass(ignored);
            }
        }
        CallSite site;
        try {
            site = (CallSite) Link.keep(4, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""), null).get();
        } catch (final LinkageError cause) {
            site = (CallSite) Link.keep(4, null, cause).get();
        }
        try {
            return (boolean) site.getTarget().invokeExact(_data, _code);
        } catch (final Throwable ignored) {
            throw Link.pass(ignored);
        }
    }

    /**
     * Uses cell 5; it is linked separately from isAfter, so each has its own call site and
     * descriptor.
     */
    private static boolean isAfter2(final Object _data, final Object _code) {
        final Link link;
        if ((link = Link.cells.get(5)) != null) {
            try {
                return (boolean) ((CallSite) link.get()).getTarget().invokeExact(_data, _code);
            } catch (final Throwable ignored) {
                throw Link.pass(ignored);
            }
        }
        CallSite site;
        try {
            site = (CallSite) Link.keep(5, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""), null).get();
        } catch (final LinkageError cause) {
            site = (CallSite) Link.keep(5, null, cause).get();
        }
        try {
            return (boolean) site.getTarget().invokeExact(_data, _code);
        } catch (final Throwable ignored) {
            throw Link.pass(ignored);
        }
    }

    /**
     * Uses cell 6 with an Object to Principal type.
     */
    private static Principal subject(final Object _data) {
        final Link link;
        if ((link = Link.cells.get(6)) != null) {
            try {
                return (Principal) ((CallSite) link.get()).getTarget().invokeExact(_data);
            } catch (final Throwable ignored) {
                throw Link.pass(ignored);
            }
        }
        CallSite site;
        try {
            site = (CallSite) Link.keep(6, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", principalType(), ""), null).get();
        } catch (final LinkageError cause) {
            site = (CallSite) Link.keep(6, null, cause).get();
        }
        try {
            return (Principal) site.getTarget().invokeExact(_data);
        } catch (final Throwable ignored) {
            throw Link.pass(ignored);
        }
    }

    /**
     * Uses cell 7 with an Object to raw List type; element types are not checked here.
     */
    private static List rdns(final Object _data) {
        final Link link;
        if ((link = Link.cells.get(7)) != null) {
            try {
                return (List) ((CallSite) link.get()).getTarget().invokeExact(_data);
            } catch (final Throwable ignored) {
                throw Link.pass(ignored);
            }
        }
        CallSite site;
        try {
            site = (CallSite) Link.keep(7, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", listType(), ""), null).get();
        } catch (final LinkageError cause) {
            site = (CallSite) Link.keep(7, null, cause).get();
        }
        try {
            return (List) site.getTarget().invokeExact(_data);
        } catch (final Throwable ignored) {
            throw Link.pass(ignored);
        }
    }

    /**
     * Uses cell 8 with an Object to String type.
     */
    private static String toText(final Object _data) {
        final Link link;
        if ((link = Link.cells.get(8)) != null) {
            try {
                return (String) ((CallSite) link.get()).getTarget().invokeExact(_data);
            } catch (final Throwable ignored) {
                throw Link.pass(ignored);
            }
        }
        CallSite site;
        try {
            site = (CallSite) Link.keep(8, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null).get();
        } catch (final LinkageError cause) {
            site = (CallSite) Link.keep(8, null, cause).get();
        }
        try {
            return (String) site.getTarget().invokeExact(_data);
        } catch (final Throwable ignored) {
            throw Link.pass(ignored);
        }
    }

    /**
     * Uses cell 9 with a two-Object to StringBuilder type. The four append helpers each keep their
     * own cell, so they can link different targets.
     */
    private static StringBuilder append(final Object _data, final Object _code) {
        final Link link;
        if ((link = Link.cells.get(9)) != null) {
            try {
                return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(_data, _code);
            } catch (final Throwable ignored) {
                throw Link.pass(ignored);
            }
        }
        CallSite site;
        try {
            site = (CallSite) Link.keep(9, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType(), ""), null).get();
        } catch (final LinkageError cause) {
            site = (CallSite) Link.keep(9, null, cause).get();
        }
        try {
            return (StringBuilder) site.getTarget().invokeExact(_data, _code);
        } catch (final Throwable ignored) {
            throw Link.pass(ignored);
        }
    }

    private static StringBuilder append2(final Object _data, final Object _code) {
        final Link link;
        if ((link = Link.cells.get(10)) != null) {
            try {
                return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(_data, _code);
            } catch (final Throwable ignored) {
                throw Link.pass(ignored);
            }
        }
        CallSite site;
        try {
            site = (CallSite) Link.keep(10, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType(), ""), null).get();
        } catch (final LinkageError cause) {
            site = (CallSite) Link.keep(10, null, cause).get();
        }
        try {
            return (StringBuilder) site.getTarget().invokeExact(_data, _code);
        } catch (final Throwable ignored) {
            throw Link.pass(ignored);
        }
    }

    /**
     * Uses cell 11 and returns the target's boolean result for its two Object arguments.
     */
    private static boolean matches(final Object _data, final Object _code) {
        final Link link;
        if ((link = Link.cells.get(11)) != null) {
            try {
                return (boolean) ((CallSite) link.get()).getTarget().invokeExact(_data, _code);
            } catch (final Throwable ignored) {
                throw Link.pass(ignored);
            }
        }
        CallSite site;
        try {
            site = (CallSite) Link.keep(11, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""), null).get();
        } catch (final LinkageError cause) {
            site = (CallSite) Link.keep(11, null, cause).get();
        }
        try {
            return (boolean) site.getTarget().invokeExact(_data, _code);
        } catch (final Throwable ignored) {
            throw Link.pass(ignored);
        }
    }

    /**
     * Uses cell 12 with an Object to String type.
     */
    private static String type(final Object _data) {
        final Link link;
        if ((link = Link.cells.get(12)) != null) {
            try {
                return (String) ((CallSite) link.get()).getTarget().invokeExact(_data);
            } catch (final Throwable ignored) {
                throw Link.pass(ignored);
            }
        }
        CallSite site;
        try {
            site = (CallSite) Link.keep(12, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null).get();
        } catch (final LinkageError cause) {
            site = (CallSite) Link.keep(12, null, cause).get();
        }
        try {
            return (String) site.getTarget().invokeExact(_data);
        } catch (final Throwable ignored) {
            throw Link.pass(ignored);
        }
    }

    /**
     * Uses cell 13 with objectType, an Object to Object type.
     */
    private static Object value(final Object _data) {
        final Link link;
        if ((link = Link.cells.get(13)) != null) {
            try {
                return (Object) ((CallSite) link.get()).getTarget().invokeExact(_data);
            } catch (final Throwable ignored) {
                throw Link.pass(ignored);
            }
        }
        CallSite site;
        try {
            site = (CallSite) Link.keep(13, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType(), ""), null).get();
        } catch (final LinkageError cause) {
            site = (CallSite) Link.keep(13, null, cause).get();
        }
        try {
            return (Object) site.getTarget().invokeExact(_data);
        } catch (final Throwable ignored) {
            throw Link.pass(ignored);
        }
    }

    private static MethodType objectType() {
        final Class<?>[] descriptor = new Class<?>[]{Object.class};
        return MethodType.methodType(Object.class, descriptor);
    }

    /**
     * Uses cell 14. The parameters are byte[] and two primitive ints, so the invokeExact call must
     * pass exactly those types, which rangeType declares.
     */
    private static Object copyRange(final byte[] _data, final int _code, final int _type) {
        final Link link;
        if ((link = Link.cells.get(14)) != null) {
            try {
                return (Object) ((CallSite) link.get()).getTarget().invokeExact(_data, _code, _type);
            } catch (final Throwable ignored) {
                throw Link.pass(ignored);
            }
        }
        CallSite site;
        try {
            site = (CallSite) Link.keep(14, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", rangeType(), ""), null).get();
        } catch (final LinkageError cause) {
            site = (CallSite) Link.keep(14, null, cause).get();
        }
        try {
            return (Object) site.getTarget().invokeExact(_data, _code, _type);
        } catch (final Throwable ignored) {
            throw Link.pass(ignored);
        }
    }

    private static MethodType rangeType() {
        final Class<?>[] descriptor = new Class<?>[]{byte[].class, int.class, int.class};
        return MethodType.methodType(Object.class, descriptor);
    }

    /**
     * Uses cell 15, separate from toText's cell 8 although the type is the same.
     */
    private static String toText2(final Object _data) {
        final Link link;
        if ((link = Link.cells.get(15)) != null) {
            try {
                return (String) ((CallSite) link.get()).getTarget().invokeExact(_data);
            } catch (final Throwable ignored) {
                throw Link.pass(ignored);
            }
        }
        CallSite site;
        try {
            site = (CallSite) Link.keep(15, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null).get();
        } catch (final LinkageError cause) {
            site = (CallSite) Link.keep(15, null, cause).get();
        }
        try {
            return (String) site.getTarget().invokeExact(_data);
        } catch (final Throwable ignored) {
            throw Link.pass(ignored);
        }
    }

    /**
     * Uses cell 16 with the two-Object to StringBuilder type.
     */
    private static StringBuilder append3(final Object _data, final Object _code) {
        final Link link;
        if ((link = Link.cells.get(16)) != null) {
            try {
                return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(_data, _code);
            } catch (final Throwable ignored) {
                throw Link.pass(ignored);
            }
        }
        CallSite site;
        try {
            site = (CallSite) Link.keep(16, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType(), ""), null).get();
        } catch (final LinkageError cause) {
            site = (CallSite) Link.keep(16, null, cause).get();
        }
        try {
            return (StringBuilder) site.getTarget().invokeExact(_data, _code);
        } catch (final Throwable ignored) {
            throw Link.pass(ignored);
        }
    }

    /**
     * Uses cell 17 with the two-Object to StringBuilder type.
     */
    private static StringBuilder append4(final Object _data, final Object _code) {
        final Link link;
        if ((link = Link.cells.get(17)) != null) {
            try {
                return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(_data, _code);
            } catch (final Throwable ignored) {
                throw Link.pass(ignored);
            }
        }
        CallSite site;
        try {
            site = (CallSite) Link.keep(17, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType(), ""), null).get();
        } catch (final LinkageError cause) {
            site = (CallSite) Link.keep(17, null, cause).get();
        }
        try {
            return (StringBuilder) site.getTarget().invokeExact(_data, _code);
        } catch (final Throwable ignored) {
            throw Link.pass(ignored);
        }
    }

    /**
     * Uses cell 18, the last of the 19 slots, with an Object to String type.
     */
    private static String subjectText(final Object _data) {
        final Link link;
        if ((link = Link.cells.get(18)) != null) {
            try {
                return (String) ((CallSite) link.get()).getTarget().invokeExact(_data);
            } catch (final Throwable ignored) {
                throw Link.pass(ignored);
            }
        }
        CallSite site;
        try {
            site = (CallSite) Link.keep(18, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null).get();
        } catch (final LinkageError cause) {
            site = (CallSite) Link.keep(18, null, cause).get();
        }
        try {
            return (String) site.getTarget().invokeExact(_data);
        } catch (final Throwable ignored) {
            throw Link.pass(ignored);
        }
    }

    /**
     * Holds the result of one linking attempt: a value or a LinkageError. Callers set exactly one
     * of the two and pass null for the other.
     */
    private static final class Link {

        /**
         * One slot per link: index 1 holds the bootstrap handle, and indices 0 and 2 to 18 hold
         * call sites. Slots start null and are written only once.
         */
        static final AtomicReferenceArray<Link> cells = new AtomicReferenceArray<Link>(19);

        final Object value;

        final LinkageError error;

        Link(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first writer wins: compareAndSet stores only into an empty slot, and the method
         * returns whatever the slot holds after the attempt. Example: two threads race to fill
         * slot 3; one site is stored and both threads go on with it.
         */
        static Link keep(final int index, final Object value, final LinkageError error) {
            cells.compareAndSet(index, null, new Link(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the same stored error object on every call, so a failed link never recovers
         * during the run.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Rejects a bootstrap handle with fewer than two parameters or a first parameter that is
         * not a Lookup. It then casts the bootstrap result to the class in arguments[2] through an
         * identity handle. Errors pass through unchanged and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error ex) {
                throw ex;
            } catch (final Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Expects arguments[2] to be the requested MethodType. A result that is not a CallSite, or
         * whose target type differs from that type, is rejected, so invokeExact callers can rely
         * on the exact type.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (final Error ex) {
                throw ex;
            } catch (final Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Maps a reflective exception to the LinkageError the JVM would raise. A LinkageError
         * cause is returned as is; illegal access, missing method and missing field get their own
         * error types, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError link = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                link = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                link = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                link = new NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the original's cause when it has one, otherwise the
            // original exception itself.
            link.initCause(cause.getCause() == null ? cause : cause.getCause());
            return link;
        }

        /**
         * The unchecked cast to T lets checked throwables leave methods that do not declare them.
         * The method never returns; its return type only lets callers write throw Link.pass(x) so
         * the compiler sees the path end.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
