/*
 * Runs TestControl.StartTest inside the Robolectric app and checks the sequence of test-state
 * broadcasts and the reports it leaves behind. runTest registers a receiver that turns each
 * BROADCASTID_TEST_CHANGED intent into an ETestState in states, starts the app and the test, then
 * blocks until finished sees an end state. Two tests point the connection test at a loopback
 * ServerSocket, one of them starting the test twice; the third sets no server and checks the
 * failure report.
 */
package shared.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import GarleLin.Connections.Connections;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import net.lantetia.dialer.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import shared.MobileVoip.TestControl.ETestState;

/** Job 19: TestControl.StartTest reports its steps and the result it got through ITest. */
@RunWith(RobolectricTestRunner.class)
@Config(application = hostfix.HostApplication.class)
public class AppTestControlTest
{
	/**
	 * The receiver fills this in arrival order; JUnit makes a fresh test instance for each method,
	 * so each test starts with an empty list.
	 */
	private final List<ETestState> states = new ArrayList<ETestState>();

	/** Starts the app, starts the test (iStarts times) and waits (main looper and network threads) until it finished. */
	private TestControl runTest(int iStarts) throws InterruptedException
	{
		MobileApplication app = MobileApplication.instance;
		// Registered before the app and the test start, so the first inStep broadcast is not
		// missed.
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				states.add(ETestState.parse(intent.getIntExtra(TestControl.VALUE_TEST_STATE, -1)));
			}
		}, new IntentFilter(TestControl.BROADCASTID_TEST_CHANGED));
		Ui.started();
		// With iStarts 2, both calls run back to back before any waiting, so the second start
		// falls inside the first run.
		for (int i = 0; i < iStarts; i++)
			app.mTestControl.StartTest("me@example.net");
		Ui.waitUntil(this::finished);
		return app.mTestControl;
	}

	private boolean finished()
	{
		// Only presence counts, so either end state stops the wait wherever it sits in the list.
		return states.contains(ETestState.finished_success) || states.contains(ETestState.finished_failed);
	}

	@Test
	public void testAgainstLocalServerSucceeds() throws Exception
	{
		// Port 0 picks a free port. The socket never calls accept, but the kernel completes
		// connections into its backlog, which is enough for the connection check.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			Connections.getInstance().SetTestConnectionServer(true, "127.0.0.1", true, server.getLocalPort(), true, "", false, false, false, false);

			TestControl test = runTest(1);

			assertEquals(ETestState.inStep, states.get(0));
			assertEquals(ETestState.finished_success, states.get(states.size() - 1));
			assertTrue(test.getTestInfo(), test.getTestInfo().contains("Server: 127.0.0.1:" + server.getLocalPort() + "\n"));
			assertTrue(test.getTestInfo(), test.getTestInfo().contains("Connection: ok\n"));
			assertNull(test.getFailedInfo());
		}
	}

	@Test
	public void secondStartDuringARunLeavesTheFirstTestToFinish() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			Connections.getInstance().SetTestConnectionServer(true, "127.0.0.1", true, server.getLocalPort(), true, "", false, false, false, false);

			TestControl test = runTest(2);

			assertFalse(states.contains(ETestState.finished_failed));
			assertEquals(ETestState.finished_success, states.get(states.size() - 1));
			assertTrue(test.getTestInfo(), test.getTestInfo().contains("Connection: ok\n"));
		}
	}

	@Test
	public void testWithoutServerAddressFailsWithReport() throws Exception
	{
		TestControl test = runTest(1);

		assertEquals(ETestState.finished_failed, states.get(states.size() - 1));
		assertFalse(states.contains(ETestState.finished_success));
		TestControl.FailedInfo failed = test.getFailedInfo();
		// The address is the one runTest passed to StartTest.
		assertEquals("me@example.net", failed.mEmailAddress);
		assertFalse(failed.mConnectionPossible);
		assertTrue(failed.mReportDataBody, failed.mReportDataBody.contains("Server: no server address"));
		assertTrue(test.getTestInfo().contains("Server: no server address"));
	}
}
