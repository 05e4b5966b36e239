/*
 * Sends one text request to a host and port over TCP, either through TLS or in plain text, and
 * returns the whole reply as a string. The public flag a picks the path on each call. Both paths
 * connect with a 30 second timeout, set a 30 second read timeout and pass the socket to exchange,
 * which writes the request, reads until the peer closes, and joins the lines with the platform
 * separator. The TLS path builds its key store, key managers, trust managers and SSL context from
 * encoded material on every call and caches none of it. The private helpers after the connection
 * code each link one call site through the shared bootstrap and keep it, or the error it failed
 * with, in a numbered slot of Linkage.cells.
 */
package es.zensavia.transport.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class f {

  /**
   * Written to only on the TLS setup failure path in connectSecure.
   */
  private static final Logger logger = LoggerFactory.getLogger(f.class);

  /**
   * Read on every call of a(...), so setting it from anywhere changes the path of the next
   * request; true selects TLS, false plain TCP.
   */
  public static boolean a = true;

  /**
   * Returns the reply with line terminators replaced by the platform separator. Connect failures,
   * timeouts and read errors reach the caller as IOException on both paths.
   */
  public static String a(String host, int port, String source) throws IOException {

    return a ? connectSecure(host, port, source) : plainConnect(host, port, source);
  }

  /**
   * The same key store supplies the client's key material and the trust anchors, so the server's
   * certificate must chain to an entry in that store. The checked security exceptions from setup
   * are logged and rethrown as IOException; IOExceptions from connecting or exchanging pass
   * through without logging.
   */
  private static String connectSecure(String host, int port, String source) throws IOException {
    try {
      // The one password both loads the store and unlocks its private keys in
      // keyManagerFactory.init, so every key entry must be protected by it.
      char[] pass = g$DailyRollingFileAppender.K("").toCharArray();
      // Base64 text is turned into the raw store bytes, which are read from memory rather than
      // from a file.
      byte[] cert = Base64.decodeBase64(g$DailyRollingFileAppender.K(""));

      InputStream certStream = new ByteArrayInputStream(cert);

      // The store type comes from K(...), and load parses the whole byte stream; a wrong password
      // or type fails here or at the factory init below.
      KeyStore keyStore = KeyStore.getInstance(g$DailyRollingFileAppender.K(""));
      keyStore.load(certStream, pass);

      KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(g$DailyRollingFileAppender.K(""));
      keyManagerFactory.init(keyStore, pass);
      KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();

      TrustManagerFactory trustManagerFactory =
          TrustManagerFactory.getInstance(g$DailyRollingFileAppender.K(""));
      // Trust is initialised from the same store used for the client keys, not from the JVM's
      // default trust store.
      trustManagerFactory.init(keyStore);
      TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

      SSLContext sslContext = SSLContext.getInstance(g$DailyRollingFileAppender.K(""));
      // Passing null as the SecureRandom makes the context use its default source of randomness.
      sslContext.init(keyManagers, trustManagers, null);

      SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
      // The socket is created unconnected so the connect call can take a timeout;
      // try-with-resources closes it whether exchange returns or throws.
      try (SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket()) {
        // 30000 ms bounds only the TCP connect. The TLS handshake is started by the first write in
        // exchange, and its reads fall under the read timeout set next.
        sslSocket.connect(new InetSocketAddress(host, port), 30000);
        // The 30000 ms read timeout applies to each blocking read, not to the whole exchange, so a
        // server that keeps sending slowly can keep the call open for longer.
        sslSocket.setSoTimeout(30000);

        return exchange(sslSocket, source);
      }
    } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException
        | KeyManagementException e) {
      // Logs the target and the request first, then the exception separately, before wrapping it
      // so callers see one checked type.
      logger.error(g$DailyRollingFileAppender.K(""), new Object[] {host, Integer.valueOf(port), source});
      logger.error(g$DailyRollingFileAppender.K(""), e);
      throw new IOException(e);
    }
  }

  /**
   * Closing the two streams at the end of the try block also closes the socket. The reply is
   * complete only when the peer closes its side; a peer that stays silent for 30 seconds ends the
   * call with a SocketTimeoutException instead.
   */
  private static String exchange(Socket connection, String source) throws IOException {
    try (
        OutputStream output = connection.getOutputStream();
        InputStream input = connection.getInputStream()
    ) {
      // Autoflush is on and the charset name comes from d$e.Z(...), while the reply is decoded as
      // UTF-8 below, so request and reply encodings are set separately. PrintStream reports write
      // errors through checkError rather than by throwing.
      PrintStream out = new PrintStream(output, true, d$e.Z(""));
      // print adds no line terminator, so source must already carry whatever delimiter the server
      // waits for.
      out.print(source);
      out.flush();
      InputStreamReader inputStreamReader =
          new InputStreamReader(input, StandardCharsets.UTF_8);
      BufferedReader inputReader = new BufferedReader(inputStreamReader);
      StringBuilder data = new StringBuilder();
      String line;

      // readLine removes \n, \r or \r\n, so a reply of "A\r\nB\n" becomes "A", separator, "B", and
      // the trailing newline is lost. An empty reply gives "".
      while ((line = inputReader.readLine()) != null) {

        // The separator goes only between lines, keyed on the builder's length, so leading empty
        // lines leave no trace: a reply of "\nX" yields "X".
        if (data.length() > 0) {
          data.append(System.lineSeparator());
        }
        data.append(line);
      }

      return data.toString();
    }
  }

  /**
   * Plain TCP counterpart of connectSecure with the same 30 second connect and read timeouts and
   * the same exchange.
   */
  private static String plainConnect(String host, int port, String source) throws IOException {
    // Unconnected socket, so connect can apply its timeout; it is closed when exchange returns or
    // throws.
    try (Socket connection = new Socket()) {
      connection.connect(new InetSocketAddress(host, port), 30000);
      connection.setSoTimeout(30000);
      return exchange(connection, source);
    }
  }

  // Bootstrap for every call site of this class: the site name supplies the key that decrypts the
  // target description (kind, owner class, method name, descriptor), which is then linked as a constant call site.
  private static Object QK(Object caller, Object decrypt_args, Object site_type, Object encrypted_args) {
    MethodHandle handle;
    try {
      // The first eight chars of the site name form the key; fewer than eight chars throw an index
      // error here, which surfaces as BootstrapMethodError.
      char[] keyChars = decrypt_args instanceof char[] ? (char[]) decrypt_args : ((String) decrypt_args).toCharArray();
      // Each pair of chars packs into one 32 bit word, the first char in the low half: chars
      // 0x0001 and 0x0002 give 0x00020001.
      int[] key = {
          0 | (0xFFFF & (int) keyChars[0]) | ((0xFFFF & (int) keyChars[1]) << 16),
          0 | (0xFFFF & (int) keyChars[2]) | ((0xFFFF & (int) keyChars[3]) << 16),
          0 | (0xFFFF & (int) keyChars[4]) | ((0xFFFF & (int) keyChars[5]) << 16),
          0 | (0xFFFF & (int) keyChars[6]) | ((0xFFFF & (int) keyChars[7]) << 16)
      };
      // Four state words carry over between blocks and are never reset, so each block of eight
      // chars depends on every block before it.
      int v11 = 0, v10 = 0;
      int v31 = 0, v30 = 0;

      // The description is transformed in place, so a char[] argument is overwritten with the
      // result.
      char[] encrypted = encrypted_args instanceof char[] ? (char[]) encrypted_args : ((String) encrypted_args).toCharArray();
      for (int i = 0, len = encrypted.length; i < len; i++) {

        // The state is mixed again at the start of every block of eight chars: 48 rounds, each
        // adding a shifted, XORed copy of one word and a key word plus the round number into its
        // partner. The arithmetic wraps on overflow, and >> keeps the sign.
        if (i % 8 == 0) {
          for (int j = 0; j <= 47; j++) {
            v10 += v11 + (v11 << 6 ^ v11 >> 8) + (key[j % 4] + j);
            v11 += v10 + (v10 << 6 ^ v10 >> 8) + (key[j % 4] + j);
            v30 += v31 + (v31 << 6 ^ v31 >> 8) + (key[j % 4] + j);
            v31 += v30 + (v30 << 6 ^ v30 >> 8) + (key[j % 4] + j);
          }
        }

        // Each char is XORed with the low 16 bits of one state word; the char cast drops the rest.
        // Positions 0 and 4 use the high half of v11, 1 and 5 the low half of v10, 2 and 6 the
        // high half of v31, and 3 and 7 the low half of v30.
        switch (i % 8) {
        case 0:
          encrypted[i] = (char) ((v11 >> 16) ^ (int) encrypted[i]);
          break;
        case 1:
          encrypted[i] = (char) ((v10) ^ (int) encrypted[i]);
          break;
        case 2:
          encrypted[i] = (char) ((v31 >> 16) ^ (int) encrypted[i]);
          break;
        case 3:
          encrypted[i] = (char) ((v30) ^ (int) encrypted[i]);
          break;
        case 4:
          encrypted[i] = (char) ((v11 >> 16) ^ (int) encrypted[i]);
          break;
        case 5:
          encrypted[i] = (char) ((v10) ^ (int) encrypted[i]);
          break;
        case 6:
          encrypted[i] = (char) ((v31 >> 16) ^ (int) encrypted[i]);
          break;
        case 7:
          encrypted[i] = (char) ((v30) ^ (int) encrypted[i]);
          break;
        default:
          break;
        }
      }
      // Layout of the result: char 0 is the kind, char 1 the owner length n, then n chars of owner
      // class name, then the name length m, m chars of name, and the rest is the descriptor. With
      // n = 3 and m = 2, the owner is at 2 to 4, m is at 5, the name at 6 and 7, and the
      // descriptor starts at 8.
      Class<?> concated = Class.forName(new String(encrypted, 2, encrypted[1]));
      // Kind 0xB8 is looked up as a static method; any other value as a virtual method on the
      // owner class.
      switch (encrypted[0]) {
      case 0xB8:
        handle = ((MethodHandles.Lookup) caller).findStatic(concated, new String(encrypted, encrypted[1] + 3, encrypted[encrypted[1] + 2]), MethodType.fromMethodDescriptorString(new String(encrypted, encrypted[1] + encrypted[encrypted[1] + 2] + 3, encrypted.length - (encrypted[1] + encrypted[encrypted[1] + 2] + 3)), f.class.getClassLoader()));
        break;
      default:
        handle = ((MethodHandles.Lookup) caller).findVirtual(concated, new String(encrypted, encrypted[1] + 3, encrypted[encrypted[1] + 2]), MethodType.fromMethodDescriptorString(new String(encrypted, encrypted[1] + encrypted[encrypted[1] + 2] + 3, encrypted.length - (encrypted[1] + encrypted[encrypted[1] + 2] + 3)), f.class.getClassLoader()));
        break;
      }
      // asType adapts the found method to the call site's exact type, such as returning Object
      // where the target returns KeyStore; types that cannot be converted fail here.
      handle = handle.asType((MethodType) site_type);
    } catch (Exception ex) {
      // Any failure, whether a short key, an unknown class or an unconvertible type, becomes a
      // BootstrapMethodError with no cause attached.
      throw new BootstrapMethodError();
    }
    return new ConstantCallSite(handle);
  }

  // Per call site cache of the linked call site or of the linkage error it failed with.
  private static final class Linkage {
    /**
     * One slot per call site number; the helpers below use slots 0 to 26, 35 and 36 out of 41.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(41);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

    /**
     * compareAndSet lets only the first writer fill a slot, and the slot is read back, so threads
     * that link the same site at once all use the stored result. A later result never replaces an
     * earlier success or failure.
     */
    static Linkage keep(int id, Object value, LinkageError error) {
        cells.compareAndSet(id, null, new Linkage(value, error));
        return cells.get(id);
    }

    /**
     * A failure stays cached, so every later use of that slot rethrows the same error instance
     * without trying to link again.
     */
    Object get() {
        if (error != null) {
            throw error;
        }
        return value;
    }

    /**
     * Calls the bootstrap with (lookup, name, type, extra) and accepts only a CallSite whose
     * target type equals args[2] exactly. Errors pass through unchanged, and any other throwable
     * is wrapped in BootstrapMethodError.
     */
    static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
        try {
            Object cs = bootstrap.invokeWithArguments(args);
            if (!(cs instanceof java.lang.invoke.CallSite)) {
                throw new ClassCastException();
            }
            if (!((java.lang.invoke.CallSite) cs).getTarget().type().equals(args[2])) {
                throw new java.lang.invoke.WrongMethodTypeException();
            }
            return cs;
        } catch (Error e) {
            throw e;
        } catch (Throwable t) {
            throw new java.lang.BootstrapMethodError(t);
        }
    }

    /**
     * Checks that the bootstrap takes at least two parameters with a Lookup first, then runs its
     * result through identity on the class in args[2], which casts that result to that class.
     */
    static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
        try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
        } catch (Error e) {
            throw e;
        } catch (Throwable t) {
            throw new java.lang.BootstrapMethodError(t);
        }
    }
    
    /**
     * Turns a reflective lookup failure into the LinkageError the JVM would raise: a LinkageError
     * cause is returned as is, otherwise IllegalAccess, NoSuchMethod and NoSuchField map to their
     * Error forms and anything else to IncompatibleClassChangeError. The cause is set to the
     * original cause, or to the exception itself when there is none.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof java.lang.LinkageError) {
          return (java.lang.LinkageError) e.getCause();
      }
      java.lang.LinkageError ncdfe = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
          ncdfe = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
          ncdfe = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
          ncdfe = new NoSuchFieldError(e.getMessage());
      }
      ncdfe.initCause(e.getCause() == null ? e : e.getCause());
      return ncdfe;
  }
    
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
      throw (T) x;
    }

  }

  /**
   * Each helper below follows this pattern: read its slot, link through bootstrap() on first use,
   * cache the CallSite or the LinkageError, then call the target with invokeExact. invokeExact
   * needs the static argument and cast types of the call to match the slot's site type exactly,
   * here (Object)Object, so changing a helper's parameter or cast types raises
   * WrongMethodTypeException.
   */
  private static Object resolveChars(Object str) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        java.lang.invoke.MethodHandle bsm = bootstrap();
        // The second argument reaches QK as its key and the last one as the encoded target
        // description.
        Object cs = Linkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", siteType1(), "");
        linkage = Linkage.keep(0, cs, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(0, null, error);
      }
    }
    try {
      return ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(str);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  // Looks up the bootstrap method shared by all call sites of this class.
  private static java.lang.invoke.MethodHandle bootstrap() {
    // Uses slot 1, so the bootstrap lookup is done once and shared by every other slot, including
    // a failure, which then fails every helper.
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        // The lookup type siteType0, four Objects returning Object, is QK's shape.
        java.lang.invoke.MethodHandle mh = java.lang.invoke.MethodHandles.lookup().findStatic(f.class, "", siteType0());
        linkage = Linkage.keep(1, mh, null);
      } catch (ReflectiveOperationException roe) {
        linkage = Linkage.keep(1, null, Linkage.failure(roe));
      } catch (LinkageError error) {
        linkage = Linkage.keep(1, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  /**
   * Matches QK: caller, key, site type and encoded description, all as Object.
   */
  private static java.lang.invoke.MethodType siteType0() {
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new Class<?>[] {
        java.lang.Object.class, java.lang.Object.class, java.lang.Object.class, java.lang.Object.class,
    });
  }

  /**
   * Shared by resolveChars, keyManagers and trustManagers, each of which still links its own slot.
   */
  private static java.lang.invoke.MethodType siteType1() {
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new Class<?>[] {
        java.lang.Object.class,
    });
  }

  /**
   * Slot 2, type (Object, Object, char[])void. Its declared checked exceptions are not enforced;
   * pass can throw whatever the target throws.
   */
  private static void loadStore(Object ks, Object in, char[] pass)
      throws IOException, NoSuchAlgorithmException, CertificateException {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        java.lang.invoke.MethodHandle bsm = bootstrap();
        Object cs = Linkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", siteType2(), "");
        linkage = Linkage.keep(2, cs, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(2, null, error);
      }
    }
    try {
      ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(ks, in, pass);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Shared by loadStore and initKeyManagers.
   */
  private static java.lang.invoke.MethodType siteType2() {
    return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[] {
        java.lang.Object.class, java.lang.Object.class, char[].class,
    });
  }

  /**
   * Slot 3; the KeyStore cast is part of the exact call type, so it must stay in step with
   * siteType3.
   */
  private static KeyStore getKeyStore(Object algorithm) throws KeyStoreException {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        java.lang.invoke.MethodHandle bsm = bootstrap();
        Object cs = Linkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", siteType3(), "");
        linkage = Linkage.keep(3, cs, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(3, null, error);
      }
    }
    try {
      return (KeyStore) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(algorithm);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType siteType3() {
    return java.lang.invoke.MethodType.methodType(java.security.KeyStore.class, new Class<?>[] {
        java.lang.Object.class,
    });
  }

  /**
   * Slot 4, linked with the same type as loadStore but cached separately, so each site can succeed
   * or fail independently.
   */
  private static void initKeyManagers(Object kmf, Object ks, char[] pass)
      throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        java.lang.invoke.MethodHandle bsm = bootstrap();
        Object cs = Linkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", siteType2(), "");
        linkage = Linkage.keep(4, cs, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(4, null, error);
      }
    }
    try {
      ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(kmf, ks, pass);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 5; the return cast fixes the exact type as (Object)KeyManagerFactory.
   */
  private static KeyManagerFactory getKeyManagerFactory(Object algorithm) throws NoSuchAlgorithmException {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        java.lang.invoke.MethodHandle bsm = bootstrap();
        Object cs = Linkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", siteType4(), "");
        linkage = Linkage.keep(5, cs, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(5, null, error);
      }
    }
    try {
      return (KeyManagerFactory) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(algorithm);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType siteType4() {
    return java.lang.invoke.MethodType.methodType(javax.net.ssl.KeyManagerFactory.class, new Class<?>[] {
        java.lang.Object.class,
    });
  }

  /**
   * Slot 6, type (Object, Object)void.
   */
  private static void initTrustManagers(Object tmf, Object ks) throws KeyStoreException {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        java.lang.invoke.MethodHandle bsm = bootstrap();
        Object cs = Linkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", siteType5(), "");
        linkage = Linkage.keep(6, cs, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(6, null, error);
      }
    }
    try {
      ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(tmf, ks);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Shared by initTrustManagers and print.
   */
  private static java.lang.invoke.MethodType siteType5() {
    return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[] {
        java.lang.Object.class, java.lang.Object.class,
    });
  }

  /**
   * Slot 7; the return cast fixes the exact type as (Object)TrustManagerFactory.
   */
  private static TrustManagerFactory getTrustManagerFactory(Object algorithm) throws NoSuchAlgorithmException {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        java.lang.invoke.MethodHandle bsm = bootstrap();
        Object cs = Linkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", siteType6(), "");
        linkage = Linkage.keep(7, cs, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(7, null, error);
      }
    }
    try {
      return (TrustManagerFactory) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(algorithm);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType siteType6() {
    return java.lang.invoke.MethodType.methodType(javax.net.ssl.TrustManagerFactory.class, new Class<?>[] {
        java.lang.Object.class,
    });
  }

  /**
   * Slot 8, the only helper with four arguments; the two array parameters stay typed in the site
   * type, so callers must pass KeyManager[] and TrustManager[] exactly.
   */
  private static void initSslContext(Object ctx, KeyManager[] kms, TrustManager[] tms, Object rand)
      throws KeyManagementException {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        java.lang.invoke.MethodHandle bsm = bootstrap();
        Object cs = Linkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", siteType7(), "");
        linkage = Linkage.keep(8, cs, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(8, null, error);
      }
    }
    try {
      ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(ctx, kms, tms, rand);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType siteType7() {
    return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[] {
        java.lang.Object.class, javax.net.ssl.KeyManager[].class, javax.net.ssl.TrustManager[].class,
        java.lang.Object.class,
    });
  }

  /**
   * Slot 9; the return cast fixes the exact type as (Object)SSLContext.
   */
  private static SSLContext getSslContext(Object protocol) throws NoSuchAlgorithmException {
    Linkage linkage = Linkage.cells.get(9);
    if (linkage == null) {
      try {
        java.lang.invoke.MethodHandle bsm = bootstrap();
        Object cs = Linkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", siteType8(), "");
        linkage = Linkage.keep(9, cs, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(9, null, error);
      }
    }
    try {
      return (SSLContext) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(protocol);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType siteType8() {
    return java.lang.invoke.MethodType.methodType(javax.net.ssl.SSLContext.class, new Class<?>[] {
        java.lang.Object.class,
    });
  }

  /**
   * Slot 10; the result comes back as Object, and the caller casts it if needed.
   */
  private static Object keyManagers(Object kmf) {
    Linkage linkage = Linkage.cells.get(10);
    if (linkage == null) {
      try {
        java.lang.invoke.MethodHandle bsm = bootstrap();
        Object cs = Linkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", siteType1(), "");
        linkage = Linkage.keep(10, cs, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(10, null, error);
      }
    }
    try {
      return ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(kmf);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 11, same shape as keyManagers but its own cached site.
   */
  private static Object trustManagers(Object tmf) {
    Linkage linkage = Linkage.cells.get(11);
    if (linkage == null) {
      try {
        java.lang.invoke.MethodHandle bsm = bootstrap();
        Object cs = Linkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", siteType1(), "");
        linkage = Linkage.keep(11, cs, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(11, null, error);
      }
    }
    try {
      return ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(tmf);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 12; the timeout stays a primitive int in the site type, so passing an Integer breaks the
   * exact call.
   */
  private static void connectWithTimeout(Object socket, Object address, int timeout) {
    Linkage linkage = Linkage.cells.get(12);
    if (linkage == null) {
      try {
        java.lang.invoke.MethodHandle bsm = bootstrap();
        Object cs = Linkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", siteType9(), "");
        linkage = Linkage.keep(12, cs, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(12, null, error);
      }
    }
    try {
      ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(socket, address, timeout);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType siteType9() {
    return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[] {
        java.lang.Object.class, java.lang.Object.class, int.class,
    });
  }

  /**
   * Slot 13; the return cast fixes the exact type as (Object)Socket.
   */
  private static Socket createSocket(Object factory) {
    Linkage linkage = Linkage.cells.get(13);
    if (linkage == null) {
      try {
        java.lang.invoke.MethodHandle bsm = bootstrap();
        Object cs = Linkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", siteType10(), "");
        linkage = Linkage.keep(13, cs, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(13, null, error);
      }
    }
    try {
      return (Socket) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(factory);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType siteType10() {
    return java.lang.invoke.MethodType.methodType(java.net.Socket.class, new Class<?>[] {
        java.lang.Object.class,
    });
  }

  /**
   * Slot 14; the return cast fixes the exact type as (Object)SSLSocketFactory.
   */
  private static SSLSocketFactory getSocketFactory(Object sslContext) {
    Linkage linkage = Linkage.cells.get(14);
    if (linkage == null) {
      try {
        java.lang.invoke.MethodHandle bsm = bootstrap();
        Object cs = Linkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", siteType11(), "");
        linkage = Linkage.keep(14, cs, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(14, null, error);
      }
    }
    try {
      return (SSLSocketFactory) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(sslContext);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType siteType11() {
    return java.lang.invoke.MethodType.methodType(javax.net.ssl.SSLSocketFactory.class, new Class<?>[] {
        java.lang.Object.class,
    });
  }

  /**
   * Slot 15, type (Object, int)void.
   */
  private static void setSocketTimeout(Object socket, int timeout) {
    Linkage linkage = Linkage.cells.get(15);
    if (linkage == null) {
      try {
        java.lang.invoke.MethodHandle bsm = bootstrap();
        Object cs = Linkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", siteType12(), "");
        linkage = Linkage.keep(15, cs, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(15, null, error);
      }
    }
    try {
      ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(socket, timeout);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Shared by setSocketTimeout and setSocketTimeoutOf.
   */
  private static java.lang.invoke.MethodType siteType12() {
    return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[] {
        java.lang.Object.class, int.class,
    });
  }

  /**
   * Slot 16; the parameter is a primitive int and the result is cast to Integer, matching
   * siteType13 exactly.
   */
  private static Integer boxInt(int value) {
    Linkage linkage = Linkage.cells.get(16);
    if (linkage == null) {
      try {
        java.lang.invoke.MethodHandle bsm = bootstrap();
        Object cs = Linkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", siteType13(), "");
        linkage = Linkage.keep(16, cs, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(16, null, error);
      }
    }
    try {
      return (Integer) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(value);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType siteType13() {
    return java.lang.invoke.MethodType.methodType(java.lang.Integer.class, new Class<?>[] {
        int.class,
    });
  }

  /**
   * Slot 17; the return cast fixes the exact type as (Object)OutputStream.
   */
  private static OutputStream getOutputStream(Object socket) {
    Linkage linkage = Linkage.cells.get(17);
    if (linkage == null) {
      try {
        java.lang.invoke.MethodHandle bsm = bootstrap();
        Object cs = Linkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", siteType14(), "");
        linkage = Linkage.keep(17, cs, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(17, null, error);
      }
    }
    try {
      return (OutputStream) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(socket);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType siteType14() {
    return java.lang.invoke.MethodType.methodType(java.io.OutputStream.class, new Class<?>[] {
        java.lang.Object.class,
    });
  }

  /**
   * Slot 18; the return cast fixes the exact type as (Object)InputStream.
   */
  private static InputStream getInputStream(Object socket) {
    Linkage linkage = Linkage.cells.get(18);
    if (linkage == null) {
      try {
        java.lang.invoke.MethodHandle bsm = bootstrap();
        Object cs = Linkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", siteType15(), "");
        linkage = Linkage.keep(18, cs, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(18, null, error);
      }
    }
    try {
      return (InputStream) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(socket);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType siteType15() {
    return java.lang.invoke.MethodType.methodType(java.io.InputStream.class, new Class<?>[] {
        java.lang.Object.class,
    });
  }

  /**
   * Slot 19, linked with siteType5 like initTrustManagers.
   */
  private static void print(Object out, Object source) {
    Linkage linkage = Linkage.cells.get(19);
    if (linkage == null) {
      try {
        java.lang.invoke.MethodHandle bsm = bootstrap();
        Object cs = Linkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", siteType5(), "");
        linkage = Linkage.keep(19, cs, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(19, null, error);
      }
    }
    try {
      ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(out, source);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 20, one Object argument and no result.
   */
  private static void flush(Object out) {
    Linkage linkage = Linkage.cells.get(20);
    if (linkage == null) {
      try {
        java.lang.invoke.MethodHandle bsm = bootstrap();
        Object cs = Linkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", siteType16(), "");
        linkage = Linkage.keep(20, cs, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(20, null, error);
      }
    }
    try {
      ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(out);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType siteType16() {
    return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[] {
        java.lang.Object.class,
    });
  }

  /**
   * Slot 21; it shares siteType17 with builderToString, and a null result passes through the cast
   * unchanged.
   */
  private static String readLine(Object inputReader) {
    Linkage linkage = Linkage.cells.get(21);
    if (linkage == null) {
      try {
        java.lang.invoke.MethodHandle bsm = bootstrap();
        Object cs = Linkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", siteType17(), "");
        linkage = Linkage.keep(21, cs, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(21, null, error);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(inputReader);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType siteType17() {
    return java.lang.invoke.MethodType.methodType(java.lang.String.class, new Class<?>[] {
        java.lang.Object.class,
    });
  }

  /**
   * Slot 22; the (int) cast on invokeExact makes the exact return type a primitive int, as
   * siteType18 requires.
   */
  private static int lengthOf(Object data) {
    Linkage linkage = Linkage.cells.get(22);
    if (linkage == null) {
      try {
        java.lang.invoke.MethodHandle bsm = bootstrap();
        Object cs = Linkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", siteType18(), "");
        linkage = Linkage.keep(22, cs, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(22, null, error);
      }
    }
    try {
      return (int) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(data);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType siteType18() {
    return java.lang.invoke.MethodType.methodType(int.class, new Class<?>[] {
        java.lang.Object.class,
    });
  }

  /**
   * Slot 23; both arguments go in as Object, and the result is cast to StringBuilder.
   */
  private static java.lang.StringBuilder appendSeparator(Object data, Object separator) {
    Linkage linkage = Linkage.cells.get(23);
    if (linkage == null) {
      try {
        java.lang.invoke.MethodHandle bsm = bootstrap();
        Object cs = Linkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", siteType19(), "");
        linkage = Linkage.keep(23, cs, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(23, null, error);
      }
    }
    try {
      return (java.lang.StringBuilder) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(data, separator);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Shared by appendSeparator and appendLine.
   */
  private static java.lang.invoke.MethodType siteType19() {
    return java.lang.invoke.MethodType.methodType(java.lang.StringBuilder.class, new Class<?>[] {
        java.lang.Object.class, java.lang.Object.class,
    });
  }

  /**
   * Slot 24, the only site that takes no arguments, matching the empty parameter list of
   * siteType20.
   */
  private static String lineSeparator() {
    Linkage linkage = Linkage.cells.get(24);
    if (linkage == null) {
      try {
        java.lang.invoke.MethodHandle bsm = bootstrap();
        Object cs = Linkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", siteType20(), "");
        linkage = Linkage.keep(24, cs, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(24, null, error);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType siteType20() {
    return java.lang.invoke.MethodType.methodType(java.lang.String.class, new Class<?>[] {
    });
  }

  /**
   * Slot 25, same type as appendSeparator but linked and cached separately.
   */
  private static java.lang.StringBuilder appendLine(Object data, Object line) {
    Linkage linkage = Linkage.cells.get(25);
    if (linkage == null) {
      try {
        java.lang.invoke.MethodHandle bsm = bootstrap();
        Object cs = Linkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", siteType19(), "");
        linkage = Linkage.keep(25, cs, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(25, null, error);
      }
    }
    try {
      return (java.lang.StringBuilder) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(data, line);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 26, linked with siteType17.
   */
  private static String builderToString(Object data) {
    Linkage linkage = Linkage.cells.get(26);
    if (linkage == null) {
      try {
        java.lang.invoke.MethodHandle bsm = bootstrap();
        Object cs = Linkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", siteType17(), "");
        linkage = Linkage.keep(26, cs, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(26, null, error);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(data);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 35, same type as connectWithTimeout's slot 12 but with its own cache entry.
   */
  private static void connectSocket(Object connection, Object address, int timeout) {
    Linkage linkage = Linkage.cells.get(35);
    if (linkage == null) {
      try {
        java.lang.invoke.MethodHandle bsm = bootstrap();
        Object cs = Linkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", siteType9(), "");
        linkage = Linkage.keep(35, cs, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(35, null, error);
      }
    }
    try {
      ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(connection, address, timeout);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 36, same type as setSocketTimeout's slot 15 but with its own cache entry.
   */
  private static void setSocketTimeoutOf(Object connection, int timeout) {
    Linkage linkage = Linkage.cells.get(36);
    if (linkage == null) {
      try {
        java.lang.invoke.MethodHandle bsm = bootstrap();
        Object cs = Linkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", siteType12(), "");
        linkage = Linkage.keep(36, cs, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(36, null, error);
      }
    }
    try {
      ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(connection, timeout);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }


}
