/*
 * Drives the tab activity's login form against the stub engine. A good sign-in hides the form and
 * shows the tab host with every tab enabled, and the title bar icon signs out back to the form. A
 * second test signs in, signs out, exits and launches again to see the stored account fill the
 * form. A refused account leaves the form up with an error dialog.
 */
package net.lantetia.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TabWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: signing in and out through the login form, and a refused sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest
{
	@Test
	public void signInShowsTabsAndBalanceThenSignOutShowsForm()
	{
		MainTabActivity main = Ui.launch().get();

		Ui.signIn(main, "alice", "secret");

		assertFalse(Ui.shown(main, R.id.LoginForm));
		assertEquals(View.VISIBLE, main.getTabHost().getVisibility());
		TabWidget tabs = main.getTabWidget();
		// Every tab must be enabled once signed in.
		for (int i = 0; i < tabs.getTabCount(); i++)
			assertTrue(tabs.getChildTabViewAt(i).isEnabled());
		assertTrue(Ui.text(main, R.id.TitleBarExtraText).contains("10"));

		// The title bar's main icon signs out; the username stays in the form afterwards.
		Ui.click(main, R.id.TitleBarMainIcon);
		Ui.idle();

		assertTrue(Ui.shown(main, R.id.LoginForm));
		assertEquals(View.GONE, main.getTabHost().getVisibility());
		assertEquals("alice", Ui.text(main, R.id.LoginUsername));
	}

	@Test
	public void afterARestartTheFormHoldsTheStoredAccountAndSignsInWithIt()
	{
		MainTabActivity main = Ui.signedIn();
		Ui.click(main, R.id.TitleBarMainIcon);
		Ui.idle();
		// Exit is confirmed, so the next launch is a fresh activity that has to fill the form from
		// what was stored.
		shadowOf((Activity) main).clickMenuItem(R.id.menu_exit);
		Ui.idle();
		Ui.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.idle();

		main = Ui.launch().get();

		assertEquals("alice", Ui.text(main, R.id.LoginUsername));
		// The password field shows five spaces in place of the stored password.
		assertEquals("     ", Ui.text(main, R.id.LoginPassword));
		assertEquals("sip.example.net", Ui.text(main, R.id.LoginSipServer));
		assertEquals("5060", Ui.text(main, R.id.LoginPort));
		Ui.type(main, R.id.LoginProvider, "typed");
		// UIStateChanged is called directly so that a state report arrives while the provider
		// field holds typed text.
		main.UIStateChanged();
		assertEquals("typed", Ui.text(main, R.id.LoginProvider)); // a state report keeps what the user types

		// Sign-in goes ahead with the stored account and no password typed.
		Ui.click(main, R.id.LoginButton);
		Ui.idle();
		assertFalse(Ui.shown(main, R.id.LoginForm));
	}

	@Test
	public void refusedSignInStaysOnFormWithMessage()
	{
		MainTabActivity main = Ui.launch().get();

		// The stub refuses an empty password for this user; the login button stays enabled so the
		// user can try again.
		Ui.signIn(main, "bob", "");

		assertTrue(Ui.shown(main, R.id.LoginForm));
		assertTrue(main.findViewById(R.id.LoginButton).isEnabled());
		assertTrue(Ui.dialog().isShowing());
		assertEquals("The given username or password was incorrect", Ui.dialogMessage());
	}
}
