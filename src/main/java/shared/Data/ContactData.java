package shared.Data;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * One contact as ContactResolver folds it from the phone rows: name, id, large picture and its
 * phone numbers (their type labels are not kept).
 */
public class ContactData
{
	private String								m_sName;
	private String								m_sId;
	private Bitmap								m_cLargePicture;
	private ArrayList<String>					m_asPhoneNumbers = new ArrayList<String>();

	public ContactData()
	{
	}

	public void setName(String sName)
	{
		m_sName = sName;
	}

	public String getName()
	{
		return m_sName;
	}

	public void setId(String sId)
	{
		m_sId = sId;
	}

	public String getId()
	{
		return m_sId;
	}

	/**
	 * Whether the contact was read by a favorites-only query: nothing reads it.
	 */
	public void setBooleanOnlyFavorites(boolean bOnlyFavorites)
	{
	}

	public boolean hasLargePicture()
	{
		return m_cLargePicture != null;
	}

	public void setLargePicture(Bitmap cLargePicture)
	{
		m_cLargePicture = cLargePicture;
	}

	public Bitmap getLargePicture()
	{
		return m_cLargePicture;
	}

	public void addPhoneNumber(String sNumber, String sPhoneTypeName)
	{
		m_asPhoneNumbers.add(sNumber);
	}

	public List<String> getPhoneNumbers()
	{
		return m_asPhoneNumbers;
	}
}
