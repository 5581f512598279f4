/*
 * Checks the connection test screen reached from a connected call: the UDP disruption setting it
 * writes into the communication control, the overview screen it opens, and the test-server
 * settings it saves into the Connections singleton. Each test signs in and calls through inACall,
 * opens the screen with star and pound long presses in the in-call keypad, and closes it with
 * back. Saved values are read after the screen is gone and again when it is reopened.
 */
package net.lantetia.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import GarleLin.Connections.Connections;
import GarleLin.Overview.StateRegister;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import enginestub.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import shared.MobileVoip.CommunicationControl;
import shared.MobileVoip.MobileApplication;

/** Job 12: the connection test screen (from the call screen, and TestSettingActivity) and the overview. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTestScreenTest
{
	/**
	 * Opens the in-call keypad, then long-presses star followed by pound, and returns whatever is
	 * on top of the Call tab afterwards. Callers check its type, since this method does not.
	 */
	private static Activity openTestScreen(MainTabActivity main)
	{
		Activity call = Ui.top(main, "Call");
		Ui.click(call, R.id.imagebuttondialer);
		call.findViewById(R.id.imagebuttonstar).performLongClick();
		call.findViewById(R.id.imagebuttonpound).performLongClick();
		Ui.idle();
		return Ui.top(main, "Call");
	}

	/** Signs in and calls; the call is connected. */
	private static MainTabActivity inACall()
	{
		MainTabActivity main = Ui.signedIn();
		Ui.call(main, "0201234567");
		Ui.idleFor(Engine.CONNECTED_MS);
		return main;
	}

	/** The back key in the Call tab's group closes the screen on top. */
	private static void back(MainTabActivity main)
	{
		// Back goes to the Call tab's group activity rather than the window, so the group decides
		// which screen closes; down and up are both sent, as in a real press.
		Activity group = main.getLocalActivityManager().getActivity("Call");
		group.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		group.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Ui.idle();
	}

	@Test
	public void testScreenSavesServerSettingsSetsUdpDisruptionAndOpensOverview()
	{
		MainTabActivity main = inACall();
		MobileApplication app = (MobileApplication) main.getApplication();

		Activity test = openTestScreen(main);
		assertTrue(test instanceof TestConnectionActivity);
		// Before any change, the port field shows 5060.
		assertEquals("5060", Ui.text(test, R.id.Input_Port));
		// The custom-settings box is ticked before the address box, and the address box before
		// typing; after reopening, the test expects the address field enabled.
		Ui.click(test, R.id.use_custom_settings_checkbox);
		Ui.click(test, R.id.Input_Address_checkbox);
		Ui.type(test, R.id.Input_Address, "test.example.net");

		Ui.type(test, R.id.inputSetUdpDiruptionDelay, "100");
		Ui.type(test, R.id.inputSetUdpDiruptionDuration, "200");
		Ui.click(test, R.id.ButtonetUdpDiruptionSet);
		// Set stores delay 100 and duration 200 in the communication control; Clear leaves no
		// setting, so the getter returns null.
		assertEquals(100, app.mCommunicationControl.GetTestCallUdpDisruptionSetting().GetDelay());
		assertEquals(200, app.mCommunicationControl.GetTestCallUdpDisruptionSetting().GetDuration());
		Ui.click(test, R.id.ButtonetUdpDiruptionClear);
		assertNull(app.mCommunicationControl.GetTestCallUdpDisruptionSetting());

		// A value put into the shared state register must appear in the overview as its group name
		// followed by an indented "key: value" line.
		StateRegister.instance.Set("WIFI", "SSID", "HomeNet");
		Ui.click(test, R.id.ButtonShowOverview);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Overview.class.getName(), started.getComponent().getClassName());
		// The overview is started by intent, not shown inside the tab, so it is built here from
		// that same intent in order to read its text.
		Activity overview = Robolectric.buildActivity(Overview.class, started).setup().get();
		assertTrue(Ui.text(overview, R.id.OverviewText).contains("WIFI\n  SSID: HomeNet"));

		back(main);
		assertTrue(Ui.top(main, "Call") instanceof CallActivity);
		// Read after back has closed the screen, the singleton holds the custom flag and the typed
		// address.
		Connections.TestConnectionServer server = Connections.getInstance().GetTestConnectionServer();
		assertTrue(server.use_custom_settings);
		assertEquals("test.example.net", server.address);

		test = openTestScreen(main);
		// Reopening fills the form from the stored server, with the address field enabled because
		// its override was saved.
		assertEquals("test.example.net", Ui.text(test, R.id.Input_Address));
		assertTrue(test.findViewById(R.id.Input_Address).isEnabled());
	}

	/**
	 * A disruption set mid-call must not stop that call from being hung up, and the setting, still
	 * with delay 300, outlives the call.
	 */
	@Test
	public void udpDisruptionSetDuringACallLetsThatCallEnd()
	{
		MainTabActivity main = inACall();
		MobileApplication app = (MobileApplication) main.getApplication();

		Activity test = openTestScreen(main);
		Ui.type(test, R.id.inputSetUdpDiruptionDelay, "300");
		Ui.type(test, R.id.inputSetUdpDiruptionDuration, "600");
		Ui.click(test, R.id.ButtonetUdpDiruptionSet);
		back(main);

		Ui.click(Ui.top(main, "Call"), R.id.imagebuttondisconnect);
		Ui.idle();
		assertEquals(CommunicationControl.ECallState.Idle, app.mCommunicationControl.GetCallState());
		assertTrue(Ui.top(main, "Call") instanceof DialerActivity);
		assertEquals(300, app.mCommunicationControl.GetTestCallUdpDisruptionSetting().GetDelay());
	}

	@Test
	public void testSettingActivitySavesOnPause()
	{
		// TestSettingActivity is built on its own, outside the tab activity and without signing
		// in.
		ActivityController<TestSettingActivity> controller = Robolectric.buildActivity(TestSettingActivity.class).setup();
		Activity settings = controller.get();
		Ui.click(settings, R.id.use_custom_settings_checkbox);
		Ui.click(settings, R.id.Input_Port_checkbox);
		Ui.type(settings, R.id.Input_Port, "5070");

		// The form is read back only after pause, expecting port 5070 and its override flag in the
		// singleton.
		controller.pause();

		assertEquals(5070, Connections.getInstance().GetTestConnectionServer().port);
		assertTrue(Connections.getInstance().GetTestConnectionServer().overrule_port);
	}
}
