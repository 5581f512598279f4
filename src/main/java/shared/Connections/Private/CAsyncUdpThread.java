package shared.Connections.Private;

import GarleLin.CLock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import shared.Connections.IAsyncUdp;
import shared.MobileVoip.Debug;

/**
 * Opens a UDP socket for one client reference on its own thread, sends to sIpAddress:iPort and
 * reads what arrives through a CAsyncUdpListenThread. Close and Cancel only close the socket.
 * Errors are reported but keep the owner's entry, so later writes still find this worker.
 */
public class CAsyncUdpThread implements Runnable, IAsyncUdpThread
{
	int											m_iClientReference;
	volatile IAsyncUdp							m_itfAsyncUdp;
	IAsyncUdpClosed								m_itfClosed;
	String										m_sIpAddress;
	int											m_iPort;
	InetAddress									m_cAddress;
	DatagramSocket								m_cSocket;
	boolean										m_bSocketClosed;
	volatile boolean							m_bClosing;
	CAsyncUdpListenThread						m_cListenThread;

	public CAsyncUdpThread(int iClientReference, IAsyncUdp itfAsyncUdp, IAsyncUdpClosed itfClosed, String sIpAddress, int iPort)
	{
		m_iClientReference = iClientReference;
		m_itfAsyncUdp = itfAsyncUdp;
		m_itfClosed = itfClosed;
		m_sIpAddress = sIpAddress;
		m_iPort = iPort;
	}

	public void run()
	{
		try {
			InetAddress cAddress = InetAddress.getByName(m_sIpAddress);
			DatagramSocket cSocket = new DatagramSocket();
			if (!SetSocket(cSocket)) {
				cSocket.close();
				throw new IOException("closed before open");
			}
			CLock.getInstance().myLock();
			try {
				if (m_itfAsyncUdp != null) {
					m_cAddress = cAddress;
					m_cListenThread = new CAsyncUdpListenThread(this, cSocket);
					new Thread(m_cListenThread).start();
					m_itfAsyncUdp.IAsyncUdpConnectionConnected(m_iClientReference);
				}
			} finally {
				CLock.getInstance().myUnlock();
			}
		} catch (IOException e) {
			Debug.Trace(this, "run - Caught: %s", e.toString());
			CLock.getInstance().myLock();
			try {
				if (m_bClosing) {
					IAsyncUdpThreadClosed();
				} else if (m_itfAsyncUdp != null) {
					m_itfAsyncUdp.IAsyncUdpConnectionError(m_iClientReference, e.toString());
				}
			} finally {
				CLock.getInstance().myUnlock();
			}
		}
	}

	/**
	 * Sends abBuffer as one datagram on the caller's thread (CLock held). Data written before the
	 * socket is open is dropped.
	 */
	public void Write(byte[] abBuffer)
	{
		if (m_cAddress == null) {
			Debug.Trace(this, "Write - not open, %d bytes dropped", abBuffer.length);
			return;
		}
		try {
			m_cSocket.send(new DatagramPacket(abBuffer, abBuffer.length, m_cAddress, m_iPort));
		} catch (IOException e) {
			Debug.Trace(this, "Write - Caught: %s", e.toString());
			IAsyncUdp itfAsyncUdp = m_itfAsyncUdp;
			if (itfAsyncUdp != null) {
				itfAsyncUdp.IAsyncUdpConnectionError(m_iClientReference, e.toString());
			}
		}
	}

	/**
	 * The owner has already dropped the entry; the close is still reported.
	 */
	public void Close()
	{
		m_bClosing = true;
		m_itfClosed = null;
		CloseSocket();
	}

	public void Cancel()
	{
		m_itfAsyncUdp = null;
		if (m_cListenThread != null) {
			m_cListenThread.Cancel();
		}
		CloseSocket();
	}

	@Override
	public void IAsyncUdpThreadData(byte[] abData, int iLength)
	{
		if (m_itfAsyncUdp != null) {
			m_itfAsyncUdp.IAsyncUdpConnectionData(m_iClientReference, abData, iLength);
		}
	}

	/**
	 * Called with CLock held: drops the owner's entry, then reports the close once.
	 */
	@Override
	public void IAsyncUdpThreadClosed()
	{
		CloseSocket();
		IAsyncUdp itfAsyncUdp = m_itfAsyncUdp;
		m_itfAsyncUdp = null;
		if (itfAsyncUdp != null) {
			if (m_itfClosed != null) {
				m_itfClosed.IAsyncUdpClosedConnectionClosed(m_iClientReference);
			}
			itfAsyncUdp.IAsyncUdpConnectionClosed(m_iClientReference);
		}
	}

	private synchronized boolean SetSocket(DatagramSocket cSocket)
	{
		m_cSocket = cSocket;
		return !m_bSocketClosed;
	}

	private void CloseSocket()
	{
		DatagramSocket cSocket;
		synchronized (this) {
			m_bSocketClosed = true;
			cSocket = m_cSocket;
		}
		if (cSocket != null) {
			cSocket.close();
		}
	}
}
