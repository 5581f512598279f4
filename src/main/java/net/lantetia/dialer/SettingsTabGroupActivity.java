package net.lantetia.dialer;

import android.content.Intent;
import android.os.Bundle;

import shared.MobileVoip.TabGroupActivity;

/**
 * Content of the Settings tab: a group whose root child is PhoneNumbersActivity.
 */
public class SettingsTabGroupActivity extends TabGroupActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startChildActivity("PhoneNumbersActivity", new Intent(this, PhoneNumbersActivity.class));
	}
}
