package net.lantetia.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: the Contacts tab lists the phone's contacts, searchable; a tap opens the quick actions. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest
{
	private static String name(ListView list, int position)
	{
		return ((Map<?, ?>) list.getAdapter().getItem(position)).get("name").toString();
	}

	@Test
	public void contactsAreListedSearchedAndCalledFromTheQuickActions() throws InterruptedException
	{
		Ui.contacts("Ann Smith", "0201234567", "Bert Jones", "0612345678");
		MainTabActivity main = Ui.signedIn();

		main.getTabWidget().getChildTabViewAt(1).performClick();
		Ui.idle();
		Activity contacts = Ui.top(main, "Contacts");
		ListView list = (ListView) contacts.findViewById(R.id.ContactsList);
		assertEquals(3, list.getAdapter().getCount()); // the banner row and two contacts
		assertEquals("Ann Smith", name(list, 1));
		assertEquals("Bert Jones", name(list, 2));

		Ui.type(contacts, R.id.ContactsSearch, "bert");
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Bert Jones", name(list, 1));

		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(1);
		PopupWindow quickActions = shadowOf(main.getApplication()).getLatestPopupWindow();
		assertTrue(quickActions.isShowing());
		ViewGroup items = (ViewGroup) quickActions.getContentView();
		assertEquals(contacts.getString(R.string.QuickContactAction_ButtonTextVoipCall), ((TextView) items.getChildAt(0)).getText().toString());
		assertEquals(4, items.getChildCount()); // call, call back, local access, text message

		items.getChildAt(0).performClick();
		Ui.idle();
		Ui.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Ui.idle();

		assertTrue(!quickActions.isShowing());
		Activity call = Ui.top(main, "Contacts");
		assertTrue(call instanceof CallActivity);
		// the dialled number shows until the contact lookup (on its own thread) puts the name in its place
		Ui.waitUntil(() -> "Bert Jones".equals(Ui.text(call, R.id.textviewPhonenumber)));
		assertEquals("Bert Jones", Ui.text(call, R.id.textviewPhonenumber));
	}
}
