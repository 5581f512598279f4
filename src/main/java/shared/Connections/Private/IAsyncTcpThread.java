/*
 * Lets a listen thread hand received bytes and end of stream to its TCP worker.
 */
package shared.Connections.Private;

interface IAsyncTcpThread
{
	void IAsyncTcpThreadData(byte[] abData, int iBytesRead);
	void IAsyncTcpThreadClosed();
}
