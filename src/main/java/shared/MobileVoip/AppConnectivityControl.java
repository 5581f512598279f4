/*
 * Connects the Connections singleton to Android networking. Requests arriving through the
 * IConnections* methods go to the CAsyncTcp, CAsyncUdp, CAsyncSsl, CDns and CWebRequest
 * singletons, or to an AsyncMail worker, and their asynchronous callbacks are passed back into
 * Connections. m_cConnectionTypeMap records which transport owns each system reference, so that
 * sends, cancels and Stop reach the right singleton. Entries are added when a connection starts
 * and removed on cancel, close or TCP/SSL error. Start registers the broadcast receivers that Stop
 * unregisters. ConnectionMonitor uses the two objects passed to SetDependencies, so those must be
 * set before the first connectivity broadcast arrives.
 */
package shared.MobileVoip;

import GarleLin.CLock;
import GarleLin.Connections.Connections;
import GarleLin.Connections.IConnections.EInternetConnectionType;
import GarleLin.Overview.StateRegister;
import GarleLin.UserAccount.IUserAccount.UserState;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.lantetia.dialer.R;

import shared.Connections.CAsyncSsl;
import shared.Connections.CAsyncTcp;
import shared.Connections.CAsyncUdp;
import shared.Connections.CDns;
import shared.MobileVoip.EventDbs.EventType;
import shared.Web.CWebRequest;
import shared.Web.IWebRequest;

/**
 * The deprecation suppression covers the older platform APIs used below, such as NetworkInfo, the
 * CONNECTIVITY_ACTION broadcast, WifiManager.setWifiEnabled and Thread.stop.
 */
@SuppressWarnings("deprecation")
public class AppConnectivityControl implements ConnectivityControl {

    private Context mContext;
    /**
     * Created and registered in Start, unregistered in Stop; it keeps mInternetConnectionType
     * current after startup.
     */
    private ConnectionMonitor mConnectionReceiver;
    /**
     * Stays null unless Start ran while debugging; Stop treats null as "never registered".
     */
    private WifiMonitor mWifiReceiver = null;
    /**
     * Same null convention as mWifiReceiver: Stop detaches it from TelephonyManager only when it
     * was created.
     */
    private MobileDataStrengthListener mMobileDataStrengthListener = null;
    /**
     * Null until Start runs, so before Start GetInternetConnectionType returns null and
     * IConnectionsIsDataConnectionAvailable reports true, because null is not None.
     */
    EInternetConnectionType mInternetConnectionType;
    /**
     * Maps a system reference to the transport that owns it. Only Stop holds CLock while reading
     * or changing this map; the other readers and writers do not.
     */
    private HashMap<Integer, EConnectionType> m_cConnectionTypeMap;
    /**
     * While true, IAsyncUdpConnectionData drops every incoming UDP packet before it reaches
     * Connections.
     */
    private boolean disruptUdpData = false;
    /**
     * Held only while GetWifiLock found the device on Wi-Fi; ReleaseWifiLock releases it and
     * resets it to null.
     */
    WifiLock m_cWifiLock = null;
    /**
     * Set when GetWifiLock turned Wi-Fi off, so that ReleaseWifiLock turns it back on; it is never
     * set when Wi-Fi was already off.
     */
    boolean m_bWifiIsDisabledByUs = false;
    /**
     * Mail jobs still waiting for a result, keyed by system reference. An entry leaves the map
     * when the job reports its result or when it is cancelled.
     */
    Map<Integer, AsyncMail> m_cAsyncMailThreadMap = new HashMap<Integer, AsyncMail>();
    /**
     * While true, new TCP and SSL connections are sent to a fixed host on port 1 instead of the
     * requested address; UDP connections are not affected.
     */
    private boolean mDisconnectTimer;
    /**
     * Reference of the most recently started TCP or SSL connection. Each start overwrites it, so
     * SetDisconnectTimerBoolean can reach only the latest one.
     */
    private int ref;
    private CommunicationControl mCommunicationControl;
    private UserControl mUserControl;

    /**
     * Transport tag stored per reference, used to choose between CAsyncTcp, CAsyncUdp and
     * CAsyncSsl.
     */
    enum EConnectionType { eTcp, eUdp, eSsl }		

    /**
     * Registers nothing and reads no network state; that waits for Start.
     */
    public AppConnectivityControl(Context context) {
        this.m_cConnectionTypeMap = new HashMap<Integer, EConnectionType>();
        this.mContext = context;
    }

    /**
     * Must be called before connectivity broadcasts or mail failures arrive, because
     * ConnectionMonitor and AsyncMail call these objects without null checks.
     */
    public void SetDependencies(CommunicationControl communicationControl, UserControl userControl){
        this.mCommunicationControl = communicationControl;
        this.mUserControl = userControl;
    }

    /**
     * Sets the starting connection type from the currently active network and then registers for
     * connectivity changes. In debug mode it also starts a Wi-Fi scan and a GSM signal listener
     * whose readings go to StateRegister.
     */
    @Override
    public void Start() {
        ConnectivityManager conn_manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network_info = conn_manager.getActiveNetworkInfo();

        // A missing or not-yet-connected active network counts as None. Any connected type other
        // than Wi-Fi, for example a cellular or Ethernet network, is recorded as Mobile.
        if (network_info != null && network_info.isConnected()) {
            int type = network_info.getType();
            if(type == ConnectivityManager.TYPE_WIFI) {
                setInternetConnectionType(EInternetConnectionType.Wifi);
            } else {
                setInternetConnectionType(EInternetConnectionType.Mobile);
            }
        } else {
            setInternetConnectionType(EInternetConnectionType.None);
        }

        mConnectionReceiver = new ConnectionMonitor();
        final IntentFilter aFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mConnectionReceiver, aFilter);

        // The scan receiver and the signal strength listener are created only when
        // Debug.IsDebugging() is true. Stop unregisters each only if it was created.
        if(Debug.IsDebugging()) {
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            // The scan is started before the results receiver is registered.
            wifiManager.startScan();

            mWifiReceiver = new WifiMonitor();

            final IntentFilter wifiFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            mContext.registerReceiver(mWifiReceiver,wifiFilter);

            mMobileDataStrengthListener = new MobileDataStrengthListener();

            TelephonyManager telManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            telManager.listen(mMobileDataStrengthListener, android.telephony.PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
    }

    /**
     * Undoes Start and then cancels every connection still in the map, so that no transport keeps
     * running after shutdown.
     */
    @Override
    public void Stop() {
        mContext.unregisterReceiver(mConnectionReceiver);
        if(mWifiReceiver != null) {
            mContext.unregisterReceiver(mWifiReceiver);
        }
        if(mMobileDataStrengthListener != null) {
            ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).listen(mMobileDataStrengthListener, PhoneStateListener.LISTEN_NONE);
        }

        // CLock is held across the whole cancel-and-clear pass, so the map is emptied as one unit
        // with respect to other CLock holders.
        CLock.getInstance().myLock();
        Iterator<Integer> it = m_cConnectionTypeMap.keySet().iterator();
        while(it.hasNext()) {
            int iClientReference = it.next();
            EConnectionType eConnectionType = m_cConnectionTypeMap.get(iClientReference);
            switch(eConnectionType) {
                case eTcp:{
                    CAsyncTcp.Instance().Cancel(iClientReference);
                }break;

                case eUdp:{
                    CAsyncUdp.Instance().Cancel(iClientReference);
                }break;

                case eSsl:{
                    CAsyncSsl.Instance().Cancel(iClientReference);
                }break;
            }
        }
        // The map is cleared only after every cancel has been issued; the iteration itself removes
        // nothing.
        m_cConnectionTypeMap.clear();
        CLock.getInstance().myUnlock();
    }

    /**
     * Every call logs the new type to EventDbs, including when the type is unchanged, so the event
     * log shows each broadcast that was handled.
     */
    private void setInternetConnectionType(EInternetConnectionType eInternetConnectionType) {
        EventDbs.instance.Add(EventType.Connectivity, eInternetConnectionType.toString());
        mInternetConnectionType = eInternetConnectionType;
    }

    public EInternetConnectionType GetInternetConnectionType() {
        return mInternetConnectionType;
    }

    //**************************************************************
    //* IConnections
    //**************************************************************
    public void IConnectionsCancelConnection(int iSystemReference) {
        Debug.Trace(this, "IConnectionsCancelConnection - iSystemReference=%d", iSystemReference);
        EventDbs.instance.Add(EventType.VCCB,"IConnectionsCancelConnection");

        EConnectionType eCT = m_cConnectionTypeMap.get(iSystemReference);
        if(eCT!=null) {
            switch(eCT) {
                case eTcp: {
                    CAsyncTcp.Instance().Cancel(iSystemReference);
                }break;

                case eUdp: {
                    CAsyncUdp.Instance().Cancel(iSystemReference);
                }break;

                case eSsl: {
                    CAsyncSsl.Instance().Cancel(iSystemReference);
                }break;
            }
            m_cConnectionTypeMap.remove(iSystemReference);
        }
    }

    /**
     * Always returns true. The outcome arrives later through IDnsSucces or IDnsError, because this
     * object is passed to CDns as the callback.
     */
    public boolean IConnectionsDnsQuery(int iSystemReference, String sTargetName) {
        Debug.Trace(this, "IConnectionsDnsQuery - iSystemReference=%d, sTargetName=%s", iSystemReference, sTargetName);
        EventDbs.instance.Add(EventType.VCCB,"IConnectionsDnsQuery");

        CDns.Instance().DnsQuery(iSystemReference, sTargetName, this);

        return true;
    }

    public void IConnectionsCancelDnsQuery(int iSystemReference) {
        Debug.Trace(this, "IConnectionsCancelDnsQuery - iSystemReference=%d", iSystemReference);
        EventDbs.instance.Add(EventType.VCCB,"IConnectionsCancelDnsQuery");

        CDns.Instance().Cancel(iSystemReference);
    }

    /**
     * Passes a DNS failure for the reference to Connections unchanged.
     */
    public void IDnsError(int iSystemReference, String sHostName, String sError) {
        Debug.Trace(this, "IDnsError - iSystemReference=%d, sHostName=%s sError=%s", iSystemReference, sHostName,  sError);
        EventDbs.instance.Add(EventType.Connectivity,"IDnsError");

        Connections.getInstance().DnsQueryResultError(iSystemReference, sHostName,  sError);
    }

    /**
     * Passes the resolved IP address for the reference to Connections unchanged.
     */
    public void IDnsSucces(int iSystemReference, String sHostName, String sIpAddress) {
        Debug.Trace(this, "IDnsSucces - iSystemReference=%d, sHostName=%s, sIpAddress=%s", iSystemReference, sHostName, sIpAddress);
        EventDbs.instance.Add(EventType.Connectivity,"IDnsSucces");

        Connections.getInstance().DnsQueryResultOk(iSystemReference, sHostName,  sIpAddress);
    }

    /**
     * Data for a reference with no map entry, such as one already closed or cancelled, is dropped
     * without any error. Otherwise the array goes to the owning transport's Write.
     */
    public void IConnectionsSendData(int iSystemReference, byte[] abData, int iDataSize) {
        EConnectionType eCT = m_cConnectionTypeMap.get(iSystemReference);
        if(eCT!=null) {
            switch(eCT) {
                case eTcp: {
                    CAsyncTcp.Instance().Write(iSystemReference, abData);
                }break;

                case eUdp: {
                    CAsyncUdp.Instance().Write(iSystemReference, abData);
                }break;

                case eSsl: {
                    CAsyncSsl.Instance().Write(iSystemReference, abData);
                }break;
            }
        }
    }

    /**
     * Records the reference as the latest TCP/SSL connection and tags it as SSL before calling
     * Connect, so the map entry already exists when any callback for it arrives. Always returns
     * true; failures are reported through IAsyncSslConnectionError.
     */
    public boolean IConnectionsStartSslConnection(int iSystemReference, String sTargetAddress, int iPortNr, String sSSlServiceName) {
        ref =iSystemReference;
        Debug.Trace(this, "IConnectionsStartSslConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d, sSSlServiceName=%s", iSystemReference, sTargetAddress, iPortNr, sSSlServiceName);
        EventDbs.instance.Add(EventType.VCCB,String.format("IConnectionsStartSslConnection %s:%d#%d", sTargetAddress, iPortNr, iSystemReference));

        m_cConnectionTypeMap.put(iSystemReference, EConnectionType.eSsl);

        // While mDisconnectTimer is set, the target and port are replaced by a fixed host on port
        // 1, while the SSL service name is still passed on.
        if (mDisconnectTimer) {
            CAsyncSsl.Instance().Connect(iSystemReference, "microsoft.com", 1, sSSlServiceName, AppConnectivityControl.this);
        } else {
            CAsyncSsl.Instance().Connect(iSystemReference, sTargetAddress, iPortNr, sSSlServiceName, AppConnectivityControl.this);
        }

        return true;
    }

    /**
     * On true, closes the connection recorded in ref if it is still mapped as SSL or TCP, and then
     * sets the flag so that later TCP/SSL starts are diverted. On false it only clears the flag
     * and reopens nothing.
     */
    public void SetDisconnectTimerBoolean(boolean disconnect) {

        if(disconnect) {
            //close the most recently started tcp/ssl connection
            EConnectionType eCT = m_cConnectionTypeMap.get(ref);
            if(eCT!=null) {
                switch (eCT) {
                    case eSsl: {
                        CAsyncSsl.Instance().Close(ref);
                        // The entry is removed right away instead of waiting for the close
                        // callback; that callback's later remove then finds nothing to remove.
                        m_cConnectionTypeMap.remove(ref);
                    }
                    break;

                    case eTcp: {
                        CAsyncTcp.Instance().Close(ref);
                        m_cConnectionTypeMap.remove(ref);
                    }
                    break;
                }
            }
        }

        mDisconnectTimer = disconnect;
    }

    /**
     * Mirrors IConnectionsStartSslConnection for plain TCP: it updates ref, adds the map entry
     * before Connect and always returns true.
     */
    public boolean IConnectionsStartTcpConnection(int iSystemReference, String sTargetAddress, int iPortNr) {
        Debug.Trace(this, "IConnectionsStartTcpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d", iSystemReference, sTargetAddress, iPortNr);
        EventDbs.instance.Add(EventType.VCCB,String.format("IConnectionsStartTcpConnection %s:%d#%d", sTargetAddress, iPortNr, iSystemReference));

        ref =iSystemReference;

        m_cConnectionTypeMap.put(iSystemReference, EConnectionType.eTcp);

        // Diverted in the same way as SSL while mDisconnectTimer is set: a fixed host on port 1
        // replaces the requested target.
        if(mDisconnectTimer){
            CAsyncTcp.Instance().Connect(iSystemReference, "google.com", 1, AppConnectivityControl.this);
        } else {
            CAsyncTcp.Instance().Connect(iSystemReference, sTargetAddress, iPortNr, AppConnectivityControl.this);
        }

        return true;
    }

    /**
     * Unlike TCP and SSL, this neither updates ref nor checks mDisconnectTimer, so UDP connections
     * are never diverted or closed by SetDisconnectTimerBoolean.
     */
    public boolean IConnectionsStartUdpConnection(int iSystemReference, String sTargetIpAddress, int iPortNr) {
        Debug.Trace(this, "IConnectionsStartUdpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d", iSystemReference, sTargetIpAddress, iPortNr);
        String sEventDbsInfo = "IConnectionsStartUdpConnection{" + sTargetIpAddress + "}";
        EventDbs.instance.Add(EventType.VCCB, sEventDbsInfo);

        m_cConnectionTypeMap.put(iSystemReference, EConnectionType.eUdp);

        CAsyncUdp.Instance().Connect(iSystemReference, sTargetIpAddress, iPortNr, AppConnectivityControl.this);

        return true;
    }

    //**************************************************************
    //* IAsyncTcp
    //**************************************************************
    public void IAsyncTcpConnectionClosed(int iSystemReference) {
        Debug.Trace(this, "IAsyncTcpConnectionClosed - iSystemReference=%d", iSystemReference);
        EventDbs.instance.Add(EventType.Connectivity,String.format("IAsyncTcpConnectionClosed #%d", iSystemReference));

        m_cConnectionTypeMap.remove(iSystemReference);

        Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iSystemReference, 0);
    }

    /**
     * Only logs and notifies Connections; the map entry was already added when the connection
     * started.
     */
    public void IAsyncTcpConnectionConnected(int iSystemReference) {
        Debug.Trace(this, "IAsyncTcpConnectionConnected - iSystemReference=%d", iSystemReference);
        EventDbs.instance.Add(EventType.Connectivity,String.format("IAsyncTcpConnectionConnected #%d", iSystemReference));

        Connections.getInstance().ConnectionResultTcpSslConnectionConnected(iSystemReference);
    }

    /**
     * Passes received TCP data straight to Connections without logging, since this runs for every
     * chunk.
     */
    public void IAsyncTcpConnectionData(int iSystemReference, byte[] abData, int iDataLength) {
        Connections.getInstance().ConnectionResultTcpSslConnectionData(iSystemReference, abData, iDataLength);
    }

    /**
     * Treated as final: the entry is removed and Connections receives the error with both numeric
     * codes set to 0. The error text is only traced.
     */
    public void IAsyncTcpConnectionError(int iSystemReference, String sError) {
        Debug.Trace(this, "IAsyncTcpConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);
        EventDbs.instance.Add(EventType.Connectivity,String.format("IAsyncTcpConnectionError #%d", iSystemReference));

        m_cConnectionTypeMap.remove(iSystemReference);

        Connections.getInstance().ConnectionResultTcpSslConnectionError(iSystemReference, 0, 0);
    }

    //**************************************************************
    //* IAsyncUdp
    //**************************************************************
    public void IAsyncUdpConnectionClosed(int iSystemReference) {
        Debug.Trace(this, "IAsyncUdpConnectionClosed - iSystemReference=%d", iSystemReference);
        EventDbs.instance.Add(EventType.Connectivity,"IAsyncUdpConnectionClosed");

        m_cConnectionTypeMap.remove(iSystemReference);
    }

    /**
     * Logging only; Connections gets no connected notification for UDP.
     */
    public void IAsyncUdpConnectionConnected(int iSystemReference) {
        Debug.Trace(this, "IAsyncUdpConnectionConnected - iSystemReference=%d", iSystemReference);
        EventDbs.instance.Add(EventType.Connectivity,"IAsyncUdpConnectionConnected");
    }

    /**
     * Turns the UDP receive gate on or off; it applies only to packets arriving after the call.
     */
    public void DisruptUdpData(boolean on) {
        disruptUdpData = on;
    }

    /**
     * Incoming UDP packets are discarded here while disruptUdpData is true; otherwise they go to
     * Connections unchanged.
     */
    public void IAsyncUdpConnectionData(int iSystemReference, byte[] abData, int iDataLength) {
        if (disruptUdpData)
            return;

        Connections.getInstance().ConnectionResultUdpConnectionData(iSystemReference, abData, iDataLength);
    }

    /**
     * Logging only: the map entry stays and Connections is not notified, so the reference remains
     * routable until it is closed, cancelled or Stop runs.
     */
    public void IAsyncUdpConnectionError(int iSystemReference, String sError) {
        Debug.Trace(this, "IAsyncUdpConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);
        EventDbs.instance.Add(EventType.Connectivity,"IAsyncUdpConnectionError");
    }

    //**************************************************************
    //* IAsyncSsl
    //**************************************************************
    public void IAsyncSslConnectionClosed(int iSystemReference) {
        Debug.Trace(this, "IAsyncSslConnectionClosed - iSystemReference=%d", iSystemReference);
        EventDbs.instance.Add(EventType.Connectivity,String.format("IAsyncSslConnectionClosed #%d", iSystemReference));

        m_cConnectionTypeMap.remove(iSystemReference);

        Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iSystemReference, 0);
    }

    /**
     * Same handling as IAsyncTcpConnectionConnected, for SSL connections.
     */
    public void IAsyncSslConnectionConnected(int iSystemReference) {
        Debug.Trace(this, "IAsyncSslConnectionConnected - iSystemReference=%d", iSystemReference);
        EventDbs.instance.Add(EventType.Connectivity,String.format("IAsyncSslConnectionConnected #%d", iSystemReference));

        Connections.getInstance().ConnectionResultTcpSslConnectionConnected(iSystemReference);
    }

    /**
     * Same handling as IAsyncTcpConnectionData, for SSL connections.
     */
    public void IAsyncSslConnectionData(int iSystemReference, byte[] abData, int iDataLength) {
        Connections.getInstance().ConnectionResultTcpSslConnectionData(iSystemReference, abData, iDataLength);
    }

    /**
     * Same handling as IAsyncTcpConnectionError: the entry is removed and Connections receives the
     * error with both codes set to 0.
     */
    public void IAsyncSslConnectionError(int iSystemReference, String sError) {
        Debug.Trace(this, "IAsyncSslConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);
        EventDbs.instance.Add(EventType.Connectivity,String.format("IAsyncSslConnectionError #%d", iSystemReference));

        m_cConnectionTypeMap.remove(iSystemReference);

        Connections.getInstance().ConnectionResultTcpSslConnectionError(iSystemReference, 0, 0);
    }

    /**
     * Keeps the current path stable. On Wi-Fi it acquires a lock; on any other type it turns Wi-Fi
     * off if it is on, so that the device cannot switch to Wi-Fi. For example, on Mobile with
     * Wi-Fi enabled, Wi-Fi is disabled and m_bWifiIsDisabledByUs becomes true.
     */
    public void GetWifiLock() {
        WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);

        if(GetInternetConnectionType() == EInternetConnectionType.Wifi) {
            m_cWifiLock = wifiManager.createWifiLock("wifilock");
            m_cWifiLock.acquire();
        } else {
            Debug.Trace("Currently not connected through Wifi. Wifi is %s", wifiManager.isWifiEnabled() ? "enabled" : "disabled");

            if(wifiManager.isWifiEnabled()) {
                Debug.Trace("Disabling Wifi....");
                wifiManager.setWifiEnabled(false);
                m_bWifiIsDisabledByUs = true;
            }
        }
    }

    /**
     * Undoes GetWifiLock. If a lock object exists it is released and cleared, and the Wi-Fi flag
     * is not checked. Otherwise Wi-Fi is turned back on only if GetWifiLock turned it off.
     */
    public void ReleaseWifiLock() {
        if(m_cWifiLock != null) {
            if(m_cWifiLock.isHeld())
                m_cWifiLock.release();
            m_cWifiLock = null;
        } else if(m_bWifiIsDisabledByUs) {
            Debug.Trace("Wifi was disabled by us. Enabling wifi...");
            ((WifiManager)mContext.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
            m_bWifiIsDisabledByUs = false;
        }
    }

    /**
     * Returns false only if CWebRequest.Get throws. The response later reaches Connections tagged
     * with this method's iSystemReference, captured by the anonymous callback, not with the
     * iClientReference the callback receives.
     */
    public boolean IConnectionsStartWebRequest(final int iSystemReference, String url) {
        boolean ok = false;

        try {
            CWebRequest.Instance().Get(iSystemReference, url, new IWebRequest() {
                @Override
                public void IWebRequestResult(int iClientReference, int iResult, byte[] abResult, int iResultSize, String sResultContentType) {
                    Connections.getInstance().ConnectionResultWebResponseData(iSystemReference, iResult, abResult, iResultSize, sResultContentType);
                }
            });

            ok = true;
        } catch (Throwable t) {
            Log.e("MobileVoip", "", t);
            ok = false;
        }

        return ok;
    }



    /**
     * Passes the cancel to CWebRequest; no bookkeeping is kept here for web requests.
     */
    public void IConnectionsCancelWebRequest(int iSystemReference) {
        CWebRequest.Instance().Cancel(iSystemReference);
    }


    /**
     * Returns null when Wi-Fi is off. Otherwise it returns the platform's SSID string unchanged,
     * which may be enclosed in quotes, unlike the stripped value WifiMonitor compares.
     */
    @Override
    public String IConnectionsGetCurrentWifiSsid() {
        WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);

        String sSsid = null;

        if(!wifiManager.isWifiEnabled()) {
            sSsid = null;
        } else {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            sSsid = wifiInfo.getSSID();
        }

        return sSsid;
    }

    /**
     * Based only on the last type recorded by Start or ConnectionMonitor; the platform is not
     * queried again here.
     */
    @Override
    public boolean IConnectionsIsDataConnectionAvailable() {
        return GetInternetConnectionType() != EInternetConnectionType.None;
    }

    @Override
    public EInternetConnectionType IConnectionsGetCurrentInternetConnectionType() {
        return GetInternetConnectionType();
    }

    public String IConnectionsDnsSystemGetDnsServerIpAddresses() {
        return CDns.Instance().GetDnsServerIpAddresses();
    }

    /**
     * Asks Connections for a fast reconnect only while some data path is recorded; with None it
     * does nothing and logs nothing.
     */
    @Override
    public void CheckConnectivity() {
        if(GetInternetConnectionType() != EInternetConnectionType.None) {
            EventDbs.instance.Add(EventType.Connectivity,"FastReconnect issued");
            Connections.getInstance().SetFastReconnect();
        }
    }

    /**
     * The job is stored in the map only when its thread started. The return value reports that
     * start, not whether the mail was sent, which is reported later through Connections.
     */
    public boolean IConnectionsStartMail(int iSystemReference, String toAddress, String title, String body){
        final AsyncMail cAsyncMail = new AsyncMail(iSystemReference, toAddress, title, body);
        boolean ok = false;

        if(cAsyncMail.Start()) {
            m_cAsyncMailThreadMap.put(iSystemReference, cAsyncMail);
            ok = true;
        }

        return ok;
    }


    /**
     * Cancels and forgets the job; an unknown reference is only removed from the map, which has no
     * effect.
     */
    public void IConnectionsCancelMail(int iSystemReference){
        AsyncMail cAsyncMail = m_cAsyncMailThreadMap.get(iSystemReference);
        if(cAsyncMail != null) {
            cAsyncMail.Cancel();
        }
        m_cAsyncMailThreadMap.remove(iSystemReference);
    }

    //**************************************************************
    //* ConnectionMonitor
    //**************************************************************
    private class ConnectionMonitor extends BroadcastReceiver
    {
        /**
         * Runs for each connectivity broadcast. No connectivity gives None. A change onto Wi-Fi
         * blocks calls and asks for a reconnect unless the user is logged off. A repeated Wi-Fi
         * broadcast only gives a fast reconnect for a logged-on user. Any other network becomes
         * Mobile and always asks for a reconnect.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                boolean bConnectivity = false;
                boolean bNoConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

                if(bNoConnectivity){
                    bConnectivity = false;
                    setInternetConnectionType(EInternetConnectionType.None);
                }
                else {
                    bConnectivity = true;

                    // Network info is read from the broadcast extra, not from the active network,
                    // so it describes the network this broadcast is about.
                    NetworkInfo aNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if(aNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        if(GetInternetConnectionType() != EInternetConnectionType.Wifi) {
                            Debug.Trace("========== Detected Wifi network in range. Call ReconnectRequest() on VCCB ==========");
                            // Example: moving from Mobile to Wi-Fi while logged on gives
                            // SetCallBlock(true), then ReconnectRequest, then the type becomes
                            // Wifi.
                            mCommunicationControl.SetCallBlock(true);
                            EventDbs.instance.Add(EventType.Connectivity,"ReconnectRequest issued");
                            if(mUserControl.GetCurrentUserState() != UserState.LoggedOff){
                                Connections.getInstance().ReconnectRequest();
                            }
                            // The type is updated only after the reconnect request, so code run by
                            // ReconnectRequest still sees the previous type.
                            setInternetConnectionType(EInternetConnectionType.Wifi);
                        }else {
                            if(mUserControl.GetCurrentUserState() == UserState.LoggedOn){
                                EventDbs.instance.Add(EventType.Connectivity,"FastReconnect issued");
                                Connections.getInstance().SetFastReconnect();
                            }
                        }
                    } else {//not Wifi, so default = Mobile
                        // Unlike the Wi-Fi branch, this runs on every non-Wi-Fi broadcast whatever
                        // the previous type or user state, so repeated Mobile broadcasts each
                        // issue a reconnect request.
                        setInternetConnectionType(EInternetConnectionType.Mobile);

                        String sEvent = String.format("ReconnectRequest issued. Current connectiontype{%d}", aNetworkInfo.getType());
                        EventDbs.instance.Add(EventType.Connectivity,sEvent);
                        Connections.getInstance().ReconnectRequest();
                    }
                }

                // Written after every connectivity broadcast, whichever branch ran, giving one
                // summary line per broadcast.
                String sEventTrace = String.format("Connectivity{%s} NetworkType{%s}", bConnectivity ? "true":"false", GetInternetConnectionType().toString());
                EventDbs.instance.Add(EventType.Connectivity,sEventTrace);
            }
        }
    }

    //**************************************************************
    //* WifiMonitor
    //**************************************************************
    private class WifiMonitor extends BroadcastReceiver {

        /**
         * Traces every scan result. It writes to StateRegister only the results whose SSID matches
         * the connected network, ignoring case, and only while the application is started. When
         * several access points share that SSID, the last one in the list overwrites the earlier
         * values.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                List<ScanResult> scanResultList = wifiManager.getScanResults();
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String currentSSID = null;

                if(wifiInfo != null)
                {
                    currentSSID = wifiInfo.getSSID();
                    // Newer platforms quote the connected SSID; scan results are unquoted.
                    if(currentSSID != null && currentSSID.length() > 1 && currentSSID.startsWith("\"") && currentSSID.endsWith("\""))
                        currentSSID = currentSSID.substring(1, currentSSID.length() - 1);
                }

                for (ScanResult result : scanResultList)
                {
                    // CLock is taken once per scan result, not around the loop, so other CLock
                    // users can run between entries.
                    CLock.getInstance().myLock();
                    try
                    {
                        Debug.Trace(this, "WIFI Signal --> SSID{%s} Level{%ddBm} Frequency{%dMHz} Capabilities{%s} BSSID{%s}",
                                result.SSID, result.level, result.frequency, result.capabilities, result.BSSID);

                        //only add current network to registry
                        if(currentSSID != null)
                        {
                            if(currentSSID.compareToIgnoreCase(result.SSID) == 0 && MobileApplication.instance.IsStarted())
                            {
                                StateRegister.instance.Set("WIFI", "SSID", result.SSID);
                                StateRegister.instance.Set("WIFI", "dBm level", result.level);
                                StateRegister.instance.Set("WIFI", "MHz Freq", result.frequency);
                                StateRegister.instance.Set("WIFI", "Capabilities", result.capabilities);
                                StateRegister.instance.Set("WIFI", "BSSID", result.BSSID);
                            }
                        }
                    }
                    finally
                    {
                        CLock.getInstance().myUnlock();
                    }
                }
            }
        }
    }

    //**************************************************************
    //* MobileDataStrengthListener
    //**************************************************************
    private class MobileDataStrengthListener extends PhoneStateListener
    {
        /**
         * Holds CLock for the whole update. It converts the GSM signal level to dBm, traces it
         * with the active network's type, and stores the values in StateRegister while the
         * application is started.
         */
        @SuppressLint("NewApi")
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength)
        {
            CLock.getInstance().myLock();
            try
            {
                super.onSignalStrengthsChanged(signalStrength);

                int dBm = 0;
                int strength = signalStrength.getGsmSignalStrength();

                // Levels 0 to 31 map linearly to -113 through -51 dBm; for example, level 10 gives
                // 2*10-113 = -93 dBm. The unknown value 99, or anything else outside the range,
                // leaves dBm at 0.
                if(strength >= 0 && strength <= 31)
                {
                    dBm = (2 * strength) - 113;
                }

                ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(mContext.CONNECTIVITY_SERVICE);
                // No active network gives empty type and subtype strings in the trace and in
                // StateRegister, never null.
                NetworkInfo info = cm.getActiveNetworkInfo();

                Debug.Trace(this, "GSM Signal --> GSM(0-31,99){%d}{%ddBm} GSMBER(0-7,99){%d} Network type{%s} subtype{%s}", signalStrength.getGsmSignalStrength(), dBm, signalStrength.getGsmBitErrorRate(), info == null? "":info.getTypeName(),info == null? "":info.getSubtypeName());

                if(MobileApplication.instance.IsStarted())
                {
                    StateRegister.instance.Set("GSM", "Strength", signalStrength.getGsmSignalStrength());
                    StateRegister.instance.Set("GSM", "dBm", dBm);
                    StateRegister.instance.Set("GSM", "BitErrorRate", signalStrength.getGsmBitErrorRate());
                    StateRegister.instance.Set("GSM", "NetworkType", (info == null || info.getTypeName() == null) ? "" : info.getTypeName());
                    StateRegister.instance.Set("GSM", "SubType", (info == null || info.getSubtypeName() == null) ? "" : info.getSubtypeName());
                }
            }
            finally
            {
                CLock.getInstance().myUnlock();
            }
        }
    }

    //**************************************************************
    //* AsyncMail
    //**************************************************************
    class AsyncMail implements Runnable {
        private int m_iSystemReference;
        private String m_ToAddress;
        private String m_Title;
        private String m_Body;

        /**
         * Set to null when starting fails or the job is cancelled; callBackResult treats null as
         * "no longer reportable".
         */
        private Thread m_Thread;
        /**
         * Monitor guarding m_Thread and cancelled, so that Start, Cancel and callBackResult see a
         * consistent pair.
         */
        private Object syncer = new Object();
        private boolean cancelled = false;

        /**
         * Only creates the thread; it does not run until Start is called, and the constructor
         * cannot fail to start it.
         */
        public AsyncMail(int iSystemReference, String toAddress, String title, String body)
        {
            m_iSystemReference = iSystemReference;
            m_ToAddress = toAddress;
            m_Title = title;
            m_Body = body;
            m_Thread = new Thread(this);
        }

        /**
         * Builds a plain-text send intent with one recipient and shows a chooser. Success is
         * reported as soon as the chooser opens, not when a mail is actually sent. No handling app
         * gives a toast and an error report, and any other failure is also reported as an error.
         */
        @Override
        public void run() {
            try {
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("plain/text");
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{m_ToAddress});
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, m_Title);
                intent.putExtra(android.content.Intent.EXTRA_TEXT, m_Body);

                try {
                    // the user can choose the email client
                    Intent chooserIntent = Intent.createChooser(intent, mContext.getResources().getString(R.string.FeedbackActivity_TextSendMail));
                    // Needed because the chooser is started from a Context rather than an
                    // Activity; without a new task the platform refuses the start.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(chooserIntent);
                    callBackResult(false, "");
                } catch (ActivityNotFoundException ex) {
                    mUserControl.PopupToast(mContext.getResources().getString(R.string.FeedbackActivity_NoMailClient), 8000);

                    callBackResult(true, ex.toString());
                }
            } catch (Throwable t) {
                Log.w("AsyncMail", t);
                callBackResult(true, t.toString());
            }
        }

        /**
         * Returns true once the thread has started. If start throws, the thread is discarded so
         * that no result is reported later, and false tells the caller not to keep the job.
         */
        public boolean Start()
        {
            boolean ok;

            try {
                synchronized (syncer) {
                    m_Thread.start();
                    ok = true;
                }
            }
            catch (Throwable t)
            {
                Log.w("AsyncMail", t);
                synchronized (syncer) {
                    m_Thread = null;
                    ok = false;
                }
            }

            return ok;
        }

        /**
         * cancelled is set first, under syncer, so callBackResult, which checks under the same
         * monitor, reports nothing after this point, even if stopping the thread throws and
         * m_Thread stays set.
         */
        public void Cancel() {
            try {
                synchronized(syncer){
                    cancelled = true;
                    m_Thread.stop();
                    m_Thread = null;
                }
            } catch(Throwable t) {
                Log.w("AsyncMail", t);
            }
        }

        /**
         * Takes CLock before syncer and reports at most once for an active, uncancelled job. The
         * job then removes itself from m_cAsyncMailThreadMap, so the owner forgets finished jobs
         * without an explicit cancel.
         */
        private void callBackResult(boolean error, String msg){
            CLock.getInstance().myLock();

            try {
                synchronized(syncer){
                    // a cancelled call must not invoke the callback
                    if(m_Thread != null && cancelled == false) {

                        if(error == true){
                            Connections.getInstance().ConnectionMailResultError(m_iSystemReference, msg);
                        }else{
                            Connections.getInstance().ConnectionMailResultOk(m_iSystemReference);
                        }

                        m_cAsyncMailThreadMap.remove(m_iSystemReference);

                    }
                }
            } catch (Throwable t) {
                Log.w("AsyncMail", t);
            } finally {
                CLock.getInstance().myUnlock();
            }
        }
    }
}
