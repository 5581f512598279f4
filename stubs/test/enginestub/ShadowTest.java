package enginestub;

import GarleLin.Test.Test;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine libGarleLin: the connection test. Server from the test-server settings
 * (custom address/port/ssl when overruled, else the account's proxy or registrar, port 5060); no address
 * fails at once, else a DNS query (host names) and a TCP/SSL connection through the platform decide.
 */
@Implements(Test.class)
public class ShadowTest
{
	@Implementation
	protected int StartTest(int[] aiReference, String sEmailAddress)
	{
		final Engine e = Engine.get();
		if(e.test != null)
			return 1002;
		final Engine.TestRun t = e.test = new Engine.TestRun(e.newRef(aiReference), Engine.nz(sEmailAddress));
		e.post(0, () -> run(e, t));
		return 0;
	}

	@Implementation
	protected void Cancel(int iReference)
	{
		final Engine e = Engine.get();
		final Engine.TestRun t = e.test;
		if(t == null || t.ref != iReference)
			return;
		e.test = null;
		if(t.connRef > 0)
			e.post(0, () -> Engine.cgl().ConnectionsCancelConnection(t.connRef));
	}

	static void run(Engine e, Engine.TestRun t)
	{
		if(t != e.test)
			return;
		boolean bNet = Engine.cgl().ConnectionsIsDataConnectionAvailable();
		step(t, "Internet", bNet ? "available" : "not available");
		if(!bNet)
		{
			fail(e, t);
			return;
		}
		boolean bCustom = e.testServer.use_custom_settings;
		Engine.Account a = e.account;
		t.address = bCustom && e.testServer.overrule_address ? e.testServer.address
				: a == null ? "" : !Engine.empty(a.proxyHost) ? a.proxyHost : Engine.nz(a.registrarHost);
		t.port = bCustom && e.testServer.overrule_port ? e.testServer.port : a != null && a.proxyPort > 0 ? a.proxyPort : 5060;
		t.ssl = bCustom && e.testServer.overrule_ssl_vtp && e.testServer.ssl;
		if(Engine.empty(t.address))
		{
			step(t, "Server", "no server address");
			fail(e, t);
			return;
		}
		step(t, "Server", t.address + ":" + t.port + (t.ssl ? " ssl" : ""));
		t.connRef = e.nextRef++;
		if(t.address.matches("\\d+\\.\\d+\\.\\d+\\.\\d+"))
			connect(e, t, t.address);
		else if(!Engine.cgl().ConnectionsDnsQuery(t.connRef, t.address))
		{
			step(t, "DNS", "failed");
			fail(e, t);
		}
	}

	static void connect(Engine e, Engine.TestRun t, String sIp)
	{
		boolean bStarted = t.ssl ? Engine.cgl().ConnectionsStartSslConnection(t.connRef, sIp, t.port, t.address)
				: Engine.cgl().ConnectionsStartTcpConnection(t.connRef, sIp, t.port);
		if(!bStarted)
		{
			step(t, "Connection", "failed");
			fail(e, t);
		}
	}

	/** A network result for the test's connection: sIp set = DNS ok (connect), "" = connected, null = failed. */
	static void onNetwork(final int iRef, final String sStep, final String sResult, final String sOk)
	{
		final Engine e = Engine.get();
		final Engine.TestRun t = e.test;
		if(t == null || t.connRef != iRef)
			return;
		e.post(0, () -> {
			if(t != e.test)
				return;
			step(t, sStep, sResult);
			if(sOk == null)
				fail(e, t);
			else if(sOk.length() > 0)
				connect(e, t, sOk);
			else
			{
				e.test = null;
				Engine.cgl().ConnectionsCancelConnection(iRef);
				Engine.cgl().TestResultOk(t.ref);
			}
		});
	}

	static void step(Engine.TestRun t, String sTest, String sResult)
	{
		t.report.append(sTest).append(": ").append(sResult).append('\n');
		Engine.cgl().TestTestDataEachStep(t.ref, sTest, sResult);
	}

	static void fail(Engine e, Engine.TestRun t)
	{
		e.test = null;
		Engine.cgl().TestResultFailed(t.ref, false, false, t.email, "Connection test report", t.report.toString());
	}
}
