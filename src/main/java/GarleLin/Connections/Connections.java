/*
 * Singleton JNI bridge that loads the GarleLin native library once, during class initialisation.
 * It hands the engine the outcome of DNS lookups, TCP/SSL/UDP traffic, web requests and mail that
 * the platform carried out for it. Each result carries the iSystemReference of the request it
 * answers. TestConnectionServer, with its getter and setter, exposes the engine's custom
 * test-server settings.
 */
package GarleLin.Connections;

/**
 * Network results and settings going into the native engine.
 */
public class Connections
{
	static {
		// Runs before m_cInstance or any native method can be used; if the library cannot be
		// loaded, class initialisation fails.
		System.loadLibrary("GarleLin");
	}

	private static final Connections		m_cInstance		=	new Connections();

	/** The engine's test-server settings (connection test screen). */
	public static class TestConnectionServer
	{
		public boolean	use_custom_settings;
		public String	address				=	"";
		public boolean	overrule_address;
		public int		port;
		public boolean	overrule_port;
		public String	vtpProxy			=	"";
		public boolean	overrule_vtpProxy;
		public boolean	ssl;
		public boolean	vtp;
		public boolean	overrule_ssl_vtp;
	}

	private Connections()
	{
	}

	public static Connections getInstance()
	{
		return m_cInstance;
	}

	public native void DnsQueryResultError(int iSystemReference, String sHostName, String sError);
	public native void DnsQueryResultOk(int iSystemReference, String sHostName, String sIpAddress);
	public native void ConnectionResultTcpSslConnectionClosed(int iSystemReference, int iReason);
	public native void ConnectionResultTcpSslConnectionConnected(int iSystemReference);
	/**
	 * iDataLength travels alongside abData, so the count of valid bytes need not equal
	 * abData.length.
	 */
	public native void ConnectionResultTcpSslConnectionData(int iSystemReference, byte[] abData, int iDataLength);
	public native void ConnectionResultTcpSslConnectionError(int iSystemReference, int iError, int iErrorCode);
	public native void ConnectionResultUdpConnectionData(int iSystemReference, byte[] abData, int iDataLength);
	public native void ConnectionResultWebResponseData(int iSystemReference, int iResult, byte[] abResult, int iResultSize, String sResultContentType);
	public native void ConnectionMailResultError(int iSystemReference, String sError);
	public native void ConnectionMailResultOk(int iSystemReference);
	public native void SetFastReconnect();
	public native void ReconnectRequest();
	/** Never null. */
	public native TestConnectionServer GetTestConnectionServer();
	/**
	 * Each overrule_ flag follows the value it governs, in the same order as
	 * TestConnectionServer's fields.
	 */
	public native void SetTestConnectionServer(boolean use_custom_settings, String address, boolean overrule_address, int port, boolean overrule_port, String vtpProxy, boolean overrule_vtpProxy, boolean ssl, boolean vtp, boolean overrule_ssl_vtp);
}
