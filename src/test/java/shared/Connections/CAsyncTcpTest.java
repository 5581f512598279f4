/*
 * Exercises CAsyncTcp against a plain ServerSocket on loopback. The test connects, writes and
 * receives, then closes locally, has the peer close, cancels a connection, and tries a refused
 * port. Each connection has its own ref so its events in the shared Recorder can be matched. The
 * read helper is package-visible and is also used by CAsyncSslTest.
 */
package shared.Connections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CAsyncTcpTest {

    /**
     * readFully blocks until n bytes arrive, failing with an EOFException if the stream ends
     * first.
     */
    static String read(Socket peer, int n) throws Exception {
        byte[] buf = new byte[n];
        new DataInputStream(peer.getInputStream()).readFully(buf);
        return new String(buf);
    }

    @Test
    public void connectSendReceiveAndClose() throws Exception {
        Recorder r = new Recorder();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            CAsyncTcp.Instance().Connect(1, "127.0.0.1", server.getLocalPort(), r);
            Socket peer = server.accept();
            // The 10 s read timeout makes a missing write fail the test instead of hanging it.
            peer.setSoTimeout(10000);
            assertEquals("connected 1", r.next());

            CAsyncTcp.Instance().Write(1, "ping".getBytes());
            assertEquals("ping", read(peer, 4));
            peer.getOutputStream().write("pong".getBytes());
            assertEquals("data 1 pong", r.next());

            // Close ends the stream at the peer and is reported as closed.
            CAsyncTcp.Instance().Close(1);
            // A read of -1 means the peer saw end of stream.
            assertEquals(-1, peer.getInputStream().read());
            assertEquals("closed 1", r.next());

            // A close by the peer is reported too; a cancelled connection stays silent.
            CAsyncTcp.Instance().Connect(2, "127.0.0.1", server.getLocalPort(), r);
            // Accepting and closing at once makes the peer close right after connecting, so
            // connected is expected before closed.
            server.accept().close();
            assertEquals("connected 2", r.next());
            assertEquals("closed 2", r.next());
            CAsyncTcp.Instance().Connect(3, "127.0.0.1", server.getLocalPort(), r);
            peer = server.accept();
            assertEquals("connected 3", r.next());
            CAsyncTcp.Instance().Cancel(3);
            assertEquals(-1, peer.getInputStream().read());
            // Waiting only 300 ms, a null result shows that no closed or error event followed the
            // cancel.
            assertNull(r.next(300));
        }
    }

    @Test
    public void refusedConnectionIsAnError() throws Exception {
        int port;
        // Opening and closing a server socket leaves a port with no listener.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        Recorder r = new Recorder();
        CAsyncTcp.Instance().Connect(4, "127.0.0.1", port, r);
        assertEquals("error 4", r.next());
    }
}
