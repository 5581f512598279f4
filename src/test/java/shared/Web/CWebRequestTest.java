/*
 * Checks CWebRequest.Get against a local HttpServer: redirects are followed, error statuses are
 * passed on, unreachable hosts and name mismatches are reported as -1, and a cancelled request
 * stays silent. Each result reaches recorder, which turns it into one line in results; next takes
 * the lines one at a time in the order they came. Every request uses its own reference, so each
 * line can be matched to its call.
 */
package shared.Web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shared.Connections.LocalTls;

@RunWith(RobolectricTestRunner.class)
public class CWebRequestTest {
    /**
     * LocalTls gets this per-test folder, which JUnit deletes after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String base;
    private final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
    private final IWebRequest recorder = new IWebRequest() {
        public void IWebRequestResult(int ref, int result, byte[] data, int size, String url) {
            results.add(ref + " " + result + " " + (data == null ? null : new String(data, 0, size)) + " " + url);
        }
    };

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        // The length counts chars; it matches the byte count only because every body here is
        // ASCII.
        exchange.sendResponseHeaders(status, body.length());
        exchange.getResponseBody().write(body.getBytes());
        exchange.close();
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // Built after binding, so it carries the port the system picked for port 0.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/start", exchange -> {
            exchange.getResponseHeaders().add("Location", base + "/final");
            answer(exchange, 302, "moved");
        });
        server.createContext("/relative", exchange -> {
            exchange.getResponseHeaders().add("Location", "/final");
            answer(exchange, 301, "moved");
        });
        server.createContext("/final", exchange -> answer(exchange, 200, "hello"));
        server.createContext("/missing", exchange -> answer(exchange, 404, "nope"));
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String next() throws InterruptedException {
        // Returns null after 10 seconds, so a missing callback fails the assert instead of hanging
        // the test.
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void followsRedirectAndReportsErrorStatus() throws Exception {
        CWebRequest.Instance().Get(1, base + "/start", recorder);
        // On success the reported url is the scheme and host only; a failure (see ref 3) reports
        // the requested url whole.
        assertEquals("1 200 hello http://127.0.0.1", next());
        CWebRequest.Instance().Get(2, base + "/missing", recorder);
        // A 404 comes back as the result, with its body, not as -1.
        assertEquals("2 404 nope http://127.0.0.1", next());
        // A relative location is taken against the address that answered.
        CWebRequest.Instance().Get(7, base + "/relative", recorder);
        assertEquals("7 200 hello http://127.0.0.1", next());
    }

    @Test
    public void failedRequestGivesMinusOneAndCancelSilences() throws Exception {
        int port;
        // The socket is closed before the request, so nothing listens on that port and the
        // connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/";
        CWebRequest.Instance().Get(3, url, recorder);
        assertEquals("3 -1 null " + url, next());

        CWebRequest.Instance().Get(4, base + "/final", recorder);
        CWebRequest.Instance().Cancel(4);
        // Cancelled right after Get, the request must give no callback at all within 500 ms.
        assertNull(results.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void httpsGetChecksTheServerName() throws Exception {
        LocalTls tls = new LocalTls(tmp.getRoot());
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls.server));
        https.createContext("/", exchange -> answer(exchange, 200, "secure"));
        https.start();
        try {
            int port = https.getAddress().getPort();
            CWebRequest.Instance().Get(5, "https://localhost:" + port + "/", recorder);
            assertEquals("5 200 secure https://localhost", next());
            // The certificate names localhost, not 127.0.0.1.
            CWebRequest.Instance().Get(6, "https://127.0.0.1:" + port + "/", recorder);
            assertEquals("6 -1 null https://127.0.0.1:" + port + "/", next());
        } finally {
            // Placed in finally, so the server stops and tls.restore() runs even when an assert
            // fails.
            https.stop(0);
            tls.restore();
        }
    }
}
