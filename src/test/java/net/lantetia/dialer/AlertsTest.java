/*
 * Drives the application's user-control object directly to check three kinds of notice over the
 * launched tab activity: a plain alert with one button, a list dialog built from an adapter, and a
 * toast asked to last longer than one showing. Each step calls the control, idles, then reads the
 * shown dialog or toast through Robolectric shadows. The listeners write into one shared array so
 * the test can see which callback fired and with what value.
 */
package net.lantetia.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import shared.MobileVoip.AppUserControl;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.UserControl;

/** Job 14: the app's alert dialogs (plain and list) and repeated toasts over the tab activity. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest
{
	@Test
	public void alertListDialogAndRepeatedToastShow()
	{
		// The activity is only launched, not signed in; the control is taken straight from the
		// application object, so no screen has to be reached first.
		MainTabActivity main = Ui.launch().get();
		AppUserControl userControl = ((MobileApplication) main.getApplication()).mUserControl;

		// Slot 0 receives the alert button's which value and slot 1 the picked list position; both
		// start at -1. The array lets the anonymous listeners write to a final local.
		final int[] clicked = { -1, -1 };
		// The single button given here is expected in the positive slot of the alert; null is
		// passed as the last argument.
		userControl.ShowAlertDialog("Notice", "Your credit is low", new UserControl.Alert.Button("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				clicked[0] = which;
			}
		}), null);
		Ui.idle();
		AlertDialog alert = Ui.dialog();
		assertEquals("Notice", shadowOf(alert).getTitle().toString());
		assertEquals("Your credit is low", Ui.dialogMessage());
		// The click must reach the listener with which equal to BUTTON_POSITIVE.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(DialogInterface.BUTTON_POSITIVE, clicked[0]);

		// The list dialog is read as the latest plain Dialog, not through Ui.dialog, and its title
		// and list are found by ids in its custom layout.
		userControl.ShowListViewDialog("Pick a number", new ArrayAdapter<String>(main, android.R.layout.simple_list_item_1,
				new String[] { "0201234567", "0612345678" }), new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				clicked[1] = position;
			}
		});
		Ui.idle();
		Dialog list = ShadowDialog.getLatestDialog();
		assertEquals("Pick a number", ((TextView) list.findViewById(R.id.CustomDialog_Title)).getText().toString());
		ListView items = (ListView) list.findViewById(R.id.CustomDialog_Listview);
		// A shadow ListView has no item views until populateItems runs; performItemClick(1) then
		// picks the second number.
		shadowOf(items).populateItems();
		shadowOf(items).performItemClick(1);
		assertEquals(1, clicked[1]);
		// Picking an item must also dismiss the list dialog.
		assertFalse(list.isShowing());

		// The toast is asked to stay 5000 ms; after another 3000 ms of idle time at least three
		// more toasts must have been shown, so the control keeps showing it again while that time
		// runs.
		userControl.PopupToast("Calling is free tonight", 5000);
		Ui.idle();
		assertEquals("Calling is free tonight", ShadowToast.getTextOfLatestToast());
		int shown = ShadowToast.shownToastCount();
		Ui.idleFor(3000);
		assertTrue(ShadowToast.shownToastCount() >= shown + 3);
	}
}
