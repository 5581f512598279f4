/*
 * Places an outgoing call through AppCommunicationControl.StartCall, with the Engine stub as the
 * far end. A receiver collects each call state broadcast in order. The test checks the audio mode
 * during and after the call, and the single call log row written at the end. Login must finish
 * first, and the activity passed to StartCall is the one shown inside CallTabGroupActivity's local
 * activity manager.
 */
package shared.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.provider.CallLog;

import enginestub.Engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lantetia.dialer.CallTabGroupActivity;
import net.lantetia.dialer.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import shared.MobileVoip.CommunicationControl.ECallState;

/** Job 3 through AppCommunicationControl.StartCall: Dialing to Connected with audio, the remote hang-up, the call log. */
@RunWith(RobolectricTestRunner.class)
@Config(application = hostfix.HostApplication.class)
public class AppCommunicationControlTest
{
	@Test
	public void callConnectsWithAudioEndsAndIsLogged()
	{
		MobileApplication app = MobileApplication.instance;
		final List<ECallState> states = new ArrayList<ECallState>();
		// The receiver is registered on the application context; a broadcast without the value
		// extra would be parsed from -1.
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				states.add(ECallState.parse(intent.getIntExtra("net.lantetia.dialer.Value.CURRENT_CALLSTATE", -1)));
			}
		}, new IntentFilter("net.lantetia.dialer.BroadCastId.CURRENT_CALLSTATE"));
		Ui.started();
		// Idling afterwards lets the login finish before any call is placed.
		app.mUserControl.SIPUserLogin("alice", "secret", "", "sip.example.net", "", 5060);
		Ui.idle();
		// the call screen opens in the Call tab's group, from the activity that places the call
		MobileApplicationActivity dialer = (MobileApplicationActivity) Robolectric.buildActivity(CallTabGroupActivity.class).setup().get()
				.getLocalActivityManager().getCurrentActivity();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

		// with no caller id the first request only asks for one; "Later" places the call again
		app.mCommunicationControl.StartCall("0201234567", dialer);
		// After the first request the Engine stub must have received no StartCall at all.
		assertFalse(Engine.received().toString().contains("StartCall("));
		app.mCommunicationControl.StartCall("0201234567", dialer);
		// Advancing past Engine.CONNECTED_MS, with 100 ms to spare, makes the stub's connect event
		// due.
		Ui.idleFor(Engine.CONNECTED_MS + 100);

		assertEquals(ECallState.Connected, app.mCommunicationControl.GetCallState());
		// While the call is connected, audio is in communication mode.
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

		Engine.remoteHangUp(0);
		Ui.idle();

		// The exact list shows each state was broadcast once, in this order, with none skipped or
		// repeated.
		assertEquals(Arrays.asList(ECallState.Dialing, ECallState.Ringing, ECallState.Connected, ECallState.Ended), states);
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		// Robolectric's content resolver records each insert, so exactly one call log row must
		// have been written.
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
		assertEquals(1, inserts.size());
		assertEquals(CallLog.Calls.CONTENT_URI, inserts.get(0).getUri());
		ContentValues entry = inserts.get(0).getContentValues();
		assertEquals("0201234567", entry.getAsString(CallLog.Calls.NUMBER));
		assertEquals(Integer.valueOf(CallLog.Calls.OUTGOING_TYPE), entry.getAsInteger(CallLog.Calls.TYPE));
		// The cached number label is expected to equal the R.string.hello resource.
		assertEquals(app.getString(net.lantetia.dialer.R.string.hello), entry.getAsString(CallLog.Calls.CACHED_NUMBER_LABEL));
	}
}
