/*
 * Covers calls placed from the Call tab against the stub engine, whose RINGING_MS and CONNECTED_MS
 * delays move a call from Dialing to Ringing to Connected as the test idles. The tests check the
 * call screen's texts, DTMF keys reaching the engine, mute and speaker in the media control, the
 * title bar during and after a call, and what hang-up resets. Two error cases are covered: an
 * empty number ends with the invalid number alert, and a dial intent while signed out is refused
 * with a toast.
 */
package net.lantetia.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CallLog;
import android.view.KeyEvent;
import android.view.MotionEvent;

import enginestub.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import shared.MobileVoip.CommunicationControl;
import shared.MobileVoip.MobileApplication;

/** Job 3: a number dialled in the Call tab is called; DTMF, mute, speaker and hang-up; the errors. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest
{
	@Test
	public void dialledCallConnectsTakesKeysAndHangsUp()
	{
		MainTabActivity main = Ui.signedIn();
		MobileApplication app = (MobileApplication) main.getApplication();

		Ui.call(main, "0201234567");
		Ui.idle();

		Activity call = Ui.top(main, "Call");
		assertTrue(call instanceof CallActivity);
		assertEquals("0201234567", Ui.text(call, R.id.textviewPhonenumber));
		assertEquals("Dialing", Ui.text(call, R.id.textviewCallingState));
		Ui.idleFor(Engine.RINGING_MS);
		assertEquals("Ringing", Ui.text(call, R.id.textviewCallingState));
		// Once connected, the duration text must end in an h:mm:ss form and the charge text must
		// be shown.
		Ui.idleFor(Engine.CONNECTED_MS + 1000);
		assertEquals("Connected", Ui.text(call, R.id.textviewCallingState));
		assertTrue(Ui.text(call, R.id.textviewduration).matches(".*\\d:\\d\\d:\\d\\d"));
		assertTrue(Ui.shown(call, R.id.textviewCallingCharge));

		Ui.click(call, R.id.imagebuttondialer);
		long now = SystemClock.uptimeMillis();
		// A touch down alone, with no click, sends the digit, so the engine's record must hold a
		// call ending in ", 5)".
		call.findViewById(R.id.imagebutton5).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(Engine.received().toString().contains(", 5)"));
		Ui.click(call, R.id.imagebuttonstop);

		Ui.click(call, R.id.imagebuttonmicrophone);
		// Mute and speaker are read from the media control's audio settings, not from the buttons'
		// looks.
		assertTrue(app.mMediaControl.GetAudioSettings().bMicrophoneMuted);
		Ui.click(call, R.id.imagebuttonspeaker);
		assertTrue(app.mMediaControl.GetAudioSettings().bSpeakerPhone);

		Ui.click(call, R.id.imagebuttondisconnect);
		Ui.idle();
		assertTrue(Ui.top(main, "Call") instanceof DialerActivity);
		// Hang-up returns the Call tab to the dialer, sets the state to Idle, clears the setup
		// charge to an empty string and unmutes the microphone.
		assertEquals(CommunicationControl.ECallState.Idle, app.mCommunicationControl.GetCallState());
		assertEquals("", app.mCommunicationControl.getCurrentSetupCharge());
		assertFalse(app.mMediaControl.GetAudioSettings().bMicrophoneMuted);
		// The call log is checked only after another 2000 ms of idle time.
		Ui.idleFor(2000);
		assertTrue(Ui.logged(main, "0201234567", CallLog.Calls.OUTGOING_TYPE));
	}

	@Test
	public void backInTheCallKeypadShowsTheCallAgainAndKeepsIt()
	{
		MainTabActivity main = Ui.signedIn();
		MobileApplication app = (MobileApplication) main.getApplication();
		Ui.call(main, "0201234567");
		Ui.idleFor(Engine.CONNECTED_MS);

		Activity call = Ui.top(main, "Call");
		Ui.click(call, R.id.imagebuttondialer);
		assertTrue(call.findViewById(R.id.imagebutton5).requestFocus()); // the key goes from the window to the focused screen
		// Back is sent to the window's decor view, so it travels through the focused keypad key;
		// it must close the keypad and show the call again, with the call still connected.
		main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Ui.idle();

		assertEquals(CommunicationControl.ECallState.Connected, app.mCommunicationControl.GetCallState());
		assertTrue(Ui.shown(call, R.id.linearlayoutcall));
	}

	@Test
	public void callTabAndLoginFormShowTheAppNameAfterTheSettingsTabAndAfterACall()
	{
		MainTabActivity main = Ui.signedIn();
		String appName = main.getString(R.string.hello);

		// Settings is visited first, so the test checks that the title bar returns to the app name
		// when Call is shown again.
		Ui.tab(main, "Settings");
		Ui.tab(main, "Call");
		assertEquals(appName, Ui.text(main, R.id.TitleBarTitleText));

		Ui.call(main, "0201234567");
		Ui.idle();
		// During the call the title bar shows the dialled number; after hang-up it shows the app
		// name again, and the extra text still contains 10, as it does after sign-in.
		assertEquals("0201234567", Ui.text(main, R.id.TitleBarTitleText));
		Ui.click(Ui.top(main, "Call"), R.id.imagebuttondisconnect);
		Ui.idle();
		assertEquals(appName, Ui.text(main, R.id.TitleBarTitleText));
		assertTrue(Ui.text(main, R.id.TitleBarExtraText).contains("10"));

		Ui.tab(main, "Settings");
		((MobileApplication) main.getApplication()).mUserControl.SignOut(); // signed out while another tab shows
		Ui.idle();
		assertEquals(appName, Ui.text(main, R.id.TitleBarTitleText));
	}

	@Test
	public void emptyNumberGivesInvalidNumberAlert() throws InterruptedException
	{
		Ui.contacts("Ann Smith", "0201234567");
		MainTabActivity main = Ui.signedIn();

		Activity dialer = Ui.top(main, "Call");
		// With nothing typed, the call button still brings up the dialog, and its negative button
		// lets the attempt go on.
		Ui.click(dialer, R.id.DialerCall);
		Ui.idle();
		Ui.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		for (int i = 0; i < 10; i++) // the contact lookup runs on its own thread
		{
			Thread.sleep(50);
			Ui.idle();
			// For about 500 ms the number text must stay empty, so the lookup on an empty number
			// never fills in the contact's name.
			assertEquals("", Ui.text(Ui.top(main, "Call"), R.id.textviewPhonenumber));
		}
		Ui.idleFor(Engine.RINGING_MS);

		// After RINGING_MS the attempt ends with the invalid number message, and the dialer is
		// back on top.
		assertEquals(main.getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber), Ui.dialogMessage());
		assertTrue(Ui.top(main, "Call") instanceof DialerActivity);
	}

	@Test
	public void callWhileSignedOutIsRefused()
	{
		ActivityController<MainTabActivity> controller = Ui.launch();

		// ACTION_DIAL before sign-in must show the cancel toast and leave the dialer on top, with
		// no call screen opened.
		controller.newIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0201234567")));
		Ui.idle();

		assertTrue(ShadowToast.showedToast(controller.get().getString(R.string.MobileApplicationTabActivity_OnCancelMessageCall)));
		assertTrue(Ui.top(controller.get(), "Call") instanceof DialerActivity);
	}
}
