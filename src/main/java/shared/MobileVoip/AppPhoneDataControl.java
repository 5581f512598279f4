/*
 * Serves phone data to the app: a search query for the contacts list, contact matches for phone
 * numbers, SIM and network operator codes with roaming state, and SMS storage. Contact lookups are
 * asynchronous: GetMatch starts one per unknown number, and ContactResolved stores the result and
 * broadcasts AVATAR_LOADED so screens ask again. Each SMS change is written to SmsStorage and then
 * announced with SMS_UPDATE.
 */
package shared.MobileVoip;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.HashSet;

public class AppPhoneDataControl implements PhoneDataControl, ContactsControl.ContactReceiver
{
	private Context mContext;
	private TabControl mTabControl;
	private SmsStorage mSmsStorage;
	private String mSearchQuery = null;
	/**
	 * Looked-up numbers; null for a number without contact.
	 */
	private HashMap<String, ContactsControl.Match> mMatches = new HashMap<String, ContactsControl.Match>();
	/**
	 * Numbers with a lookup in flight; this stops a second lookup for the same number.
	 */
	private HashSet<String> mPendingLookups = new HashSet<String>();

	public AppPhoneDataControl(Context context, TabControl tabControl)
	{
		mContext = context;
		mTabControl = tabControl;
		mSmsStorage = new SmsStorage(context);
	}

	/**
	 * Keeps the search text for the contacts list, tells that list (SEARCH_QUERY) and shows it.
	 */
	@Override
	public synchronized void SetSearchQuery(String query)
	{
		mSearchQuery = query;
		mContext.sendBroadcast(new Intent("net.lantetia.dialer.BroadCastId.SEARCH_QUERY"));
		mTabControl.RequestRedirection(mTabControl.CreateRedirection(TabControl.REDIRECT_TO_CONTACTS, null));
	}

	@Override
	public synchronized String GetSearchQuery()
	{
		return mSearchQuery;
	}

	@Override
	public ContactsControl.Match GetMatch(String phoneNumber)
	{
		if (phoneNumber == null)
		{
			return null;
		}
		synchronized (this)
		{
			// A stored entry, even a null one meaning no contact, is returned without a new
			// lookup; a number already pending also gets null here.
			if (mMatches.containsKey(phoneNumber) || !mPendingLookups.add(phoneNumber))
			{
				return mMatches.get(phoneNumber);
			}
		}
		// The lookup starts outside the lock; its result arrives through ContactResolved.
		ContactResolver.instance.ResolveContactAsync(this, phoneNumber);
		return null;
	}

	@Override
	public synchronized ContactsControl.Match GetCachedMatch(String phoneNumber)
	{
		// Never starts a lookup; null means either not looked up yet or no contact.
		return mMatches.get(phoneNumber);
	}

	/**
	 * The first match is kept; a found contact is announced with AVATAR_LOADED.
	 */
	@Override
	public void ContactResolved(ContactsControl.AsyncResolveRequest request, ContactsControl.Match[] matches)
	{
		ContactsControl.Match match = matches == null ? null : matches[0];
		synchronized (this)
		{
			mPendingLookups.remove(request.GetPhoneNumber());
			mMatches.put(request.GetPhoneNumber(), match);
		}
		if (match != null)
		{
			mContext.sendBroadcast(new Intent("net.lantetia.dialer.BroadCastId.AVATAR_LOADED"));
		}
	}

	private TelephonyManager telephony()
	{
		return (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * An operator string is the 3-digit MCC followed by the 2- or 3-digit MNC.
	 */
	private static int code(String operator, int start, int end)
	{
		try
		{
			// An end of -1 means up to the string's end; a null or short string or non-digits give
			// -1, e.g. "12345" gives 123 for 0..3 and 45 for 3..end.
			return Integer.parseInt(operator.substring(start, end == -1 ? operator.length() : end));
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	@Override
	public int getMobileCountryCode()
	{
		return code(telephony().getSimOperator(), 0, 3);
	}

	@Override
	public int getMobileCountryCodeOperator()
	{
		return code(telephony().getNetworkOperator(), 0, 3);
	}

	@Override
	public int getMobileOperatorCode()
	{
		String operator = telephony().getSimOperator();
		// Fewer than five characters cannot hold an MCC plus a 2-digit MNC, so the result is -1.
		return operator == null || operator.length() < 5 ? -1 : code(operator, 3, -1);
	}

	@Override
	public ERoaming IsRoaming()
	{
		TelephonyManager telephony = telephony();
		String operator = telephony.getNetworkOperator();
		if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE || operator == null || operator.length() == 0)
		{
			return ERoaming.no_mobile_network;
		}
		// Reached only with a network operator present; one with a short or non-numeric MCC or MNC
		// is not valid.
		if (operator.length() < 5 || code(operator, 0, 3) == -1 || code(operator, 3, -1) == -1)
		{
			return ERoaming.no_valid_Operator;
		}
		return telephony.isNetworkRoaming() ? ERoaming.roaming : ERoaming.not_roaming;
	}

	@Override
	public void insertSms(SmsStorage.Sms sms)
	{
		mSmsStorage.Insert(sms);
		// Stored first so receivers of SMS_UPDATE read the new message.
		mContext.sendBroadcast(new Intent(BROADCASTID_SMS_UPDATE));
	}

	@Override
	public void updateSmsResult(SmsStorage.Sms sms)
	{
		mSmsStorage.UpdateResult(sms);
		mContext.sendBroadcast(new Intent(BROADCASTID_SMS_UPDATE));
	}
}
