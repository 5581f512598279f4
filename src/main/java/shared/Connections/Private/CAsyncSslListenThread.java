/*
 * Reads an SSL socket on its own thread and passes each chunk to its IAsyncSslThread owner. run
 * calls Listen, which loops on blocking reads of up to 4096 bytes and forwards each read. Closure
 * is reported once, at end of stream or when an IOException ends the loop. Every callback runs
 * between CLock's myLock and myUnlock, and none is made after Cancel clears the interface.
 */
package shared.Connections.Private;

import GarleLin.CLock;

import java.io.DataInputStream;
import java.io.IOException;

import javax.net.ssl.SSLSocket;

import shared.MobileVoip.Debug;

public class CAsyncSslListenThread implements Runnable
{
	volatile boolean							m_bKeepRunning;
	DataInputStream								m_cDataInputStream;
	IAsyncSslThread								m_itfAsyncSsl;
	SSLSocket									m_cSocket;
	byte []										m_abBuffer;
	
	CAsyncSslListenThread(IAsyncSslThread itfAsyncSsl, SSLSocket cSocket)
	{
		m_itfAsyncSsl = itfAsyncSsl;
		m_bKeepRunning = true;
		m_cSocket = cSocket;
		// One buffer is reused for every read, so the receiver must use or copy the bytes before
		// its data callback returns.
		m_abBuffer = new byte[4096];
	}
	
	public void run()
	{
		try {
			Listen();
		} catch (IOException e) {
			Debug.Trace(this, "run - Caught: %s", e.toString());
			CLock.getInstance().myLock();
			try {
				if (m_itfAsyncSsl != null) {
					m_itfAsyncSsl.IAsyncSslThreadClosed();
				}
			} finally {
				CLock.getInstance().myUnlock();
			}
		}
	}
	
	/**
	 * Clearing the interface stops further callbacks. The loop itself exits only after the current
	 * blocking read returns.
	 */
	public void Cancel()
	{
		Debug.Trace(this, "Listen - Cancel");
	    m_bKeepRunning = false;
	    m_itfAsyncSsl = null;
	}
	
	private void Listen() throws IOException
	{
		Debug.Trace(this, "Listen - Started");
		m_cDataInputStream = new DataInputStream(m_cSocket.getInputStream());

		while (m_bKeepRunning) {
			int iBytesRead = m_cDataInputStream.read(m_abBuffer, 0, 4096);
			// A return of -1 means the peer closed the stream, so closure is reported and the loop
			// ends without a data callback.
			if (iBytesRead == -1) {
				CLock.getInstance().myLock();
				try {
					if (m_itfAsyncSsl != null) {
						m_itfAsyncSsl.IAsyncSslThreadClosed();
					}
				} finally {
					CLock.getInstance().myUnlock();
				}
				
				m_bKeepRunning = false;
				break;
			}
			CLock.getInstance().myLock();
			try {
				if (m_itfAsyncSsl != null) {
					m_itfAsyncSsl.IAsyncSslThreadData(m_abBuffer, iBytesRead);
				}
			} finally {
				CLock.getInstance().myUnlock();
			}
		}
		Debug.Trace(this, "Listen - Stopped");
	}
	
}
