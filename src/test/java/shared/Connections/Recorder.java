/*
 * Implements the TCP, SSL, UDP and DNS callback interfaces by turning each call into a text line
 * "kind ref [text]" in a blocking queue. Tests can then assert on events in order from their own
 * thread, whichever thread made the callback. Error callbacks record only the kind and ref, never
 * the error text.
 */
package shared.Connections;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Records every TCP, SSL, UDP and DNS callback as a line of text. */
class Recorder implements IAsyncTcp, IAsyncSsl, IAsyncUdp, IDns {
    /**
     * The queue is unbounded, so a callback's add never waits.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

    /** The next event, or null after 10 s (or after the given milliseconds). */
    String next() throws InterruptedException {
        return next(10000);
    }

    String next(long ms) throws InterruptedException {
        // poll removes and returns the oldest event, or returns null if none arrives within ms.
        return events.poll(ms, TimeUnit.MILLISECONDS);
    }

    private void add(String kind, int ref, String text) {
        // add("data", 1, "pong") gives "data 1 pong"; a null text gives just "closed 1".
        events.add(kind + " " + ref + (text == null ? "" : " " + text));
    }

    public void IAsyncTcpConnectionClosed(int ref) { add("closed", ref, null); }
    public void IAsyncTcpConnectionConnected(int ref) { add("connected", ref, null); }
    /**
     * Only the first len bytes are decoded, since the data array may be longer than the received
     * bytes.
     */
    public void IAsyncTcpConnectionData(int ref, byte[] data, int len) { add("data", ref, new String(data, 0, len)); }
    public void IAsyncTcpConnectionError(int ref, String error) { add("error", ref, null); }

    public void IAsyncSslConnectionClosed(int ref) { add("closed", ref, null); }
    public void IAsyncSslConnectionConnected(int ref) { add("connected", ref, null); }
    public void IAsyncSslConnectionData(int ref, byte[] data, int len) { add("data", ref, new String(data, 0, len)); }
    public void IAsyncSslConnectionError(int ref, String error) { add("error", ref, null); }

    public void IAsyncUdpConnectionClosed(int ref) { add("closed", ref, null); }
    public void IAsyncUdpConnectionConnected(int ref) { add("connected", ref, null); }
    public void IAsyncUdpConnectionData(int ref, byte[] data, int len) { add("data", ref, new String(data, 0, len)); }
    public void IAsyncUdpConnectionError(int ref, String error) { add("error", ref, null); }

    /**
     * The host is kept, so a failed query for "[::zz]" with ref 2 is recorded as "dnserror 2
     * [::zz]".
     */
    public void IDnsError(int ref, String host, String error) { add("dnserror", ref, host); }
    public void IDnsSucces(int ref, String host, String ip) { add("dns", ref, host + " " + ip); }
}
