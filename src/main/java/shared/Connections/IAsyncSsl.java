package shared.Connections;

/**
 * Callbacks of CAsyncSsl, made on the worker or listen thread while holding CLock.
 */
public interface IAsyncSsl
{
	void IAsyncSslConnectionClosed(int iSystemReference);
	void IAsyncSslConnectionConnected(int iSystemReference);
	void IAsyncSslConnectionData(int iSystemReference, byte[] abData, int iDataLength);
	void IAsyncSslConnectionError(int iSystemReference, String sError);
}
