/*
 * Checks what CGarleLin's Connections queries return from the app: data availability, connection
 * type, DNS servers, Wi-Fi SSID and the mail chooser. Robolectric shadows set what the
 * connectivity manager, Wi-Fi manager and system properties report. Each test sets its shadows
 * before Ui.started, so the app sees them from the start. One test also sends connectivity
 * broadcasts and looks for the reconnect calls recorded by the Engine stub.
 */
package shared.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import GarleLin.CGarleLin;
import GarleLin.Connections.IConnections.EInternetConnectionType;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import enginestub.Engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lantetia.dialer.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWifiInfo;

/** Job 16: what the engine asks of the network (CGarleLin's Connections callbacks) and network changes reaching it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = hostfix.HostApplication.class)
public class AppConnectivityControlTest
{
	/**
	 * All tests query this single engine instance.
	 */
	private static final CGarleLin ENGINE = CGarleLin.getInstance();

	private static NetworkInfo network(int iType)
	{
		// Builds a network of the given type that reports connected and available, with subtype 0.
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, iType, 0, true, NetworkInfo.State.CONNECTED);
	}

	private static void setActive(NetworkInfo info)
	{
		ConnectivityManager cm = (ConnectivityManager) MobileApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Passing null makes the connectivity manager report no active network.
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	@Test
	public void wifiAtStartAndDnsServersAsTheSystemReportsThem()
	{
		setActive(network(ConnectivityManager.TYPE_WIFI));
		ShadowSystemProperties.override("net.dns1", "192.0.2.1");
		ShadowSystemProperties.override("net.dns2", "192.0.2.2");
		// net.dns3 repeats net.dns1, and the expected list holds each address once, in order, each
		// followed by a semicolon.
		ShadowSystemProperties.override("net.dns3", "192.0.2.1");
		Ui.started();

		assertTrue(ENGINE.ConnectionsIsDataConnectionAvailable());
		assertEquals(EInternetConnectionType.Wifi.getId(), ENGINE.ConnectionsGetCurrentInternetConnectionType());
		assertEquals("192.0.2.1;192.0.2.2;", ENGINE.ConnectionsDnsSystemGetDnsServerIpAddresses());
	}

	@Test
	public void noNetworkAtStartAndWifiSsid()
	{
		setActive(null);
		WifiManager wifi = (WifiManager) MobileApplication.instance.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNet");
		// The expected SSID below is "HomeNet" wrapped in double quotes.
		shadowOf(wifi).setConnectionInfo(info);
		Ui.started();

		// With no active network, no data connection is available and the type is None, whatever
		// Wi-Fi reports.
		assertFalse(ENGINE.ConnectionsIsDataConnectionAvailable());
		assertEquals(EInternetConnectionType.None.getId(), ENGINE.ConnectionsGetCurrentInternetConnectionType());
		wifi.setWifiEnabled(true);
		assertEquals("\"HomeNet\"", ENGINE.ConnectionsGetCurrentWifiSsid());
		wifi.setWifiEnabled(false);
		// Once Wi-Fi is disabled, no SSID is reported.
		assertNull(ENGINE.ConnectionsGetCurrentWifiSsid());
	}

	@Test
	public void networkChangesReachTheEngineAsReconnects()
	{
		setActive(network(ConnectivityManager.TYPE_MOBILE));
		Ui.started();
		MobileApplication app = MobileApplication.instance;
		app.mUserControl.SIPUserLogin("alice", "secret", "", "sip.example.net", "", 5060);
		Ui.idle();
		assertEquals(EInternetConnectionType.Mobile.getId(), ENGINE.ConnectionsGetCurrentInternetConnectionType());
		// Only calls the Engine receives after this count are examined, so login traffic is
		// excluded.
		int before = Engine.received().size();

		NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI);
		setActive(wifi);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		Ui.idle();
		// The same Wi-Fi broadcast is sent twice, and the checks below allow only one
		// ReconnectRequest across all three broadcasts.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		Ui.idle();
		assertEquals(EInternetConnectionType.Wifi.getId(), ENGINE.ConnectionsGetCurrentInternetConnectionType());

		setActive(null);
		// EXTRA_NO_CONNECTIVITY set to true reports that the network is lost.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		Ui.idle();
		assertFalse(ENGINE.ConnectionsIsDataConnectionAvailable());

		List<String> reconnects = new ArrayList<String>(Engine.received().subList(before, Engine.received().size()));
		// retainAll keeps only the two calls of interest, in arrival order, so exactly one of each
		// must have arrived, in this order.
		reconnects.retainAll(Arrays.asList("ReconnectRequest()", "SetFastReconnect()"));
		assertEquals(Arrays.asList("ReconnectRequest()", "SetFastReconnect()"), reconnects);
	}

	@Test
	public void mailOffersTheMailAppsAndReportsOk() throws InterruptedException
	{
		Ui.started();

		// The id 7 ties this request to the result call the Engine receives.
		assertTrue(ENGINE.ConnectionsStartMail(7, "support@example.net", "Logs", "the report"));
		// The result arrives asynchronously, so the check polls up to 200 times at 10 ms, about 2
		// s in all.
		for (int i = 0; i < 200 && !Engine.received().contains("ConnectionMailResultOk(7)"); i++)
			Thread.sleep(10);

		// On failure, the message lists every call the Engine received.
		assertTrue(Engine.received().toString(), Engine.received().contains("ConnectionMailResultOk(7)"));
		Intent chooser = shadowOf(MobileApplication.instance).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the mail intent in its EXTRA_INTENT extra.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@example.net", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Logs", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
