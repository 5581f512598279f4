/*
 * Runs one plain TCP client connection. run dials through the base class's Connect, then, under
 * CLock, stores the output stream, starts the listen thread and reports Connected, so no data
 * callback can come first. The listen thread's end of stream reaches Report, which reports once.
 */
package shared.Connections.Private;

import GarleLin.CLock;

import java.io.IOException;
import java.net.Socket;

import shared.Connections.IAsyncTcp;

/**
 * Connects one TCP client reference on its own thread, then reads it through a
 * CAsyncTcpListenThread.
 */
public class CAsyncTcpThread extends CAsyncSocketThread<IAsyncTcp, IAsyncTcpClosed> implements Runnable, IAsyncTcpThread
{
	CAsyncTcpListenThread						m_cListenThread;

	public CAsyncTcpThread(int iClientReference, IAsyncTcp itfAsyncTcp, IAsyncTcpClosed itfClosed, String sTargetAddress, int iPortNr)
	{
		super(iClientReference, itfAsyncTcp, itfClosed, sTargetAddress, iPortNr);
	}

	public void run()
	{
		try {
			Socket cSocket = Connect();
			CLock.getInstance().myLock();
			try {
				// Null after Cancel: the socket, already closed by Cancel, gets no listen thread
				// and no report.
				if (m_itfAsync != null) {
					m_cOutputStream = cSocket.getOutputStream();
					m_cListenThread = new CAsyncTcpListenThread(this, cSocket);
					new Thread(m_cListenThread).start();
					m_itfAsync.IAsyncTcpConnectionConnected(m_iClientReference);
				}
			} finally {
				CLock.getInstance().myUnlock();
			}
		} catch (IOException e) {
			Failed(e);
		}
	}

	public void Cancel()
	{
		// Cleared before the sockets close, so nothing is reported for a cancelled connection.
		m_itfAsync = null;
		if (m_cListenThread != null) {
			m_cListenThread.Cancel();
		}
		CloseSocket();
	}

	@Override
	public void IAsyncTcpThreadData(byte[] abData, int iBytesRead)
	{
		if (m_itfAsync != null) {
			m_itfAsync.IAsyncTcpConnectionData(m_iClientReference, abData, iBytesRead);
		}
	}

	/**
	 * Called by the listen thread with CLock held.
	 */
	@Override
	public void IAsyncTcpThreadClosed()
	{
		CloseSocket();
		Report(null);
	}

	@Override
	void ReportTo(IAsyncTcp itfAsyncTcp, String sError)
	{
		// Null after Close; otherwise the owner's entry is dropped before the owner hears of the
		// close.
		if (m_itfClosed != null) {
			m_itfClosed.IAsyncTcpClosedConnectionClosed(m_iClientReference, this);
		}
		if (sError == null) {
			itfAsyncTcp.IAsyncTcpConnectionClosed(m_iClientReference);
		} else {
			itfAsyncTcp.IAsyncTcpConnectionError(m_iClientReference, sError);
		}
	}
}
