/*
 * Sends outside intents to the running tab activity through the controller's newIntent and checks
 * where each one lands. The call button and tel: numbers go to the Call tab, smsto: opens the SMS
 * screen inside the Call tab, and search queries fill the Contacts tab's search field. Each test
 * signs in on the same controller it later sends intents to, so the intents reach that signed-in
 * activity.
 */
package net.lantetia.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 5: tel:, sms: and search intents from other apps reach the dialer, the SMS screen and the contacts search. */
@RunWith(RobolectricTestRunner.class)
public class IntentsTest
{
	@Test
	public void telIntentCallsTheNumberWithItsPlusAndCallButtonShowsTheDialer()
	{
		ActivityController<MainTabActivity> controller = Ui.launch();
		MainTabActivity main = Ui.signedIn(controller);

		// Another tab is made current first, so landing on tab 0 shows that the call-button intent
		// took effect.
		main.getTabWidget().getChildTabViewAt(1).performClick();
		controller.newIntent(new Intent(Intent.ACTION_CALL_BUTTON));
		Ui.idle();
		assertEquals(0, main.getTabHost().getCurrentTab());

		main.getTabWidget().getChildTabViewAt(2).performClick();
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+31205550188")));
		Ui.idle();
		// A dialog comes up before the call goes out; its negative button lets the call go on to
		// the call screen.
		Ui.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Ui.idle();

		assertEquals(0, main.getTabHost().getCurrentTab());
		Activity call = Ui.top(main, "Call");
		assertTrue(call instanceof CallActivity);
		assertEquals("+31205550188", Ui.text(call, R.id.textviewPhonenumber)); // the + kept
	}

	@Test
	public void smsIntentOpensTheSmsScreenWithTheText()
	{
		ActivityController<MainTabActivity> controller = Ui.launch();
		Ui.signedIn(controller);

		// The number is taken from the smsto: URI and the message from the sms_body extra.
		controller.newIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+31612345678")).putExtra("sms_body", "See you at eight"));
		Ui.idle();

		Activity sms = Ui.top(controller.get(), "Call");
		assertTrue(sms instanceof HistoryDetailsSmsActivity);
		assertEquals("+31612345678", Ui.text(sms, R.id.HistoryDetailsSmsTextViewNumber));
		assertEquals("See you at eight", Ui.text(sms, R.id.HistoryDetailsSmsEditTextMessage));
	}

	@Test
	public void searchIntentShowsTheContactsSearch()
	{
		ActivityController<MainTabActivity> controller = Ui.launch();
		Ui.signedIn(controller);

		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Ann"));
		Ui.idle();

		// Tab 1 is Contacts; the search makes it current and puts the query into its search field.
		assertEquals(1, controller.get().getTabHost().getCurrentTab());
		assertEquals("Ann", Ui.text(Ui.top(controller.get(), "Contacts"), R.id.ContactsSearch));
	}

	@Test
	public void searchWithTheContactsTabShowingFiltersTheList()
	{
		Ui.contacts("Ann Smith", "0201234567", "Dora Lee", "0612345678");
		ActivityController<MainTabActivity> controller = Ui.launch();
		Activity contacts = Ui.tab(Ui.signedIn(controller), "Contacts");

		// Here the Contacts tab is already showing, so the query has to filter the list as well as
		// fill the field.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Dora"));
		Ui.idle();

		assertEquals("Dora", Ui.text(contacts, R.id.ContactsSearch));
		ListView list = (ListView) contacts.findViewById(R.id.ContactsList);
		assertEquals(2, list.getAdapter().getCount()); // the banner row and Dora
	}
}
