/*
 * Receives datagrams on a dedicated thread and hands each non-empty one to its IAsyncUdpThread
 * owner while the CLock lock is held. Unlike the stream listeners, this one has no end-of-stream
 * case. The loop ends only when Cancel clears the flag or receive throws, and only the exception
 * path reports closure.
 */
package shared.Connections.Private;

import GarleLin.CLock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import shared.MobileVoip.Debug;

public class CAsyncUdpListenThread implements Runnable
{

	volatile boolean							m_bKeepRunning;
	IAsyncUdpThread								m_itfAsyncUdp;
	DatagramSocket								m_cDatagramSocket;
	byte []										m_abBuffer;
	DatagramPacket								m_cDatagramPacket;
	
	CAsyncUdpListenThread(IAsyncUdpThread itfAsyncUdp, DatagramSocket cSocket)
	{
		m_itfAsyncUdp = itfAsyncUdp;
		m_bKeepRunning = true;
		m_cDatagramSocket = cSocket;
		m_abBuffer = new byte[4096]; 
		// One packet wraps the reusable buffer, so each callback sees bytes that the next receive
		// overwrites.
		m_cDatagramPacket = new DatagramPacket(m_abBuffer, m_abBuffer.length);
	}
	
	public void run()
	{
		try {
			Listen();
		} catch (IOException e) {
			Debug.Trace(this, "Caught: %s", e.toString());
			CLock.getInstance().myLock();
			try {
				if (m_itfAsyncUdp != null) {
					m_itfAsyncUdp.IAsyncUdpThreadClosed();
				}
			} finally {
				CLock.getInstance().myUnlock();
			}
		}
	}
	
	public void Cancel()
	{
	    m_bKeepRunning = false;
	    m_itfAsyncUdp = null;
	}
	
	private void Listen() throws IOException {
		while (m_bKeepRunning) {
			// receive blocks, so after Cancel the loop ends only once another datagram arrives or
			// the socket throws.
			m_cDatagramSocket.receive(m_cDatagramPacket);
			CLock.getInstance().myLock();
			try {
				// Zero-length datagrams are dropped instead of forwarded.
				if (m_itfAsyncUdp != null && m_cDatagramPacket.getLength() > 0) {
					m_itfAsyncUdp.IAsyncUdpThreadData(m_cDatagramPacket.getData(), m_cDatagramPacket.getLength());
				}
			} finally {
				CLock.getInstance().myUnlock();
			}
		}
		Debug.Trace(this, "Listen - Stopped");
	}
}
