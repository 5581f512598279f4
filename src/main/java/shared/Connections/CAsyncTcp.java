package shared.Connections;

import java.util.HashMap;
import java.util.Map;

import shared.Connections.Private.CAsyncTcpThread;
import shared.Connections.Private.IAsyncTcpClosed;
import shared.MobileVoip.Debug;

/**
 * Registry of running TCP worker threads, keyed by the caller's client reference. A worker that
 * closes by itself drops its own entry through IAsyncTcpClosed before it reports the close.
 */
public class CAsyncTcp implements IAsyncTcpClosed
{
	private static CAsyncTcp								m_cInstance = null;
	Map <Integer, CAsyncTcpThread>							m_cAsyncTcpThreadMap;
	
	private CAsyncTcp()
	{
		m_cAsyncTcpThreadMap = new HashMap <Integer, CAsyncTcpThread>();
	}

	public static CAsyncTcp Instance()
	{
		if (m_cInstance == null) {
			m_cInstance = new CAsyncTcp();
		}
		return m_cInstance;
	}

	/**
	 * Returns at once; the connect runs on the worker thread and is reported through itfAsyncTcp.
	 */
	public void Connect(int iClientReference, String sTargetAddress, int iPortNr, IAsyncTcp itfAsyncTcp)
	{
		Debug.Trace(this, "Connect - iClientReference=%d, sTargetAddress=%s, iPortNr=%d", iClientReference, sTargetAddress, iPortNr);
		CAsyncTcpThread cAsyncTcpThread = new CAsyncTcpThread(iClientReference, itfAsyncTcp, this, sTargetAddress, iPortNr);
		Thread cThread = new Thread(cAsyncTcpThread);
		cThread.setPriority(Thread.MAX_PRIORITY);
		m_cAsyncTcpThreadMap.put(iClientReference, cAsyncTcpThread);
		cThread.start();
	}
	
	/**
	 * Closes the socket; the worker then reports IAsyncTcpConnectionClosed.
	 */
	public void Close(int iClientReference)
	{
		Debug.Trace(this, "Close - iClientReference=%d", iClientReference);
		CAsyncTcpThread cAsyncTcpThread = m_cAsyncTcpThreadMap.remove(Integer.valueOf(iClientReference));
		cAsyncTcpThread.Close();
	}
	
	/**
	 * Closes the socket without any further callback. An unknown reference does nothing.
	 */
	public void Cancel(int iClientReference)
	{
		Debug.Trace(this, "Cancel - iClientReference=%d", iClientReference);
		CAsyncTcpThread cAsyncTcpThread = m_cAsyncTcpThreadMap.remove(Integer.valueOf(iClientReference));
		if (cAsyncTcpThread != null) {
			cAsyncTcpThread.Cancel();
		}
	}
	
	public void Write(int iClientReference, byte[] abBuffer)
	{
		CAsyncTcpThread cAsyncTcpThread = m_cAsyncTcpThreadMap.get(iClientReference);
		cAsyncTcpThread.Write(abBuffer);
	}

	/**
	 * Removes the entry only while it still belongs to that worker, so a connection restarted under
	 * the same reference keeps its entry.
	 */
	@Override
	public void IAsyncTcpClosedConnectionClosed(int iSystemReference, CAsyncTcpThread cAsyncTcpThread)
	{
		m_cAsyncTcpThreadMap.remove(Integer.valueOf(iSystemReference), cAsyncTcpThread);
	}
}
