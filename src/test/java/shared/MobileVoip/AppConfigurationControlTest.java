/*
 * Writes a setting, a user account, a proxy address array and a well-known address array through
 * CGarleLin's storage calls, all under one key. It also reads the unique number from the running
 * app's configuration control. A second AppConfigurationControl is then built on the same
 * application and must read each value back unchanged. A different key, or a host that was never
 * stored, must report not found.
 */
package shared.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import GarleLin.CGarleLin;
import GarleLin.ConfigurationStorage.IConfigurationStorage.ApplicationType;
import GarleLin.ConfigurationStorage.IConfigurationStorage.CAccount;
import GarleLin.ConfigurationStorage.IConfigurationStorage.CProxyAddress;
import GarleLin.ConfigurationStorage.IConfigurationStorage.CSetting;
import GarleLin.ConfigurationStorage.IConfigurationStorage.CUniqueNr;
import GarleLin.ConfigurationStorage.IConfigurationStorage.CWellKnownAddress;

import java.util.ArrayList;
import java.util.List;

import net.lantetia.dialer.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 17: what the engine stores through CGarleLin is read back by a new storage on the same context. */
@RunWith(RobolectricTestRunner.class)
@Config(application = hostfix.HostApplication.class)
public class AppConfigurationControlTest
{
	@Test
	public void engineValuesSurviveANewStorageInstance()
	{
		// Ui.started returns the running application, whose configuration control is the one
		// CGarleLin writes through.
		MobileApplication app = Ui.started();
		// Each read must pass the same key bytes that the writes used.
		byte[] key = "engine-key".getBytes();
		CGarleLin cgl = CGarleLin.getInstance();
		cgl.ConfigurationStorageSettingSet(key, "SIPProxyHost", "sip.example.net");
		cgl.ConfigurationStorageStoreUserAccount(key, "alice", "secret");
		cgl.ConfigurationStorageStoreProxyIpAddressArray(key, new String[] { "10.0.0.1", "10.0.0.2" }, new String[] { "tls1", "tls2" },
				new int[] { 5060, 443 }, 2);
		cgl.ConfigurationStorageStoreWellKnownIpAddressArray(key, "wk.example.net", new String[] { "10.0.1.1" }, new int[] { 80 }, 1);
		CUniqueNr first = new CUniqueNr();
		// The running control's unique number must come back unchanged from the second instance.
		app.mConfigurationControl.IConfigurationStorageGetUniqueNr(first);

		// The second control uses the same app with type SipGo and "fresh" as its last argument.
		AppConfigurationControl fresh = new AppConfigurationControl(app, ApplicationType.SipGo, "fresh");
		CSetting setting = new CSetting();
		// sKey is the input; on success the control fills sValue.
		setting.sKey = "SIPProxyHost";
		assertTrue(fresh.IConfigurationStorageSettingGet(key, setting));
		assertEquals("sip.example.net", setting.sValue);
		CAccount account = new CAccount();
		assertTrue(fresh.IConfigurationStorageGetUserAccount(key, account));
		assertEquals("alice", account.sUserName);
		assertEquals("secret", account.sPassword);
		List<CProxyAddress> proxies = new ArrayList<CProxyAddress>();
		// The call fills the given list and returns true when an array is stored under the key.
		assertTrue(fresh.IConfigurationStorageLoadProxyIpAddressArray(key, proxies));
		assertEquals(2, proxies.size());
		assertEquals("10.0.0.2", proxies.get(1).sIpAddress);
		assertEquals("tls2", proxies.get(1).sSslServiceName);
		assertEquals(443, proxies.get(1).iPortNr);
		List<CWellKnownAddress> wellKnown = new ArrayList<CWellKnownAddress>();
		assertTrue(fresh.IConfigurationStorageLoadWellKnownIpAddressArray(key, "wk.example.net", wellKnown));
		assertEquals(1, wellKnown.size());
		assertEquals("10.0.1.1", wellKnown.get(0).sIpAddress);
		assertEquals(80, wellKnown.get(0).iPortNr);
		CUniqueNr again = new CUniqueNr();
		assertTrue(fresh.IConfigurationStorageGetUniqueNr(again));
		assertEquals(first.sNumber, again.sNumber);

		// stored under another key, or never stored: not found
		assertFalse(fresh.IConfigurationStorageGetUserAccount("other-key".getBytes(), new CAccount()));
		// No well-known array was stored for this host name.
		assertFalse(fresh.IConfigurationStorageLoadWellKnownIpAddressArray(key, "other.example.net", new ArrayList<CWellKnownAddress>()));
	}
}
