package shared.Connections;

import java.util.HashMap;
import java.util.Map;

import shared.Connections.Private.CAsyncSslThread;
import shared.Connections.Private.IAsyncSslClosed;
import shared.MobileVoip.Debug;

/**
 * Registry of running SSL worker threads, keyed by the caller's client reference. A worker that
 * closes by itself drops its own entry through IAsyncSslClosed before it reports the close.
 */
public class CAsyncSsl implements IAsyncSslClosed
{
	private static CAsyncSsl								m_cInstance = null;
	Map <Integer, CAsyncSslThread>							m_cAsyncSslThreadMap;
	
	private CAsyncSsl()
	{
		m_cAsyncSslThreadMap = new HashMap <Integer, CAsyncSslThread>();
	}

	public static CAsyncSsl Instance()
	{
		if (m_cInstance == null) {
			m_cInstance = new CAsyncSsl();
		}
		return m_cInstance;
	}

	/**
	 * Returns at once; the connect and handshake run on the worker thread and are reported through
	 * itfAsyncSsl. The certificate must match sSslServiceName (the target address when empty).
	 */
	public void Connect(int iClientReference, String sTargetAddress, int iPortNr, String sSslServiceName, IAsyncSsl itfAsyncSsl)
	{
		Debug.Trace(this, "Connect - iClientReference=%d, sTargetAddress=%s, iPortNr=%d, sSslServiceName=%s", iClientReference, sTargetAddress, iPortNr, sSslServiceName);
		CAsyncSslThread cAsyncSslThread = new CAsyncSslThread(iClientReference, itfAsyncSsl, this, sTargetAddress, iPortNr, sSslServiceName);
		Thread cThread = new Thread(cAsyncSslThread);
		cThread.setPriority(Thread.MAX_PRIORITY);
		m_cAsyncSslThreadMap.put(iClientReference, cAsyncSslThread);
		cThread.start();
	}
	
	/**
	 * Closes the socket; the worker then reports IAsyncSslConnectionClosed.
	 */
	public void Close(int iClientReference)
	{
		Debug.Trace(this, "Close - iClientReference=%d", iClientReference);
		CAsyncSslThread cAsyncSslThread = m_cAsyncSslThreadMap.remove(Integer.valueOf(iClientReference));
		cAsyncSslThread.Close();
	}
	
	/**
	 * Closes the socket without any further callback. An unknown reference does nothing.
	 */
	public void Cancel(int iClientReference)
	{
		Debug.Trace(this, "Cancel - iClientReference=%d", iClientReference);
		CAsyncSslThread cAsyncSslThread = m_cAsyncSslThreadMap.remove(Integer.valueOf(iClientReference));
		if (cAsyncSslThread != null) {
			cAsyncSslThread.Cancel();
		}
	}
	
	public void Write(int iClientReference, byte[] abBuffer)
	{
		CAsyncSslThread cAsyncSslThread = m_cAsyncSslThreadMap.get(iClientReference);
		cAsyncSslThread.Write(abBuffer);
	}

	/**
	 * Removes the entry only while it still belongs to that worker, so a connection restarted under
	 * the same reference keeps its entry.
	 */
	@Override
	public void IAsyncSslClosedConnectionClosed(int iSystemReference, CAsyncSslThread cAsyncSslThread)
	{
		m_cAsyncSslThreadMap.remove(Integer.valueOf(iSystemReference), cAsyncSslThread);
	}
}
