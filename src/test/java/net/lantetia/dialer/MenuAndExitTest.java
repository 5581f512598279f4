/*
 * Checks the tab activity's options menu and its exit path. Settings switches to tab 2 with the
 * phone numbers screen on top. Exit from the menu and back at a tab's root both ask through a
 * confirm dialog: its positive button stops the VCCB control and finishes the activity, and its
 * negative one leaves both running.
 */
package net.lantetia.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.VCCBControl.EVCCBState;

/** Job 13: the options menu's Settings and Exit, and back at a tab's root. */
@RunWith(RobolectricTestRunner.class)
public class MenuAndExitTest
{
	@Test
	public void menuOpensSettingsAndExitStopsTheApp()
	{
		MainTabActivity main = Ui.signedIn();
		MobileApplication app = (MobileApplication) main.getApplication();

		// The cast picks the Activity shadow, which provides clickMenuItem.
		shadowOf((Activity) main).clickMenuItem(R.id.menu_settings);
		Ui.idle();
		assertEquals(2, main.getTabHost().getCurrentTab());
		assertTrue(Ui.top(main, "Settings") instanceof PhoneNumbersActivity);

		shadowOf((Activity) main).clickMenuItem(R.id.menu_exit);
		Ui.idle();
		AlertDialog dialog = Ui.dialog();
		// The dialog is identified by its title from the app's string resources.
		assertEquals(main.getString(R.string.AppUserControl_RequestExitDialogTitle), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.idle();

		assertEquals(EVCCBState.Stopped, app.mVCCBControl.GetVCCBState());
		assertTrue(main.isFinishing());
	}

	@Test
	public void backAtTabRootAsksToExit()
	{
		MainTabActivity main = Ui.signedIn();
		MobileApplication app = (MobileApplication) main.getApplication();

		Activity group = main.getLocalActivityManager().getActivity("Call");
		group.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		group.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Ui.idle();

		// The exit message is a format string filled with the app name from R.string.hello.
		assertEquals(String.format(main.getString(R.string.AppUserControl_RequestExitDialogMessage), main.getString(R.string.hello)), Ui.dialogMessage());
		Ui.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Ui.idle();

		// After cancelling, the VCCB control is still started and the dialer is still on top of
		// the Call tab.
		assertEquals(EVCCBState.Started, app.mVCCBControl.GetVCCBState());
		assertFalse(main.isFinishing());
		assertTrue(Ui.top(main, "Call") instanceof DialerActivity);
	}
}
