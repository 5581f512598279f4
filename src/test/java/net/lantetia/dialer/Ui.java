package net.lantetia.dialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import enginestub.Engine;

import GarleLin.UserAccount.UserAccount.PhoneInfo;
import GarleLin.UserAccount.UserAccount.PhoneNumberType;

import shared.MobileVoip.ContactResolver;
import shared.MobileVoip.MobileApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * What the tests do as a user: start the launcher (or the application), sign in, let the main looper (and the
 * engine stand-in's answers) run, open tabs, find, fill and click views.
 */
public final class Ui
{
	private Ui()
	{
	}

	/**
	 * The contacts that ContactResolver keeps for five minutes live in a static, which outlives a test here (one
	 * process for all tests); a phone's new process starts without them.
	 */
	private static void newProcess()
	{
		try
		{
			java.lang.reflect.Field loaded = ContactResolver.class.getDeclaredField("lastLoaded");
			loaded.setAccessible(true);
			loaded.set(ContactResolver.instance, null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	public static ActivityController<MainTabActivity> launch()
	{
		newProcess();
		ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class).setup();
		idle();
		return controller;
	}

	/** Starts the application without an activity and lets the engine answer. */
	public static MobileApplication started()
	{
		newProcess();
		MobileApplication.instance.Start();
		idle();
		return MobileApplication.instance;
	}

	public static MainTabActivity signedIn()
	{
		return signedIn(launch());
	}

	/** Signs in as alice on the launched activity. */
	public static MainTabActivity signedIn(ActivityController<MainTabActivity> controller)
	{
		signIn(controller.get(), "alice", "secret");
		return controller.get();
	}

	/** Signs in through the login form and waits for the engine's answers. */
	public static void signIn(MainTabActivity main, String user, String password)
	{
		type(main, R.id.LoginUsername, user);
		type(main, R.id.LoginPassword, password);
		type(main, R.id.LoginSipServer, "sip.example.net");
		click(main, R.id.LoginButton);
		idle();
	}

	/** Calls a number from the Call tab without a caller id (the first call asks for one). */
	public static void call(MainTabActivity main, String number)
	{
		Activity dialer = top(main, "Call");
		type(dialer, R.id.DialerNumber, number);
		click(dialer, R.id.DialerCall);
		idle();
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idleFor(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper (other threads answer meanwhile) until done holds, for 5 s at the most. */
	public static void waitUntil(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 100; i++)
		{
			idle();
			if (done.getAsBoolean())
				return;
			Thread.sleep(50);
		}
	}

	/** Runs the main looper until the engine received a request starting with this text (other threads answer). */
	public static void waitForEngine(String request) throws InterruptedException
	{
		BooleanSupplier got = () -> Engine.received().stream().anyMatch(r -> r.startsWith(request));
		waitUntil(got);
		if (!got.getAsBoolean())
			throw new AssertionError("the engine got no " + request + ": " + Engine.received());
		idle();
	}

	/** Shows a tab ("Call", "Contacts", "Settings") and returns the screen on top of it. */
	public static Activity tab(MainTabActivity main, String tab)
	{
		main.getTabHost().setCurrentTabByTag(tab);
		idle();
		return top(main, tab);
	}

	/** The screen on top of a tab ("Call", "Contacts", "Settings"). */
	public static Activity top(MainTabActivity main, String tab)
	{
		ActivityGroup group = (ActivityGroup) main.getLocalActivityManager().getActivity(tab);
		return group.getLocalActivityManager().getCurrentActivity();
	}

	public static void type(Activity activity, int id, String text)
	{
		((TextView) activity.findViewById(id)).setText(text);
	}

	public static void click(Activity activity, int id)
	{
		activity.findViewById(id).performClick();
	}

	public static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static boolean shown(Activity activity, int id)
	{
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Row pos of a list, laid out as on a 480x800 screen. */
	public static View row(Activity activity, int listId, int pos)
	{
		ListView list = (ListView) activity.findViewById(listId);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	/** Clicks the item with this title in the quick-action bar last shown. */
	public static void quickAction(String title)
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
	public static Activity contact(MainTabActivity main, String number)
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

	/** Verifies one's own number by SMS and lists it as Mobile, through the user control's public calls. */
	public static void verified(MainTabActivity main, String number)
	{
		MobileApplication app = (MobileApplication) main.getApplication();
		app.mUserControl.StartSmsRequest(number);
		idle();
		app.mUserControl.StartValidateRequest(number, Engine.issuedCode(number));
		idle();
		app.mUserControl.SetPhoneNumbers(new PhoneInfo[] { new PhoneInfo(PhoneNumberType.Mobile, number) });
		idle();
	}

	/** The phone receives an SMS: an SMS_RECEIVED broadcast with a GSM SMS-DELIVER PDU of the text (7-bit). */
	public static void sms(String from, String text)
	{
		String digits = from.replace("+", "");
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0); // no service centre address
		pdu.write(0x04); // SMS-DELIVER
		pdu.write(digits.length());
		pdu.write(0x91); // international number, in semi-octets
		for (int i = 0; i < digits.length(); i += 2)
			pdu.write((i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF) << 4 | digits.charAt(i) - '0');
		pdu.write(0); // protocol
		pdu.write(0); // default 7-bit alphabet
		pdu.write(new byte[] { 0x42, 0x10, 0x10, 0, 0, 0, 0 }, 0, 7); // sent 2024-01-01 00:00:00 UTC
		byte[] packed = new byte[(text.length() * 7 + 7) / 8];
		for (int i = 0, bit = 0; i < text.length(); i++, bit += 7)
		{
			packed[bit / 8] |= text.charAt(i) << bit % 8;
			if (bit % 8 > 1)
				packed[bit / 8 + 1] |= text.charAt(i) >> 8 - bit % 8;
		}
		pdu.write(text.length());
		pdu.write(packed, 0, packed.length);
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { pdu.toByteArray() });
		sms.putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendBroadcast(sms);
		idle();
	}

	/** Whether the call log got an entry of this type for this number. */
	public static boolean logged(Activity activity, String number, int type)
	{
		for (ShadowContentResolver.InsertStatement insert : shadowOf(activity.getContentResolver()).getInsertStatements())
			if (CallLog.Calls.CONTENT_URI.equals(insert.getUri()) && number.equals(insert.getContentValues().getAsString(CallLog.Calls.NUMBER))
					&& type == insert.getContentValues().getAsInteger(CallLog.Calls.TYPE))
				return true;
		return false;
	}

	public static AlertDialog dialog()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static String dialogMessage()
	{
		return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
	}

	public static String string(int id)
	{
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The phone's contacts: the given name/number pairs, as phone rows in an in-memory table. */
	public static void contacts(String... nameNumber)
	{
		Contacts.sRows = nameNumber;
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	public static class Contacts extends ContentProvider
	{
		static String[] sRows = {};
		private SQLiteDatabase mDb;

		@Override
		public boolean onCreate()
		{
			mDb = SQLiteDatabase.create(null);
			mDb.execSQL("create table phones (" + Phone.CONTACT_ID + " integer, " + Phone.DISPLAY_NAME + " text, " + Phone.NUMBER
					+ " text, " + Phone.TYPE + " integer, " + Phone.STARRED + " integer)");
			for (int i = 0; i < sRows.length; i += 2)
				mDb.execSQL("insert into phones values (?, ?, ?, 2, 0)", new Object[] { i / 2 + 1, sRows[i], sRows[i + 1] });
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			if (!uri.toString().startsWith(Phone.CONTENT_URI.toString()))
				return new MatrixCursor(projection);
			return mDb.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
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
