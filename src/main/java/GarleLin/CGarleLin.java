/*
 * Bridges a native library and the app's platform code. The static block loads the library, and
 * native code calls the methods here. Most methods write a trace line and forward the call to one
 * of the listener interfaces handed to Init; a few answer directly from PhoneSpecific,
 * CDeviceInfo, Build, DateFormat or DecimalFormat. Integer codes coming in are turned into the
 * listeners' enum types with their parse methods, and enums going out are reduced to numbers with
 * getId. Several configuration and location queries return their answer by calling a private
 * native setter before they return. The listener fields are shared state that only Init assigns,
 * so Init must run before any forwarding method.
 */
package GarleLin;

import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.Conversation;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.Chat.MessageData;
import GarleLin.Chat.MessageInfo;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.ConfigurationStorage.IConfigurationStorage.CAccount;
import GarleLin.ConfigurationStorage.IConfigurationStorage.CApplicationInfo;
import GarleLin.ConfigurationStorage.IConfigurationStorage.CProxyAddress;
import GarleLin.ConfigurationStorage.IConfigurationStorage.CSetting;
import GarleLin.ConfigurationStorage.IConfigurationStorage.CUniqueNr;
import GarleLin.ConfigurationStorage.IConfigurationStorage.CWellKnownAddress;
import GarleLin.Connections.IConnections;
import GarleLin.DeviceInfo.CDeviceInfo;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.LocalAccess.ILocalAccess.ELocalAccessResult;
import GarleLin.Media.IMedia;
import GarleLin.P2P.IP2P;
import GarleLin.P2P.IP2P.SessionResult;
import GarleLin.P2P.IP2P.SessionType;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl.EndCause;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl.EndLocation;
import GarleLin.Sms.ISms;
import GarleLin.Test.ITest;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.IUserAccount.ConnectionType;
import GarleLin.UserAccount.IUserAccount.UserState;
import GarleLin.UserAlert.IUserAlert;

import android.os.Build;

import java.security.InvalidParameterException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import shared.Media.PhoneSpecific;
import shared.MobileVoip.Debug;

public class CGarleLin
{
	static {
		// Runs once, when the class is first initialised, so the native methods declared at the
		// bottom are bound before anything can call them. If the library fails to load, class
		// initialisation fails.
		System.loadLibrary("GarleLin");
	}

	/**
	 * Holds the one shared instance. getInstance creates it on first use, and it is never cleared
	 * afterwards.
	 */
	private static CGarleLin				m_cInstance						=	null;
	
	
	// Connecter interface pointers (set by Init)
	private int												m_iSystemReference;
	/**
	 * Like every listener field below, this is null until Init(...) runs. Methods that use a field
	 * without a null check throw NullPointerException if called before that. Only SmsResult and
	 * the two LocalAccess methods check their listener for null.
	 */
	private ICallControl									m_itfCallControl;
	private IConnections									m_itfConnections;
	private IUserAlert										m_itfUserAlert;
	private IConfigurationStorage							m_itfConfigurationStorage;
	private IMedia											m_itfMedia;
	private IUserAccount									m_itfUserAccount;
	private IP2P											m_itfP2P;
	private IChat											m_itfChat;
	private IStorage										m_itfStorage;
	private ICharge											m_itfCharge;
	private IPhone2PhoneControl								m_itfPhone2PhoneControl;
	private ISms											m_itfSms;
	private ILocalAccess									m_itfLocalAccess;
	private ITest											m_itfTest;
	
	
	/**
	 * Private so that getInstance is the only way to obtain an object.
	 */
	private CGarleLin()
	{
	}
	
	public static CGarleLin getInstance()
	{
		// Lazy creation: the first caller builds the instance, and every later call returns that
		// same object.
		if(m_cInstance == null)
			m_cInstance = new CGarleLin();
		return m_cInstance;
	}
	
    /**
     * Stores each listener in its field in parameter order and then starts the native side. Any
     * argument may be null. Only m_itfSms and m_itfLocalAccess are null-checked before use; a null
     * in any other slot fails when the matching method is first called.
     */
    public void Init(ICallControl itfCallControl, IConnections itfConnections, IUserAlert itfUserAlert, IConfigurationStorage itfConfigurationStorage,
    		IMedia itfMedia, IUserAccount itfUserAccount, IP2P itfP2P, IChat itfChat, IStorage itfStorage, ICharge itfCharge, IPhone2PhoneControl itfPhone2PhoneControl, ISms itfSms, ILocalAccess itfLocalAccess, ITest itfTest)
    {
    	m_itfCallControl				= itfCallControl;
    	m_itfConnections				= itfConnections;
    	m_itfUserAlert					= itfUserAlert;
    	m_itfConfigurationStorage		= itfConfigurationStorage;
    	m_itfMedia						= itfMedia;
    	m_itfUserAccount				= itfUserAccount;
    	m_itfP2P						= itfP2P;
    	m_itfChat						= itfChat;
    	m_itfStorage					= itfStorage;
    	m_itfCharge						= itfCharge;
    	m_itfPhone2PhoneControl			= itfPhone2PhoneControl;
    	m_itfSms						= itfSms;
    	m_itfLocalAccess				= itfLocalAccess;
    	m_itfTest						= itfTest;
		// Called last, after every field is assigned, so that the forwarding methods already have
		// their targets when the native Init begins. The int it returns is discarded by this
		// wrapper.
		Init();    	
    }
    
	//###########################################################
	//##                                                       ##
	//##	 Callcontrol:	Common Codebase -> Platform Specific ##
    //##                                                       ##
	//###########################################################
    
	public void CallcontrolRinging(int iSystemReference)
	{
		// Call-control events carry the iSystemReference that native code supplied. It is passed
		// on unchanged so the listener can relate later events to the same reference.
		Debug.Trace(this, "CallcontrolRinging - iSystemReference=%d", iSystemReference);
		m_itfCallControl.Ringing(iSystemReference);
	}
	
	public void CallcontrolConnected(int iSystemReference)
	{
		Debug.Trace(this, "CallcontrolConnected - iSystemReference=%d", iSystemReference);
		m_itfCallControl.Connected(iSystemReference);
	}
	
	public void CallcontrolEnd(int iSystemReference, int iEndCause)
	{
		Debug.Trace(this, "CallcontrolEnd - iSystemReference=%d, iEndCause=%d", iSystemReference, iEndCause);
		// iEndCause reaches the listener as a raw int. Unlike Phone2PhoneControlCallEnd, no parse
		// into an enum happens here.
		m_itfCallControl.End(iSystemReference, iEndCause);
	}	
	
	public void CallControlTotalCharge(int iSystemReference, boolean bValidTotalCharge, long lTotalCharge, int iCallDuration)
	{
		// The trace labels the charge as mcents and the duration as ms. Both values, and the
		// validity flag, are forwarded without any conversion or check.
		Debug.Trace(this, "CallcontrolTotalCharge - iSystemReference=%d, bValidTotalCharge=%s, TotalCharge=%d (mcents) Duration=%d ms", iSystemReference, bValidTotalCharge ? "true" : "false", lTotalCharge, iCallDuration);
		m_itfCallControl.TotalCharge(iSystemReference, bValidTotalCharge, lTotalCharge, iCallDuration);
	}
	
	public void CallControlCharge(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval)
	{
		Debug.Trace(this, "CallcontrolCharge - iSystemReference=%d, SetupCharge=%d Tariff=%d TariffInterval=%d", iSystemReference, lSetupCharge, lTariff, iTariffInterval);
		// The setup charge, tariff and tariff interval are forwarded unchanged. The same four
		// values also reach ChargeInfoSuccess when they arrive through the charge path instead.
		m_itfCallControl.Charge(iSystemReference, lSetupCharge, lTariff, iTariffInterval);
	}	
	
	//###########################################################
	//##                                                       ##
	//##	 Connections:	Common Codebase -> Platform Specific ##
    //##                                                       ##
	//###########################################################
	public void ConnectionsCancelMail(int iSystemReference)
	{
		Debug.Trace(this, "ConnectionsCancelMail - iSystemReference=%d", iSystemReference);
		// Void, so no outcome flows back from this call; the listener name's prefix differs from
		// the wrapper's.
		m_itfConnections.IConnectionsCancelMail(iSystemReference);
	}

	public boolean ConnectionsStartMail(int iSystemReference, String toAddress, String title, String body)
	{
		Debug.Trace(this, "ConnectionsStartMail - iSystemReference=%d, toAddress=%s, title=%s, body=%s", iSystemReference, toAddress, title, body);
		// Returns the listener's boolean unchanged to the native caller. The trace line includes
		// the full mail body.
		return m_itfConnections.IConnectionsStartMail(iSystemReference, toAddress, title, body);
	}

	public boolean ConnectionsStartTcpConnection(int iSystemReference, String sTargetAddress, int iPortNr)
	{
		Debug.Trace(this, "ConnectionsStartTcpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d", iSystemReference, sTargetAddress, iPortNr);
		// The TCP, SSL and UDP start methods share one shape. Each traces its arguments, returns
		// the listener's boolean unchanged, and does no validation of the address or port here.
		return m_itfConnections.IConnectionsStartTcpConnection(iSystemReference, sTargetAddress, iPortNr);
	}

	public boolean ConnectionsStartSslConnection(int iSystemReference, String sTargetAddress, int iPortNr, String sSSlServiceName)
	{
		Debug.Trace(this, "ConnectionsStartSslConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d, sSSlServiceName=%s", iSystemReference, sTargetAddress, iPortNr, sSSlServiceName);
		// sSSlServiceName is forwarded as given alongside the address and port.
		return m_itfConnections.IConnectionsStartSslConnection(iSystemReference, sTargetAddress, iPortNr, sSSlServiceName);
	}

	public boolean ConnectionsStartUdpConnection(int iSystemReference, String sTargetIpAddress, int iPortNr)
	{
		Debug.Trace(this, "ConnectionsStartUdpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d", iSystemReference, sTargetIpAddress, iPortNr);
		return m_itfConnections.IConnectionsStartUdpConnection(iSystemReference, sTargetIpAddress, iPortNr);
	}
	
	public void ConnectionsCancelConnection(int iSystemReference)
	{
		Debug.Trace(this, "ConnectionsCancelConnection - iSystemReference=%d", iSystemReference);
		m_itfConnections.IConnectionsCancelConnection(iSystemReference);
	}
	
	public void ConnectionsSendData(int iSystemReference, byte[] abData, int iDataSize)
	{
		// The only connections method that writes no trace line. The buffer and iDataSize travel
		// separately, and neither is checked against the other here.
		m_itfConnections.IConnectionsSendData(iSystemReference, abData, iDataSize);
	}	

	public boolean ConnectionsDnsQuery(int iSystemReference, String sTargetName)
	{
		Debug.Trace(this, "ConnectionsDnsQuery - iSystemReference=%d, sTargetName=%s", iSystemReference, sTargetName);
		// Returns the listener's answer on whether the query could be started. The query is keyed
		// by iSystemReference, which ConnectionsCancelDnsQuery uses as well.
		return m_itfConnections.IConnectionsDnsQuery(iSystemReference, sTargetName);
	}	

	public void ConnectionsCancelDnsQuery(int iSystemReference)
	{
		Debug.Trace(this, "ConnectionsCancelDnsQuery - iSystemReference=%d", iSystemReference);
		m_itfConnections.IConnectionsCancelDnsQuery(iSystemReference);
	}	

	public boolean ConnectionsStartWebRequest(int iSystemReference, String sUrl)
	{
		Debug.Trace(this, "ConnectionsStartWebRequest - iSystemReference=%d, sUrl=%s", iSystemReference, sUrl);       
		// The web request and ConnectionsCancelWebRequest below share the same iSystemReference
		// key.
		return m_itfConnections.IConnectionsStartWebRequest(iSystemReference, sUrl);
	}
	
	public String ConnectionsGetCurrentWifiSsid()
	{
		Debug.Trace(this, "Return connected wifi ssid");
		// Passes back whatever string the listener returns, unchanged.
		return m_itfConnections.IConnectionsGetCurrentWifiSsid();
	}	
	
	public void ConnectionsCancelWebRequest(int iSystemReference)
	{
		Debug.Trace(this, "ConnectionsCancelWebRequest - iSystemReference=%d", iSystemReference);
		m_itfConnections.IConnectionsCancelWebRequest(iSystemReference);
	}
	
	public boolean ConnectionsIsDataConnectionAvailable()
	{
		// The listener is asked once. The result is traced as one of two fixed messages and then
		// returned unchanged.
		boolean bCheckResult = m_itfConnections.IConnectionsIsDataConnectionAvailable();
		if(bCheckResult)
		{
			Debug.Trace(this, "Return data connection available");
		}
		else
		{
			Debug.Trace(this, "Return no data connection available");
		}
		return bCheckResult; 
	}
	
	public int ConnectionsGetCurrentInternetConnectionType()
	{
        Debug.Trace(this, "ConnectionsGetCurrentInternetConnectionType");
		// The listener returns an enum value; getId reduces it to the int that the native side
		// receives.
		return m_itfConnections.IConnectionsGetCurrentInternetConnectionType().getId();
	}
	
	public String ConnectionsDnsSystemGetDnsServerIpAddresses()
	{
        Debug.Trace(this, "ConnectionsDnsSystemGetDnsServerIpAddresses");
		// The DNS server addresses come back as one string exactly as the listener built it; no
		// splitting happens here.
		return m_itfConnections.IConnectionsDnsSystemGetDnsServerIpAddresses();
	}

	//###########################################################
	//##                                                       ##
	//##	 User alert:	Common Codebase -> Platform Specific ##
    //##                                                       ##
	//###########################################################
	public void UserAlertAlert(String sAlertMessage)
	{
		// Both alert methods hand the message text straight to the listener without a trace line.
		m_itfUserAlert.IUserAlertAlert(sAlertMessage);
	}
	
	public void UserAlertStatus(String sAlertMessage)
	{
		m_itfUserAlert.IUserAlertStatus(sAlertMessage);
	}
	
	//###########################################################
	//##                                                       ##
	//##	 User Media:	Common Codebase -> Platform Specific ##
    //##                                                       ##
	//###########################################################
	public void MediaStartMicrophoneAndSpeaker(int iMicrophoneSampleRateHz, int iSpeakerSampleRateHz, boolean bIsCalibrating)
	{
		// Both sample rates and the calibration flag are forwarded unchanged.
		m_itfMedia.IMediaStartMicrophoneAndSpeaker(iMicrophoneSampleRateHz, iSpeakerSampleRateHz, bIsCalibrating);		
	}
	
	public void MediaStopMicrophoneAndSpeaker()
	{
		m_itfMedia.IMediaStopMicrophoneAndSpeaker();				
	}
	
	boolean MediaEnableEchoCanceler()
	{
		// This and the following package-private capability queries are answered from device
		// singletons, not from a listener. That means they also work before Init has run.
		return PhoneSpecific.Instance().EnableEchoCanceler();
	}
	
	boolean MediaEnableSpeakerUpsampling()
	{
		// Allow to use upsample speaker
		return true;
	}
	
	boolean MediaCpuHasNeonSupport()
	{
		// P2PAllowCpuIntenseCodec gives the same answer through the same call.
		return CDeviceInfo.getInstance().HasNeonSupport();
	}
	
	boolean MediaCpuHasVfpSupport()
	{
		return CDeviceInfo.getInstance().HasVfpSupport();
	}
	
	boolean MediaEnableSpeakerBoost()
	{
		// Comes from the PhoneSpecific singleton, like the echo canceller and native audio flags.
		return PhoneSpecific.Instance().boostSpeakerVolume();
	}
	
	boolean MediaAllowToUse_SLESNativeAudio()
	{
		return PhoneSpecific.Instance().allowToUse_SLESNativeAudio();
	}
	
	int MediaMicrophoneGainPercentageWanted()
	{
		// The value comes from PhoneSpecific and is traced before it is returned unchanged.
		int iValue = PhoneSpecific.Instance().getWantedMicrophoneGainPercentage();
        Debug.Trace(this, "MediaMicrophoneGainPercentageWanted = %d", iValue);
		return iValue;
	}
	
	void MediaStreamPlayoutQuality(final int iQuality)
	{
		// The quality number is forwarded to the media listener unchanged.
		m_itfMedia.IMediaStreamPlayoutQuality(iQuality);
	}
	
	boolean MediaSetThreadAudioPriority()
	{
		// Starts false so that any failure reports false.
		boolean bSucces = false;
		try
		{
			// android.os.Process.setThreadPriority with a single argument changes the priority of
			// the calling thread. The effect therefore lands on whichever thread calls this
			// method.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			// Reached only if setThreadPriority did not throw.
			bSucces = true;
		}
		catch (Exception e){}
		
		return bSucces;
	}	

	
	//###########################################################
	//##                                                       ##
	//##	 Confuration storage:	Common Codebase -> Platform Specific ##
    //##                                                       ##
	//###########################################################
	public int ConfigurationStorageGetMsTimestamp()
	{
		// Returns the listener's millisecond timestamp as a 32-bit int; nothing here widens or
		// adjusts it.
		return m_itfConfigurationStorage.IConfigurationStorageGetMsTimestamp();    	
	}
	
	public int ConfigurationStorageGetLanguage()
	{
		// The language comes back as an enum, and getId turns it into the int handed to native
		// code.
		return m_itfConfigurationStorage.IConfigurationStorageGetLanguage().getId();
	}
	
	public void ConfigurationStorageGetApplicationInfo()
	{
        Debug.Trace(this, "ConfigurationStorageGetApplicationInfo");
		// An empty CApplicationInfo is filled in by the listener and then read back field by
		// field.
		CApplicationInfo cApplicationInfo = new CApplicationInfo();
		m_itfConfigurationStorage.IConfigurationStorageGetApplicationInfo(cApplicationInfo);
		Debug.Trace(this, "ConfigurationStorageGetApplicationInfo - cApplicationInfo=%s", cApplicationInfo.toString());
		// The result goes back through the native setter rather than a return value. The two enums
		// are reduced to ids, and the three version numbers and the description are passed as they
		// are.
		setConfigurationStorageGetApplicationInfoResult(	cApplicationInfo.eApplicationType.getId(),
															cApplicationInfo.ePlatform.getId(),
															cApplicationInfo.iMajor,
															cApplicationInfo.iMinor,
															cApplicationInfo.iBuild,
															cApplicationInfo.sApplicationDescription);
	}
	
	public boolean ConfigurationStorageSettingGet(byte[] barrEncryptionKey, String sKey)
	{
		// Starts true and becomes false only when the listener reports that the key was not found.
		boolean bResult = true;
        // Reading barrEncryptionKey.length here means a null key throws before any lookup happens.
        Debug.Trace(this, "ConfigurationStorageSettingGet - barrEncryptionKey=%s(%d), sKey=%s", barrEncryptionKey, barrEncryptionKey.length, sKey);
		CSetting cSetting = new CSetting();
		cSetting.sKey = sKey;
		// Only sKey is set before the call; the listener is expected to fill sValue when it
		// returns true.
		if(m_itfConfigurationStorage.IConfigurationStorageSettingGet(barrEncryptionKey, cSetting))
		{
			// The value is handed back through the native setter and the method returns true. On a
			// miss the setter is not called at all.
			setConfigurationStorageSettingGetResult(cSetting.sValue);
		}
		else
		{
	        Debug.Trace(this, "ConfigurationStorageSettingGet - not found sKey=" + sKey);
			bResult = false;
		}
	
		return bResult;
	}
	
	public void ConfigurationStorageSettingSet(byte[] barrEncryptionKey, String sKey, String sValue)
	{
        // Reads barrEncryptionKey.length, so the key must be non-null. The trace also includes
        // sValue in plain form.
        Debug.Trace(this, "ConfigurationStorageSettingSet - barrEncryptionKey=%s(%d), sKey=%s, sValue=%s", barrEncryptionKey, barrEncryptionKey.length, sKey, sValue);
		CSetting cSetting = new CSetting();
		cSetting.sKey = sKey;
		// Key and value are packed into one CSetting. No outcome comes back from the listener
		// call.
		cSetting.sValue = sValue;
		m_itfConfigurationStorage.IConfigurationStorageSettingSet(barrEncryptionKey, cSetting);
	}
	
	public void ConfigurationStorageGetUniqueNr()
	{
		CUniqueNr uniqueNr = new CUniqueNr();
		// The listener fills the CUniqueNr. Its sNumber is then traced and passed back through the
		// native setter, even if it is null.
		m_itfConfigurationStorage.IConfigurationStorageGetUniqueNr(uniqueNr);
        Debug.Trace(this, "GetUniqueNr: uniqueNr.sNumber=" + uniqueNr.sNumber);
		setConfigurationStorageGetUniqueNrResult(uniqueNr.sNumber);    	
	}
	
	public boolean ConfigurationStorageGetUserAccount(byte[] barrEncryptionKey) 
    {
		boolean bResult = false;    	
		CAccount account = new CAccount();
		// On success the user name and password go back through the native setter and the method
		// returns true. The trace shows only the user name.
		if(m_itfConfigurationStorage.IConfigurationStorageGetUserAccount(barrEncryptionKey, account))
		{
			bResult = true;
	        Debug.Trace(this, "GetUserAccount: user=" + account.sUserName);
			setConfigurationStorageGetUserAccountResult(account.sUserName, account.sPassword);
		} 
		else
		{
	        // On failure no setter is called, so the native side gets no account values and only
	        // the false return.
	        Debug.Trace(this, "GetUserAccount: failed!");
		}
		return bResult;    	
    }   
	
	public boolean ConfigurationStorageStoreUserAccount(byte[] barrEncryptionKey, String sUserName, String sPassword)
	{
		boolean bResult = false;
        Debug.Trace(this, "StoreUserAccount: sUserName=" + sUserName);
		CAccount account = new CAccount();
		account.sPassword = sPassword;
		account.sUserName = sUserName;
		// Returns the listener's success flag. The password is never traced.
		if(m_itfConfigurationStorage.IConfigurationStorageStoreUserAccount(barrEncryptionKey, account))
		{
			bResult = true;
		} 
		else
		{
	        Debug.Trace(this, "StoreUserAccount: failed!");
		}
		return bResult;
	}
	
    public boolean ConfigurationStorageLoadProxyIpAddressArray(byte[] barrEncryptionKey) 
    {
    	boolean bResult = true;
        List<CProxyAddress> acAddresses = new ArrayList<CProxyAddress>();
        // The listener appends the stored entries to acAddresses. After a true return, the list's
        // size sets the length of all three arrays built below.
        if(m_itfConfigurationStorage.IConfigurationStorageLoadProxyIpAddressArray(barrEncryptionKey, acAddresses))
        {
            String[] arsSslServiceNames = new String[acAddresses.size()];
            String [] arsIpAddresses = new String[acAddresses.size()];
            int[] aiPortNrs = new int[acAddresses.size()];
            int iCounter = 0;
            // Splits each CProxyAddress into three parallel arrays that share the same index. For
            // example, two entries give arrays of length 2, with entry 0's name, address and port
            // all at index 0.
            for(CProxyAddress currentProxyAddress : acAddresses)
            {
                arsSslServiceNames[iCounter] = currentProxyAddress.sSslServiceName;
                arsIpAddresses[iCounter] = currentProxyAddress.sIpAddress;
                aiPortNrs[iCounter] = currentProxyAddress.iPortNr;
                iCounter++;
                Debug.Trace(this, "LoadProxyIpAddressArray: sSslServiceName=%s, sIpAddress=%s, iPortNr=%d\n", currentProxyAddress.sSslServiceName, currentProxyAddress.sIpAddress, currentProxyAddress.iPortNr);
            }
            // The setter receives the SSL service names first and the addresses second.
            // ConfigurationStorageStoreProxyIpAddressArray takes them in the opposite order. An
            // empty list still reaches the setter, with zero-length arrays and a size of 0, and
            // the method returns true.
            setConfigurationStorageLoadProxyIpAddressArrayResult(arsSslServiceNames, arsIpAddresses, aiPortNrs, acAddresses.size());
        }
        else
        {
            Debug.Trace(this, "LoadProxyIpAddressArray: failed!");
            // On failure the setter is not called and false is returned.
            bResult = false;
        }
        return bResult;
    }
    
    /**
     * iAddressArraySize alone drives the loop. Each of the three arrays must have at least that
     * many elements, or indexing throws ArrayIndexOutOfBoundsException. Elements beyond the count
     * are ignored, and a count of 0 stores an empty array.
     */
    public void ConfigurationStorageStoreProxyIpAddressArray(byte[] barrEncryptionKey, String[] arsIpAddresses, String[] arsSslServiceNames, int[] aiPortNrs, int iAddressArraySize)
    {
    	CProxyAddress[] acProxyAddresses = new CProxyAddress[iAddressArraySize];
    	for(int iCounter = 0; iCounter < iAddressArraySize; iCounter++)
    	{
    		// A fresh CProxyAddress is built per index from the same position in each input array,
    		// which reverses the splitting done on load.
    		acProxyAddresses[iCounter] = new CProxyAddress();
    		acProxyAddresses[iCounter].sIpAddress = arsIpAddresses[iCounter];
    		acProxyAddresses[iCounter].iPortNr = aiPortNrs[iCounter];
    		acProxyAddresses[iCounter].sSslServiceName = arsSslServiceNames[iCounter];
    		Debug.Trace(this, "StoreProxyIpAddressArray: sSslServiceName=%s, sIpAddress=%s, iPortNr=%d\n", acProxyAddresses[iCounter].sSslServiceName, acProxyAddresses[iCounter].sIpAddress, acProxyAddresses[iCounter].iPortNr);
    	}
		m_itfConfigurationStorage.IConfigurationStorageStoreProxyIpAddressArray(barrEncryptionKey, acProxyAddresses);    	
    }
    
    public boolean ConfigurationStorageLoadWellKnownIpAddressArray(byte[] barrEncryptionKey, String sServerName) 
    {
    	boolean bResult = true;
        List<CWellKnownAddress> acAddresses = new ArrayList<CWellKnownAddress>();
        // Works like the proxy load but is keyed by sServerName and carries only addresses and
        // ports. There is no SSL service name and no per-entry trace.
        if(m_itfConfigurationStorage.IConfigurationStorageLoadWellKnownIpAddressArray(barrEncryptionKey, sServerName, acAddresses))
        {
            String [] arsIpAddresses = new String[acAddresses.size()];
            int[] aiPortNrs = new int[acAddresses.size()];
            int iCounter = 0;
            for(CWellKnownAddress currentProxyAddress : acAddresses)
            {
                arsIpAddresses[iCounter] = currentProxyAddress.sIpAddress;
                aiPortNrs[iCounter] = currentProxyAddress.iPortNr;
                iCounter++;
            }
            // Both arrays have the list's length. An empty but successful load still calls the
            // setter, with size 0.
            setConfigurationStorageLoadWellKnownIpAddressArrayResult(arsIpAddresses, aiPortNrs, acAddresses.size());
        }
        else
        {
            bResult = false;
        }
        return bResult;
    }
    
    public void ConfigurationStorageStoreWellKnownIpAddressArray(byte[] barrEncryptionKey, String sServerName, String[] arsIpAddresses, int[] aiPortNrs, int iAddressArraySize)
    {
    	// As with the proxy store, iAddressArraySize sets how many entries are read from both
    	// arrays. Each array must be at least that long.
    	CWellKnownAddress[] acAddresses = new CWellKnownAddress[iAddressArraySize];
    	for(int iCounter = 0; iCounter < iAddressArraySize; iCounter++)
    	{
    		acAddresses[iCounter] = new CWellKnownAddress();
    		acAddresses[iCounter].sIpAddress = arsIpAddresses[iCounter];
    		acAddresses[iCounter].iPortNr = aiPortNrs[iCounter];
    	}
		m_itfConfigurationStorage.IConfigurationStorageStoreWellKnownIpAddressArray(barrEncryptionKey, sServerName, acAddresses);
    }
	
	public String ConfigurationStorageGetDeviceInfoModel()
	{
		// Both device-info methods read the platform Build constants directly and do not touch the
		// configuration listener.
		return Build.MODEL; 
	}

	public String ConfigurationStorageGetDeviceInfoVersion()
	{
		return Build.VERSION.RELEASE;
	}	
	
	//###########################################################
	//##                                                       ##
	//##	 Localization:	Common Codebase -> Platform Specific   ##
    //##                                                       ##
	//###########################################################
	public String LocalizationFormatDate(int iYear, int iMonth, int iDay)
	{
		String sLocalDate;
		// java.util.Date counts years from 1900, so a year Y is passed as Y - 1900. iMonth is
		// passed through unchanged, and this constructor treats it as zero-based, so 0 means
		// January.
		Date cDate = new Date(iYear - 1900, iMonth, iDay);
		// getDateInstance uses the default style and the default locale, so the resulting text
		// depends on the device's locale settings.
		DateFormat cDateFormat = DateFormat.getDateInstance();
		sLocalDate = cDateFormat.format(cDate);
		return sLocalDate;
	}	
	
	public String LocalizationFormatDateTime(int iYear, int iMonth, int iDay, int iHour, int iMinute, int iSecond)
	{
		String sLocalDateTime;
		// Uses the same year offset and zero-based month as LocalizationFormatDate. Hour, minute
		// and second are interpreted in the default time zone.
		Date cDate = new Date(iYear - 1900, iMonth, iDay, iHour, iMinute, iSecond);
		// Formats the date and time together, again in the default style and locale.
		DateFormat cDateFormat = DateFormat.getDateTimeInstance();
		sLocalDateTime = cDateFormat.format(cDate);
		return sLocalDateTime;
	}	
	
	public String LocalizationFormatSaldo(float fSaldo, String sCurrency)
	{
		String sFormattedSaldo;
		// The pattern always gives exactly two decimals and at least one integer digit, so 12.5
		// becomes "12.50" and 0.125 becomes "0.12". The decimal separator follows the default
		// locale.
		DecimalFormat cDec = new DecimalFormat("####0.00" );
		// sCurrency must be non-null because compareToIgnoreCase is called on it. Any code other
		// than the three matched below is used as it stands, so "chf" with 3 gives "chf 3.00".
		String sCurrencySymbol = sCurrency;
		// Replace EUR with euro symbol
		if(sCurrencySymbol.compareToIgnoreCase("EUR") == 0)
			sCurrencySymbol = "\u20ac";
		// Replace GBP with pound symbol
		if(sCurrencySymbol.compareToIgnoreCase("GBP") == 0)
			sCurrencySymbol = "\u00a3";
		// Replace USD with dollar symbol
		if(sCurrencySymbol.compareToIgnoreCase("USD") == 0)
			sCurrencySymbol = "$";

		// A single space separates the symbol from the number; for example "usd" with 7.5 gives "$
		// 7.50".
		sFormattedSaldo = sCurrencySymbol + " " + cDec.format(fSaldo);
		return sFormattedSaldo;
	}

	//###########################################################
	//##                                                       ##
	//##	 User Account:	Common Codebase -> Platform Specific ##
    //##                                                       ##
	//###########################################################
	public void UserAccountBannerHide()
	{
		Debug.Trace(this, "UserAccountBannerHide");
		// The banner methods forward their arguments without any transformation.
		m_itfUserAccount.IUserAccountBannerHide();
	}

	public void UserAccountBannerShowContent(String urlBase, String webContentData)
	{
		Debug.Trace(this, "UserAccountBannerShowContent");
		m_itfUserAccount.IUserAccountBannerShowContent(urlBase, webContentData);
	}
	
	public void UserAccountBannerThirdParty(String[] names, String[] values)
	{
		// Reading names.length here means a null names array throws. values is passed on alongside
		// names without any length check.
		Debug.Trace(this, "UserAccountBannerThirdParty - names.length=%d", names.length);
		m_itfUserAccount.IUserAccountBannerThirdParty(names, values);
	}

	public void UserAccountSmsVerificationRequestSuccess(int iSystemReference, String parseExpression)
	{
		Debug.Trace(this, "UserAccountSmsVerificationRequestSuccess - iSystemReference=%d parseExpression=%s", iSystemReference, parseExpression);
		// parseExpression is forwarded unchanged together with the reference.
		m_itfUserAccount.IUserAccountSmsVerificationRequestSuccess(iSystemReference, parseExpression);
	}
	
	public void UserAccountSmsVerificationRequestFailed(int iSystemReference, int resultCode)
	{
		Debug.Trace(this, "UserAccountSmsVerificationRequestFailed - iSystemReference=%d resultCode=%d", iSystemReference, resultCode);
		m_itfUserAccount.IUserAccountSmsVerificationRequestFailed(iSystemReference, resultCode);
	}

	public void UserAccountNarratorVerificationRequestSuccess(int iSystemReference)
	{
		Debug.Trace(this, "UserAccountNarratorVerificationRequestSuccess - iSystemReference=%d", iSystemReference);
		m_itfUserAccount.IUserAccountNarratorVerificationRequestSuccess(iSystemReference);
	}
	
	public void UserAccountNarratorVerificationRequestFailed(int iSystemReference, int resultCode)
	{
		Debug.Trace(this, "UserAccountNarratorVerificationRequestFailed - iSystemReference=%d", iSystemReference);
		// The trace omits resultCode, but the code is still forwarded to the listener.
		m_itfUserAccount.IUserAccountNarratorVerificationRequestFailed(iSystemReference, resultCode);
	}

	public void UserAccountVerificationValidationRequestSuccess(int iSystemReference)
	{
		Debug.Trace(this, "UserAccountVerificationValidationRequestSuccess - iSystemReference=%d", iSystemReference);
		m_itfUserAccount.IUserAccountVerificationValidationRequestSuccess(iSystemReference);
	}
	
	public void UserAccountVerificationValidationRequestFailed(int iSystemReference, int resultCode)
	{
		Debug.Trace(this, "UserAccountVerificationValidationRequestFailed - iSystemReference=%d resultCode=%d", iSystemReference, resultCode);
		m_itfUserAccount.IUserAccountVerificationValidationRequestFailed(iSystemReference, resultCode);
	}
	
	public void UserAccountCreateAccountResult(int iConnectionType, boolean bSuccess, int iError, int iErrorCode)
	{
		Debug.Trace(this, "UserAccountCreateAccountResult - iConnectType=%d bSuccess=%s iError=%d iErrorCode=%d", iConnectionType, bSuccess ? "true" : "false", iError, iErrorCode);
		// ConnectionType.parse is called without the try/catch used in UserAccountUserLogonResult,
		// so anything it throws reaches the native caller.
		m_itfUserAccount.IUserAccountCreateAccountResult(ConnectionType.parse(iConnectionType), bSuccess, iError, iErrorCode);
	}
	
	public void UserAccountUserLogonResult(int iConnectType, int iUserState, int iError, String sError)
	{
		Debug.Trace(this, "UserAccountUserLogonResult - iConnectType=%d, iUserState=%d iError=%d sError=%s", iConnectType, iUserState, iError, sError);
		// Both parses and the listener call sit inside the try block. An InvalidParameterException
		// from any of them is traced and then swallowed, so no exception goes back to native code
		// and the listener receives no logon result.
		try
		{
			ConnectionType connectType = ConnectionType.parse(iConnectType);
			UserState userState = UserState.parse(iUserState);
			m_itfUserAccount.IUserAccountUserLogonResult(connectType, userState, iError, sError);
		} 
		catch(InvalidParameterException e)
		{
			Debug.Trace(this, "Exception caught: %s", e.toString());
		}
	}	
	
	public void UserAccountBalanceInformationString(float fSaldo, String sCurrency, String sUserBalanceInfo)
	{
		Debug.Trace(this, "UserAccountBalanceInformationString - sUserBalanceInfo=%s", sUserBalanceInfo);
		// The balance string passes through exactly as received; compare
		// UserAccountUserBalanceInformationString, which builds it here.
		m_itfUserAccount.IUserAccountUserBalanceInformationString(fSaldo, sCurrency, sUserBalanceInfo);    	
	}
	
	public void UserAccountRegistrationFailed(int iError, int iErrorCode)
	{
		Debug.Trace(this, "UserAccountRegistrationFailed - iError=%d iErrorCode=%d", iError, iErrorCode);
		m_itfUserAccount.IUserAccountRegistrationFailed(iError, iErrorCode);
	}
	
	public void UserAccountValidateVerificationCodeResult(int iConnectionType, boolean bSuccess, int iError, int iErrorCode)
	{
		Debug.Trace(this, "UserAccountValidateVerificationCodeResult - iConnectType=%d bSuccess=%s iError=%d iErrorCode=%d", iConnectionType, bSuccess ? "true" : "false", iError, iErrorCode);
		// Parses the connection type the same way as UserAccountCreateAccountResult, also without
		// catching anything.
		m_itfUserAccount.IUserAccountValidateVerificationCodeResult(ConnectionType.parse(iConnectionType), bSuccess, iError, iErrorCode);
	}
	
	public void UserAccountNewVerificationCodeResult(int iError, int iErrorCode, int iVerificationType)
	{
		Debug.Trace(this, "UserAccountNewVerificationCodeResult - iError=%d iErrorCode=%d iVerificationType=%d", iError, iErrorCode, iVerificationType);
		m_itfUserAccount.IUserAccountNewVerificationCodeResult(iError, iErrorCode, iVerificationType);
	}
	
	public void UserAccountCallRegistrationUrl(String sUrl)
	{
		Debug.Trace(this, "UserAccountCallRegistrationUrl - sUrl=%s", sUrl);
		m_itfUserAccount.IUserAccountCallRegistrationUrl(sUrl);
	}
	
	public void UserAccountValidateVerificationCode(int type)
	{
		Debug.Trace(this, "UserAccountValidateVerificationCode - type=%d", type);
		// Forwarded to a listener method whose name lacks the UserAccount prefix used by the
		// others.
		m_itfUserAccount.IValidateVerificationCode(type);
	}
	
	public int UserAccountGetWxxProductNumber()
	{
		Debug.Trace(this, "UserAccountGetWxxProductNumber");
		// The product number is returned unchanged from the listener.
		return m_itfUserAccount.IUserAccountGetWxxProductNumber();
	}
	
	public String UserAccountGetDeviceIdentifier()
	{
		Debug.Trace(this, "UserAccountGetDeviceIdentifier");
		return m_itfUserAccount.IUserAccountGetDeviceIdentifier();
	}
	
	public void UserAccountGetPushToken()
	{
		Debug.Trace(this, "UserAccountGetPushToken");
		// Void, so any token the listener produces must reach native code through some other path
		// than a return value.
		m_itfUserAccount.IUserAccountGetPushToken();   	
	}

	public int UserAccountGetConnectionType()
	{
		Debug.Trace(this, "UserAccountGetConnectionType");
		// Returns the listener's int directly. Unlike ConnectionsGetCurrentInternetConnectionType,
		// no enum conversion is involved.
		return m_itfUserAccount.IUserAccountGetConnectionType();
	}	
	
	public void UserAccountGetContactList()
	{
		Debug.Trace(this, "UserAccountGetContactList");
		m_itfUserAccount.IUserAccountGetContactList();
	}
	
	public void UserAccountUserBalanceInformationString(float fSaldo, String sCurrency)
	{
		// Uses the same formatting as LocalizationFormatSaldo, but the finished text goes to the
		// listener instead of being returned.
		DecimalFormat cDec = new DecimalFormat("####0.00" );
		String sCurrencySymbol = sCurrency;
		// Replace EUR with euro symbol
		if(sCurrencySymbol.compareToIgnoreCase("EUR") == 0)
			sCurrencySymbol = "\u20ac";
		// Replace GBP with pound symbol
		if(sCurrencySymbol.compareToIgnoreCase("GBP") == 0)
			sCurrencySymbol = "\u00a3";
		// Replace USD with dollar symbol
		if(sCurrencySymbol.compareToIgnoreCase("USD") == 0)
			sCurrencySymbol = "$";

		// The listener receives the raw currency code and the formatted string together. For
		// example, 3 with "gbp" passes "gbp" and the pound symbol followed by " 3.00".
		m_itfUserAccount.IUserAccountUserBalanceInformationString(fSaldo, sCurrency, sCurrencySymbol + " " + cDec.format(fSaldo));
	}

	public void UserAccountVoipClientContact(String sFirstName, String sMiddleName, String sLastName, String sCompanyName, int iPhoneNrArrayCount,  String[] aPhoneNrArray, int[] aPhoneNrType)
	{
		// The name fields, the count and both phone arrays are forwarded without a trace line or
		// any length check.
		m_itfUserAccount.IUserAccountVoipClientContact(sFirstName, sMiddleName, sLastName, sCompanyName, iPhoneNrArrayCount, aPhoneNrArray, aPhoneNrType);
	}
	
	public void UserAccountProviderListResult(int iSystemReference, int iProviderListCount, int[] aiWxxProduct, int[] aiProduct, int[] aiBrand, String[] asDescription)
	{
		Debug.Trace(this, "UserAccountProviderListResult - iSystemReference=%d, iProviderListCount=%d", iSystemReference, iProviderListCount);
		// Only the reference and the count are traced. The four parallel arrays are handed over
		// unchecked.
		m_itfUserAccount.IUserAccountProviderListResult(iSystemReference, iProviderListCount, aiWxxProduct, aiProduct, aiBrand, asDescription);
	}
	
	public void UserAccountSIPProviderListResult(int iSystemReference, String[] arrNames)
	{
		// Unlike most array-taking methods here, this one tolerates a null arrNames: the trace
		// shows 0 and null is forwarded.
		Debug.Trace(this, "UserAccountProviderListResult - iSystemReference=%d, arrNames.length=%d", iSystemReference, arrNames == null ? 0 : arrNames.length);
		m_itfUserAccount.IUserAccountSIPProviderListResult(iSystemReference, arrNames);
	}
		
	public void UserAccountGetAutoLoginUrlResult(int iSystemReference, int iResult, String url)
	{
		// These two methods forward their arguments with no trace line.
		m_itfUserAccount.IUserAccountGetAutoLoginUrlResult(iSystemReference, iResult, url);
	}
	
	public void UserAccountPhoneNumberListUpdated()
	{
		m_itfUserAccount.IUserAccountPhoneNumberListUpdated();
	}
	
	public void UserAccountValidatePhoneNrVerificationError(int iPhoneNrType, String sPhoneNr, int iError, String sError)
	{
		Debug.Trace(this, "UserAccountValidatePhoneNrVerificationError - iPhoneNrType=%d, sPhoneNr=%s, iError=%d, sError=%s", iPhoneNrType, sPhoneNr, iError, sError);
		m_itfUserAccount.IUserAccountValidatePhoneNrVerificationError(iPhoneNrType, sPhoneNr, iError, sError);
	}
	
	public void UserAccountValidatePhoneNrVerificationCode(int eVerificationType, int iPhoneNrType, String sPhoneNr)
	{
		Debug.Trace(this, "UserAccountValidatePhoneNrVerificationCode - iPhoneNrType=%d, sPhoneNr=%s", iPhoneNrType, sPhoneNr);
		m_itfUserAccount.IUserAccountValidatePhoneNrVerificationCode(eVerificationType, iPhoneNrType, sPhoneNr);
	}
	
	public void UserAccountValidatePhoneNrVerificationCodeResult(int iPhoneNrType, String sPhoneNr, boolean bSuccess, int iError, String sError)
	{
		Debug.Trace(this, "UserAccountValidatePhoneNrVerificationCodeResult - iPhoneNrType=%d, sPhoneNr=%s, bSuccess=%s, iError=%d, sError=%s", iPhoneNrType, sPhoneNr, bSuccess, iError, sError);
		m_itfUserAccount.IUserAccountValidatePhoneNrVerificationCodeResult(iPhoneNrType, sPhoneNr, bSuccess, iError, sError);
	}

	public boolean UserAccountGetLocation(int iSystemReference)
	{
		Debug.Trace(this, "UserAccountGetLocation - iSystemReference=%d", iSystemReference);
		IUserAccount.LocationResult result = new IUserAccount.LocationResult();
		// The listener may answer at once by filling result and returning true. The location is
		// then pushed back through the native setter before this method returns.
		boolean bResult = m_itfUserAccount.IUserAccountGetLocation(iSystemReference, result);  
		if(bResult) 
			setUserAccountGetLocationSyncResult(result.result.getId(), result.latitude, result.longitude);
		return bResult;
	}

	public void UserAccountCancelGetLocation(int iSystemReference)
	{
		Debug.Trace(this, "UserAccountCancelGetLocation - iSystemReference=%d", iSystemReference);
		m_itfUserAccount.IUserAccountCancelGetLocation(iSystemReference);
	}

	public void UserAccountAllowedInAppProductsResult(int iSystemReference, boolean success, String[] arrProductIds, int[] arrAmounts)
	{
		// Reading arrProductIds.length means a null array throws. arrAmounts is forwarded with no
		// check that it matches in length.
		Debug.Trace(this, "UserAccountAllowedInAppProductsResult - iSystemReference=%d, arrProductIds.length=%d", iSystemReference, arrProductIds.length);
		m_itfUserAccount.IUserAccountAllowedInAppProductsResult(iSystemReference, success, arrProductIds, arrAmounts);
	}
	

	public void UserAccountNotificationConfirmation(String[] notificationIds)
	{
		// notificationIds must be non-null because its length is traced.
		Debug.Trace(this, "UserAccountNotificationConfirmation - notificationIds.length=%d", notificationIds.length);
		m_itfUserAccount.IUserAccountNotificationConfirmation(notificationIds);
	}

	public void UserAccountSendFeedbackOk(int iSystemReference)
	{
		Debug.Trace(this, "UserAccountSendFeedbackOk - iSystemReference=%d", iSystemReference);
		m_itfUserAccount.IUserAccountSendFeedbackOk(iSystemReference);
	}

	public void UserAccountSendFeedbackError(int iSystemReference, int error)
	{
		Debug.Trace(this, "UserAccountSendFeedbackError - iSystemReference=%d, error=%d", iSystemReference, error);
		m_itfUserAccount.IUserAccountSendFeedbackError(iSystemReference, error);
	}

	//###########################################################
	//##                                                       ##
	//##	 P2P:	Common Codebase -> Platform Specific ##
    //##                                                       ##
	//###########################################################

	public void P2PIncommingSession(int iSystemReference, int iSessionType, String sOtherParty, String sOtherPartyName, String sInformation)
	{
		Debug.Trace(this, "P2PIncommingSession - iSystemReference=%d, iSessionType=%d, sOtherParty=%s, sOtherPartyName=%s sInformation=%s", iSystemReference, iSessionType, sOtherParty, sOtherPartyName, sInformation);
		// The session type arrives as an int and is parsed into SessionType before forwarding. The
		// same conversion appears in every P2P method below.
		m_itfP2P.IP2PIncommingSession(iSystemReference, SessionType.parse(iSessionType), sOtherParty, sOtherPartyName, sInformation);
	}
	
	public void P2PEndSession(int iSystemReference, int iSessionType, String sOtherParty, int iResult, String sInformation)
	{
		Debug.Trace(this, "P2PEndSession - iSystemReference=%d, iSessionType=%d, sOtherParty=%s, iResult=%d, sInformation=%s", iSystemReference, iSessionType, sOtherParty, iResult, sInformation);
		// Both the session type and the result code are parsed, into SessionType and SessionResult
		// respectively.
		m_itfP2P.IP2PEndSession(iSystemReference, SessionType.parse(iSessionType), sOtherParty, SessionResult.parse(iResult), sInformation);
	}
	
	public void P2PSessionAlerting(int iSystemReference, int iSessionType, String sOtherParty, String sInformation)
	{
		Debug.Trace(this, "P2PSessionAlerting - iSystemReference=%d, iSessionType=%d, sOtherParty=%s, sInformation=%s", iSystemReference, iSessionType, sOtherParty, sInformation);
		m_itfP2P.IP2PSessionAlerting(iSystemReference, SessionType.parse(iSessionType), sOtherParty, sInformation);
	}
	
	public void P2PSessionAccepted(int iSystemReference, int iSessionType, String sOtherParty, String sInformation)
	{
		Debug.Trace(this, "P2PSessionAccepted - iSystemReference=%d, iSessionType=%d, sOtherParty=%s, sInformation=%s", iSystemReference, iSessionType, sOtherParty, sInformation);
		m_itfP2P.IP2PSessionAccepted(iSystemReference, SessionType.parse(iSessionType), sOtherParty, sInformation);
	}
	
	public void P2PSessionError(int iSystemReference, int iSessionType, String sOtherParty, int iError, String sErrorString)
	{
		Debug.Trace(this, "P2PSessionError - iSystemReference=%d, iSessionType=%d, sOtherParty=%s, iError=%d, sErrorString=%s", iSystemReference, iSessionType, sOtherParty, iError, sErrorString);
		m_itfP2P.IP2PSessionError(iSystemReference, SessionType.parse(iSessionType), sOtherParty, iError, sErrorString);
	}
	
	public void P2PSessionServerInformation(int iSystemReference, int iSessionType, String sOtherParty, String sServerInformation)
	{
		Debug.Trace(this, "P2PSessionServerInformation - iSystemReference=%d, iSessionType=%d, sOtherParty=%s, sServerInformation=%s", iSystemReference, iSessionType, sOtherParty, sServerInformation);
		m_itfP2P.IP2PSessionServerInformation(iSystemReference, SessionType.parse(iSessionType), sOtherParty, sServerInformation);
	}
	
	public void P2PCallStatistics(int iSessionType, String sOtherParty, String sOtherPartyName, int iSessionResult)
	{
		Debug.Trace(this, "P2PCallStatistics - iSessionType=%d, sOtherParty=%s, sOtherPartyName=%s, iSessionResult=%d", iSessionType, sOtherParty, sOtherPartyName, iSessionResult);
		// Takes no iSystemReference. The type and result are parsed just as in P2PEndSession.
		m_itfP2P.IP2PCallStatistics(SessionType.parse(iSessionType), sOtherParty, sOtherPartyName, SessionResult.parse(iSessionResult));
	}
	
	public boolean P2PAllowCpuIntenseCodec()
	{
		// Answers with the same NEON check used by MediaCpuHasNeonSupport.
		return CDeviceInfo.getInstance().HasNeonSupport();
	}
	
	public void ChargeInfoSuccess(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval)
	{
		// The charge methods forward with no trace line.
		m_itfCharge.IChargeInfoSuccess(iSystemReference, lSetupCharge, lTariff, iTariffInterval);
	}
	
	public void ChargeInfoFailed(int iSystemReference)
	{
		m_itfCharge.IChargeInfoFailed(iSystemReference);
	}
	
	//###########################################################
	//##                                                       ##
	//##	 Chat:	Common Codebase -> Platform Specific ##
    //##                                                       ##
	//###########################################################	
	public void ChatMessageDeliveryFailed(long i64UniqueReference, int eError, String sError)
	{
		Debug.Trace(this, "ChatMessageDeliveryFailed - i64UniqueReference=%d, eError=%d, sError=%s", i64UniqueReference, eError, sError);
		m_itfChat.IChatMessageDeliveryFailed(i64UniqueReference, eError, sError);
	}
	
	public void ChatMessageDelivering(long i64UniqueReference, int iYear, int iMonth, int iDay, int iHour, int iMinute, int iSecond)
	{
		Debug.Trace(this, "ChatMessageDelivering - i64UniqueReference=%d, Timestamp=%04d/%02d/%02d %02d:%02d:%02d", i64UniqueReference, iYear, iMonth, iDay, iHour, iMinute, iSecond);
		// The six timestamp fields are packed into a UtcDate before being forwarded.
		m_itfChat.IChatMessageDelivering(i64UniqueReference, new UtcDate(iYear, iMonth, iDay, iHour, iMinute, iSecond));      
	}
	
	public void ChatMessageDelivered(long i64UniqueReference, int iYear, int iMonth, int iDay, int iHour, int iMinute, int iSecond)
	{
		Debug.Trace(this, "ChatMessageDelivered - i64UniqueReference=%d, Timestamp=%04d/%02d/%02d %02d:%02d:%02d", i64UniqueReference, iYear, iMonth, iDay, iHour, iMinute, iSecond);
		m_itfChat.IChatMessageDelivered(i64UniqueReference, new UtcDate(iYear, iMonth, iDay, iHour, iMinute, iSecond));      
	}	
	
	public void ChatMessageRead(long[] arrI64UniqueReference, int iYear, int iMonth, int iDay, int iHour, int iMinute, int iSecond)
	{
		Debug.Trace(this, "ChatMessageRead - i64UniqueReferenceSize=%d, Timestamp=%04d/%02d/%02d %02d:%02d:%02d", arrI64UniqueReference.length, iYear, iMonth, iDay, iHour, iMinute, iSecond);
		// One timestamp applies to every reference in the array. The array must be non-null
		// because its length is traced.
		m_itfChat.IChatMessageRead(arrI64UniqueReference, new UtcDate(iYear, iMonth, iDay, iHour, iMinute, iSecond));      
	}	
	
	public void ChatMessage(MessageInfo mesInfo, MessageData mesData, boolean bQueued, boolean bQueuedFirst)
	{
		// Calls ToString on both objects, so mesInfo and mesData must be non-null.
		Debug.Trace(this, "ChatMessage - MesInfo=%s MessageData=%s queued=%s queuedfirst=%s", mesInfo.ToString(), mesData.ToString(), bQueued ? "true" : "false", bQueuedFirst ? "true" : "false");
		m_itfChat.IChatMessage(mesInfo, mesData, bQueued, bQueuedFirst);
	}
	
	public void ChatAllConversationsResult(int iUserReference, Conversation[] arrConversations)
	{
		Debug.Trace(this, "ChatAllConversationsResult - UserReference=%d", iUserReference);
		// Traces each conversation before forwarding. A null array, or a null element, throws here
		// before the listener is reached.
		for(int i=0; i<arrConversations.length; i++)
		{
			Debug.Trace(this, "Elem:%d ->%s", i, arrConversations[i].ToString());
		}
		m_itfChat.IChatAllConversations(iUserReference, arrConversations);
	}

	public void ChatMessagesResult(int iUserReference, MessageInfo[] arrMessageInfo, MessageData[] arrMessages)
	{
		Debug.Trace(this, "ChatAllConversations - UserReference=%d", iUserReference);
		// arrMessages is indexed with the same positions as arrMessageInfo. It must be at least as
		// long, or the trace loop throws.
		for(int i=0; i<arrMessageInfo.length; i++)
		{
			Debug.Trace(this, "Elem:%d ->%s - %s", i, arrMessageInfo[i].ToString(), arrMessages[i].ToString());
		}
		m_itfChat.IChatMessagesResult(iUserReference, arrMessageInfo, arrMessages);
	}	
	
	public void ChatDeleteConversationResult(int iUserReference, boolean bSuccess)
	{
		Debug.Trace(this, "ChatDeleteConverationResult - UserReference=%d Result=%s", iUserReference, bSuccess ? "true" : "false");
		m_itfChat.IChatDeleteConverationResult(iUserReference, bSuccess);
	}

	public void ChatDeleteMessageResult(int iUserReference, boolean bSuccess)
	{
		Debug.Trace(this, "ChatDeleteMessageResult - UserReference=%d Result=%s", iUserReference, bSuccess ? "true" : "false");
		m_itfChat.IChatDeleteMessageResult(iUserReference, bSuccess);
	}
	
	public void ChatGetUnreadMessageCountResult(int iUserReference, boolean bSuccess, int iCount)
	{
		Debug.Trace(this, "ChatGetUnreadMessageCountResult - UserReference=%d Result=%s Count=%d", iUserReference, bSuccess ? "true" : "false", iCount);
		m_itfChat.IChatGetUnreadMessageCountResult(iUserReference, bSuccess, iCount);
	}	
	
	//###########################################################
	//##                                                       ##
	//##	 Storage:	Common Codebase -> Platform Specific ##
    //##                                                       ##
	//###########################################################
	public void StorageGetAllConversations(String sUserName, int iSystemReference)
	{
		Debug.Trace(this, "StorageGetAllConversations - UserName=%s SystemRef=%d", sUserName, iSystemReference);
		// The native side passes the user name first and the reference last. Every storage
		// listener call takes iSystemReference first.
		m_itfStorage.IStorageGetAllConversations(iSystemReference, sUserName);
	}

	public void StorageDeleteConversation(String sUserName, String sOtherParty, int iSystemReference)
	{
		Debug.Trace(this, "StorageDeleteConversation - UserName=%s OtherParty=%s SystemRef=%d", sUserName, sOtherParty, iSystemReference);
		m_itfStorage.IStorageDeleteConversation(iSystemReference, sUserName, sOtherParty);
	}
	
	public void StorageGetMessage(String sUserName, long i64MessageReference, int iSystemReference)
	{
		Debug.Trace(this, "StorageGetMessage - UserName=%s MessageRef=%d SystemRef=%d", sUserName, i64MessageReference, iSystemReference);
		m_itfStorage.IStorageGetMessage(iSystemReference, sUserName, i64MessageReference);
	}
	
	public void StorageGetMessages(String sUserName, String sOtherParty, int iSystemReference)
	{
		Debug.Trace(this, "StorageGetMessages - UserName=%s OtherParty=%s SystemRef=%d", sUserName, sOtherParty, iSystemReference);
		m_itfStorage.IStorageGetMessages(iSystemReference, sUserName, sOtherParty);
	}

	public void StorageInsertMessage(String sUserName, MessageInfo mesInfo, MessageData mesData, int iSystemReference)
	{
		// Only sUserName is guarded for null in the trace; mesInfo and mesData must be non-null.
		Debug.Trace(this, "StorageInsertMessage - UserName=%s MesInfo=%s MesData=%s SystemRef=%d", sUserName == null ? "null" : sUserName, mesInfo.ToString(), mesData.ToString(), iSystemReference);
		m_itfStorage.IStorageInsertMessage(iSystemReference, sUserName, mesInfo, mesData);
	}	

	public void StorageUpdateMessageStatus(String sUserName, long[] arrI64MessageReference, int eStatus, int iYear, int iMonth, int iDay, int iHour, int iMinute, int iSecond, int iError, String sErrorDescription, int iSystemReference)
	{
		Debug.Trace(this, "StorageUpdateMessageStatus - UserName=%s MessageRefSize=%d TimeStamp=%04d/%02d/%02d %02d:%02d:%02d iError=%d ErrorString=%s SystemRef=%d", sUserName, arrI64MessageReference.length, iYear, iMonth, iDay, iHour, iMinute, iSecond, iError, sErrorDescription, iSystemReference);
		// The timestamp is packed into a UtcDate, while eStatus and iError stay raw ints. The
		// reference array must be non-null because its length is traced.
		m_itfStorage.IStorageUpdateMessageStatus(iSystemReference, sUserName, arrI64MessageReference, eStatus, new UtcDate(iYear, iMonth, iDay, iHour, iMinute, iSecond), iError, sErrorDescription);
	}	

	public void StorageDeleteMessage(String sUserName, long i64MessageReference, int iSystemReference)
	{
		Debug.Trace(this, "StorageDeleteMessage - UserName=%s MessageRef=%d SystemRef=%d", sUserName, i64MessageReference, iSystemReference);
		m_itfStorage.IStorageDeleteMessage(iSystemReference, sUserName, i64MessageReference);
	}

	public void StorageGetUnreadMessageCount(String sUserName, int iSystemReference)
	{
		Debug.Trace(this, "StorageGetUnreadMessageCount - UserName=%s SystemRef=%d", sUserName, iSystemReference);
		m_itfStorage.IStorageGetUnreadMessageCount(iSystemReference, sUserName);
	}

	public void StorageCancel(int iSystemReference)
	{
		Debug.Trace(this, "StorageCancel - SystemReference=%d", iSystemReference);
		// Cancellation uses only the reference shared with the earlier storage request.
		m_itfStorage.IStorageCancel(iSystemReference);
	}

	//###########################################################
	//##                                                       ##
	//##	 Trace:	Common Codebase -> Platform Specific ##
    //##                                                       ##
	//###########################################################
	public void TraceTrace(String sTrace)
	{
		// Trace text coming from native code goes through the same Debug.Trace used by every
		// method here.
		Debug.Trace(this, sTrace);
	}

	//###########################################################
	//##                                                       ##
	//##	 Phone2Phone control:	Common Codebase -> Platform Specific ##
    //##                                                       ##
	//###########################################################
	public void Phone2PhoneControlCallUpdate(int iSystemReference, String sANr, int iAState, int iAConnectedSecs, boolean bAChargeValid, long lASetup, long lATarif, int iAInterval, String sBNr, int iBState, int iBConnectedSecs, boolean bBChargeValid, long lBSetup, long lBTarif, int iBInterval)
	{
		Debug.Trace(this, "Phone2PhoneControlCallUpdate - SystemReference=%d, sANr=%s, iAState=%d, iAConnectedSecs=%d, bAChargeValid=%s, lASetup=%d, lATarif=%d, lAInterval=%d, sBNr=%s, iBState=%d, iBConnectedSecs=%d, bBChargeValid=%s, lBSetup=%d, lBTarif=%d, lBInterval=%d", iSystemReference, sANr, iAState, iAConnectedSecs, bAChargeValid, lASetup, lATarif, iAInterval, sBNr, iBState, iBConnectedSecs, bBChargeValid, lBSetup, lBTarif, iBInterval);
		// The fields of both call legs, A and B, are bundled into one CallInformation in the same
		// order they arrived.
		IPhone2PhoneControl.CallInformation callInformation = new IPhone2PhoneControl.CallInformation(sANr, iAState, iAConnectedSecs, bAChargeValid, lASetup, lATarif, iAInterval, sBNr, iBState, iBConnectedSecs, bBChargeValid, lBSetup, lBTarif, iBInterval);
		m_itfPhone2PhoneControl.IPhone2PhoneControlCallUpdate(iSystemReference, callInformation);   
	}
	
	public void Phone2PhoneControlCallEnd(int iSystemReference, int iEndCause, int iEndLocation)
	{
		Debug.Trace(this, "Phone2PhoneControlCallEnd - SystemReference=%d, iEndCause=%d, iEndLocation=%d", iSystemReference, iEndCause, iEndLocation);
		// Unlike CallcontrolEnd, both the cause and the location are parsed into enums before
		// forwarding.
		m_itfPhone2PhoneControl.IPhone2PhoneControlCallEnd(iSystemReference, EndCause.parse(iEndCause), EndLocation.parse(iEndLocation));   
	}

	//###########################################################
	//##                                                       ##
	//##	 SMS:	Common Codebase -> Platform Specific ##
    //##                                                       ##
	//###########################################################
	public void SmsResult(int iSystemReference, int iSmsResult, String sOptionsResultString)
	{
		Debug.Trace(this, "SmsResult - iSystemReference=%d, iSmsResult=%d, sOptionsResultString=%s", iSystemReference, iSmsResult, sOptionsResultString);
		// The SMS listener may be null, in which case the result is traced and then dropped.
		if(m_itfSms != null)
		{
			m_itfSms.ISmsResult(iSystemReference, ISms.SmsResult.parse(iSmsResult), sOptionsResultString);
		}
	}

	//###########################################################
	//##                                                       ##
	//##	 Local access:	Common Codebase -> Platform Specific ##
    //##                                                       ##
	//###########################################################
	public void LocalAccessResultError(int iSystemReference, int iLocalAccessResult, String sLocalAccessResultDescription)
	{
		Debug.Trace(this, "LocalAccessResultError - iSystemRef=%d iLocalAccessResult=%d ResultDescription=%s", iSystemReference, iLocalAccessResult, sLocalAccessResultDescription);
		// Both LocalAccess methods skip forwarding when no listener was given to Init.
		if(m_itfLocalAccess != null)
		{
			m_itfLocalAccess.ILocalAccessResultError(iSystemReference, ELocalAccessResult.parse(iLocalAccessResult), sLocalAccessResultDescription);
		}
	}

	public void LocalAccessResultOk(int iSystemReference, String sLocalAccessNumberToUse)
	{
		Debug.Trace(this, "LocalAccessResultOk - iSystemRef=%d LocalAccessNumberToUse=%s", iSystemReference, sLocalAccessNumberToUse);
		if(m_itfLocalAccess != null)
		{
			m_itfLocalAccess.ILocalAccessResultOk(iSystemReference, sLocalAccessNumberToUse);
		}
	}
	
	//###########################################################
	//##                                                       ##
	//##	 Test:	Common Codebase -> Platform Specific ##
    //##                                                       ##
	//###########################################################
	public void TestResultOk(int iSystemReference)
	{
		Debug.Trace(this, "TestResultOk - iSystemRef=%d", iSystemReference);
		// The test listener has no null check, unlike the SMS and LocalAccess listeners.
		m_itfTest.ITestResultOk(iSystemReference);
	}
	
	public void TestResultFailed(int iSystemReference, boolean bConnectionPossible, boolean bAudioPossible, String sEmailAddress, String sReportDataSubject, String sReportDataBody)
	{
		Debug.Trace(this, "TestResultFailed - iSystemRef=%d bConnectionPossible=%s bAudioPossible=%s sEmailAddress=%s sReportDataSubject=%s sReportDataBody=%s", iSystemReference, bConnectionPossible ? "true" : "false", bAudioPossible ? "true" : "false", sEmailAddress, sReportDataSubject, sReportDataBody);
		m_itfTest.ITestResultFailed(iSystemReference, bConnectionPossible, bAudioPossible, sEmailAddress, sReportDataSubject, sReportDataBody);
	}

	public void TestTestDataEachStep(int iSystemReference, String sTest, String sResult)
	{
		Debug.Trace(this, "TestTestDataEachStep - iSystemRef=%d sTest=%s sResult=%s", iSystemReference, sTest, sResult);
		m_itfTest.ITestTestDataEachStep(iSystemReference, sTest, sResult);
	}

	
	public int getFrameworkReference()
	{
		// Java code in this class never assigns the field, so it reads 0 unless it is changed
		// elsewhere.
		return m_iSystemReference;
	}
	
	/**
	 * Implemented in the library loaded by the static block. The Java Init(...) overload calls it
	 * after storing the listeners.
	 */
	public native int Init();
	public native int Exit();
	
	// ConfigurationStorage Callback setters
    private native void setConfigurationStorageGetApplicationInfoResult(int eApplicationType, int ePlatform, int iMajor, int iMinor, int iBuild, String sApplicationDescription);
	/**
	 * Each setter hands a query result back to native code. It is called from inside the matching
	 * query method, before that method returns.
	 */
	private native void setConfigurationStorageSettingGetResult(String sValue);
	private native void setConfigurationStorageGetUniqueNrResult(String sNumber);
	private native void setConfigurationStorageGetUserAccountResult(String sUserName, String sPassword);
    /**
     * The count is passed alongside the arrays, and the callers here always pass the list size
     * that was used to build them.
     */
    private native void setConfigurationStorageLoadProxyIpAddressArrayResult(String[] arsSslServiceNames, String [] arsIpAddresses, int[] aiPortNrs, int iAddressArraySize);
    private native void setConfigurationStorageLoadWellKnownIpAddressArrayResult(String[] arsIpAddresses, int[] aiPortNrs, int iAddressArraySize);
    
    /**
     * The result enum is reduced to its id before crossing to native code; the coordinates are
     * passed as doubles.
     */
    private native void setUserAccountGetLocationSyncResult(int eResult, double dLatitude, double dLongitude);
}
