package shared.Connections.Private;

import GarleLin.CLock;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import shared.Connections.IAsyncSsl;
import shared.MobileVoip.Debug;

/**
 * Connects one SSL client reference on its own thread: a TCP connect, then a TLS handshake that
 * names sSslServiceName (SNI) and checks the certificate against it. It then reads through a
 * CAsyncSslListenThread. Close and Cancel only close the TCP socket under the TLS layer, so they
 * never wait for a thread or for the peer.
 */
public class CAsyncSslThread implements Runnable, IAsyncSslThread
{
	static final int							CONNECT_TIMEOUT_MS = 30000;
	int											m_iClientReference;
	volatile IAsyncSsl							m_itfAsyncSsl;
	IAsyncSslClosed								m_itfClosed;
	String										m_sTargetAddress;
	int											m_iPortNr;
	String										m_sSslServiceName;
	Socket										m_cSocket;
	boolean										m_bSocketClosed;
	volatile boolean							m_bClosing;
	OutputStream								m_cOutputStream;
	CAsyncSslListenThread						m_cListenThread;

	public CAsyncSslThread(int iClientReference, IAsyncSsl itfAsyncSsl, IAsyncSslClosed itfClosed, String sTargetAddress, int iPortNr, String sSslServiceName)
	{
		m_iClientReference = iClientReference;
		m_itfAsyncSsl = itfAsyncSsl;
		m_itfClosed = itfClosed;
		m_sTargetAddress = sTargetAddress;
		m_iPortNr = iPortNr;
		m_sSslServiceName = (sSslServiceName == null || sSslServiceName.length() == 0) ? sTargetAddress : sSslServiceName;
	}

	public void run()
	{
		try {
			Socket cSocket = new Socket();
			if (!SetSocket(cSocket)) {
				throw new IOException("closed before connect");
			}
			cSocket.connect(new InetSocketAddress(m_sTargetAddress, m_iPortNr), CONNECT_TIMEOUT_MS);
			SSLSocket cSslSocket = (SSLSocket)SSLContext.getDefault().getSocketFactory().createSocket(cSocket, m_sSslServiceName, m_iPortNr, true);
			SSLParameters cSslParameters = cSslSocket.getSSLParameters();
			cSslParameters.setEndpointIdentificationAlgorithm("HTTPS");
			cSslSocket.setSSLParameters(cSslParameters);
			cSslSocket.startHandshake();
			CLock.getInstance().myLock();
			try {
				if (m_itfAsyncSsl != null) {
					m_cOutputStream = cSslSocket.getOutputStream();
					m_cListenThread = new CAsyncSslListenThread(this, cSslSocket);
					new Thread(m_cListenThread).start();
					m_itfAsyncSsl.IAsyncSslConnectionConnected(m_iClientReference);
				}
			} finally {
				CLock.getInstance().myUnlock();
			}
		} catch (Exception e) {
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
		m_itfAsyncSsl = null;
		if (m_cListenThread != null) {
			m_cListenThread.Cancel();
		}
		CloseSocket();
	}

	@Override
	public void IAsyncSslThreadData(byte[] abData, int iBytesRead)
	{
		if (m_itfAsyncSsl != null) {
			m_itfAsyncSsl.IAsyncSslConnectionData(m_iClientReference, abData, iBytesRead);
		}
	}

	/**
	 * Called by the listen thread with CLock held. The interface is cleared, so the listen thread's
	 * trailing data call after end of stream goes nowhere.
	 */
	@Override
	public void IAsyncSslThreadClosed()
	{
		CloseSocket();
		Report(null);
	}

	/**
	 * Called with CLock held: drops the owner's entry, then reports a close (null) or an error.
	 */
	private void Report(String sError)
	{
		IAsyncSsl itfAsyncSsl = m_itfAsyncSsl;
		m_itfAsyncSsl = null;
		if (itfAsyncSsl == null) {
			return;
		}
		if (m_itfClosed != null) {
			m_itfClosed.IAsyncSslClosedConnectionClosed(m_iClientReference, this);
		}
		if (sError == null) {
			itfAsyncSsl.IAsyncSslConnectionClosed(m_iClientReference);
		} else {
			itfAsyncSsl.IAsyncSslConnectionError(m_iClientReference, sError);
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
