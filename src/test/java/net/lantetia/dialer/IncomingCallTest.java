/*
 * Checks how the app answers sessions offered by the stub engine. Engine.incomingSession returns
 * the session reference, and the tests find AcceptSession, RejectSession or EndSession calls
 * carrying that reference in Engine.received() to see what the app sent back. Along the way they
 * check the call screen, audio mode, call log and current tab. A session that arrives while the
 * app's own call or a phone call is in progress must be ended as busy.
 */
package net.lantetia.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import enginestub.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shared.MobileVoip.CommunicationControl;
import shared.MobileVoip.MobileApplication;

/** Job 4: an incoming session rings the call screen; answer and hang up, reject, and busy. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest
{
	@Test
	public void incomingSessionRingsIsAnsweredHungUpAndNextRejected()
	{
		MainTabActivity main = Ui.signedIn();
		AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);

		// The name passed to the engine appears in the ringing text; the number is shown exactly
		// as given, plus included.
		int ref = Engine.incomingSession("+31612345678", "Bob");
		Ui.idle();
		Activity call = Ui.top(main, "Call");
		assertTrue(call instanceof CallActivity);
		assertEquals("+31612345678", Ui.text(call, R.id.textviewPhonenumber));
		assertEquals("Incoming call from Bob", Ui.text(call, R.id.textviewCallingState));
		assertTrue(Ui.shown(call, R.id.imagebuttonanswer));

		Ui.click(call, R.id.imagebuttonanswer);
		Ui.idle();
		// Answering sends AcceptSession with the reference and an empty second argument, shows
		// Connected, hides the answer button and puts the audio in communication mode.
		assertTrue(Engine.received().contains("AcceptSession(" + ref + ", )"));
		assertEquals("Connected", Ui.text(call, R.id.textviewCallingState));
		assertFalse(Ui.shown(call, R.id.imagebuttonanswer));
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

		Ui.click(call, R.id.imagebuttondisconnect);
		Ui.idle();
		// Ending an answered call sends EndSession, returns the Call tab to the dialer, sets
		// normal audio mode and logs the number as an incoming call.
		assertTrue(Engine.received().contains("EndSession(" + ref + ", )"));
		assertTrue(Ui.top(main, "Call") instanceof DialerActivity);
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		assertTrue(Ui.logged(main, "+31612345678", CallLog.Calls.INCOMING_TYPE));

		// An empty caller name is shown as Anonymous.
		int second = Engine.incomingSession("+31687654321", "");
		Ui.idle();
		call = Ui.top(main, "Call");
		assertEquals("Incoming call from Anonymous", Ui.text(call, R.id.textviewCallingState));
		// The same hang-up button pressed on a call not yet answered sends RejectSession instead
		// of EndSession.
		Ui.click(call, R.id.imagebuttondisconnect);
		Ui.idle();
		assertTrue(Engine.received().contains("RejectSession(" + second + ", )"));
		assertTrue(Ui.top(main, "Call") instanceof DialerActivity);
	}

	@Test
	public void ringingScreenBringsTheCallTabForward()
	{
		MainTabActivity main = Ui.signedIn();
		// Contacts is made the current tab first, so the ringing call has to switch the current
		// tab to Call.
		Ui.tab(main, "Contacts");

		Engine.incomingSession("+31612345678", "Bob");
		Ui.idle();
		assertEquals("Call", main.getTabHost().getCurrentTabTag());
		assertTrue(Ui.shown(Ui.top(main, "Call"), R.id.imagebuttonanswer));
	}

	@Test
	public void sessionDuringACallIsEndedAsBusyAndTheCallGoesOn()
	{
		MainTabActivity main = Ui.signedIn();
		MobileApplication app = (MobileApplication) main.getApplication();
		Ui.call(main, "0201234567");
		// Idles a further 1000 ms past CONNECTED_MS, so the first call is connected before the
		// second session arrives.
		Ui.idleFor(Engine.CONNECTED_MS + 1000);

		int ref = Engine.incomingSession("+31612345678", "Bob");
		Ui.idle();
		// The new session is ended with callResultBusy and the text Busy, while the first call's
		// number and Connected state stay on screen.
		assertTrue(Engine.received().contains("EndSession(" + ref + ", callResultBusy, Busy)"));
		Activity call = Ui.top(main, "Call");
		assertEquals("0201234567", Ui.text(call, R.id.textviewPhonenumber));
		assertEquals("Connected", Ui.text(call, R.id.textviewCallingState));
		assertEquals(CommunicationControl.ECallState.Connected, app.mCommunicationControl.GetCallState());
	}

	@Test
	public void sessionWhileOnAPhoneCallIsRejectedAsBusy()
	{
		MainTabActivity main = Ui.signedIn();
		TelephonyManager telephony = (TelephonyManager) main.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		// The shadow telephony manager reports a phone call off-hook, so the app has to answer
		// busy even though it has no call of its own.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);

		int ref = Engine.incomingSession("+31612345678", "Bob");
		Ui.idle();
		assertTrue(Engine.received().contains("EndSession(" + ref + ", callResultBusy, Busy)"));
		assertTrue(Ui.top(main, "Call") instanceof DialerActivity);
	}
}
