/*
 * Runs DNS lookups on background threads and reads the device's configured DNS servers. DnsQuery
 * builds a CDnsThread for the host name with the caller's IDns and starts it on a new thread. It
 * also keeps the worker under the client reference, so Cancel can stop it and drop the entry.
 * GetDnsServerIpAddresses works on its own: it reads the net.dns1 to net.dns4 system properties
 * through reflection and joins them into one string.
 */
package shared.Connections;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import shared.Connections.Private.CDnsThread;
import shared.MobileVoip.Debug;

public class CDns
{
	private static CDns						m_cInstance = null;
	/**
	 * Holds workers keyed by client reference; Cancel looks a worker up here, stops it and removes
	 * it.
	 */
	Map <Integer, CDnsThread>				m_cDnsThreadMap;
	
	private CDns()
	{
		m_cDnsThreadMap = new HashMap <Integer, CDnsThread>();
	}

	public static CDns Instance()
	{
		if (m_cInstance == null) {
			m_cInstance = new CDns();
		}
		return m_cInstance;
	}
	
	public void DnsQuery(int iClientReference, String sHostName, IDns itfDns)
	{
		Debug.Trace(this, "DnsQuery - iClientReference=%d, sHostName=%s", iClientReference, sHostName);
		CDnsThread cDnsThread = new CDnsThread(iClientReference, itfDns, sHostName);
		Thread cThread = new Thread(cDnsThread);
		m_cDnsThreadMap.put(iClientReference, cDnsThread);
		cThread.start();
	}

	public void Cancel(int iClientReference)
	{
		Debug.Trace(this, "Cancel - iClientReference=%d", iClientReference);
		CDnsThread cDnsThread = m_cDnsThreadMap.get(iClientReference);
		if (cDnsThread != null) {
			cDnsThread.Cancel();
			m_cDnsThreadMap.remove(Integer.valueOf(iClientReference));
		}
	}
	
	/**
	 * Returns an empty string when the class or method can't be found or no property is set. If
	 * the properties give "A", "A", "B" and an empty value, the result is "A;B;", in property
	 * order with a trailing semicolon.
	 */
	public String GetDnsServerIpAddresses()
	{
		String resultString = "";

		Class<?> SystemProperties = null;

		try {
			// The class is looked up by name through reflection because it isn't part of the
			// public Android API; if it is absent, the method returns an empty string.
			SystemProperties = Class.forName("android.os.SystemProperties");
		} catch (ClassNotFoundException e) { }
		
		if (SystemProperties != null) {
			Method method = null;
			try {
				method = SystemProperties.getMethod("get", new Class[] { String.class });
			} catch (NoSuchMethodException e) { }
			
			if (method != null) {
				ArrayList<String>   servers = new ArrayList<String>();
				for (String name : new String[] { "net.dns1", "net.dns2", "net.dns3", "net.dns4", }) {
					String value = null;
					try {
						// The get method is static, so invoke takes null as receiver; any
						// reflection failure leaves value null and skips this property.
						value = (String)method.invoke(null, name);
					} catch (IllegalArgumentException e) {
					} catch (IllegalAccessException e) {
					} catch (InvocationTargetException e) {
					}
					// The servers list exists only to skip duplicates and empty values before they
					// are appended.
					if (value != null && !"".equals(value) && !servers.contains(value)) {
						servers.add(value);
						resultString += value;
						resultString += ";";
					}
				}
			}
		}
		return resultString;
	}

}
