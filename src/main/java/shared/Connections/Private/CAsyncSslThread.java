/*
 * Runs one TLS client connection. run dials through the base class's Connect, wraps the socket in
 * TLS and handshakes, then, under CLock, stores the output stream, starts the listen thread and
 * reports Connected. Holding CLock there keeps the listen thread's callbacks from arriving before
 * Connected. Closes and failures end in Report, which calls ReportTo at most once.
 */
package shared.Connections.Private;

import GarleLin.CLock;

import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import shared.Connections.IAsyncSsl;

/**
 * Connects one SSL client reference on its own thread: a TCP connect, then a TLS handshake that
 * names sSslServiceName (SNI) and checks the certificate against it. It then reads through a
 * CAsyncSslListenThread.
 */
public class CAsyncSslThread extends CAsyncSocketThread<IAsyncSsl, IAsyncSslClosed> implements Runnable, IAsyncSslThread
{
	String										m_sSslServiceName;
	CAsyncSslListenThread						m_cListenThread;

	public CAsyncSslThread(int iClientReference, IAsyncSsl itfAsyncSsl, IAsyncSslClosed itfClosed, String sTargetAddress, int iPortNr, String sSslServiceName)
	{
		super(iClientReference, itfAsyncSsl, itfClosed, sTargetAddress, iPortNr);
		// A null or empty service name falls back to the dialled address for both SNI and the
		// certificate check.
		m_sSslServiceName = (sSslServiceName == null || sSslServiceName.length() == 0) ? sTargetAddress : sSslServiceName;
	}

	public void run()
	{
		try {
			Socket cSocket = Connect();
			// Layers TLS over the connected socket; autoClose true makes closing the TLS socket
			// close the TCP socket too.
			SSLSocket cSslSocket = (SSLSocket)SSLContext.getDefault().getSocketFactory().createSocket(cSocket, m_sSslServiceName, m_iPortNr, true);
			SSLParameters cSslParameters = cSslSocket.getSSLParameters();
			cSslParameters.setEndpointIdentificationAlgorithm("HTTPS");
			cSslSocket.setSSLParameters(cSslParameters);
			// Blocks until done; a Close meanwhile closes the TCP socket, so the handshake fails
			// into Failed, which reports a close.
			cSslSocket.startHandshake();
			CLock.getInstance().myLock();
			try {
				// Null after Cancel: no listen thread starts and nothing is reported.
				if (m_itfAsync != null) {
					m_cOutputStream = cSslSocket.getOutputStream();
					m_cListenThread = new CAsyncSslListenThread(this, cSslSocket);
					new Thread(m_cListenThread).start();
					m_itfAsync.IAsyncSslConnectionConnected(m_iClientReference);
				}
			} finally {
				CLock.getInstance().myUnlock();
			}
		} catch (Exception e) {
			// Exception rather than IOException, since SSLContext.getDefault throws a checked
			// NoSuchAlgorithmException.
			Failed(e);
		}
	}

	public void Cancel()
	{
		// Cleared first, so run, the data path and Report all stay silent afterwards.
		m_itfAsync = null;
		if (m_cListenThread != null) {
			m_cListenThread.Cancel();
		}
		CloseSocket();
	}

	@Override
	public void IAsyncSslThreadData(byte[] abData, int iBytesRead)
	{
		if (m_itfAsync != null) {
			m_itfAsync.IAsyncSslConnectionData(m_iClientReference, abData, iBytesRead);
		}
	}

	/**
	 * Called by the listen thread with CLock held.
	 */
	@Override
	public void IAsyncSslThreadClosed()
	{
		CloseSocket();
		Report(null);
	}

	@Override
	void ReportTo(IAsyncSsl itfAsyncSsl, String sError)
	{
		if (m_itfClosed != null) {
			m_itfClosed.IAsyncSslClosedConnectionClosed(m_iClientReference, this);
		}
		if (sError == null) {
			itfAsyncSsl.IAsyncSslConnectionClosed(m_iClientReference);
		} else {
			itfAsyncSsl.IAsyncSslConnectionError(m_iClientReference, sError);
		}
	}
}
