/*
 * Tests f.a against a loopback ServerSocket on both settings of the static flag f.a. On each path
 * the expected exception type marks how far the call got.
 */
package es.zensavia.transport.util;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStoreException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FTest {

    private boolean secure;

    private ServerSocket server;

    @Before
    public void listen() throws IOException {
        // f.a is static and shared by every test, so its value is saved here and put back after
        // each test.
        secure = f.a;
        // Port 0 lets the system choose a free port, and a backlog of 1 is enough for the one
        // connection a test makes.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The accept timeout makes a test fail instead of hanging if no client ever connects.
        server.setSoTimeout(5000);
    }

    @After
    public void restore() throws IOException {
        f.a = secure;
        server.close();
    }

    @Test(timeout = 10000)
    public void plainPathConnectsThenStopsAtTheHiddenCharset() throws IOException {
        f.a = false;
        assertThrows(UnsupportedEncodingException.class, () -> f.a("127.0.0.1", server.getLocalPort(), "ping"));
        // The connection completes in the backlog before accept runs, so it can be checked after
        // f.a has already thrown.
        try (Socket accepted = server.accept()) {
            assertTrue(accepted.isConnected());
        }
    }

    @Test(timeout = 10000)
    public void securePathStopsAtTheHiddenKeyStoreType() {
        f.a = true;
        final IOException thrown = assertThrows(IOException.class, () -> f.a("127.0.0.1", server.getLocalPort(), "ping"));
        // The KeyStoreException arrives wrapped as the cause of an IOException.
        assertTrue(thrown.getCause() instanceof KeyStoreException);
    }
}
