package shared.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import enginestub.Engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lantetia.dialer.R;
import net.lantetia.dialer.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import shared.MobileVoip.VCCBControl.EVCCBState;

/** Job 1 through the application object: Start starts the engine once and broadcasts Starting, Started. */
@RunWith(RobolectricTestRunner.class)
@Config(application = hostfix.HostApplication.class)
public class MobileApplicationTest
{
	@Test
	public void startBroadcastsStartingThenStartedAndInitsEngineOnce()
	{
		MobileApplication app = MobileApplication.instance;
		final List<EVCCBState> states = new ArrayList<EVCCBState>();
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				states.add(EVCCBState.parse(intent.getIntExtra(VCCBControl.VALUE_CURRENT_VCCB_STATE, -1)));
			}
		}, new IntentFilter(VCCBControl.BROADCASTID_VCCB_STATE));

		app.Start();
		Ui.idle();
		// The first start has already been idled through, so this call tests Start on an app that
		// is already started.
		app.Start();
		Ui.idle();

		// The comparison is against an exact list, so a second Starting or Started broadcast would
		// fail it.
		assertEquals(Arrays.asList(EVCCBState.Starting, EVCCBState.Started), states);
		assertEquals(EVCCBState.Started, app.mVCCBControl.GetVCCBState());
		assertTrue(app.IsStarted());
		int inits = 0;
		for (String request : Engine.received())
			if (request.startsWith("ApplicationInfo("))
			{
				inits++;
				assertTrue(request, request.endsWith(", " + app.getString(R.string.hello) + ")"));
			}
		assertEquals(1, inits);
	}
}
