/*
 * Lets a listen thread hand received datagrams and the socket's end to its UDP worker.
 */
package shared.Connections.Private;

interface IAsyncUdpThread
{
	void IAsyncUdpThreadData(byte[] abData, int iLength);
	void IAsyncUdpThreadClosed();
}
