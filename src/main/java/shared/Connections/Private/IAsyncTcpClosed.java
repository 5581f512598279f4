package shared.Connections.Private;

/**
 * Lets a TCP worker drop its own entry from CAsyncTcp when it closes or fails.
 */
public interface IAsyncTcpClosed
{
	void IAsyncTcpClosedConnectionClosed(int iSystemReference, CAsyncTcpThread cAsyncTcpThread);
}
