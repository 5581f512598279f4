/*
 * Hosts the shared TestConnection screen: onCreate builds it, onResume loads the stored settings
 * into it, and onStop writes any changes back.
 */
package net.lantetia.dialer;

import android.os.Bundle;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationActivity;

public class TestConnectionActivity extends MobileApplicationActivity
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
    public void onStop()
    {
        super.onStop();
        TestConnection.instance.saveCurrentStates();
    }

	/**
	 * No broadcasts and no visible state are handled here, because the screen's state is kept in
	 * Connections and the communication control.
	 */
	@Override
	protected void onSetupReceivers(BroadcastSubscription Subscription) {
	}

    @Override
    protected void saveVisibleState(Bundle bundle) {
    }

    @Override
    protected void restoreVisibleState(Bundle bundle) {
    }

}
