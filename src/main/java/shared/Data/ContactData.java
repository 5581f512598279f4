package shared.Data;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * One contact as ContactResolver folds it from the phone rows: name, id, large picture and its
 * phone numbers with their type labels.
 */
public class ContactData
{
	private String								m_sName;
	private String								m_sId;
	private boolean								m_bOnlyFavorites;
	private Bitmap								m_cLargePicture;
	private ArrayList<String>					m_asPhoneNumbers = new ArrayList<String>();
	private ArrayList<String>					m_asPhoneTypeNames = new ArrayList<String>();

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
	 * Whether the contact was read by a favorites-only query.
	 */
	public void setBooleanOnlyFavorites(boolean bOnlyFavorites)
	{
		m_bOnlyFavorites = bOnlyFavorites;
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

	public void setPhoneNumber(String sNumber, String sPhoneTypeName)
	{
		m_asPhoneNumbers.add(sNumber);
		m_asPhoneTypeNames.add(sPhoneTypeName);
	}

	public List<String> getPhoneNumbers()
	{
		return m_asPhoneNumbers;
	}
}
