package shared.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts as name and number pairs, one pair per phone number.
 */
public class CAsyncContactsQueryResult
{
	private ArrayList<String>					m_asContactNames = new ArrayList<String>();
	private ArrayList<String>					m_asPhoneNumbers = new ArrayList<String>();

	void Add(String sContactName, String sPhoneNumber)
	{
		m_asContactNames.add(sContactName);
		m_asPhoneNumbers.add(sPhoneNumber);
	}

	/**
	 * Appends every pair to the two lists and returns the number of pairs.
	 */
	public int getContactData(List<String> asContactNameArray, List<String> asPhoneNumberArray)
	{
		asContactNameArray.addAll(m_asContactNames);
		asPhoneNumberArray.addAll(m_asPhoneNumbers);
		return m_asContactNames.size();
	}
}
