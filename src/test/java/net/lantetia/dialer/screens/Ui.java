package net.lantetia.dialer.screens;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import enginestub.Engine;

import net.lantetia.dialer.MainTabActivity;
import net.lantetia.dialer.R;

import shared.MobileVoip.MobileApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the screen tests do as a user: start, sign in, open tabs, find, fill and click views. */
final class Ui
{
	private Ui()
	{
	}

	static MainTabActivity launch()
	{
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		idle();
		return main;
	}

	static MainTabActivity signedIn()
	{
		return signedIn(Robolectric.buildActivity(MainTabActivity.class).setup());
	}

	static MainTabActivity signedIn(ActivityController<MainTabActivity> controller)
	{
		MainTabActivity main = controller.get();
		idle();
		type(main, R.id.LoginUsername, "alice");
		type(main, R.id.LoginPassword, "secret");
		type(main, R.id.LoginSipServer, "sip.example.net");
		click(main, R.id.LoginButton);
		idle();
		return main;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the engine received a request starting with this text (other threads answer). */
	static void waitForEngine(String request) throws InterruptedException
	{
		for (int i = 0; i < 100; i++)
		{
			idle();
			for (String r : Engine.received())
				if (r.startsWith(request))
				{
					idle();
					return;
				}
			Thread.sleep(50);
		}
		throw new AssertionError("the engine got no " + request + ": " + Engine.received());
	}

	static void idleFor(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Shows a tab ("Call", "Contacts", "Settings") and returns the screen on top of it. */
	static Activity tab(MainTabActivity main, String tab)
	{
		main.getTabHost().setCurrentTabByTag(tab);
		idle();
		return top(main, tab);
	}

	static Activity top(MainTabActivity main, String tab)
	{
		ActivityGroup group = (ActivityGroup) main.getLocalActivityManager().getActivity(tab);
		return group.getLocalActivityManager().getCurrentActivity();
	}

	static void type(Activity activity, int id, String text)
	{
		((TextView) activity.findViewById(id)).setText(text);
	}

	static void click(Activity activity, int id)
	{
		activity.findViewById(id).performClick();
		idle();
	}

	static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Row pos of a list, laid out as on a 480x800 screen. */
	static View row(Activity activity, int listId, int pos)
	{
		ListView list = (ListView) activity.findViewById(listId);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	/** Clicks the item with this title in the quick-action bar last shown. */
	static void quickAction(String title)
	{
		ViewGroup track = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < track.getChildCount(); i++)
		{
			if (((TextView) track.getChildAt(i)).getText().toString().equals(title))
			{
				track.getChildAt(i).performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no quick action " + title);
	}

	/** Opens the quick actions of the contact with this number in the Contacts tab. */
	static Activity contact(MainTabActivity main, String number)
	{
		Activity contacts = tab(main, "Contacts");
		ListView list = (ListView) contacts.findViewById(R.id.ContactsList);
		for (int pos = 1; pos < list.getCount(); pos++) // row 0 is the banner
		{
			Object item = list.getItemAtPosition(pos);
			if (item instanceof java.util.Map && number.equals(((java.util.Map<?, ?>) item).get("number")))
			{
				list.performItemClick(row(contacts, R.id.ContactsList, pos), pos, list.getItemIdAtPosition(pos));
				idle();
				return contacts;
			}
		}
		throw new AssertionError("no contact " + number);
	}

	/** Verifies one's own number by SMS through the user control's public calls. */
	static void verified(MainTabActivity main, String number)
	{
		MobileApplication app = (MobileApplication) main.getApplication();
		app.mUserControl.StartSmsRequest(number);
		idle();
		app.mUserControl.StartValidateRequest(number, Engine.issuedCode(number));
		idle();
	}

	static AlertDialog dialog()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String dialogMessage()
	{
		return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
	}

	static String string(int id)
	{
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The phone's contacts: the given name/number pairs, for any query on the phone numbers. */
	static void contacts(final String... nameNumber)
	{
		Contacts.sRows = nameNumber;
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	public static class Contacts extends ContentProvider
	{
		static String[] sRows = {};

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			MatrixCursor c = new MatrixCursor(projection);
			if (!uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString()))
				return c;
			for (int i = 0; i < sRows.length; i += 2)
			{
				Object[] row = new Object[projection.length];
				for (int j = 0; j < projection.length; j++)
				{
					String col = projection[j];
					row[j] = col.equals(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME) ? sRows[i]
							: col.equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? sRows[i + 1]
							: col.equals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID) ? Integer.toString(i / 2 + 1)
							: col.equals(ContactsContract.CommonDataKinds.Phone.TYPE) ? "2" : null;
				}
				c.addRow(row);
			}
			return c;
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
}
