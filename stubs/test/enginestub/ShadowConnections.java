package enginestub;

import GarleLin.Connections.Connections;
import GarleLin.UserAccount.IUserAccount.UserState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine libGarleLin: network results from the platform (recorded, see
 * Engine.received(); those of the connection test drive it), reconnects and the test-server settings.
 */
@Implements(Connections.class)
public class ShadowConnections
{
	static String text(byte[] ab, int iSize)
	{
		return ab == null ? "" : new String(ab, 0, Math.max(0, Math.min(iSize, ab.length)), java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	@Implementation
	protected void DnsQueryResultError(int iSystemReference, String sHostName, String sError)
	{
		Engine.get().record("DnsQueryResultError", iSystemReference, sHostName, sError);
		ShadowTest.onNetwork(iSystemReference, "DNS", sError, null);
	}

	@Implementation
	protected void DnsQueryResultOk(int iSystemReference, String sHostName, String sIpAddress)
	{
		Engine.get().record("DnsQueryResultOk", iSystemReference, sHostName, sIpAddress);
		ShadowTest.onNetwork(iSystemReference, "DNS", sIpAddress, sIpAddress);
	}

	@Implementation
	protected void ConnectionResultTcpSslConnectionClosed(int iSystemReference, int iReason)
	{
		Engine.get().record("ConnectionResultTcpSslConnectionClosed", iSystemReference, iReason);
		ShadowTest.onNetwork(iSystemReference, "Connection", "closed", null);
	}

	@Implementation
	protected void ConnectionResultTcpSslConnectionConnected(int iSystemReference)
	{
		Engine.get().record("ConnectionResultTcpSslConnectionConnected", iSystemReference);
		ShadowTest.onNetwork(iSystemReference, "Connection", "ok", "");
	}

	@Implementation
	protected void ConnectionResultTcpSslConnectionData(int iSystemReference, byte[] abData, int iDataLength)
	{
		Engine.get().record("ConnectionResultTcpSslConnectionData", iSystemReference, text(abData, iDataLength));
	}

	@Implementation
	protected void ConnectionResultTcpSslConnectionError(int iSystemReference, int iError, int iErrorCode)
	{
		Engine.get().record("ConnectionResultTcpSslConnectionError", iSystemReference, iError, iErrorCode);
		ShadowTest.onNetwork(iSystemReference, "Connection", "failed", null);
	}

	@Implementation
	protected void ConnectionResultUdpConnectionData(int iSystemReference, byte[] abData, int iDataLength)
	{
		Engine.get().record("ConnectionResultUdpConnectionData", iSystemReference, text(abData, iDataLength));
	}

	@Implementation
	protected void ConnectionResultWebResponseData(int iSystemReference, int iResult, byte[] abResult, int iResultSize, String sResultContentType)
	{
		Engine.get().record("ConnectionResultWebResponseData", iSystemReference, iResult, text(abResult, iResultSize), sResultContentType);
	}

	@Implementation
	protected void ConnectionMailResultError(int iSystemReference, String sError)
	{
		Engine.get().record("ConnectionMailResultError", iSystemReference, sError);
	}

	@Implementation
	protected void ConnectionMailResultOk(int iSystemReference)
	{
		Engine.get().record("ConnectionMailResultOk", iSystemReference);
	}

	/** Re-registers: LoggedOn again. */
	@Implementation
	protected void SetFastReconnect()
	{
		final Engine e = Engine.get();
		e.record("SetFastReconnect");
		if(e.loggedOn)
			e.post(0, () -> e.logonResult(UserState.LoggedOn, 0, ""));
	}

	/** Reconnects: Connecting, LoggingOn, LoggedOn and the balance. */
	@Implementation
	protected void ReconnectRequest()
	{
		final Engine e = Engine.get();
		e.record("ReconnectRequest");
		if(!e.loggedOn)
			return;
		e.post(0, () -> {
			e.logonResult(UserState.Connecting, 0, "");
			e.logonResult(UserState.LoggingOn, 0, "");
			e.logonResult(UserState.LoggedOn, 0, "");
			e.spend(0);
		});
	}

	@Implementation
	protected Connections.TestConnectionServer GetTestConnectionServer()
	{
		Connections.TestConnectionServer s = Engine.get().testServer, c = new Connections.TestConnectionServer();
		c.use_custom_settings = s.use_custom_settings;
		c.address = s.address;
		c.overrule_address = s.overrule_address;
		c.port = s.port;
		c.overrule_port = s.overrule_port;
		c.vtpProxy = s.vtpProxy;
		c.overrule_vtpProxy = s.overrule_vtpProxy;
		c.ssl = s.ssl;
		c.vtp = s.vtp;
		c.overrule_ssl_vtp = s.overrule_ssl_vtp;
		return c;
	}

	@Implementation
	protected void SetTestConnectionServer(boolean use_custom_settings, String address, boolean overrule_address, int port, boolean overrule_port, String vtpProxy, boolean overrule_vtpProxy, boolean ssl, boolean vtp, boolean overrule_ssl_vtp)
	{
		Connections.TestConnectionServer s = Engine.get().testServer;
		s.use_custom_settings = use_custom_settings;
		s.address = Engine.nz(address);
		s.overrule_address = overrule_address;
		s.port = port;
		s.overrule_port = overrule_port;
		s.vtpProxy = Engine.nz(vtpProxy);
		s.overrule_vtpProxy = overrule_vtpProxy;
		s.ssl = ssl;
		s.vtp = vtp;
		s.overrule_ssl_vtp = overrule_ssl_vtp;
	}
}
