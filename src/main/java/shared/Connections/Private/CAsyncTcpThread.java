package shared.Connections.Private;

import GarleLin.CLock;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import shared.Connections.IAsyncTcp;
import shared.MobileVoip.Debug;

/**
 * Connects one TCP client reference on its own thread, then reads it through a
 * CAsyncTcpListenThread. Close and Cancel only close the socket, so they never wait for a thread.
 */
public class CAsyncTcpThread implements Runnable, IAsyncTcpThread
{
	static final int							CONNECT_TIMEOUT_MS = 30000;
	int											m_iClientReference;
	volatile IAsyncTcp							m_itfAsyncTcp;
	IAsyncTcpClosed								m_itfClosed;
	String										m_sTargetAddress;
	int											m_iPortNr;
	Socket										m_cSocket;
	boolean										m_bSocketClosed;
	volatile boolean							m_bClosing;
	OutputStream								m_cOutputStream;
	CAsyncTcpListenThread						m_cListenThread;

	public CAsyncTcpThread(int iClientReference, IAsyncTcp itfAsyncTcp, IAsyncTcpClosed itfClosed, String sTargetAddress, int iPortNr)
	{
		m_iClientReference = iClientReference;
		m_itfAsyncTcp = itfAsyncTcp;
		m_itfClosed = itfClosed;
		m_sTargetAddress = sTargetAddress;
		m_iPortNr = iPortNr;
	}

	public void run()
	{
		try {
			Socket cSocket = new Socket();
			if (!SetSocket(cSocket)) {
				throw new IOException("closed before connect");
			}
			cSocket.connect(new InetSocketAddress(m_sTargetAddress, m_iPortNr), CONNECT_TIMEOUT_MS);
			CLock.getInstance().myLock();
			try {
				if (m_itfAsyncTcp != null) {
					m_cOutputStream = cSocket.getOutputStream();
					m_cListenThread = new CAsyncTcpListenThread(this, cSocket);
					new Thread(m_cListenThread).start();
					m_itfAsyncTcp.IAsyncTcpConnectionConnected(m_iClientReference);
				}
			} finally {
				CLock.getInstance().myUnlock();
			}
		} catch (IOException e) {
			Debug.Trace(this, "run - Caught: %s", e.toString());
			CloseSocket();
			CLock.getInstance().myLock();
			try {
				Report(m_bClosing ? null : e.toString());
			} finally {
				CLock.getInstance().myUnlock();
			}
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

	public void Cancel()
	{
		m_itfAsyncTcp = null;
		if (m_cListenThread != null) {
			m_cListenThread.Cancel();
		}
		CloseSocket();
	}

	@Override
	public void IAsyncTcpThreadData(byte[] abData, int iBytesRead)
	{
		if (m_itfAsyncTcp != null) {
			m_itfAsyncTcp.IAsyncTcpConnectionData(m_iClientReference, abData, iBytesRead);
		}
	}

	/**
	 * Called by the listen thread with CLock held. The interface is cleared, so the listen thread's
	 * trailing data call after end of stream goes nowhere.
	 */
	@Override
	public void IAsyncTcpThreadClosed()
	{
		CloseSocket();
		Report(null);
	}

	/**
	 * Called with CLock held: drops the owner's entry, then reports a close (null) or an error.
	 */
	private void Report(String sError)
	{
		IAsyncTcp itfAsyncTcp = m_itfAsyncTcp;
		m_itfAsyncTcp = null;
		if (itfAsyncTcp == null) {
			return;
		}
		if (m_itfClosed != null) {
			m_itfClosed.IAsyncTcpClosedConnectionClosed(m_iClientReference, this);
		}
		if (sError == null) {
			itfAsyncTcp.IAsyncTcpConnectionClosed(m_iClientReference);
		} else {
			itfAsyncTcp.IAsyncTcpConnectionError(m_iClientReference, sError);
		}
	}

	private synchronized boolean SetSocket(Socket cSocket)
	{
		m_cSocket = cSocket;
		return !m_bSocketClosed;
	}

	private void CloseSocket()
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
