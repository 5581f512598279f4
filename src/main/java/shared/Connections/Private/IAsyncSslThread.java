/*
 * Lets a listen thread hand received bytes and end of stream to its SSL worker.
 */
package shared.Connections.Private;

interface IAsyncSslThread
{
	void IAsyncSslThreadData(byte[] abData, int iBytesRead);
	void IAsyncSslThreadClosed();
}
