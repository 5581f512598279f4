package GarleLin.Overview;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Latest readings by group and key (e.g. "WIFI"/"SSID"), for the overview screen.
 */
public class StateRegister
{
	public static final StateRegister		instance		=	new StateRegister();

	private final Map<String, Map<String, String>>	m_cGroups	=	new LinkedHashMap<String, Map<String, String>>();

	private StateRegister()
	{
	}

	public synchronized void Set(String sGroup, String sKey, String sValue)
	{
		Map<String, String> cGroup = m_cGroups.get(sGroup);
		if(cGroup == null)
		{
			cGroup = new LinkedHashMap<String, String>();
			m_cGroups.put(sGroup, cGroup);
		}
		cGroup.put(sKey, sValue);
	}

	public void Set(String sGroup, String sKey, int iValue)
	{
		Set(sGroup, sKey, Integer.toString(iValue));
	}

	/** A copy of every group's key/value map, groups and keys in the order first set. */
	public synchronized Map<String, Map<String, String>> GetAll()
	{
		Map<String, Map<String, String>> cCopy = new LinkedHashMap<String, Map<String, String>>();
		for(Map.Entry<String, Map<String, String>> cGroup : m_cGroups.entrySet())
			cCopy.put(cGroup.getKey(), new LinkedHashMap<String, String>(cGroup.getValue()));
		return cCopy;
	}
}
