package shared.Connections.Private;

/**
 * Lets an SSL worker drop its own entry from CAsyncSsl when it closes or fails.
 */
public interface IAsyncSslClosed
{
	void IAsyncSslClosedConnectionClosed(int iSystemReference, CAsyncSslThread cAsyncSslThread);
}
