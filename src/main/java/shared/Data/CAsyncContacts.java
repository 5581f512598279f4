package shared.Data;

import GarleLin.CLock;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;

import shared.MobileVoip.Debug;

/**
 * Reads the phone's contacts (every name with each of its numbers) on a thread of its own.
 */
public class CAsyncContacts
{
	private static CAsyncContacts				m_cInstance = null;

	private CAsyncContacts()
	{
	}

	public static CAsyncContacts Instance()
	{
		if (m_cInstance == null) {
			m_cInstance = new CAsyncContacts();
		}
		return m_cInstance;
	}

	/**
	 * Always answers later: returns null, and the result arrives through
	 * itf.IAsyncContactsSucces. A query that fails gives the rows read so far.
	 */
	public CAsyncContactsQueryResult ContactsQuery(final IAsyncContacts itf, final Context context)
	{
		new Thread(new Runnable() {
			public void run() {
				CAsyncContactsQueryResult cACQR = Query(context);
				CLock.getInstance().myLock();
				try {
					itf.IAsyncContactsSucces(cACQR);
				} finally {
					CLock.getInstance().myUnlock();
				}
			}
		}).start();
		return null;
	}

	private CAsyncContactsQueryResult Query(Context context)
	{
		CAsyncContactsQueryResult cACQR = new CAsyncContactsQueryResult();
		Cursor c = null;
		try {
			c = context.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.DISPLAY_NAME, Phone.NUMBER },
					null, null, Phone.DISPLAY_NAME + " ASC");
			while (c != null && c.moveToNext()) {
				cACQR.Add(c.getString(0), c.getString(1));
			}
		} catch (Throwable t) {
			Debug.Trace(this, "Query - Caught: %s", t.toString());
			Log.e("MobileVoip", "", t);
		} finally {
			if (c != null)
				c.close();
		}
		return cACQR;
	}
}
