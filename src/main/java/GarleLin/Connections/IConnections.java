/*
 * Callbacks through which the engine asks the platform to open TCP, SSL and UDP connections, send
 * data, resolve names, fetch URLs and send mail, and to report Wi-Fi and data status. Each request
 * is tagged with an iSystemReference, which the matching Connections result and any cancel call
 * reuse.
 */
package GarleLin.Connections;

import java.security.InvalidParameterException;

/**
 * Network requests from the engine (through CGarleLin); results go back through Connections.
 */
public interface IConnections
{
	public enum EInternetConnectionType
	{
		/**
		 * Ids 0..2 in order; parse throws InvalidParameterException for any other id.
		 */
		None(0), Wifi(1), Mobile(2);

		private final int id;
		EInternetConnectionType(int id) { this.id = id; }
		public int getId() { return id; }

		public static EInternetConnectionType parse(int id)
		{
			for(EInternetConnectionType e : values())
				if(e.id == id)
					return e;
			throw new InvalidParameterException();
		}
	}

	void IConnectionsCancelMail(int iSystemReference);
	boolean IConnectionsStartMail(int iSystemReference, String toAddress, String title, String body);
	boolean IConnectionsStartTcpConnection(int iSystemReference, String sTargetAddress, int iPortNr);
	boolean IConnectionsStartSslConnection(int iSystemReference, String sTargetAddress, int iPortNr, String sSSlServiceName);
	boolean IConnectionsStartUdpConnection(int iSystemReference, String sTargetIpAddress, int iPortNr);
	void IConnectionsCancelConnection(int iSystemReference);
	/**
	 * Only the first iDataSize bytes of abData are to be sent.
	 */
	void IConnectionsSendData(int iSystemReference, byte[] abData, int iDataSize);
	boolean IConnectionsDnsQuery(int iSystemReference, String sTargetName);
	void IConnectionsCancelDnsQuery(int iSystemReference);
	boolean IConnectionsStartWebRequest(int iSystemReference, String sUrl);
	String IConnectionsGetCurrentWifiSsid();
	void IConnectionsCancelWebRequest(int iSystemReference);
	boolean IConnectionsIsDataConnectionAvailable();
	EInternetConnectionType IConnectionsGetCurrentInternetConnectionType();
	String IConnectionsDnsSystemGetDnsServerIpAddresses();
}
