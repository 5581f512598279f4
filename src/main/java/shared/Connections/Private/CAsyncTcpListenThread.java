/*
 * Pumps bytes from a TCP socket to its IAsyncTcpThread owner on a dedicated thread. Listen wraps
 * the socket's input stream and reads up to 4096 bytes at a time into one shared buffer. Each read
 * goes to the owner while the CLock lock is held. End of stream or an IOException produces a
 * single closed callback, unless Cancel has already nulled the owner.
 */
package shared.Connections.Private;

import GarleLin.CLock;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

import shared.MobileVoip.Debug;

public class CAsyncTcpListenThread implements Runnable
{
	volatile boolean							m_bKeepRunning;
	DataInputStream								m_cDataInputStream;
	IAsyncTcpThread								m_itfAsyncTcp;
	Socket										m_cSocket;
	byte []										m_abBuffer;
	
	CAsyncTcpListenThread(IAsyncTcpThread itfAsyncTcp, Socket cSocket)
	{
		m_itfAsyncTcp = itfAsyncTcp;
		m_bKeepRunning = true;
		m_cSocket = cSocket;
		m_abBuffer = new byte[4096];
	}
	
	public void run()
	{
		try {
			Listen();
		} catch (IOException e) {
			Debug.Trace(this, "Caught: %s", e.toString());
			CLock.getInstance().myLock();
			try {
				if (m_itfAsyncTcp != null) {
					m_itfAsyncTcp.IAsyncTcpThreadClosed();
				}
			} finally {
				CLock.getInstance().myUnlock();
			}
		}
	}
	
	/**
	 * The socket is not closed here: a read in progress keeps blocking until data, end of stream
	 * or an error arrives, and its result is then dropped because the owner is null.
	 */
	public void Cancel()
	{
	    m_bKeepRunning = false;
	    m_itfAsyncTcp = null;
	}
	
	private void Listen() throws IOException {
		m_cDataInputStream = new DataInputStream(m_cSocket.getInputStream());
		while (m_bKeepRunning) {
			// A read may return fewer than 4096 bytes; only the first iBytesRead bytes of the
			// buffer are valid and passed on.
			int iBytesRead = m_cDataInputStream.read(m_abBuffer, 0, 4096);
			if (iBytesRead == -1) {
				CLock.getInstance().myLock();
				try {
					if (m_itfAsyncTcp != null) {
						m_itfAsyncTcp.IAsyncTcpThreadClosed();
					}
				} finally {
					CLock.getInstance().myUnlock();
				}
				m_bKeepRunning = false;
				break;
			}
			CLock.getInstance().myLock();
			try {
				if (m_itfAsyncTcp != null) {
					m_itfAsyncTcp.IAsyncTcpThreadData(m_abBuffer, iBytesRead);
				}
			} finally {
				CLock.getInstance().myUnlock();
			}
		}
		Debug.Trace(this, "Listen - Stopped");
	}
}
