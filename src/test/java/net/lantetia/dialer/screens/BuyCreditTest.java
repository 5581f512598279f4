/*
 * Follows a credit purchase from the title bar. A click on the credit text switches to Settings
 * and opens a list dialog of the engine's two products. Picking one ends in the user-canceled
 * billing toast and a dialog offering the website. That dialog's positive button starts a view
 * intent.
 */
package net.lantetia.dialer.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import net.lantetia.dialer.MainTabActivity;
import net.lantetia.dialer.R;
import net.lantetia.dialer.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 11: the title bar's credit lists the engine's products; the purchase comes back unpaid; the dialog opens the website. */
@RunWith(RobolectricTestRunner.class)
@Config(application = hostfix.HostApplication.class)
public class BuyCreditTest
{
	@Test
	public void creditListsProductsThenUnpaidThenWebsite()
	{
		MainTabActivity main = Ui.signedIn();

		Ui.click(main, R.id.TitleBarExtraText);
		Ui.idle();
		assertEquals("Settings", main.getTabHost().getCurrentTabTag());
		ListView products = (ListView) Ui.dialog().findViewById(R.id.CustomDialog_Listview);
		assertEquals(2, products.getCount());
		assertEquals("€5.00", products.getItemAtPosition(0));
		assertEquals("€10.00", products.getItemAtPosition(1));

		// This clicks position 1, the €10.00 product, with no row view, passing id 1.
		products.performItemClick(null, 1, 1);
		Ui.idle();
		assertEquals(Ui.string(R.string.AppBillingControl_RESULT_USER_CANCELED), ShadowToast.getTextOfLatestToast());
		assertEquals(Ui.string(R.string.AppUserControl_ShowBuyCreditDialogMessage), Ui.dialogMessage());

		// The latest alert dialog is now the buy-credit message, so its positive button is the one
		// pressed.
		Ui.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.idle();
		Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// Only the prefix up to the user name is checked; the rest of the link is not compared.
		assertTrue(web.getDataString(), web.getDataString().startsWith("https://my.example.net/autologin?user=alice"));
	}
}
