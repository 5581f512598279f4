/*
 * Checks CAsyncUdp against a DatagramSocket on loopback. Connect is reported as connected without
 * any action from the peer. One datagram then goes each way. Close is reported as closed, and the
 * ref's entry is removed from m_cAsyncUdpThreadMap.
 */
package shared.Connections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CAsyncUdpTest {

    @Test
    public void sendReceiveAndClose() throws Exception {
        Recorder r = new Recorder();
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            peer.setSoTimeout(10000);
            CAsyncUdp.Instance().Connect(1, "127.0.0.1", peer.getLocalPort(), r);
            assertEquals("connected 1", r.next());

            CAsyncUdp.Instance().Write(1, "ping".getBytes());
            // A 100-byte buffer is ample for the 4-byte "ping".
            DatagramPacket packet = new DatagramPacket(new byte[100], 100);
            peer.receive(packet);
            assertEquals("ping", new String(packet.getData(), 0, packet.getLength()));
            // Replying to the received packet's source address sends "pong" back to the CAsyncUdp
            // socket.
            peer.send(new DatagramPacket("pong".getBytes(), 4, packet.getSocketAddress()));
            assertEquals("data 1 pong", r.next());

            CAsyncUdp.Instance().Close(1);
            assertEquals("closed 1", r.next());
            // The map is keyed by ref, and the entry is gone once the close is reported.
            assertFalse(CAsyncUdp.Instance().m_cAsyncUdpThreadMap.containsKey(1));
            // A Close after the close was reported finds no entry and does nothing.
            CAsyncUdp.Instance().Close(1);
        }
    }
}
