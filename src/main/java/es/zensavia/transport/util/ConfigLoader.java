/*
 * Loads a UTF-8 properties file from a subdirectory of a directory named by a system property and,
 * when the static flag allows, reads a second file through a URL-safe Base64 decoder into an `a`
 * built from fixed bytes. The constructor must run first, since it sets the decoder and both file
 * names. `load()` fills the state that `file()` and `properties()` return, so both give null until
 * a load succeeds. The rest of the class resolves method handles at run time: a four-argument
 * bootstrap decodes an encoded owner, name and descriptor into a constant call site. `Linkage`
 * caches each result or failure in one of twenty atomic slots, and each `dynamicCallSite_` method
 * links its slot on first use and then invokes the cached target exactly.
 */
package es.zensavia.transport.util;

import es.zensavia.transport.util.a.a;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.NoSuchPaddingException;

/**
 * Used for load all properties configuration
 */
public final class ConfigLoader {
    /**
     * Static and shared by every instance; it is read inside each `load()` call, so a change takes
     * effect on the next load, and when false the key file is never opened.
     */
    public static boolean enabled = true;

    /**
     * Base directory taken from a system property; null until `load()` reaches it.
     */
    private File file;
    /**
     * Assigned only after the whole properties file has been read, so a failed load leaves the
     * previous value, or null.
     */
    private Properties props;

    /**
     * URL-safe decoder wrapped around the key file stream, so that file must use the URL and
     * filename safe alphabet; a '+' or '/' makes reading fail with an IOException.
     */
    private Base64.Decoder decoder;

    /**
     * File names resolved under the subdirectory by `load()`; they are fixed per instance once the
     * constructor has run.
     */
    private String propsName;
    private String keyName;

    public ConfigLoader() {
        Base64.getEncoder();
        this.decoder = Base64.getUrlDecoder();
        this.propsName = g$DailyRollingFileAppender.K("");
        this.keyName = g$DailyRollingFileAppender.K("");
    }

    /**
     * Loads the properties file and, when enabled, the key file
     */
    public final void load() {
        try {
            // When the property is absent, `System.getProperty` returns null and `new File(null)`
            // throws NullPointerException, which the outer catch rethrows unchanged.
            this.file = (new File(System.getProperty(g$DailyRollingFileAppender.K(""))));

            // Resolves to base directory / subdirectory / propsName.
            final Path path =
                    this.file.toPath()
                            .resolve(g$DailyRollingFileAppender.K(""))
                            .resolve(this.propsName);
            final Properties pro = new Properties();
            // Reading through a UTF-8 reader instead of `Properties.load(InputStream)` avoids
            // ISO-8859-1 decoding; bytes that are not valid UTF-8 raise MalformedInputException.
            // Try-with-resources closes the reader on every path.
            try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                pro.load(reader);
            }
            props = pro;

            if (enabled) {
                // Encodes the returned string as UTF-8 and passes the bytes to the `a`
                // constructor, whose checked crypto exceptions are handled at the catch below.
                final byte[] key_file = (byte[]) g$DailyRollingFileAppender.K("").getBytes(StandardCharsets.UTF_8);

                try {
                    final a fernet = new a(key_file);
                    // Same layout as the properties path (base / subdirectory / name), built with
                    // `Paths.get` from the base path string instead of `resolve`.
                    final Path keyPath = Paths.get(this.file.getPath(),
                            new String[]{g$DailyRollingFileAppender.K(""), this.keyName});
                    // The FileInputStream is opened here, so a missing key file fails at once with
                    // FileNotFoundException; Base64 decoding happens lazily as `a` reads.
                    final InputStream input = this.decoder.wrap(new FileInputStream(keyPath.toFile()));
                    // Hand-written try-with-resources: the first failure from `fernet.a` is kept
                    // so that a failure from `close()` is attached to it as suppressed, not
                    // allowed to replace it.
                    Throwable inputPrimary = null;
                    try {
                        try {
                            fernet.a(input);
                        } catch (Throwable ex) {
                            inputPrimary = ex;
                            throw ex;
                        }
                    } catch (Throwable ex) {
                        if (input != null) {
                            if (inputPrimary != null) {
                                try {
                                    input.close();
                                } catch (Throwable closeEx) {
                                    inputPrimary.addSuppressed(closeEx);
                                }
                            } else {
                                input.close();
                            }
                        }
                        throw ex;
                    }
                    // Normal path: the stream is closed after a successful read, and an
                    // IOException from close propagates to the outer catch.
                    if (input != null) {
                        input.close();
                    }
                } catch (NoSuchAlgorithmException | InvalidKeyException | InvalidKeySpecException | NoSuchPaddingException ex) {
                    throw new IllegalStateException(g$DailyRollingFileAppender.K(""), ex);
                }
            }
        } catch (final Throwable ex) {
            // Rethrows any Throwable, checked ones included, with its original type, even though
            // `load()` declares no checked exceptions.
            throw sneakyThrow(ex);
        }
    }

    /**
     * @return the file object
     */
    public final File file() {
        // Null before `load()` has run.
        return file;
    }

    /**
     * @return the object properties
     */
    public final Properties properties() {
        // Returns the instance's own Properties object, so changes made by a caller are seen by
        // every other holder of this loader.
        return props;
    }

    /**
     * Bootstrap method for internal reflective linkage inside the generated runtime.
     */

    private static Object bootstrap(Object lookup, Object keySource, Object callType, Object encoded) {
        // `attempt` is set to 2 before any work, so when an exception hits `continue` the loop
        // condition fails and the method throws a cause-less BootstrapMethodError: linking is
        // tried exactly once.
        int attempt = 0;
        while (attempt == 0) {
            try {
                attempt = 2;
                int h0 = 0;
                int h1 = 0;
                int h2 = 0;
                int h3 = 0;
                // Eight key characters are packed pairwise, odd index in the high half; e.g. chars
                // 0x0001, 0x0002 give keyWords[0] = 0x00020001. A key shorter than eight chars
                // throws ArrayIndexOutOfBoundsException and ends as BootstrapMethodError.
                int[] keyWords = new int[4];
                // The key and the encoded target may come either as char[] or as String
                char[] keyChars;
                // A failed cast is caught and the String form tried; if that cast also fails, its
                // exception reaches the outer catch, and a null key passes the cast and fails at
                // the first index.
                try {
                    keyChars = (char[]) keySource;
                } catch (Exception notChars) {
                    keyChars = ((String) keySource).toCharArray();
                }

                keyWords[0] = keyChars[1] << 16 | keyChars[0];
                keyWords[1] = keyChars[3] << 16 | keyChars[2];
                keyWords[2] = keyChars[5] << 16 | keyChars[4];
                keyWords[3] = keyChars[7] << 16 | keyChars[6];

                // When `encoded` is a char[], it is decrypted in place and the caller's array is
                // overwritten; a String is first copied by `toCharArray`.
                char[] data;
                try {
                    data = (char[]) encoded;
                } catch (Exception notChars) {
                    data = ((String) encoded).toCharArray();
                }

                int length = data.length;

                // Keystream XOR: at the start of every block of eight chars, 48 rounds advance
                // h0–h3, and the state carries over between blocks, so each block's mask depends
                // on all earlier blocks. Int overflow wraps silently.
                for (int index = 0; index < length; ++index) {
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; ++round) {
                            h1 = h1 + (h0 + (h0 << 6 ^ h0 >> 8)) + (keyWords[round % 4] + round);
                            h0 = h0 + (h1 + (h1 << 6 ^ h1 >> 8)) + (keyWords[round % 4] + round);
                            h3 = h3 + (h2 + (h2 << 6 ^ h2 >> 8)) + (keyWords[round % 4] + round);
                            h2 = h2 + (h3 + (h3 << 6 ^ h3 >> 8)) + (keyWords[round % 4] + round);
                        }
                    }

                    // Positions 0–3 of a block use h0>>16, h1, h2>>16 and h3, and positions 4–7
                    // repeat the same four masks; the char cast keeps only the low 16 bits. For
                    // example, index 4 is XORed with the same value as index 0. The default case
                    // cannot be reached, since index % 8 is always 0–7.
                    switch (index % 8) {
                        case 0:
                            data[index] = (char) (data[index] ^ h0 >> 16);
                            break;
                        case 1:
                            data[index] = (char) (data[index] ^ h1);
                            break;
                        case 2:
                            data[index] = (char) (data[index] ^ h2 >> 16);
                            break;
                        case 3:
                            data[index] = (char) (data[index] ^ h3);
                            break;
                        case 4:
                            data[index] = (char) (data[index] ^ h0 >> 16);
                            break;
                        case 5:
                            data[index] = (char) (data[index] ^ h1);
                            break;
                        case 6:
                            data[index] = (char) (data[index] ^ h2 >> 16);
                            break;
                        case 7:
                            data[index] = (char) (data[index] ^ h3);
                            break;
                        default:
                            break;
                    }
                }

                // Decoded layout: kind, owner length, owner, name length, name, descriptor
                MethodHandle handle;
                // One specific first character selects a static lookup; every other value,
                // including unexpected ones, falls to the virtual lookup. `Class.forName` uses
                // this class's defining loader, and the descriptor is resolved with the same
                // loader.
                switch (data[0]) {
                    case '\u00b8':
                        handle = ((MethodHandles.Lookup) lookup).findStatic(
                                Class.forName(new String(data, 2, data[1])),
                                new String(data, data[1] + 3, (int) data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(
                                        new String(data,
                                                (int) data[data[1] + 2] + data[1] + 3, data.length - ((int) data[data[1] + 2] + data[1] + 3)), ConfigLoader.class.getClassLoader()));
                        break;
                    default:
                        handle = ((MethodHandles.Lookup) lookup).findVirtual(
                                Class.forName(new String(data, 2, data[1])),
                                new String(data, data[1] + 3, (int) data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(
                                        new String(data,
                                                (int) data[data[1] + 2] + data[1] + 3, data.length - ((int) data[data[1] + 2] + data[1] + 3)), ConfigLoader.class.getClassLoader()));
                        break;
                }

                // `asType` adapts the found handle to the requested call type, and an incompatible
                // type throws WrongMethodTypeException, which becomes BootstrapMethodError. A
                // ConstantCallSite's target never changes afterwards.
                return new ConstantCallSite(handle.asType((MethodType) callType));
            } catch (Exception ex) {
                continue;
            }
        }

        throw new BootstrapMethodError();
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking, so a failure is
     * replayed on every later use instead of being retried.
     */
    private static final class Linkage {

        /**
         * Slot 0 is call site 0, slot 1 the shared bootstrap handle, and slots 2–19 call sites
         * 1–18; a new call site needs a larger array, or it fails with an index error.
         */
        static final AtomicReferenceArray<Linkage> cells =

                new AtomicReferenceArray<>(20);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {

            this.value = value;

            this.error = error;

        }

        /**
         * `compareAndSet` installs only into an empty slot and the slot is then reread, so threads
         * racing to link all end up with the first stored result; a losing thread's value or error
         * is dropped.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {

            cells.compareAndSet(cell, null, new Linkage(value, error));

            return cells.get(cell);

        }

        /**
         * Throws the stored error on every call, so a site that failed to link keeps failing the
         * same way.
         */
        Object get() {

            if (error != null) {
                throw error;
            }

            return value;

        }

        /**
         * Invokes the bootstrap with (lookup, name, type, extra) and checks that the result is a
         * CallSite whose target type equals arguments[2], the requested type; Errors pass through,
         * and anything else, including the ClassCastException and WrongMethodTypeException thrown
         * here, is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {

            try {

                Object made = bootstrap.invokeWithArguments(arguments);

                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return made;

            } catch (Error error) {

                throw error;

            } catch (Throwable thrown) {

                throw new BootstrapMethodError(thrown);

            }

        }

        /**
         * Accepts only bootstraps with at least two parameters whose first is a Lookup, then
         * passes the result through an identity handle of class arguments[2], which converts it to
         * that type or fails.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {

            try {

                if (bootstrap.type().parameterCount() < 2

                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {

                    throw new BootstrapMethodError();

                }

                return MethodHandles.identity((Class<?>) arguments[2]).invoke(

                        bootstrap.invokeWithArguments(arguments));

            } catch (Error error) {

                throw error;

            } catch (Throwable thrown) {

                throw new BootstrapMethodError(thrown);

            }

        }

        /**
         * Maps a reflective exception to its LinkageError counterpart: a LinkageError cause is
         * returned unchanged, IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException get their matching errors, and anything else becomes
         * IncompatibleClassChangeError. The cause is set to the original's cause, or to the
         * original when it has none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {

            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());

            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());

            return error;

        }

        /**
         * Never returns; the RuntimeException return type only lets callers write `throw
         * Linkage.pass(t)` so the compiler accepts the method's end, and the Throwable is rethrown
         * with its original type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {

            throw (T) thrown;

        }

    }

    /**
     * T is inferred as an unchecked type at the call site, so a checked Throwable leaves `load()`
     * without being declared or wrapped.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        throw (T) e;
    }

    // Dynamic reflective call site 0

    private static java.util.Base64.Encoder dynamicCallSite_51() {

        // First use links the site and caches the CallSite, or the LinkageError
        // (BootstrapMethodError included), in slot 0; later calls reuse that slot. Errors that are
        // not LinkageErrors propagate without being cached, so those are retried on the next call.
        Linkage live = Linkage.cells.get(0);

        if (live == null) {

            try {

                live = Linkage.keep(0,

                        Linkage.site(

                                bootstrap(),

                                MethodHandles.lookup(), "", methodType_51(), ""), null);

            } catch (LinkageError error) {

                live = Linkage.keep(0, null, error);

            }

        }

        try {

            // `invokeExact` needs the cast and the argument list to match methodType_51 exactly;
            // `site` has already checked that the target has that type, so changing either one
            // here breaks the call with WrongMethodTypeException.
            return (java.util.Base64.Encoder) ((java.lang.invoke.CallSite) live.get()).getTarget().invokeExact();

        } catch (Throwable t) {

            // Whatever the target throws is rethrown unchanged, checked exceptions included.
            throw Linkage.pass(t);

        }

    }

    // Bootstrap method handle shared by all dynamic call sites

    private static java.lang.invoke.MethodHandle bootstrap() {

        // Slot 1 caches the handle to this class's four-Object static bootstrap; a
        // ReflectiveOperationException is converted by `failure`, so every site that links later
        // sees the same stored error.
        Linkage live = Linkage.cells.get(1);

        if (live == null) {

            try {

                live = Linkage.keep(1,

                        MethodHandles.lookup().findStatic(

                                ConfigLoader.class,

                                "", methodType_50()

                        ), null);

            } catch (ReflectiveOperationException error) {

                live = Linkage.keep(1, null, Linkage.failure(error));

            } catch (LinkageError error) {

                live = Linkage.keep(1, null, error);

            }

        }

        return (java.lang.invoke.MethodHandle) live.get();

    }

    // Method type of the bootstrap method

    private static java.lang.invoke.MethodType methodType_50() {

        // Must match the parameter and return types of the four-argument `bootstrap` exactly, or
        // `findStatic` fails with NoSuchMethodException.
        return MethodType.methodType(Object.class, new Class<?>[]{Object.class, Object.class, Object.class, Object.class});

    }

    // Erased method type for dynamic call site 0

    private static java.lang.invoke.MethodType methodType_51() {

        // Equals the cast and the empty argument list of the `invokeExact` in site 0.
        return MethodType.methodType(java.util.Base64.Encoder.class, new Class<?>[]{});

    }

    // Dynamic reflective call site 1

    private static java.util.Base64.Decoder dynamicCallSite_52() {

        // Same lazy link-and-cache pattern, using slot 2.
        Linkage live = Linkage.cells.get(2);

        if (live == null) {

            try {

                live = Linkage.keep(2,

                        Linkage.site(

                                bootstrap(),

                                MethodHandles.lookup(), "", methodType_52(), ""), null);

            } catch (LinkageError error) {

                live = Linkage.keep(2, null, error);

            }

        }

        try {

            // The Base64.Decoder cast and the absence of arguments must match methodType_52
            // exactly.
            return (java.util.Base64.Decoder) ((java.lang.invoke.CallSite) live.get()).getTarget().invokeExact();

        } catch (Throwable t) {

            throw Linkage.pass(t);

        }

    }

    // Erased method type for dynamic call site 1

    private static java.lang.invoke.MethodType methodType_52() {

        return MethodType.methodType(java.util.Base64.Decoder.class, new Class<?>[]{});

    }

    // Dynamic reflective call site 2

    private static String dynamicCallSite_147(Object arg0) {

        // Site 2 shares methodType_147 with site 12 but has its own slot 3, so each site links and
        // caches its own target.
        Linkage live = Linkage.cells.get(3);

        if (live == null) {

            try {

                live = Linkage.keep(3,

                        Linkage.site(

                                bootstrap(),

                                MethodHandles.lookup(), "", methodType_147(), ""), null);

            } catch (LinkageError error) {

                live = Linkage.keep(3, null, error);

            }

        }

        try {

            return (String) ((java.lang.invoke.CallSite) live.get()).getTarget().invokeExact(arg0);

        } catch (Throwable t) {

            throw Linkage.pass(t);

        }

    }

    // Erased method type for dynamic call site 2

    private static java.lang.invoke.MethodType methodType_147() {

        return MethodType.methodType(String.class, new Class<?>[]{Object.class});

    }

    // Dynamic reflective call site 3

    private static java.nio.file.Path dynamicCallSite_168(Object arg0) {

        // Slot 4; its one Object argument and its Path result must match methodType_168.
        Linkage live = Linkage.cells.get(4);

        if (live == null) {

            try {

                live = Linkage.keep(4,

                        Linkage.site(

                                bootstrap(),

                                MethodHandles.lookup(), "", methodType_168(), ""), null);

            } catch (LinkageError error) {

                live = Linkage.keep(4, null, error);

            }

        }

        try {

            return (java.nio.file.Path) ((java.lang.invoke.CallSite) live.get()).getTarget().invokeExact(arg0);

        } catch (Throwable t) {

            throw Linkage.pass(t);

        }

    }

    // Erased method type for dynamic call site 3

    private static java.lang.invoke.MethodType methodType_168() {

        return MethodType.methodType(java.nio.file.Path.class, new Class<?>[]{Object.class});

    }

    // Dynamic reflective call site 4

    private static java.io.BufferedReader dynamicCallSite_230(Object arg0, Object arg1) {

        // Slot 5; both arguments are typed Object so that `invokeExact` matches methodType_230.
        Linkage live = Linkage.cells.get(5);

        if (live == null) {

            try {

                live = Linkage.keep(5,

                        Linkage.site(

                                bootstrap(),

                                MethodHandles.lookup(), "", methodType_230(), ""), null);

            } catch (LinkageError error) {

                live = Linkage.keep(5, null, error);

            }

        }

        try {

            return (java.io.BufferedReader) ((java.lang.invoke.CallSite) live.get()).getTarget().invokeExact(arg0, arg1);

        } catch (Throwable t) {

            throw Linkage.pass(t);

        }

    }

    // Erased method type for dynamic call site 4

    private static java.lang.invoke.MethodType methodType_230() {

        return MethodType.methodType(java.io.BufferedReader.class, new Class<?>[]{Object.class, Object.class});

    }

    // Dynamic reflective call site 5

    private static void dynamicCallSite_255(Object arg0, Object arg1) {

        // Slot 6. The void target is invoked as a plain statement, which matches the void return
        // in methodType_255.
        Linkage live = Linkage.cells.get(6);

        if (live == null) {

            try {

                live = Linkage.keep(6,

                        Linkage.site(

                                bootstrap(),

                                MethodHandles.lookup(), "", methodType_255(), ""), null);

            } catch (LinkageError error) {

                live = Linkage.keep(6, null, error);

            }

        }

        // No cast and no use of the result, because `invokeExact` on a void type must be called as
        // a statement.
        try {

            ((java.lang.invoke.CallSite) live.get()).getTarget().invokeExact(arg0, arg1);

        } catch (Throwable t) {

            throw Linkage.pass(t);

        }

    }

    // Erased method type for dynamic call site 5

    private static java.lang.invoke.MethodType methodType_255() {

        return MethodType.methodType(void.class, new Class<?>[]{Object.class, Object.class});

    }

    // Dynamic reflective call site 6

    private static void dynamicCallSite_258(Object arg0) {

        // Slot 7; a single Object argument with a void result, as in methodType_258.
        Linkage live = Linkage.cells.get(7);

        if (live == null) {

            try {

                live = Linkage.keep(7,

                        Linkage.site(

                                bootstrap(),

                                MethodHandles.lookup(), "", methodType_258(), ""), null);

            } catch (LinkageError error) {

                live = Linkage.keep(7, null, error);

            }

        }

        try {

            ((java.lang.invoke.CallSite) live.get()).getTarget().invokeExact(arg0);

        } catch (Throwable t) {

            throw Linkage.pass(t);

        }

    }

    // Erased method type for dynamic call site 6

    private static java.lang.invoke.MethodType methodType_258() {

        return MethodType.methodType(void.class, new Class<?>[]{Object.class});

    }

    // Dynamic reflective call site 7

    private static void dynamicCallSite_259(Object arg0, Object arg1) {

        Linkage live = Linkage.cells.get(8);

        if (live == null) {

            try {

                // Reuses methodType_255 but caches its target in slot 8, separate from site 5.
                live = Linkage.keep(8,

                        Linkage.site(

                                bootstrap(),

                                MethodHandles.lookup(), "", methodType_255(), ""), null);

            } catch (LinkageError error) {

                live = Linkage.keep(8, null, error);

            }

        }

        try {

            ((java.lang.invoke.CallSite) live.get()).getTarget().invokeExact(arg0, arg1);

        } catch (Throwable t) {

            throw Linkage.pass(t);

        }

    }

    // Dynamic reflective call site 8

    private static void dynamicCallSite_261(Object arg0) {

        Linkage live = Linkage.cells.get(9);

        if (live == null) {

            try {

                // Shares methodType_258 with sites 6, 9, 15, 17 and 18; the slot number is the
                // only difference between them.
                live = Linkage.keep(9,

                        Linkage.site(

                                bootstrap(),

                                MethodHandles.lookup(), "", methodType_258(), ""), null);

            } catch (LinkageError error) {

                live = Linkage.keep(9, null, error);

            }

        }

        try {

            ((java.lang.invoke.CallSite) live.get()).getTarget().invokeExact(arg0);

        } catch (Throwable t) {

            throw Linkage.pass(t);

        }

    }

    // Dynamic reflective call site 9

    private static void dynamicCallSite_262(Object arg0) {

        Linkage live = Linkage.cells.get(10);

        if (live == null) {

            try {

                live = Linkage.keep(10,

                        Linkage.site(

                                bootstrap(),

                                MethodHandles.lookup(), "", methodType_258(), ""), null);

            } catch (LinkageError error) {

                live = Linkage.keep(10, null, error);

            }

        }

        try {

            ((java.lang.invoke.CallSite) live.get()).getTarget().invokeExact(arg0);

        } catch (Throwable t) {

            throw Linkage.pass(t);

        }

    }

    // Dynamic reflective call site 10

    private static Object dynamicCallSite_277(Object arg0, Object arg1) {

        // Slot 11; the result is cast to Object so the call matches methodType_277 exactly.
        Linkage live = Linkage.cells.get(11);

        if (live == null) {

            try {

                live = Linkage.keep(11,

                        Linkage.site(

                                bootstrap(),

                                MethodHandles.lookup(), "", methodType_277(), ""), null);

            } catch (LinkageError error) {

                live = Linkage.keep(11, null, error);

            }

        }

        try {

            return (Object) ((java.lang.invoke.CallSite) live.get()).getTarget().invokeExact(arg0, arg1);

        } catch (Throwable t) {

            throw Linkage.pass(t);

        }

    }

    // Erased method type for dynamic call site 10

    private static java.lang.invoke.MethodType methodType_277() {

        return MethodType.methodType(Object.class, new Class<?>[]{Object.class, Object.class});

    }

    // Dynamic reflective call site 11

    private static java.nio.file.Path dynamicCallSite_300(Object arg0, String[] arg1) {

        Linkage live = Linkage.cells.get(12);

        if (live == null) {

            try {

                // The second argument is declared String[], not Object, because methodType_300
                // names String[] and `invokeExact` compares static types exactly.
                live = Linkage.keep(12,

                        Linkage.site(

                                bootstrap(),

                                MethodHandles.lookup(), "", methodType_300(), ""), null);

            } catch (LinkageError error) {

                live = Linkage.keep(12, null, error);

            }

        }

        try {

            return (java.nio.file.Path) ((java.lang.invoke.CallSite) live.get()).getTarget().invokeExact(arg0, arg1);

        } catch (Throwable t) {

            throw Linkage.pass(t);

        }

    }

    // Erased method type for dynamic call site 11

    private static java.lang.invoke.MethodType methodType_300() {

        return MethodType.methodType(java.nio.file.Path.class, new Class<?>[]{Object.class, String[].class});

    }

    // Dynamic reflective call site 12

    private static String dynamicCallSite_305(Object arg0) {

        Linkage live = Linkage.cells.get(13);

        if (live == null) {

            try {

                // Same type as site 2 (methodType_147) but its own slot 13.
                live = Linkage.keep(13,

                        Linkage.site(

                                bootstrap(),

                                MethodHandles.lookup(), "", methodType_147(), ""), null);

            } catch (LinkageError error) {

                live = Linkage.keep(13, null, error);

            }

        }

        try {

            return (String) ((java.lang.invoke.CallSite) live.get()).getTarget().invokeExact(arg0);

        } catch (Throwable t) {

            throw Linkage.pass(t);

        }

    }

    // Dynamic reflective call site 13

    private static java.io.InputStream dynamicCallSite_312(Object arg0, Object arg1) {

        Linkage live = Linkage.cells.get(14);

        if (live == null) {

            try {

                // Slot 14; InputStream result from two Object arguments, per methodType_312.
                live = Linkage.keep(14,

                        Linkage.site(

                                bootstrap(),

                                MethodHandles.lookup(), "", methodType_312(), ""), null);

            } catch (LinkageError error) {

                live = Linkage.keep(14, null, error);

            }

        }

        try {

            return (java.io.InputStream) ((java.lang.invoke.CallSite) live.get()).getTarget().invokeExact(arg0, arg1);

        } catch (Throwable t) {

            throw Linkage.pass(t);

        }

    }

    // Erased method type for dynamic call site 13

    private static java.lang.invoke.MethodType methodType_312() {

        return MethodType.methodType(java.io.InputStream.class, new Class<?>[]{Object.class, Object.class});

    }

    // Dynamic reflective call site 14

    private static void dynamicCallSite_330(Object arg0, Object arg1) {

        Linkage live = Linkage.cells.get(15);

        if (live == null) {

            try {

                // Slot 15, with the two-argument void type methodType_255.
                live = Linkage.keep(15,

                        Linkage.site(

                                bootstrap(),

                                MethodHandles.lookup(), "", methodType_255(), ""), null);

            } catch (LinkageError error) {

                live = Linkage.keep(15, null, error);

            }

        }

        try {

            ((java.lang.invoke.CallSite) live.get()).getTarget().invokeExact(arg0, arg1);

        } catch (Throwable t) {

            throw Linkage.pass(t);

        }

    }

    // Dynamic reflective call site 15

    private static void dynamicCallSite_335(Object arg0) {

        Linkage live = Linkage.cells.get(16);

        if (live == null) {

            try {

                // Slot 16, with the one-argument void type methodType_258.
                live = Linkage.keep(16,

                        Linkage.site(

                                bootstrap(),

                                MethodHandles.lookup(), "", methodType_258(), ""), null);

            } catch (LinkageError error) {

                live = Linkage.keep(16, null, error);

            }

        }

        try {

            ((java.lang.invoke.CallSite) live.get()).getTarget().invokeExact(arg0);

        } catch (Throwable t) {

            throw Linkage.pass(t);

        }

    }

    // Dynamic reflective call site 16

    private static void dynamicCallSite_336(Object arg0, Object arg1) {

        Linkage live = Linkage.cells.get(17);

        if (live == null) {

            try {

                // Slot 17, with methodType_255.
                live = Linkage.keep(17,

                        Linkage.site(

                                bootstrap(),

                                MethodHandles.lookup(), "", methodType_255(), ""), null);

            } catch (LinkageError error) {

                live = Linkage.keep(17, null, error);

            }

        }

        try {

            ((java.lang.invoke.CallSite) live.get()).getTarget().invokeExact(arg0, arg1);

        } catch (Throwable t) {

            throw Linkage.pass(t);

        }

    }

    // Dynamic reflective call site 17

    private static void dynamicCallSite_338(Object arg0) {

        Linkage live = Linkage.cells.get(18);

        if (live == null) {

            try {

                // Slot 18, with methodType_258.
                live = Linkage.keep(18,

                        Linkage.site(

                                bootstrap(),

                                MethodHandles.lookup(), "", methodType_258(), ""), null);

            } catch (LinkageError error) {

                live = Linkage.keep(18, null, error);

            }

        }

        try {

            ((java.lang.invoke.CallSite) live.get()).getTarget().invokeExact(arg0);

        } catch (Throwable t) {

            throw Linkage.pass(t);

        }

    }

    // Dynamic reflective call site 18

    private static void dynamicCallSite_339(Object arg0) {

        Linkage live = Linkage.cells.get(19);

        if (live == null) {

            try {

                // Slot 19 is the last index the 20-slot array allows.
                live = Linkage.keep(19,

                        Linkage.site(

                                bootstrap(),

                                MethodHandles.lookup(), "", methodType_258(), ""), null);

            } catch (LinkageError error) {

                live = Linkage.keep(19, null, error);

            }

        }

        try {

            ((java.lang.invoke.CallSite) live.get()).getTarget().invokeExact(arg0);

        } catch (Throwable t) {

            throw Linkage.pass(t);

        }

    }

}
