package shared.Connections;

/**
 * Callbacks of CAsyncTcp, made on the worker or listen thread while holding CLock.
 */
public interface IAsyncTcp
{
	void IAsyncTcpConnectionClosed(int iSystemReference);
	void IAsyncTcpConnectionConnected(int iSystemReference);
	void IAsyncTcpConnectionData(int iSystemReference, byte[] abData, int iDataLength);
	void IAsyncTcpConnectionError(int iSystemReference, String sError);
}
