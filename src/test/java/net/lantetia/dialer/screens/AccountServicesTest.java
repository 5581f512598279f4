/*
 * Drives account services through AppUserControl's public calls, and through CGarleLin calls made
 * as the engine would make them, under CLock. Results are read from the control's getters, from
 * the application's broadcasts and from Engine.received(), the requests the engine got. The
 * creation test points registration at a local HTTP server. The other tests sign in first and idle
 * the looper after each step so that queued answers run.
 */
package net.lantetia.dialer.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import GarleLin.CGarleLin;
import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount.UserState;
import GarleLin.UserAccount.UserAccount;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.sun.net.httpserver.HttpServer;

import enginestub.Engine;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lantetia.dialer.MainTabActivity;
import net.lantetia.dialer.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pushservice.PushServiceStandIn;

import shared.MobileVoip.AppUserControl;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.UserControl;
import shared.MobileVoip.UserControl.ECreationState;

/** Job 18: account services through AppUserControl's public calls and the engine's questions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = hostfix.HostApplication.class)
public class AccountServicesTest
{
	/**
	 * Each test reaches the control through the launched activity's application.
	 */
	private static AppUserControl user(MainTabActivity main)
	{
		return ((MobileApplication) main.getApplication()).mUserControl;
	}

	@Test
	public void accountCreationWithVerificationCode() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back below. The /register context
		// answers every request with 200 and the body "registered". Both reappear in the
		// RegistrationResult request the engine must receive.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/register", exchange -> {
			byte[] body = "registered".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			// This is set before launch, so the application started by Ui.launch already uses the
			// local server.
			Engine.setRegistrationServer("http://127.0.0.1:" + server.getAddress().getPort() + "/register");
			AppUserControl user = user(Ui.launch().get());

			user.GetProviderList();
			Ui.idle();
			// After one looper pass, GetProviderList must have filled the provider list with two
			// entries.
			assertEquals(2, user.getAllProviders().size());

			user.CreateMVUser(user.IUserAccountGetWxxProductNumber(), 1, 1, "carol", "secret1", 31, "carol@example.net", "+31612345678");
			Ui.waitForEngine("RegistrationResult(200, registered)");
			assertTrue(user.GetRegistrationState().mSuccess);

			String code = Engine.issuedCode("+31612345678");
			// This picks a code that surely differs from the issued one: 2222 if the issued code
			// is 1111, otherwise 1111.
			user.CheckVerificationCode(code.equals("1111") ? "2222" : "1111");
			Ui.idle();
			// A wrong code must not log the user on. The right code then logs carol on.
			assertFalse(user.GetCurrentUserState() == UserState.LoggedOn);
			user.CheckVerificationCode(code);
			Ui.idle();
			assertEquals(UserState.LoggedOn, user.GetCurrentUserState());
			assertEquals("carol", user.GetCurrentAccountInfo().sUserName);

			// the creation states, as broadcast: a wrong code goes back to asking for one
			List<ECreationState> states = new ArrayList<ECreationState>();
			// Only creation-state broadcasts are kept, in send order, so the list shows the wrong
			// code returning to Asking_Validate_Code before the second Validating.
			for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
				if (UserControl.BROADCASTID_CREATION_STATE.equals(intent.getAction()))
					states.add(ECreationState.parse(intent.getIntExtra(UserControl.VALUE_CREATION_TO_STATE, -1)));
			assertEquals(Arrays.asList(ECreationState.Creating, ECreationState.Asking_Validate_Code, ECreationState.Validating,
					ECreationState.Asking_Validate_Code, ECreationState.Validating, ECreationState.Created), states);
		}
		finally
		{
			// stop(0) shuts the server down without waiting for open exchanges.
			server.stop(0);
		}
	}

	@Test
	public void listsFeedbackInvitationsContactsAndPushToken() throws Exception
	{
		// Two phone contacts, of which only Bert's number is known to the engine as a VoIP user;
		// SetContactList(2) shows that both were sent.
		Ui.contacts("Ann Smith", "+31611111111", "Bert Jones", "+31622222222");
		Engine.addVoipUser("+31622222222", "Bert");
		MainTabActivity main = Ui.signedIn();
		AppUserControl user = user(main);
		Ui.waitForEngine("SetContactList(2)");
		Ui.waitForEngine("SetPushToken(" + PushServiceStandIn.registrationId(main) + ")");

		user.GetSIPProviders();
		Ui.idle();
		// The first call's result is ignored; after the looper runs, a second call must return the
		// single provider.
		assertArrayEquals(new String[] { "Generic SIP" }, user.GetSIPProviders());

		user.SubmitFeedback("alice", UserAccount.EIssueType.CallQuality, "Echo on calls");
		Ui.idle();
		assertEquals(UserControl.SubmitFeedbackRequest.State.Submitted, user.GetFeedback().GetState());
		// The same call with an empty description must end in the Error state.
		user.SubmitFeedback("alice", UserAccount.EIssueType.General, "");
		Ui.idle();
		assertEquals(UserControl.SubmitFeedbackRequest.State.Error, user.GetFeedback().GetState());

		// invitations come from one's caller id
		assertFalse(user.SendInvitationSMS("+31633333333"));
		// Verifying the number and making it the caller id lets both invitations succeed; the
		// caller id is the last field of each SendInvitation request.
		Ui.verified(main, "+31612345678");
		user.SetCallerId("+31612345678", false);
		assertTrue(user.SendInvitationSMS("+31633333333"));
		assertTrue(user.SendInvitationEMail("dave@example.net"));
		assertTrue(Engine.received().contains("SendInvitation(invitationTypeSms, +31633333333, +31612345678)"));
		assertTrue(Engine.received().contains("SendInvitation(invitationTypeEmail, dave@example.net, +31612345678)"));
	}

	@Test
	public void locationAndBannerForTheEngine()
	{
		MainTabActivity main = Ui.signedIn();
		AppUserControl user = user(main);
		LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		// UserAccountGetLocation with request id 7 returns false at once. The answer comes later,
		// as GetLocationResult with the same id, once a GPS fix is simulated.
		CLock.getInstance().myLock();
		try
		{
			assertFalse(CGarleLin.getInstance().UserAccountGetLocation(7));
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
		Ui.idle();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(52.37);
		here.setLongitude(4.89);
		shadowOf(locations).simulateLocation(here);
		Ui.idle();
		// The message argument prints all received requests if the expected result is missing.
		assertTrue(Engine.received().toString(), Engine.received().contains("GetLocationResult(7, locationSuccess, 52.37, 4.89)"));

		CLock.getInstance().myLock();
		try
		{
			// The banner arrives as the engine would send it, under CLock. After idling, it must
			// be a visible WebClient banner.
			CGarleLin.getInstance().UserAccountBannerShowContent("http://ads.example.net/", "<p>Call cheap</p>");
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
		Ui.idle();
		assertEquals(UserControl.Banner.Type.WebClient, user.getCurrentBanner().getType());
		assertTrue(user.getCurrentBanner().isVisible());
	}
}
