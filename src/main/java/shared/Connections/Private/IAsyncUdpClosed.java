package shared.Connections.Private;

/**
 * Lets a UDP worker drop its own entry from CAsyncUdp when it closes.
 */
public interface IAsyncUdpClosed
{
	void IAsyncUdpClosedConnectionClosed(int iSystemReference);
}
