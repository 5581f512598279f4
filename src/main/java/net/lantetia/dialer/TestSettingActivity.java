/*
 * Hosts the shared TestConnection screen in a plain Activity, loading the settings on resume and
 * saving them on pause rather than on stop.
 */
package net.lantetia.dialer;

import android.app.Activity;
import android.os.Bundle;

public class TestSettingActivity extends Activity
{
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		TestConnection.instance.onCreate(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		TestConnection.instance.loadCurrentStates();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		TestConnection.instance.saveCurrentStates();
	}
}
