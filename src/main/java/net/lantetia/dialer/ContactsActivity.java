/*
 * Lists each phone row of the contacts provider that has both a name and a number, sorted by name
 * then number, and narrows the list by a name search. The query text lives in PhoneDataControl
 * rather than in this screen. Typing stores it there and reloads, while onResume and the
 * search-query broadcast copy it back into the field and reload. The rows sit in mRows behind a
 * SimpleAdapter, which is wrapped by the advertising adapter the list uses.
 */
package net.lantetia.dialer;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import shared.MobileVoip.AdvertisingAdapter;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;
import shared.MobileVoip.QuickContactAction;
import shared.MobileVoip.UserControl;

/**
 * Root of the Contacts tab: the phone's contacts (one row per number) below the banner row, filtered by the
 * search query; a tap opens the contact's quick actions.
 */
public class ContactsActivity extends MobileApplicationActivity
{
	private EditText mSearch;
	private ArrayList<HashMap<String, String>> mRows = new ArrayList<HashMap<String, String>>();
	private SimpleAdapter mContactsAdapter;
	private AdvertisingAdapter mAdapter;
	/**
	 * True only while showSearchQuery writes the field, so the text watcher neither stores the
	 * same query again nor runs a second load.
	 */
	private boolean mSettingSearch = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contacts);

		mContactsAdapter = new SimpleAdapter(this, mRows, android.R.layout.simple_list_item_2,
				new String[] { "name", "number" }, new int[] { android.R.id.text1, android.R.id.text2 });
		mAdapter = new AdvertisingAdapter(this, mContactsAdapter);

		ListView list = (ListView) findViewById(R.id.ContactsList);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The row is fetched through the wrapping adapter with the click position as
				// given. Its name and number open the quick-action popup anchored at the tapped
				// view.
				@SuppressWarnings("unchecked")
				HashMap<String, String> row = (HashMap<String, String>) mAdapter.getItem(position);
				new QuickContactAction(ContactsActivity.this, row.get("number"), row.get("name"), view).drawQuickAction();
			}
		});

		mSearch = (EditText) findViewById(R.id.ContactsSearch);
		mSearch.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				if (!mSettingSearch)
				{
					// Stored first, so the query survives leaving the tab and is restored by
					// onResume.
					getApp().mPhoneDataControl.SetSearchQuery(s.toString());
					loadContacts(s.toString());
				}
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		showSearchQuery();
	}

	private void showSearchQuery()
	{
		String query = getApp().mPhoneDataControl.GetSearchQuery();
		mSettingSearch = true;
		mSearch.setText(query);
		mSettingSearch = false;
		loadContacts(query);
	}

	private void loadContacts(String query)
	{
		// Cleared and refilled in place because the SimpleAdapter holds this same list; assigning
		// a new list would leave the adapter showing the old rows.
		mRows.clear();

		CManagedContactQuery contactQuery = CManagedContactQuery.getInstance();
		String selection = contactQuery.getName() + " != '' and " + contactQuery.getNumber() + " != ''";
		String[] selectionArgs = null;
		if (query != null && query.length() > 0)
		{
			// The query is bound as a selection argument wrapped in % on both sides, so it matches
			// anywhere in the name: typing an gives the pattern %an%, which also matches a name
			// with an in the middle.
			selection += " and " + contactQuery.getName() + " like ?";
			selectionArgs = new String[] { "%" + query + "%" };
		}

		Cursor c = getContentResolver().query(contactQuery.getUri(),
				new String[] { contactQuery.getId(), contactQuery.getName(), contactQuery.getNumber(), contactQuery.getType() },
				selection, selectionArgs, contactQuery.getName() + "," + contactQuery.getNumber() + " ASC");
		// With no cursor the rows stay empty and the adapter is still notified, so the list
		// clears.
		if (c != null)
		{
			try
			{
				while (c.moveToNext())
				{
					HashMap<String, String> row = new HashMap<String, String>();
					row.put("name", c.getString(c.getColumnIndex(contactQuery.getName())));
					row.put("number", c.getString(c.getColumnIndex(contactQuery.getNumber())));
					mRows.add(row);
				}
			}
			finally
			{
				c.close();
			}
		}
		mContactsAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onSetupReceivers(BroadcastSubscription broadcastSubscription)
	{
		broadcastSubscription.Add(UserControl.BROADCASTID_BANNER_CONTROL_UPDATE, new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive(Intent intent)
			{
				// Only the banner changed, so the wrapper redraws without reloading the contacts.
				mAdapter.notifyDataSetChanged();
			}
		});
		broadcastSubscription.Add("net.lantetia.dialer.BroadCastId.SEARCH_QUERY", new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive(Intent intent)
			{
				// a query from elsewhere (the search key) while this list shows; the field already holds a typed one
				if (!mSearch.getText().toString().equals(getApp().mPhoneDataControl.GetSearchQuery()))
				{
					showSearchQuery();
				}
			}
		});
	}
}
