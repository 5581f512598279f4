package net.lantetia.dialer;

import android.content.Intent;
import android.os.Bundle;

import shared.MobileVoip.TabGroupActivity;

/**
 * Content of the Contacts tab: a group whose root child is ContactsActivity.
 */
public class ContactsTabGroupActivity extends TabGroupActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startChildActivity("ContactsActivity", new Intent(this, ContactsActivity.class));
	}
}
