/*
 * Runs a call back from a contact after verifying one's own number. idleFor then advances the main
 * looper's clock, and the test watches the Phone2Phone screen go from Calling to Connected, show
 * each leg's charge and the B leg's time, and show the end cause after Engine.remoteHangUp.
 */
package net.lantetia.dialer.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import enginestub.Engine;

import net.lantetia.dialer.MainTabActivity;
import net.lantetia.dialer.Phone2PhoneActivity;
import net.lantetia.dialer.R;
import net.lantetia.dialer.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 8: call back from a contact: one's own number chosen, both legs, connected time, charge, end cause. */
@RunWith(RobolectricTestRunner.class)
@Config(application = hostfix.HostApplication.class)
public class CallBackTest
{
	@Test
	public void callBackShowsBothLegsAndEndCause()
	{
		Ui.contacts("Bob", "0201234567");
		MainTabActivity main = Ui.signedIn();
		Ui.verified(main, "+31612345678");
		Ui.contact(main, "0201234567");
		Ui.quickAction(Ui.string(R.string.QuickContactAction_ButtonTextCallBack));
		// With no caller id set, the app asks for a number in a list dialog. Item 0 is taken as
		// the number just verified, which the A leg below shows.
		assertEquals(Ui.string(R.string.AppCommunicationControl_StartCallBackNoCallerIdAction), shadowOf(Ui.dialog()).getTitle().toString());
		shadowOf(Ui.dialog()).clickOnItem(0);
		Ui.idle();

		Phone2PhoneActivity p2p = (Phone2PhoneActivity) Ui.top(main, "Contacts");
		assertEquals("+31612345678", Ui.text(p2p, R.id.Phone2PhoneTextViewANr));
		assertEquals("0201234567", Ui.text(p2p, R.id.Phone2PhoneTextViewBNr));
		assertEquals("Calling", Ui.text(p2p, R.id.Phone2PhoneTextViewAState));

		// Two seconds of looper time must be enough for both legs to report Connected.
		Ui.idleFor(2000);
		assertEquals("Connected", Ui.text(p2p, R.id.Phone2PhoneTextViewAState));
		assertEquals("Connected", Ui.text(p2p, R.id.Phone2PhoneTextViewBState));
		assertEquals("Setup \u20ac 0.01, Rate: \u20ac 0.05", Ui.text(p2p, R.id.Phone2PhoneTextViewACharge));
		assertEquals("Setup \u20ac 0.01, Rate: \u20ac 0.02", Ui.text(p2p, R.id.Phone2PhoneTextViewBCharge));
		// After 5.5 more seconds, the B time reads 0:00:05, in whole seconds as h:mm:ss.
		Ui.idleFor(5500);
		assertEquals("0:00:05", Ui.text(p2p, R.id.Phone2PhoneTextViewBTime));

		// The hang-up comes from the engine's side. One looper pass is enough to show the end
		// cause.
		Engine.remoteHangUp(0);
		Ui.idle();
		assertEquals("Call ended: Normal", Ui.text(p2p, R.id.Phone2PhoneTextViewEndCause));
	}
}
