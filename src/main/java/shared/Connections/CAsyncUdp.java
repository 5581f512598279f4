/*
 * Manages UDP connections keyed by a client reference, with one worker per connection. Connect
 * builds a CAsyncUdpThread, records it in the map and runs it on its own thread at maximum
 * priority. Write, Close and Cancel find that worker again by the same reference. The worker
 * reports its own closure through IAsyncUdpClosedConnectionClosed, which drops the entry. A
 * reference therefore leaves the map when the caller closes or cancels it, or when its worker
 * ends.
 */
package shared.Connections;

import java.util.HashMap;
import java.util.Map;

import shared.Connections.Private.CAsyncUdpThread;
import shared.Connections.Private.IAsyncUdpClosed;
import shared.MobileVoip.Debug;

public class CAsyncUdp implements IAsyncUdpClosed
{
	/**
	 * Created lazily on the first Instance call and shared by every later caller.
	 */
	private static CAsyncUdp								m_cInstance = null;
	/**
	 * Holds one worker per client reference; a Connect with a reference already present overwrites
	 * the stored entry.
	 */
	Map <Integer, CAsyncUdpThread>							m_cAsyncUdpThreadMap;
	
	private CAsyncUdp()
	{
		m_cAsyncUdpThreadMap = new HashMap <Integer, CAsyncUdpThread>();
	}

	public static CAsyncUdp Instance()
	{
		if (m_cInstance == null) {
			m_cInstance = new CAsyncUdp();
		}
		return m_cInstance;
	}

	public void Connect(int iClientReference, String sIpAddress, int iPort, IAsyncUdp itfAsyncUdp)
	{
		Debug.Trace(this, "Connect - iClientReference=%d, sIpAddress=%s, iPort=%d", iClientReference, sIpAddress, iPort);
		CAsyncUdpThread cAsyncUdpThread = new CAsyncUdpThread(iClientReference, itfAsyncUdp, this, sIpAddress, iPort);
		Thread cThread = new Thread(cAsyncUdpThread);
		cThread.setPriority(Thread.MAX_PRIORITY);
		// The entry is stored before the thread starts, so a closed callback from a worker that
		// ends at once removes it instead of running ahead of the put.
		m_cAsyncUdpThreadMap.put(iClientReference, cAsyncUdpThread);
		cThread.start();
	}
	
	public void Close(int iClientReference)
	{
		Debug.Trace(this, "Close - iClientReference=%d", iClientReference);
		CAsyncUdpThread cAsyncUdpThread = m_cAsyncUdpThreadMap.get(iClientReference);
		if (cAsyncUdpThread != null) {
			cAsyncUdpThread.Close();
			// Removing the entry after Close lets a later Connect reuse this reference.
			m_cAsyncUdpThreadMap.remove(Integer.valueOf(iClientReference));
		}
	}
	
	public void Cancel(int iClientReference)
	{
		Debug.Trace(this, "Cancel - iClientReference=%d", iClientReference);
		CAsyncUdpThread cAsyncUdpThread = m_cAsyncUdpThreadMap.get(iClientReference);
		if (cAsyncUdpThread != null) {
			cAsyncUdpThread.Cancel();
			m_cAsyncUdpThreadMap.remove(Integer.valueOf(iClientReference));
		}
	}
	
	public void Write(int iClientReference, byte[] abBuffer)
	{
		CAsyncUdpThread cAsyncUdpThread = m_cAsyncUdpThreadMap.get(iClientReference);
		cAsyncUdpThread.Write(abBuffer);
	}

	@Override
	public void IAsyncUdpClosedConnectionClosed(int iSystemReference)
	{
		Debug.Trace(this, "IAsyncUdpClosedConnectionClosed - iSystemReference=%d", iSystemReference);
		// Removing a reference that Close or Cancel already dropped leaves the map unchanged.
		m_cAsyncUdpThreadMap.remove(Integer.valueOf(iSystemReference));
	}
}
