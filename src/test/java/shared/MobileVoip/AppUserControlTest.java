package shared.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import GarleLin.UserAccount.IUserAccount.UserState;

import enginestub.Engine;

import net.lantetia.dialer.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import shared.MobileVoip.UserControl.UserInterfaceState.UIState;

/** Job 2 through AppUserControl.SIPUserLogin: logged on with the balance, empty credentials refused. */
@RunWith(RobolectricTestRunner.class)
@Config(application = hostfix.HostApplication.class)
public class AppUserControlTest
{
	@Test
	public void sipLoginReachesLoggedOnWithBalance()
	{
		Engine.setBalance("alice", 12.5);
		AppUserControl user = Ui.started().mUserControl;

		user.SIPUserLogin("alice", "secret", "", "sip.example.net", "", 5060);
		Ui.idle();

		assertEquals(UserState.LoggedOn, user.GetCurrentUserState());
		assertEquals(UIState.FullApp, user.getUIState().getUIState());
		assertEquals("\u20ac 12.50", user.GetUserBalance().FormatedUserBalance);
		assertEquals("alice", user.GetCurrentAccountInfo().sUserName);
	}

	@Test
	public void emptyCredentialsAreRefused()
	{
		AppUserControl user = Ui.started().mUserControl;

		user.SIPUserLogin("", "", "", "sip.example.net", "", 5060);
		Ui.idle();

		assertEquals(UserState.LoggedOnFailed, user.GetCurrentUserState());
		assertEquals(UIState.LoginScreen, user.getUIState().getUIState());
		assertTrue(user.getUIState().isLoginButtonEnabled());
		assertEquals("The given username or password was incorrect", user.getUIState().getBlockingNotification());
		// A refused login must leave the formatted balance empty.
		assertEquals("", user.GetUserBalance().FormatedUserBalance);
	}
}
