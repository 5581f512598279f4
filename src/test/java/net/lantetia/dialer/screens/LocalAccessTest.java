/*
 * Tests local access from a contact. Telephony is set up as a GSM phone with matching SIM and
 * network operators. The first request opens LocalAccessActivity to take one's own number, and
 * Done starts a call intent to an access number. A second request, for a two-digit number, must
 * end in the invalid-number toast.
 */
package net.lantetia.dialer.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;

import net.lantetia.dialer.LocalAccessActivity;
import net.lantetia.dialer.MainTabActivity;
import net.lantetia.dialer.R;
import net.lantetia.dialer.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 9: local access from a contact: the wizard, the dialled access number, an error. */
@RunWith(RobolectricTestRunner.class)
@Config(application = hostfix.HostApplication.class)
public class LocalAccessTest
{
	@Test
	public void wizardThenAccessNumberIsDialledThenError()
	{
		TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		// The SIM and network operator codes are the same, so the wizard must show one country for
		// both SIM and call.
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(phone).setSimOperator("20408");
		shadowOf(phone).setNetworkOperator("20408");
		// The contacts are an international number and the short number 12, used for the error
		// case.
		Ui.contacts("Ann", "+442071234567", "Short", "12");
		MainTabActivity main = Ui.signedIn();

		Ui.contact(main, "+442071234567");
		Ui.quickAction(Ui.string(R.string.QuickContactAction_ButtonTextLocalAccess));
		LocalAccessActivity wizard = (LocalAccessActivity) Ui.top(main, "Contacts");
		assertEquals("Netherlands", Ui.text(wizard, R.id.LocalAccessTextViewSimCountry));
		assertEquals("Netherlands", Ui.text(wizard, R.id.LocalAccessTextViewCallCountry));
		Ui.type(wizard, R.id.LocalAccessEditTextOwnNumber, "+31612345678");
		Ui.click(wizard, R.id.LocalAccessButtonDone);
		Ui.idle();

		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// Only the start of the dialled access number is checked; the message shows the full data
		// string on failure.
		assertTrue(call.getDataString(), call.getDataString().startsWith("tel:+3120"));

		// the wizard is done: the next request goes straight to the engine
		Ui.contact(main, "12");
		Ui.quickAction(Ui.string(R.string.QuickContactAction_ButtonTextLocalAccess));
		// The refusal of the two-digit number must show as the latest toast, with no wizard opened
		// this time.
		assertEquals(Ui.string(R.string.AppCommunicationControl_LocalAccessMessageInvalidNumber), ShadowToast.getTextOfLatestToast());
	}
}
