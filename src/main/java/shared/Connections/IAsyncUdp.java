package shared.Connections;

/**
 * Callbacks of CAsyncUdp, made on the worker or listen thread while holding CLock.
 */
public interface IAsyncUdp
{
	void IAsyncUdpConnectionClosed(int iSystemReference);
	void IAsyncUdpConnectionConnected(int iSystemReference);
	void IAsyncUdpConnectionData(int iSystemReference, byte[] abData, int iDataLength);
	void IAsyncUdpConnectionError(int iSystemReference, String sError);
}
