package net.lantetia.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
		for (int i = 0; i < tabs.getTabCount(); i++)
			assertTrue(tabs.getChildTabViewAt(i).isEnabled());
		assertTrue(Ui.text(main, R.id.TitleBarExtraText).contains("10"));

		Ui.click(main, R.id.TitleBarMainIcon);
		Ui.idle();

		assertTrue(Ui.shown(main, R.id.LoginForm));
		assertEquals(View.GONE, main.getTabHost().getVisibility());
		assertEquals("alice", Ui.text(main, R.id.LoginUsername));
	}

	@Test
	public void refusedSignInStaysOnFormWithMessage()
	{
		MainTabActivity main = Ui.launch().get();

		Ui.signIn(main, "bob", "");

		assertTrue(Ui.shown(main, R.id.LoginForm));
		assertTrue(main.findViewById(R.id.LoginButton).isEnabled());
		assertTrue(Ui.dialog().isShowing());
		assertEquals("The given username or password was incorrect", Ui.dialogMessage());
	}
}
