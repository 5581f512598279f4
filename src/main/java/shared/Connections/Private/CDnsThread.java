package shared.Connections.Private;

import GarleLin.CLock;

import java.net.Inet4Address;
import java.net.InetAddress;

import shared.Connections.IDns;
import shared.MobileVoip.Debug;

/**
 * Resolves one host name through the system resolver on its own thread and reports the first
 * IPv4 address (else the first address) while holding CLock. Cancel only stops the report.
 */
public class CDnsThread implements Runnable
{
	int											m_iClientReference;
	volatile IDns								m_itfDns;
	String										m_sHostName;

	public CDnsThread(int iClientReference, IDns itfDns, String sHostName)
	{
		m_iClientReference = iClientReference;
		m_itfDns = itfDns;
		m_sHostName = sHostName;
	}

	public void Cancel()
	{
		m_itfDns = null;
	}

	public void run()
	{
		String sIpAddress = null;
		String sError = null;
		try {
			InetAddress[] acAddresses = InetAddress.getAllByName(m_sHostName);
			sIpAddress = acAddresses[0].getHostAddress();
			for (InetAddress cAddress : acAddresses) {
				if (cAddress instanceof Inet4Address) {
					sIpAddress = cAddress.getHostAddress();
					break;
				}
			}
		} catch (Exception e) {
			Debug.Trace(this, "run - Caught: %s", e.toString());
			sError = e.toString();
		}
		CLock.getInstance().myLock();
		try {
			if (m_itfDns != null) {
				if (sError == null) {
					m_itfDns.IDnsSucces(m_iClientReference, m_sHostName, sIpAddress);
				} else {
					m_itfDns.IDnsError(m_iClientReference, m_sHostName, sError);
				}
			}
		} finally {
			CLock.getInstance().myUnlock();
		}
	}
}
