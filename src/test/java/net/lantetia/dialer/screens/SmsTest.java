/*
 * Drives the SMS conversation screen end to end under Robolectric through the Ui helper. A
 * contact's quick action opens the screen, and typing updates the character counter. Sending goes
 * to the Engine stub. A later smsto: intent, delivered to the same running MainTabActivity, opens
 * the screen again with its body prefilled. The result helper reads a message row's status from
 * the list adapter.
 */
package net.lantetia.dialer.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import enginestub.Engine;

import net.lantetia.dialer.HistoryDetailsSmsActivity;
import net.lantetia.dialer.MainTabActivity;
import net.lantetia.dialer.R;
import net.lantetia.dialer.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 6: the SMS screen from a contact and from an sms: intent; count, sent and failed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = hostfix.HostApplication.class)
public class SmsTest
{
	@Test
	public void sendFromContactThenFailFromIntent()
	{
		Ui.contacts("Bob", "+31201234567");
		ActivityController<MainTabActivity> controller = Ui.launch();
		MainTabActivity main = Ui.signedIn(controller);
		Ui.contact(main, "+31201234567");
		Ui.quickAction(Ui.string(R.string.QuickContactAction_ButtonTextTextMessage));

		HistoryDetailsSmsActivity sms = (HistoryDetailsSmsActivity) Ui.top(main, "Contacts");
		assertEquals("Bob", Ui.text(sms, R.id.HistoryDetailsSmsTextViewName));
		Ui.type(sms, R.id.HistoryDetailsSmsEditTextMessage, "Hello");
		// "Hello" is 5 characters, so the counter shows 5 of a 160 limit in one SMS.
		assertEquals("5/160 (1 SMS)", Ui.text(sms, R.id.HistoryDetailsSmsTextViewCount));
		// A new char[200] holds 200 NUL characters, and replacing them with 'x' gives a
		// 200-character message.
		Ui.type(sms, R.id.HistoryDetailsSmsEditTextMessage, new String(new char[200]).replace('\0', 'x'));
		// At 200 characters the counter shows a 306 limit and 2 SMS.
		assertEquals("200/306 (2 SMS)", Ui.text(sms, R.id.HistoryDetailsSmsTextViewCount));
		// Typing "Hello" again makes it the body sent below, which is the text matched in the
		// Engine's received call.
		Ui.type(sms, R.id.HistoryDetailsSmsEditTextMessage, "Hello");

		// no caller id: the first send only warns
		Ui.click(sms, R.id.HistoryDetailsSmsButtonSend);
		Ui.idle();
		assertEquals(Ui.string(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForSMS), Ui.dialogMessage());
		// The second click, after the warning, sends the message.
		Ui.click(sms, R.id.HistoryDetailsSmsButtonSend);
		Ui.idle();
		assertTrue(Engine.received().contains("SendSms(+31201234567, Hello)"));
		// A successful send empties the message field.
		assertEquals("", Ui.text(sms, R.id.HistoryDetailsSmsEditTextMessage));
		assertEquals("Sent", result(sms, 0));

		// newIntent hands the intent to the already running main activity; "smsto:12" gives the
		// recipient and the sms_body extra prefills the text.
		controller.newIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:12")).putExtra("sms_body", "Hi"));
		Ui.idle();
		// This time the screen is expected on top of the Call tab rather than Contacts.
		sms = (HistoryDetailsSmsActivity) Ui.top(main, "Call");
		assertEquals("Hi", Ui.text(sms, R.id.HistoryDetailsSmsEditTextMessage));
		Ui.click(sms, R.id.HistoryDetailsSmsButtonSend);
		Ui.idle();
		assertEquals("Failed", result(sms, 0));
	}

	/** The result shown under message pos. */
	private static String result(HistoryDetailsSmsActivity sms, int pos)
	{
		ListView list = (ListView) sms.findViewById(R.id.HistoryDetailsSmsListViewMessages);
		// Passing null as the convert view makes the adapter build a fresh row for the position.
		String text = ((TextView) list.getAdapter().getView(pos, null, list).findViewById(android.R.id.text2)).getText().toString();
		// The status follows the last double space, so a text2 reading "x  Sent" gives "Sent".
		return text.substring(text.lastIndexOf("  ") + 2);
	}
}
