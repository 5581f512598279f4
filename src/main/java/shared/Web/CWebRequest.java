package shared.Web;

import java.util.HashMap;
import java.util.Map;

import shared.MobileVoip.Debug;
import shared.Web.Private.CWebRequestThread;

/**
 * Registry of web request threads, keyed by the caller's client reference.
 */
public class CWebRequest
{
	private static CWebRequest					m_cInstance = null;
	Map <Integer, CWebRequestThread>			m_cWebRequestThreadMap;

	private CWebRequest()
	{
		m_cWebRequestThreadMap = new HashMap <Integer, CWebRequestThread>();
	}

	public static CWebRequest Instance()
	{
		if (m_cInstance == null) {
			m_cInstance = new CWebRequest();
		}
		return m_cInstance;
	}

	public void Get(int iClientReference, String sUrl, IWebRequest itfWebRequest)
	{
		Debug.Trace(this, "Get - iClientReference=%d, sUrl=%s", iClientReference, sUrl);
		CWebRequestThread cWebRequestThread = new CWebRequestThread(iClientReference, itfWebRequest, sUrl);
		Thread cThread = new Thread(cWebRequestThread);
		m_cWebRequestThreadMap.put(iClientReference, cWebRequestThread);
		cThread.start();
	}

	/**
	 * Only stops the result callback; the request itself runs to its end. An unknown reference
	 * does nothing.
	 */
	public void Cancel(int iClientReference)
	{
		Debug.Trace(this, "Cancel - iClientReference=%d", iClientReference);
		CWebRequestThread cWebRequestThread = m_cWebRequestThreadMap.remove(Integer.valueOf(iClientReference));
		if (cWebRequestThread != null) {
			cWebRequestThread.Cancel();
		}
	}
}
