package net.lantetia.dialer;

import android.content.Intent;
import android.os.Bundle;

import shared.MobileVoip.TabGroupActivity;

/**
 * Content of the Call tab: a group whose root child is DialerActivity.
 */
public class CallTabGroupActivity extends TabGroupActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startChildActivity("DialerActivity", new Intent(this, DialerActivity.class));
	}
}
