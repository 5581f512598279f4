package net.lantetia.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 7: the Contacts tab lists the phone's contacts, searchable; a tap opens the quick actions. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest
{
	/** The phone's contacts: phone rows in an in-memory table. */
	public static class PhoneContacts extends ContentProvider
	{
		private SQLiteDatabase mDb;

		@Override
		public boolean onCreate()
		{
			mDb = SQLiteDatabase.create(null);
			mDb.execSQL("create table phones (" + Phone.CONTACT_ID + " integer, " + Phone.DISPLAY_NAME + " text, " + Phone.NUMBER
					+ " text, " + Phone.TYPE + " integer, " + Phone.STARRED + " integer)");
			mDb.execSQL("insert into phones values (1, 'Ann Smith', '0201234567', 2, 0), (2, 'Bert Jones', '0612345678', 2, 1)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			return Phone.CONTENT_URI.equals(uri) ? mDb.query("phones", projection, selection, selectionArgs, null, null, sortOrder) : null;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}

	private static String name(ListView list, int position)
	{
		return ((Map<?, ?>) list.getAdapter().getItem(position)).get("name").toString();
	}

	@Test
	public void contactsAreListedSearchedAndCalledFromTheQuickActions()
	{
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		MainTabActivity main = Ui.launch().get();
		Ui.signIn(main, "alice", "secret");

		main.getTabWidget().getChildTabViewAt(1).performClick();
		Ui.idle();
		Activity contacts = Ui.top(main, "Contacts");
		ListView list = (ListView) contacts.findViewById(R.id.ContactsList);
		assertEquals(3, list.getAdapter().getCount()); // the banner row and two contacts
		assertEquals("Ann Smith", name(list, 1));
		assertEquals("Bert Jones", name(list, 2));

		Ui.type(contacts, R.id.ContactsSearch, "bert");
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Bert Jones", name(list, 1));

		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(1);
		PopupWindow quickActions = shadowOf(main.getApplication()).getLatestPopupWindow();
		assertTrue(quickActions.isShowing());
		ViewGroup items = (ViewGroup) quickActions.getContentView();
		assertEquals(contacts.getString(R.string.QuickContactAction_ButtonTextVoipCall), ((TextView) items.getChildAt(0)).getText().toString());
		assertEquals(4, items.getChildCount()); // call, call back, local access, text message

		items.getChildAt(0).performClick();
		Ui.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Ui.idle();

		assertTrue(!quickActions.isShowing());
		Activity call = Ui.top(main, "Contacts");
		assertTrue(call instanceof CallActivity);
		assertEquals("0612345678", Ui.text(call, R.id.textviewPhonenumber));
	}
}
