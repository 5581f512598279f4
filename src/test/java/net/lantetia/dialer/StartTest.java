/*
 * Checks a cold start of the launcher. Ui.launch sets up MainTabActivity and runs the main looper
 * once. The test then reads the application's recorded broadcasts for the engine's state changes
 * and the shortcut request, and checks the login form, title bar and shortcut toast. Nothing signs
 * in, so the tab host stays hidden.
 */
package net.lantetia.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.VCCBControl.EVCCBState;

/** Job 1: the launcher opens, the engine starts, the login form and the shortcut toast show. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void launcherStartsEngineAndShowsLoginForm()
	{
		// launch idles the main looper before returning, so every broadcast sent during start-up
		// is recorded before the loop below reads them.
		MainTabActivity main = Ui.launch().get();
		MobileApplication app = (MobileApplication) main.getApplication();

		List<EVCCBState> states = new ArrayList<EVCCBState>();
		boolean shortcut = false;
		// getBroadcastIntents keeps the send order, so states holds the engine's states in the
		// order they were broadcast; a missing state extra parses -1.
		for (Intent intent : shadowOf(app).getBroadcastIntents())
		{
			if ("net.lantetia.dialer.Value.VCCB_STATE".equals(intent.getAction()))
				states.add(EVCCBState.parse(intent.getIntExtra("net.lantetia.dialer.Value.CURRENT_STATE", -1)));
			shortcut |= "com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction());
		}
		// Only the first two states are checked, Starting then Started; with fewer than two, get
		// fails the test.
		assertEquals(EVCCBState.Starting, states.get(0));
		assertEquals(EVCCBState.Started, states.get(1));
		assertEquals(EVCCBState.Started, app.mVCCBControl.GetVCCBState());
		assertFalse(shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());

		assertTrue(Ui.shown(main, R.id.LoginForm));
		assertEquals(View.GONE, main.getTabHost().getVisibility());
		assertEquals("5060", Ui.text(main, R.id.LoginPort));

		assertTrue(shortcut);
		// The expected toast text is the shortcut string formatted with the configured hello name.
		assertTrue(ShadowToast.showedToast(String.format(main.getString(R.string.MobileApplicationTabActivity_ShortcutCreation),
				app.mConfigurationControl.GetHelloName())));
		assertTrue(Ui.shown(main, R.id.TitleBar));
		assertEquals(main.getString(R.string.hello), Ui.text(main, R.id.TitleBarTitleText));
	}
}
