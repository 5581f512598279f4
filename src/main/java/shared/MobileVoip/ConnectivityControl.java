package shared.MobileVoip;

import GarleLin.Connections.IConnections;

import shared.Connections.IAsyncSsl;
import shared.Connections.IAsyncTcp;
import shared.Connections.IAsyncUdp;
import shared.Connections.IDns;

/**
 * Network access for the engine (IConnections) and the receiver of the socket and DNS callbacks.
 */
public interface ConnectivityControl extends IConnections, IDns, IAsyncTcp, IAsyncUdp, IAsyncSsl
{
    void Start();
    void Stop();
    void CheckConnectivity();
    EInternetConnectionType GetInternetConnectionType();

    void GetWifiLock();
    void ReleaseWifiLock();

    // Test
    void DisruptUdpData(boolean on);
}
