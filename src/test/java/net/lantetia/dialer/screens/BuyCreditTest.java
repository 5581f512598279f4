package net.lantetia.dialer.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import net.lantetia.dialer.MainTabActivity;
import net.lantetia.dialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import shared.MobileVoip.AppUserControl;
import shared.MobileVoip.MobileApplication;

/** Job 11: the title bar's credit starts buying credit; unpaid billing leaves the website; the dialog opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = hostfix.HostApplication.class)
public class BuyCreditTest
{
	@Test
	public void creditOpensPurchaseThenWebsite()
	{
		MainTabActivity main = Ui.signedIn();
		AppUserControl user = ((MobileApplication) main.getApplication()).mUserControl;

		Ui.click(main, R.id.TitleBarExtraText);
		assertEquals("Settings", main.getTabHost().getCurrentTabTag());
		assertTrue(user.GetBuyCredit().ShouldOpenWebsite());

		user.ShowBuyCreditDialog();
		Ui.idle();
		assertEquals(Ui.string(R.string.AppUserControl_ShowBuyCreditDialogMessage), Ui.dialogMessage());
		Ui.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.idle();
		Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertTrue(web.getDataString(), web.getDataString().startsWith("https://my.example.net/autologin?user=alice"));
	}
}
