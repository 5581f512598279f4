/*
 * Checks CAsyncSsl against a local TLS server whose key LocalTls makes in a temporary folder. A
 * connection naming "localhost" completes its handshake and passes data both ways. A refused port
 * and a service name the certificate lacks are both reported as errors. Callbacks are read in
 * order from a Recorder, and each connection uses its own ref so its events can be told apart.
 */
package shared.Connections;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CAsyncSslTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private LocalTls tls;
    private SSLServerSocket server;

    @Before
    public void setUp() throws Exception {
        tls = new LocalTls(tmp.getRoot());
        // Port 0 picks a free port; the socket binds to loopback only, with a backlog of 1.
        server = (SSLServerSocket) tls.server.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    }

    @After
    public void tearDown() throws Exception {
        // Putting the old default SSLContext back keeps later tests in the same JVM from trusting
        // this throwaway key.
        tls.restore();
        server.close();
    }

    @Test
    public void connectSendReceiveAndClose() throws Exception {
        Recorder r = new Recorder();
        // "localhost" is the service name checked against the certificate's subject alternative
        // name.
        CAsyncSsl.Instance().Connect(1, "127.0.0.1", server.getLocalPort(), "localhost", r);
        SSLSocket peer = (SSLSocket) server.accept();
        peer.setSoTimeout(10000);
        // The server side of the handshake runs here; the client cannot complete without it, so
        // the connected event is awaited only afterwards.
        peer.startHandshake();
        assertEquals("connected 1", r.next());

        CAsyncSsl.Instance().Write(1, "ping".getBytes());
        // The TCP test's read blocks until exactly 4 bytes arrive, so the whole "ping" must come
        // through.
        assertEquals("ping", CAsyncTcpTest.read(peer, 4));
        peer.getOutputStream().write("pong".getBytes());
        // flush pushes the TLS record out so the client sees "pong" as one data event.
        peer.getOutputStream().flush();
        assertEquals("data 1 pong", r.next());

        CAsyncSsl.Instance().Close(1);
        assertEquals("closed 1", r.next());
        peer.close();
    }

    @Test
    public void refusedConnectionAndWrongServiceNameAreErrors() throws Exception {
        int port;
        // Opening and closing a server socket yields a port that no longer has a listener, so
        // connecting to it is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        Recorder r = new Recorder();
        CAsyncSsl.Instance().Connect(2, "127.0.0.1", port, "localhost", r);
        assertEquals("error 2", r.next());

        // The certificate names localhost, not the service asked for.
        CAsyncSsl.Instance().Connect(3, "127.0.0.1", server.getLocalPort(), "other.example", r);
        SSLSocket peer = (SSLSocket) server.accept();
        peer.setSoTimeout(10000);
        // The server handshake fails once the client rejects the certificate; that exception is
        // ignored because only the client's error report is checked.
        try {
            peer.startHandshake();
        } catch (Exception expected) {
        }
        assertEquals("error 3", r.next());
        peer.close();
    }
}
