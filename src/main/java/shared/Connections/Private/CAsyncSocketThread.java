package shared.Connections.Private;

import GarleLin.CLock;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import shared.MobileVoip.Debug;

/**
 * The socket life cycle of CAsyncTcpThread and CAsyncSslThread: T is the owner's callback
 * interface, C the one that drops the owner's entry. Close and Cancel only close the TCP socket, so
 * they never wait for a thread or for the peer.
 */
abstract class CAsyncSocketThread<T, C>
{
	static final int							CONNECT_TIMEOUT_MS = 30000;
	int											m_iClientReference;
	volatile T									m_itfAsync;
	C											m_itfClosed;
	String										m_sTargetAddress;
	int											m_iPortNr;
	Socket										m_cSocket;
	boolean										m_bSocketClosed;
	volatile boolean							m_bClosing;
	OutputStream								m_cOutputStream;

	CAsyncSocketThread(int iClientReference, T itfAsync, C itfClosed, String sTargetAddress, int iPortNr)
	{
		m_iClientReference = iClientReference;
		m_itfAsync = itfAsync;
		m_itfClosed = itfClosed;
		m_sTargetAddress = sTargetAddress;
		m_iPortNr = iPortNr;
	}

	/**
	 * Called with CLock held, once: drops the owner's entry (unless Close came first), then reports
	 * a close (null) or an error.
	 */
	abstract void ReportTo(T itfAsync, String sError);

	/**
	 * The TCP connect; a Close or Cancel before it fails it.
	 */
	Socket Connect() throws IOException
	{
		Socket cSocket = new Socket();
		if (!SetSocket(cSocket)) {
			throw new IOException("closed before connect");
		}
		cSocket.connect(new InetSocketAddress(m_sTargetAddress, m_iPortNr), CONNECT_TIMEOUT_MS);
		return cSocket;
	}

	/**
	 * The connect failed: reported as an error, or as a close when Close caused it.
	 */
	void Failed(Exception e)
	{
		Debug.Trace(this, "run - Caught: %s", e.toString());
		CloseSocket();
		CLock.getInstance().myLock();
		try {
			Report(m_bClosing ? null : e.toString());
		} finally {
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Called with CLock held. A failed write closes the socket, and the listen thread then reports
	 * the close. Data written before the connect completes is dropped.
	 */
	public void Write(byte[] abBuffer)
	{
		if (m_cOutputStream == null) {
			Debug.Trace(this, "Write - not connected, %d bytes dropped", abBuffer.length);
			return;
		}
		try {
			m_cOutputStream.write(abBuffer);
		} catch (IOException e) {
			Debug.Trace(this, "Write - Caught: %s", e.toString());
			CloseSocket();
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

	/**
	 * Called with CLock held. The interface is cleared, so nothing is reported after the close or
	 * error.
	 */
	void Report(String sError)
	{
		T itfAsync = m_itfAsync;
		m_itfAsync = null;
		if (itfAsync != null) {
			ReportTo(itfAsync, sError);
		}
	}

	private synchronized boolean SetSocket(Socket cSocket)
	{
		m_cSocket = cSocket;
		return !m_bSocketClosed;
	}

	void CloseSocket()
	{
		Socket cSocket;
		synchronized (this) {
			m_bSocketClosed = true;
			cSocket = m_cSocket;
		}
		if (cSocket != null) {
			try {
				cSocket.close();
			} catch (IOException e) {
			}
		}
	}
}
