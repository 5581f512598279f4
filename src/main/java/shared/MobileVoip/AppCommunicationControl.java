/*
 * Coordinates the dialer's calls and messages. Outgoing VoIP calls go through CallControl,
 * peer-to-peer sessions through P2P, callback calls through Phone2PhoneControl, local-access
 * dialing through LocalAccess, and texts through Sms. Both library callbacks and user actions come
 * through here, update shared fields (VoIP call state, P2P state, the Phone2Phone reference,
 * pending texts and a postponed call-log entry), and report each change to the screens as a
 * broadcast intent. P2P sessions run through a state machine that is fed event objects; VoIP state
 * changes go through setCurrentCallState, which also opens the call screen and blocks contact
 * enrichment. SetDependencies must run after construction and before other use, because most
 * methods reach the collaborators it assigns.
 */
package shared.MobileVoip;

import GarleLin.CLock;
import GarleLin.CallControl.CallControl;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.LocalAccess.LocalAccess;
import GarleLin.P2P.IP2P;
import GarleLin.P2P.P2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Phone2PhoneControl.Phone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.Sms.Sms;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.security.InvalidParameterException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import net.lantetia.dialer.HistoryDetailsSmsActivity;
import net.lantetia.dialer.LocalAccessActivity;
import net.lantetia.dialer.Phone2PhoneActivity;
import net.lantetia.dialer.R;

/**
 * Built with the context, the call-log label, the call activity class and the resource ids used
 * for the call notification, then wired to its collaborators with SetDependencies. Many public
 * entry points hold CLock between myLock and myUnlock, with the unlock in a finally block so early
 * returns still release it.
 */
public class AppCommunicationControl implements CommunicationControl
{

    /**
     * Notification id shared by setCallNotification and cancelCallNotification, so a cancel
     * removes the notification that was posted under the same id.
     */
    private static final int CALL_NOTIFICATION_ID = 2;
    /**
     * Key under which the default local-access number is kept in the general settings;
     * GetDefaultLocalAccessNumber passes null as the second argument when reading it.
     */
    private static final String DEFAULT_LOCAL_ACCESS = "dlan";
    
	private ToneControl mToneControl;
	private UserControl mUserControl;
	private ConnectivityControl mConnectivityControl;
	private PhoneDataControl mPhoneDataControl;
	private ConfigurationControl mConfigurationControl;
	private CallLogger mCallLogger;
    private TabControl mTabControl;
    private ContactEnrichment mContactEnrichment;
    private PermissionControl mPermissionControl;
    
    /**
     * Label and resource ids supplied by the constructor; the label prefixes notification texts
     * and is written into each call-log entry, and the ids build the custom notification layout.
     */
    private String mCallLogLabel;
    private Class<?> mCallActivityClass;
    private int mR_drawable_sym_action_call;
    private int mR_layout_custom_notification;
    private int mR_drawable_ic_dial_phone_number_green;
    private int mR_id_custom_content_text;
    private int mR_id_custom_content_image;
    
    /**
     * Target of the current or most recent VoIP call. It starts empty, is set by
     * SetSelectedPhoneNumber, and is read when Dialing opens the call screen, in every call-state
     * broadcast, and when Connected records the postponed call-log entry.
     */
    private String m_sSelectedPhoneNumber = "";
	/**
	 * Cached currency symbol; null or empty means it has not been resolved yet, so
	 * getCurrencySymbol asks the account again.
	 */
	private String mCurrencySymbol = null;

	/**
	 * Reference returned by CallControl.StartCall for the VoIP call, used by SendDTMF and
	 * StopCall; it is not cleared when the call ends.
	 */
	private int m_iCallSystemReference;
	int m_iChargeSystemReference = 0;

	/**
	 * Formatted tariff and setup charge of the running VoIP call, set by Charge and reset to empty
	 * by End and StopCall.
	 */
	String m_sCurrentCharge = "";
	String m_sCurrentSetupCharge = "";

	/**
	 * VoIP call state and the type of the last started or received call; the type is included in
	 * state broadcasts so receivers can tell VoIP from P2P.
	 */
	private ECallState m_eCurrentCallState = ECallState.Idle;
	private ECallType m_eCurrentCallType = ECallType.None;
	Context mContext;
    private Date mCallStartTime;

    /**
     * Number waiting to be picked up by the numpad after StartAnyTypeCall; null means no request
     * is pending.
     */
    private String mRequestCallPhoneNumber = null;

    /**
     * True while the native phone is ringing or off hook, as reported by mPhoneListener; an
     * incoming P2P session is refused with a busy result while it is set.
     */
    private boolean mPhoneBusy = false;
    
    /**
     * mEndCause is overwritten by every setCurrentCallState call, with -1 from the one-argument
     * overload, while mLastCallEndCause is only written by End.
     */
    private int mEndCause;
    private int mLastCallEndCause;

    /**
     * Follows the native telephony call state: idle clears the busy flag, ringing sets it, and off
     * hook sets it and also ends any VoIP call or P2P session in progress.
     */
    private PhoneStateListener mPhoneListener = new PhoneStateListener() {
    	@Override
    	public void onCallStateChanged(int state, String incomingNumber){
    		switch(state){
    			case TelephonyManager.CALL_STATE_IDLE:
    				mPhoneBusy = false;
    			break;
    			case TelephonyManager.CALL_STATE_RINGING:
                    mPhoneBusy = true;
                break;
    			case TelephonyManager.CALL_STATE_OFFHOOK:
    			    mPhoneBusy = true;
                    // Going off hook for a native call ends our own VoIP call or P2P session so
                    // that both do not hold the audio at once.
                    stopAnyCalls();
    			break;
    		}
    		// Runs for every state change, even a repeated one, so the busy broadcast is sent each
    		// time the system reports a state.
    		setPhoneBusy(mPhoneBusy);
    		Debug.Trace(this, "PhoneStateListener.onDataConnectionStateChanged - state=%d, incomingNumber=%s, mPhoneBusy=%s", state, incomingNumber, Boolean.toString(mPhoneBusy) );
        }
    };
    
    /**
     * Guards startPhoneListener so the listener is registered with the TelephonyManager at most
     * once per instance.
     */
    private boolean mListening = false;
    private int mP2PSessionSystemReference;
    /**
     * Lock for mP2PState: getP2PState reads under it and onP2PEvent changes it under it, in
     * addition to the instance monitor that onP2PEvent also holds.
     */
    private final Object p2pSync = new Object();
    private EP2PState mP2PState = EP2PState.idle;
    
    
    /**
     * Stores the context, label, activity class and resource ids, then starts listening to native
     * call state right away; collaborator fields stay null until SetDependencies runs.
     */
    public AppCommunicationControl(Context context, String callLogLabel, Class<?> callActivityClass, int r_drawable_sym_action_call, int r_layout_custom_notification, int r_drawable_ic_dial_phone_number_green, int r_id_custom_content_text, int r_id_custom_content_image)
    {
        mContext = context;
        mCallLogLabel = callLogLabel;
        mCallActivityClass = callActivityClass;
        mR_drawable_sym_action_call = r_drawable_sym_action_call;
        mR_layout_custom_notification = r_layout_custom_notification;
        mR_drawable_ic_dial_phone_number_green = r_drawable_ic_dial_phone_number_green;
        mR_id_custom_content_text = r_id_custom_content_text;
        mR_id_custom_content_image = r_id_custom_content_image;

        startPhoneListener();
    }

    /**
     * Assigns every collaborator and loads the two persisted "already warned" flags, so the
     * missing caller-id warnings survive restarts and are shown once overall, not once per
     * session.
     */
    public void SetDependencies(ToneControl toneControl, UserControl userControl, ConnectivityControl connectivityControl, CallLogger callLogger, ConfigurationControl configControl, PhoneDataControl phoneDataControl, TabControl tabControl, ContactEnrichment contactEnrichment, PermissionControl permissionControl) {
        mToneControl = toneControl;
        mConnectivityControl = connectivityControl;
        mCallLogger = callLogger;
        mUserControl = userControl;
        mConfigurationControl = configControl;
        mPhoneDataControl = phoneDataControl;
        mTabControl = tabControl;
        mContactEnrichment = contactEnrichment;
        mPermissionControl = permissionControl;
        wasWarnedAboutSmsSender = mConfigurationControl.GetGeneralSetting("smswarned",false);
        wasWarnedAboutCallingWithoutId = mConfigurationControl.GetGeneralSetting("callwarned",false);
    }

    @Override
    public String GetSelectedPhoneNumber() 
    {
	    return m_sSelectedPhoneNumber;
	}

	/**
	 * Stores the number and broadcasts it so screens that show the selected number can update; no
	 * lock is taken here.
	 */
	@Override
	public void SetSelectedPhoneNumber(final String sSelectedPhoneNumber) 
	{
		m_sSelectedPhoneNumber = sSelectedPhoneNumber;

		Intent iIntent = new Intent("net.lantetia.dialer.BroadCastId.SELECTED_PHONENUMBER");
		iIntent.putExtra("net.lantetia.dialer.Value.SELECTED_PHONENUMBER", m_sSelectedPhoneNumber);
		mContext.sendBroadcast(iIntent);
	}

	/**
	 * VoIP callback: the far end is ringing; only the state changes, which broadcasts it to the
	 * screens.
	 */
	@Override
	public void Ringing(int iSystemReference)
	{
		Debug.Trace(this,"Ringing - iSystemReference=%d", iSystemReference);
		EventDbs.instance.Add(EventDbs.EventType.VCCB,"Call ringing");
		
	    setCurrentCallState(ECallState.Ringing);
	}
	
	/**
	 * VoIP callback: the call is answered. The start time is stored before the state changes, so
	 * it is already set when the Connected broadcast goes out, and a call-log entry is held back
	 * until the final charge arrives.
	 */
	@Override
	public void Connected(int iSystemReference)
	{
        Debug.Trace(this,"Connected - iSystemReference=%d", iSystemReference);
        EventDbs.instance.Add(EventDbs.EventType.VCCB,"Call connected");
        
		mCallStartTime = new Date();
	    setCurrentCallState(ECallState.Connected);
	    // The entry is only written later, by TotalCharge with the charge, or by the StopWaiting
	    // task without it about two seconds after the call ends.
	    addPostponedCallLog(new Date(), GetSelectedPhoneNumber()); 
	}

	/**
	 * VoIP callback: the call has ended with the given cause. It clears the charge display, plays
	 * a tone, may show a failure dialog, sets the Ended state with the cause, releases the Wi-Fi
	 * lock and starts waiting for the final charge.
	 */
	@Override
	public void End(int iSystemReference, int iEndCause)
	{
		Debug.Trace(this,"End - iSystemReference=%d, iEndCause=%d", iSystemReference, iEndCause);
		mLastCallEndCause = iEndCause;
		EventDbs.instance.Add(EventDbs.EventType.VCCB,"Call end, cause="+ iEndCause);
		
	  	m_sCurrentCharge = "";
	  	m_sCurrentSetupCharge = "";
	  
	  	// Cause 2 plays the busy tone; every other cause, including unknown ones, plays the end
	  	// tone.
	  	if (iEndCause == 2)
	  	{
	  		mToneControl.StartBusyTone();
	  	}
	  	else
	  	  	mToneControl.StartEndTone();

	  	String userNotification = null;
	  	
	  	// Selects the failure text for each cause. For cause 7 the buy-credit dialog is tried
	  	// first, and only if ShowBuyCreditDialog returns false is its title string shown as an
	  	// ordinary alert; causes 0, 1, 6 and any unlisted value show nothing.
	  	switch (iEndCause)
	  	  {
	  	  case 2:
	  		userNotification = mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageBuzy);
	  		break;
	  	  case 3:
	  		userNotification = mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNoAnswer);
	  	    break;
	  	  case 4:
	  		userNotification = mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable);
	  	    break;
	  	  case 5:
	  		userNotification = mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable);
	  	    break;
	  	  case 7:
	  		if (!mUserControl.ShowBuyCreditDialog())
	  			userNotification = mContext.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogTitle);
	  	    break;
	  	  case 8:
	  		userNotification = mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber);
	  	    break;
	  	  case 9:
	  		userNotification = mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber);
	  	    break;
	  	  case 10:
	  		userNotification = mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable);
	  	    break;
	  	  case 11:
		  	userNotification = mContext.getResources().getString(R.string.AppCommunicationControl_SIP_Unauthorized);
			break;
		  case 12:
			userNotification = mContext.getResources().getString(R.string.AppCommunicationControl_SIP_PaymentRequired);
		    break;
		  case 13:
		  	userNotification = mContext.getResources().getString(R.string.AppCommunicationControl_SIP_Unspecified_Error);
		    break;
	  	  case 0:
	  	  case 1:
	  	  case 6:
	  	  default:
          	break;
	  	  }
	  	
	  	if(userNotification != null) {
	  		mUserControl.ShowAlertDialog(mContext.getResources().getString(R.string.AppCommunicationControl_Call_Failed), userNotification, new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextOk), null), null);
	  	}
	  
	  // The cause is passed with the Ended state so that mEndCause, and with it
	  // IsEndCauseNoBalance, reflects it; the state broadcast does not carry the cause itself.
	  setCurrentCallState(ECallState.Ended, iEndCause);

	  mConnectivityControl.ReleaseWifiLock();
	  
	  // Schedules the fallback that writes the postponed call-log entry without a charge if
	  // TotalCharge does not arrive within two seconds.
	  waitForCharge();

	}

	
	/**
	 * Locked wrapper around the cache; FormatCharge and FormatSetupCharge call the unlocked
	 * getCurrencySymbol directly.
	 */
	public String GetCurrencySymbol()
	{
        CLock.getInstance().myLock();
		try
		{
			return getCurrencySymbol();
		}
        finally
        {
            CLock.getInstance().myUnlock();
        }
	}
    /**
     * Resolves the symbol from the account currency code, compared ignoring case. Each of the
     * three recognized codes maps to a fixed symbol, and any other code gives an empty string,
     * which counts as unresolved, so the account is asked again on the next call.
     */
    private String getCurrencySymbol()
    {
        if( mCurrencySymbol==null || mCurrencySymbol.length() == 0)
        {
           String sCurrency = UserAccount.getInstance().GetCurrency();
           Debug.Trace(this, "GetCurrency = %s", sCurrency);
           if(sCurrency.compareToIgnoreCase("EUR")==0)
               mCurrencySymbol = "\u20AC";
           else if(sCurrency.compareToIgnoreCase("GBP")==0)
               mCurrencySymbol = "\u00A3";
           else if(sCurrency.compareToIgnoreCase("USD")==0)
               mCurrencySymbol = "$";
           else
               mCurrencySymbol = "";
        }
        return mCurrencySymbol;
    }

	public String getCurrentCharge() {
		return m_sCurrentCharge;
	}
	public String getCurrentSetupCharge() {
		return m_sCurrentSetupCharge;
	}
	/**
	 * VoIP callback with the final charge. Only a valid total writes the postponed call-log entry
	 * with its charge and duration; an invalid total leaves the entry for the StopWaiting
	 * fallback.
	 */
	@Override
	public void TotalCharge(int iSystemReference, boolean bValidTotalCharge, long lChargeMicroCents, int iDurationMs)
	{
		Debug.Trace(this,"TotalCharge - iSystemReference=%d, bValidTotalCharge=%s, lChargeMicroCents=%d, iDurationMs=%d", iSystemReference, bValidTotalCharge ? "true" : "false", lChargeMicroCents,  iDurationMs);
		EventDbs.instance.Add(EventDbs.EventType.VCCB,String.format("TotalCharge - %d mc %d ms", lChargeMicroCents,  iDurationMs));
        if(bValidTotalCharge)
        {
            processPostponedCallLog(lChargeMicroCents, iDurationMs);        
        }
	}

	
	/**
	 * VoIP callback with the tariff during a call: both values are formatted for display, kept for
	 * getCurrentCharge and getCurrentSetupCharge, and broadcast to the call screen.
	 */
	@Override
	public void Charge(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval)
	{
		Debug.Trace(this,"Charge - systemReference=%d lSetupCharge=%d lTariff=%d iTariffInterval=%d", iSystemReference, lSetupCharge, lTariff, iTariffInterval);
		EventDbs.instance.Add(EventDbs.EventType.VoipOut,String.format("Charge - lSetupCharge=%d lTariff=%d iTariffInterval=%d", lSetupCharge, lTariff, iTariffInterval));

		m_sCurrentCharge = FormatCharge(lTariff, iTariffInterval);
		m_sCurrentSetupCharge = FormatSetupCharge(lSetupCharge);

		Intent iIntent = new Intent("finerae.MobileVoip.BroadcastId.CHARGE");
		iIntent.putExtra("net.lantetia.dialer.Value.CHARGE", m_sCurrentCharge);
		iIntent.putExtra("net.lantetia.dialer.Value.SETUP_CHARGE", m_sCurrentSetupCharge);
		mContext.sendBroadcast(iIntent);
	}

	/**
	 * Converts a micro-cent tariff to a decimal amount and inserts the symbol and amount into the
	 * localized charge template. For example lTariff 2500000 gives 2.5, printed as "2.50" because
	 * the pattern keeps at least two decimals, and 1234567 gives 1.234567, rounded to "1.23457"
	 * because it keeps at most five. The interval is not placed in the text.
	 */
	public String FormatCharge(long lTariff, int iTariffInterval) {
		String sCurrencySymbol = getCurrencySymbol();
		double dblTariff = lTariff/1000000d;
	    DecimalFormat dec = new DecimalFormat("0.00###");
	    
		return String.format(mContext.getResources().getString(R.string.AppCommunicationControl_FormatCharge),
				sCurrencySymbol,
				dec.format(dblTariff));
	}

	/**
	 * Same conversion as FormatCharge but without a template: the symbol, a space, then the
	 * amount. For example a setup charge of 500000 with currency USD gives "$ 0.50"; with an
	 * unknown currency the text starts with a space.
	 */
	public String FormatSetupCharge(long lSetupCharge) {
		String sCurrencySymbol = getCurrencySymbol();
		
		double dblTariff = lSetupCharge/1000000d;
	    DecimalFormat dec = new DecimalFormat("0.00###");
		return sCurrencySymbol + " " + dec.format(dblTariff);
	}

	/**
	 * When set, StartCall, StartCallSession and StartPhone2PhoneCall refuse to start and show a
	 * toast; local-access calls do not check it.
	 */
	boolean mBlockCallStart;
	@Override
	public void SetCallBlock(boolean block) {
		mBlockCallStart = block;
	}
	@Override
	public boolean ShouldCallBeBlocked() {
		return mBlockCallStart;
	}

	
	@Override
	public ECallState GetCallState() 
    { 
	    return getCurrentCallState();
    }

	
	/**
	 * Drives the P2P state machine back to idle through a reset event; nothing is sent when it is
	 * already idle, and the VoIP call state is left alone.
	 */
	@Override
	public void ResetCallStates() 
	{
	  if(mP2PState != EP2PState.idle)
	  {
	  	onP2PEvent(new ResetEvent("CurrentUserState is changed. Resetting P2P statemachine"));
	  }

	}

	public ECallState getCurrentCallState() {
		return m_eCurrentCallState;
	}
	
	public int GetEndCause() { 
		return mEndCause ;
	}
	
	@Override
	public boolean IsEndCauseNoBalance() {  return mEndCause == 7; }
	

	/**
	 * Central VoIP state change. It ends the call side effects when leaving an active state,
	 * starts them and opens the call screen when entering Dialing, stores the new state and cause,
	 * then broadcasts the state with the selected number and call type.
	 */
	public void setCurrentCallState(ECallState eCurrentCallState, int endCause)
	{
		Debug.Trace(this,"setCurrentCallState - ********** m_eCurrentCallState=%s, eCurrentCallState=%s, endCause=%d *********", m_eCurrentCallState, eCurrentCallState, endCause);
	    Log.i("MobileVoip", String.format("Call is %s (%d)",eCurrentCallState, endCause));
	    EventDbs.instance.Add(EventDbs.EventType.VoipOut,"Call is " + eCurrentCallState.toString());
	    
	    boolean voipOutgoingCall = false;
    	// Only a move from an active state to Ended or Idle counts as the call ending, so a second
    	// Ended or Idle in a row does not cancel the notification or unblock contact enrichment
    	// again.
    	if( (eCurrentCallState == ECallState.Ended || eCurrentCallState == ECallState.Idle) && 
    		m_eCurrentCallState != ECallState.Ended && m_eCurrentCallState != ECallState.Idle )
    	{
    	   Debug.stopCPUMonitoring();
    	   cancelCallNotification();
    	   EventDbs.instance.Add(EventDbs.EventType.Connectivity,"Unblock Contact Enrichment ");
    	   mContactEnrichment.Unblock();

    	   if( mTestCallUdpDisruption != null)
    	       mTestCallUdpDisruption.OnCallEnded();
    	}
    		
	    // Entering Dialing from any other state blocks contact enrichment for the call and starts
	    // CPU monitoring; re-entering Dialing repeats neither.
	    if(m_eCurrentCallState != ECallState.Dialing && eCurrentCallState == ECallState.Dialing)
	    {
	        Debug.startCPUMonitoring(5);
	        voipOutgoingCall = true;
	        EventDbs.instance.Add(EventDbs.EventType.Connectivity,"Block Contact Enrichment ");
	        mContactEnrichment.Block();

            if( mTestCallUdpDisruption != null)
            {
                mTestCallUdpDisruption.OnCallStarted();
            }
	    }
	      
    		
	    // The state is stored before the call screen is started, so code run by that screen
	    // already sees Dialing.
	    m_eCurrentCallState = eCurrentCallState;
	    if(voipOutgoingCall)
	        startVoipOutgoingCall(m_sSelectedPhoneNumber);
	    
	    mEndCause = endCause;

    	// Receivers get the new state, the selected number and the current call type; the type
    	// must be set before this call to be reported correctly.
    	Intent iIntent = new Intent("net.lantetia.dialer.BroadCastId.CURRENT_CALLSTATE");
    	iIntent.putExtra("net.lantetia.dialer.Value.CURRENT_CALLSTATE", eCurrentCallState.getId());
    	iIntent.putExtra("net.lantetia.dialer.Value.CURRENT_PHONENUMBER", m_sSelectedPhoneNumber);
    	iIntent.putExtra("net.lantetia.dialer.Value.CURRENT_CALLTYPE", GetCurrentCallType().getId());
		Debug.Trace(this,"SENDING BROADCAST_CURRENT_CALLSTATE{%s}", eCurrentCallState.toString());
    	mContext.sendBroadcast(iIntent);
	}
	
	/**
	 * Convenience overload used for every transition that has no end cause; it records -1 as the
	 * cause.
	 */
	public void setCurrentCallState(ECallState eCurrentCallState)
	{
	   setCurrentCallState( eCurrentCallState, -1);
	}

	private void startVoipOutgoingCall(String phoneNumber)
    {
        Debug.Trace(this, "startVoipOutgoingCall - phoneNumber=%s",phoneNumber);
        startNewCallActivity(phoneNumber, null, ECallType.VoIPOut);
	}
	
    /**
     * One-shot SMS request handed from RequestSMS to whoever calls GetRequestedSMS; null means
     * nothing is pending.
     */
    private CommunicationControl.RequestedSMS requestSMS = null;
	
	private void startP2POutgoingCall(String phoneNumber)
    {
        Debug.Trace(this, "startP2POutgoingCall - phoneNumber=%s",phoneNumber);
        
        startNewCallActivity(phoneNumber, null, ECallType.P2POutgoing);
	}

	/**
	 * Brings the Call tab forward, then opens the call screen as an incoming P2P call with the
	 * caller's number and name.
	 */
	private void startP2PIncomingCall(String phoneNumber, String name)
	{
		Debug.Trace(this, "startP2PIncomingCall - phoneNumber=%s, name=%s",phoneNumber,name );
	    // The ringing screen is drawn in the Call tab, so that tab is brought forward.
	    mTabControl.TryToSwitchToDailer();
	    startNewCallActivity(phoneNumber, name, ECallType.P2PIncoming);
	}
	
    
    /**
     * Uses the activity last stored, by StartCall or by the Call tab's dialer when it is created
     * (MobileApplicationActivity.drawCallScreens).
     */
    private void startNewCallActivity(String phoneNumber, String name, ECallType eCallType)
    {
        Debug.Trace(this, "startNewCallActivity - phoneNumber='%s', name='%s', eCallType=%s",phoneNumber, name, eCallType );

        // The stored activity must be non-null and its parent must be a TabGroupActivity, because
        // the call screen is started as a child activity of that tab group.
        Intent intent = new Intent(mMobileApplicationActivityForDrawingCallActivity.getParent(), mCallActivityClass);

        // A null or empty name is shown as "Anonymous".
        if (name != null && name.compareTo("") != 0)
            intent.putExtra("name", name);
        else
            intent.putExtra("name", "Anonymous");

        intent.putExtra("phonenumber", phoneNumber);
        intent.putExtra("net.lantetia.dialer.Value.CURRENT_PHONENUMBER", phoneNumber);
        intent.putExtra("net.lantetia.dialer.Value.CURRENT_CALLTYPE", eCallType.getId());
        
        ((TabGroupActivity) mMobileApplicationActivityForDrawingCallActivity.getParent()).startChildActivity("CallActivity", intent);
    }
   
    /**
     * Posts an ongoing, non-clearable notification under CALL_NOTIFICATION_ID whose tap opens the
     * call activity; cancelCallNotification removes it.
     */
    private void setCallNotification(String phoneNumber)
    {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(ns);

        int icon = mR_drawable_sym_action_call;               
        CharSequence tickerText = mCallLogLabel + " call";
        Notification notification = new Notification(icon, tickerText, System.currentTimeMillis());
        
        Context context = mContext.getApplicationContext();
        RemoteViews contentView = new RemoteViews(mContext.getPackageName(), mR_layout_custom_notification);
        contentView.setImageViewResource(mR_id_custom_content_image, mR_drawable_ic_dial_phone_number_green);
        contentView.setTextViewText(mR_id_custom_content_text, mCallLogLabel+ " - calling "+phoneNumber);
        notification.contentView = contentView;
        
        Intent notifyIntent = new Intent(context, mCallActivityClass);
        // FLAG_CANCEL_CURRENT replaces any pending intent left by an earlier notification with
        // this one.
        PendingIntent pi = PendingIntent.getActivity(mContext, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.contentIntent = pi;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        mNotificationManager.notify(CALL_NOTIFICATION_ID, notification);
    }
    
    private void cancelCallNotification()
    {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(ns);
        mNotificationManager.cancel(CALL_NOTIFICATION_ID);
    }

    @Override
    public ECallType GetCurrentCallType() {
		return m_eCurrentCallType;
	}
	
	public void setCurrentCallType(ECallType eCurrentCallType) {
		m_eCurrentCallType = eCurrentCallType;
	}
	
    /**
     * Routes a number to the right kind of call: a registered contact gets a P2P session with
     * empty information, any other number is handed to the numpad, which starts a VoIP call.
     */
    @Override
    public void StartAnyTypeCall(String phoneNumber) 
    {
        Debug.Trace(this, "startAnyTypeCall - phoneNumber='%s'", phoneNumber);
        
        IUserAccount.PhoneNumberClean phoneNumberClean = new IUserAccount.PhoneNumberClean();
        // IsContactRegistered also fills phoneNumberClean, which is not used further here.
        boolean isContactRegistered = UserAccount.getInstance().IsContactRegistered(phoneNumber, phoneNumberClean);
        Debug.Trace(this, "checkStartCallIntent - phoneNumber='%s', isContactRegistered=%s", phoneNumber, Boolean.toString( isContactRegistered));

        if (isContactRegistered)
        {
            Debug.Trace(this, "checkStartCallIntent - phoneNumber is Scydo contact, start p2p session");
            StartCallSession(phoneNumber,"");
        }
        else
        {
            Debug.Trace(this, "checkStartCallIntent - phoneNumber is NOT a Scydo contact, start voip out");
            requestNumpadToStartCall(phoneNumber);
        }
        
    }


	/**
	 * Stores the number and broadcasts that a call was requested; the numpad is expected to
	 * collect it with GetRequestCallPhoneNumber.
	 */
	private void requestNumpadToStartCall(final String phoneNumber) 
	{
	    mRequestCallPhoneNumber = phoneNumber;
	    
        mContext.sendBroadcast(new Intent("net.lantetia.dialer.BroadcastId.CALL_REQUESTED"));		
	}
	
	/**
	 * Returns the pending number once and clears it, so a second call returns null;
	 * CheckRequestCall looks without clearing.
	 */
	@Override
	public String GetRequestCallPhoneNumber()
	{
	    String result = mRequestCallPhoneNumber;
	    mRequestCallPhoneNumber = null;
	    return result;
	}
	
	@Override
	public boolean CheckRequestCall()
	{
	    return mRequestCallPhoneNumber != null;
	}
	
	private String mIncomingPhoneNumber;
	private String mIncomingName;

	@Override
	public String GetIncommingPhoneNumber() { return mIncomingPhoneNumber;}
	@Override
	public String GetIncommingName(){ return mIncomingName; }

	@Override
	public EP2PState GetP2PState() { return getP2PState(); }


    // Phonelistener //
	@Override
	public boolean GetPhoneBusy()
	{
	    return mPhoneBusy;
	}
	
	/**
	 * Updates the busy flag, records it in the event log and broadcasts it.
	 */
	private void setPhoneBusy(boolean phoneBusy)
	{
		Debug.Trace(this, "SetPhoneBusy - ******###### phoneBusy=%s ######******", Boolean.toString(phoneBusy));
        
        EventDbs.instance.Add(EventDbs.EventType.Phone, phoneBusy ? "Phone is busy" : "Phone is not busy");

		mPhoneBusy = phoneBusy;
        
        Intent iIntent = new Intent("net.lantetia.dialer.Value.PHONE_BUSY");
        iIntent.putExtra("net.lantetia.dialer.Value.PHONE_BUSY", phoneBusy);
        mContext.sendBroadcast(iIntent);
	}


	/**
	 * Registers mPhoneListener for call-state changes through the application context. Any
	 * failure, including a missing telephony service, is logged and ignored, leaving mListening
	 * false so a later call can try again.
	 */
	private void startPhoneListener()
	{
		
		try
		{
		    if (!mListening)
		    {
		        TelephonyManager tMgr =(TelephonyManager)mContext.getApplicationContext().getSystemService(mContext.TELEPHONY_SERVICE);
		        tMgr.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		        mListening = true;
		    }
		}
		catch(Throwable t)
		{
		    Log.e("MobileVoip", "", t);
		}

	}

	/**
	 * Used when the native phone goes off hook: it stops an active VoIP call and ends a P2P
	 * session that is not idle, which plays the end tone on success.
	 */
	protected void stopAnyCalls() {
	    if (getCurrentCallState() != ECallState.Idle && getCurrentCallState() != ECallState.Ended)
            StopCall();

        if (getP2PState() != EP2PState.idle)
            EndSession("Phone off hook");
    }

    /**
     * P2P callback for an incoming session from another user.
     */
    @Override
    public void IP2PIncommingSession(int iSystemReference, IP2P.SessionType sessionType, String sOtherParty, String sOtherPartyName, String sInformation) 
    {
		Debug.Trace(this, "IP2PIncommingSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sOtherPartyName=%s sInformation=%s", iSystemReference, sessionType.toString(), sOtherParty, sOtherPartyName, sInformation);
		EventDbs.instance.Add(EventDbs.EventType.VCCB,"IP2PIncommingSession");
		// While the phone is busy or a call is in progress, the session is ended as busy. The reference,
		// type and state are not touched, so a call or session already in progress is unaffected.
		if (mPhoneBusy || IsACallInProgress())
		{
		    EventDbs.instance.Add(EventDbs.EventType.VCCB,"EndSession because Busy");
		    Debug.Trace(this, "IP2PIncommingSession - ******###### Ending incoming session because phone is BUSY #####*****");
            P2P.getInstance().EndSession(iSystemReference, IP2P.CallResult.callResultBusy, "Busy");
		}
		else
		{
    		setCurrentCallType(ECallType.P2PIncoming);

    		mP2PSessionSystemReference = iSystemReference;
    		mIncomingPhoneNumber = sOtherParty;
    		mIncomingName = sOtherPartyName;
    		onP2PEvent(new NamedSessionEvent(sessionType, sOtherParty, sOtherPartyName, sInformation, EP2PEvent.incomming));
		}
		
	}
	
	/**
	 * P2P callback: the far end ended the session. Non-empty information is shown for ten seconds,
	 * and information equal to "busy", in any case, selects the busy tone instead of the end tone.
	 */
	@Override
	public void IP2PEndSession(int iSystemReference, IP2P.SessionType sessionType, String sOtherParty, IP2P.SessionResult eSessionResult, String sInformation)
	{
		Debug.Trace(this, "IP2PEnSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s eSessionResult=%s, sInformation=%s", iSystemReference, sessionType.toString(), sOtherParty, eSessionResult.toString(), sInformation);
		EventDbs.instance.Add(EventDbs.EventType.VCCB,"IP2PEndSession");

		if(sInformation.compareTo("")!=0)
		{
			mUserControl.PopupToast(sInformation, 10000);
		}
	  
		if(sInformation.equalsIgnoreCase("busy"))
		{
			mToneControl.StartBusyTone();
		}
		else
		{
			mToneControl.StartEndTone();
		}
	  
		{
    		// The reference is replaced by the one in the callback before the event is applied, so
    		// later library calls use it.
    		mP2PSessionSystemReference = iSystemReference;
    		onP2PEvent(new SessionEvent(sessionType, sOtherParty, sInformation, EP2PEvent.ended));
		}
	}
	
	/**
	 * P2P callback: the far end is alerting; in dialing or waking-up state the machine moves to
	 * ringing and plays the outgoing ringing tone.
	 */
	@Override
	public void IP2PSessionAlerting(int iSystemReference, IP2P.SessionType sessionType, String sOtherParty, String sInformation) 
	{
		Debug.Trace(this, "IP2PSessionAlerting - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s", iSystemReference, sessionType.toString(), sOtherParty, sInformation);
		EventDbs.instance.Add(EventDbs.EventType.VCCB,"IP2PSessionAlerting");
	    
		{
    		mP2PSessionSystemReference = iSystemReference;
    		onP2PEvent(new SessionEvent(sessionType, sOtherParty, sInformation, EP2PEvent.alterting));
		}
	}
	
	/**
	 * P2P callback: the far end accepted; after the state machine handles it, an outgoing call-log
	 * entry with no charge is written at the current time.
	 */
	@Override
	public void IP2PSessionAccepted(int iSystemReference, IP2P.SessionType sessionType, String sOtherParty, String sInformation) 
	{
		Debug.Trace(this, "IP2PSessionAccepted - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s", iSystemReference, sessionType.toString(), sOtherParty, sInformation);
		EventDbs.instance.Add(EventDbs.EventType.VCCB,"IP2PSessionAccepted");

    		mP2PSessionSystemReference = iSystemReference;
    		onP2PEvent(new SessionEvent(sessionType, sOtherParty, sInformation, EP2PEvent.accepted));

		mCallLogger.InsertCallLogCall(new Date(), CallLog.Calls.OUTGOING_TYPE, mCallLogLabel, sOtherParty, null, null,null); 
	}
	
	/**
	 * P2P callback for a session error: plays the error tone and feeds an error event, which
	 * returns an active session to idle; the error text travels as the event information.
	 */
	@Override
	public void IP2PSessionError(int iSystemReference, IP2P.SessionType sessionType, String sOtherParty, int iError, String sErrorString) 
	{
		Debug.Trace(this, "IP2PSessionError - >>> iSystemReference=%d sessionType=%s sOtherParty=%s iError=%d, sErrorString=%s", iSystemReference, sessionType.toString(), sOtherParty, iError, sErrorString);
		EventDbs.instance.Add(EventDbs.EventType.VCCB,"IP2PSessionError");
	    
		mToneControl.StartErrorTone();

    		mP2PSessionSystemReference = iSystemReference;
    		onP2PEvent(new SessionEvent(sessionType, sOtherParty, sErrorString, EP2PEvent.error));

	}
	
	/**
	 * P2P callback with the final session result; only call sessions are logged, in insertCallLog.
	 */
	@Override
	public void IP2PCallStatistics(IP2P.SessionType eSessionType, String sOtherParty, String sOtherPartyName, IP2P.SessionResult eSessionResult) 
	{
		Debug.Trace(this, "IP2PCallStatistics - >>> sessionType=%s sOtherParty=%s, sOtherPartyName=%s eSessionResult=%s", eSessionType.toString(), sOtherParty, sOtherPartyName, eSessionResult.toString());
		EventDbs.instance.Add(EventDbs.EventType.VCCB,"IP2PCallStatistics");

		insertCallLog(eSessionType, sOtherParty, sOtherPartyName, eSessionResult);
	}
	
	/**
	 * P2P callback with server information. The text "wakingupdevices", in any case, becomes a
	 * wakeup event, and any other text, including null, is forwarded as an info event.
	 */
	@Override
	public void IP2PSessionServerInformation(int iSystemReference, IP2P.SessionType eSessionType, String sOtherParty, String sInformation) 
	{
		Debug.Trace(this, "IP2PSessionServerInformation - >>> iSystemReference=%d, sessionType=%s, sOtherParty=%s, sInformation=%s", iSystemReference, eSessionType.toString(), sOtherParty, sInformation);
		EventDbs.instance.Add(EventDbs.EventType.VCCB,"IP2PSessionServerInformation");
		mP2PSessionSystemReference = iSystemReference;
		if ( sInformation!= null && sInformation.equalsIgnoreCase("wakingupdevices") )
		{
			onP2PEvent(new WakingUpDevicesEvent(eSessionType, sOtherParty));
		}
		else
		{
			onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sInformation, EP2PEvent.info));
		}
		
	    
	}

	
    /**
     * Starts an outgoing P2P session. 1001 is returned unchanged when the start is blocked or
     * another call is active; otherwise the P2P library result is returned, and only 0 moves the
     * state machine to dialing.
     */
    @Override
    public int StartCallSession(String sBNummer, String sInformation) 
    {
    	int result = 1001;
    	
		EventDbs.instance.Add(EventDbs.EventType.P2P,"StartCallSession " + sBNummer);
		if (mBlockCallStart)
		{
			mUserControl.PopupToast("Call failed. Please wait and try again.", 3000);
			EventDbs.instance.Add(EventDbs.EventType.P2P,"Start blocked");
		}
		else if (mP2PState != EP2PState.idle || (getCurrentCallState() != ECallState.Idle && getCurrentCallState() != ECallState.Ended))
		{
			mUserControl.PopupToast("You can not start a new call when there is already a call active.", 3000);
			EventDbs.instance.Add(EventDbs.EventType.P2P,"P2P block - already calling");
		}
		else
		{
			setCurrentCallType(ECallType.P2POutgoing);
			// One-element array used as an out parameter: the library writes the new session
			// reference into ref[0].
			int[] ref = new int[1];
			result = P2P.getInstance().StartCallSession(ref, sBNummer, sInformation);
			
			Debug.Trace(this, "StartCallSession - <<< sBNummer=%s, sInformation=%s, result=%d, ref[0]=%d", sBNummer, sInformation, result, ref[0]);
	      
	        if (result == 0)
	        {
	        	mP2PSessionSystemReference = ref[0];
	        	onP2PEvent(new StartEvent(sBNummer, sInformation));
	        }
	        else 
	        {
	        	Log.e("P2P", "StartCallSession failed, result="+result);
	        } 
		}
    	
        return result;
    }
	
	/**
	 * Ends the current P2P session by its stored reference. On success it plays the end tone and
	 * feeds an end event; on failure it only logs and the state stays as it was.
	 */
	@Override
	public int EndSession(String sInformation) {
		
		EventDbs.instance.Add(EventDbs.EventType.P2P,"EndSession");
		int result = P2P.getInstance().EndSession(mP2PSessionSystemReference, sInformation);
		
		Debug.Trace(this, "EndSession - <<< mP2PSessionSystemReference=%d, sInformation=%s, result=%d", mP2PSessionSystemReference, sInformation, result);
        if (result == 0)
        {
        	mToneControl.StartEndTone();
        	onP2PEvent(new EndEvent(sInformation));
        }
        else 
        {
        	Log.e("P2P", "EndSession failed, result="+result);
        } 

        return result;
        
	}

	/**
	 * Accepts the incoming session. The accept event is applied before the library call and the
	 * result is only logged, so the state machine moves from incomming to connected whatever the
	 * result.
	 */
	@Override
	public int AcceptSession(String sInformation) 
	{
		EventDbs.instance.Add(EventDbs.EventType.P2P,"AcceptSession");
    	onP2PEvent(new AcceptEvent(sInformation));
    	int result = P2P.getInstance().AcceptSession(mP2PSessionSystemReference, sInformation);
    	
		Debug.Trace(this, "AcceptSession - <<< mP2PSessionSystemReference=%d, sInformation=%s, result=%d", mP2PSessionSystemReference, sInformation, result);
        
        if (result != 0)
        {
        	Log.e("P2P", "AcceptSession failed, result="+result);
        }
        
        return result;
	}

	
    
    
	/**
	 * Rejects the incoming session; the reject event, which returns incomming to idle, is applied
	 * only when the library returns 0.
	 */
	@Override
	public int RejectSession(String sInformation) {
		EventDbs.instance.Add(EventDbs.EventType.P2P,"RejectSession");
		int result = P2P.getInstance().RejectSession(mP2PSessionSystemReference, sInformation);
		
		Debug.Trace(this, "RejectSession - <<< mP2PSessionSystemReference=%d, sInformation=%s, result=%d", mP2PSessionSystemReference, sInformation, result);
        if (result == 0)
        {
        	onP2PEvent(new RejectEvent(sInformation));
        }
        else 
        {
        	Log.e("P2P", "RejectSession failed, result="+result);
        } 
        
        return result;
	}

	/**
	 * Events fed to the P2P state machine, each with a fixed id that is also broadcast as the
	 * event type.
	 */
	static enum EP2PEvent
	{
    	incomming(0),		ended(1),		alterting(2),		accepted(3),		error(4),		info(5),	stats(6),		start(7),		end(8),		accept(9),		reject(10), 	reset(11), wakeup(12);
    	
		private final int id;
		EP2PEvent(int id) { this.id = id; }
		public int getId() { return id; }
		/**
		 * Maps an id from 0 to 12 back to its constant; any other id throws
		 * InvalidParameterException.
		 */
		public static EP2PEvent parse(int id)
		{
			EP2PEvent result;
			switch(id)
			{
			case 0:
				result = EP2PEvent.incomming;
				break;
			case 1:
				result = ended;
				break;
			case 2:
				result = alterting;
				break;
			case 3:
				result = accepted;
				break;
			case 4:
				result = error;
				break;
			case 5:
				result = info;
				break;
			case 6:
				result = stats;
				break;
			case 7:
				result = start;
				break;
			case 8:
				result = end;
				break;
			case 9:
				result = accept;
				break;
			case 10:
				result = reject;
				break;
			case 11:
				result = reset;
				break;
			case 12:
			    result = wakeup;
			    break;
			default:
					throw new InvalidParameterException();
			}
			return result;
		}
	}


	/**
	 * Callback used by startNumberPicker to start a callback call from the chosen number;
	 * directCall is true when a default number was used without showing the picker.
	 */
	private interface Call 
    {
        public void StartCall(String fromNumber, boolean directCall);
    }
    
    /**
     * Reads the P2P state under p2pSync.
     */
    public EP2PState getP2PState()
    {
    	synchronized(p2pSync)
		{
    		return mP2PState;
		}
    }
    
    /**
     * P2P state machine. Each event is matched against the current state; pairs that are not
     * listed leave the state unchanged. Every event, even one that changes nothing, is then
     * broadcast with the old and new states, the call type and the event's own extras.
     */
    public synchronized void onP2PEvent(P2PEvent p2pEvent)
	{
		synchronized(p2pSync)
		{
			Debug.Trace(this, "onP2PEvent - p2pEvent=%s while mP2PState=%s", p2pEvent, mP2PState);
			EP2PState oldState = mP2PState;
			switch(mP2PState)
			{
			// From idle only start and incoming events move the machine; both take the Wi-Fi lock
			// for the session, which each return to idle releases.
			case idle:
				switch (p2pEvent.What())
				{
				case start:
				    mConnectivityControl.GetWifiLock();
					mP2PState = EP2PState.dialing;
					StartEvent startEvent = (StartEvent)p2pEvent;
					startP2POutgoingCall(startEvent.mBNummer);
					break;
				// The ringtone and the incoming call screen start before the state becomes
				// incomming.
				case incomming:
				    mConnectivityControl.GetWifiLock();
					mToneControl.StartIncomingRingtone();
					NamedSessionEvent namedSessionEvent = (NamedSessionEvent)p2pEvent;
					startP2PIncomingCall(namedSessionEvent.mOtherPartyNr, namedSessionEvent.mOtherPartyName);
					mP2PState = EP2PState.incomming;
				default: break;
				}
				break;
			// Dialing and waking the far devices behave the same: a wakeup event switches to
			// wakingupdevice, alerting switches to ringing, and any end, error or reset returns to
			// idle.
			case dialing:
			case wakingupdevice:
				switch (p2pEvent.What())
				{
				case wakeup:
                    mP2PState = EP2PState.wakingupdevice;
                    break;
                    
				case ended:
				case error:
                case reset:
				case end:
				    mConnectivityControl.ReleaseWifiLock();
					cancelCallNotification();
					mP2PState = EP2PState.idle;
					break;
					
				case alterting:
					mToneControl.StartOutgoingRingingTone();
					mP2PState = EP2PState.ringing;
					break;
				}
				break;
			// While ringing, acceptance stops the outgoing ringing tone and connects; any end,
			// error or reset stops the tone and returns to idle.
			case ringing:
				switch (p2pEvent.What())
				{
				case accepted:
					mToneControl.StopOutgoingRingingTone();
					mP2PState = EP2PState.connected;
					break;
				case end:
				case ended:
				case error:
                case reset:
				    mConnectivityControl.ReleaseWifiLock();
					mToneControl.StopOutgoingRingingTone();
					cancelCallNotification();
					mP2PState = EP2PState.idle;
					break;
				}
				break;
			// A connected session only leaves through end, ended, error or reset, each returning
			// to idle.
			case connected:
				switch (p2pEvent.What())
				{
				case end:
				case ended:
				case error:
                case reset:
				    mConnectivityControl.ReleaseWifiLock();
					cancelCallNotification();
					mP2PState = EP2PState.idle;
					break;
				}
				break;
			// An incoming session connects when the user accepts it; reject, error, ended or reset
			// stop the ringtone and return to idle. The ended event from the library is needed
			// here because the caller may hang up first.
			case incomming:
				switch (p2pEvent.What())
				{
				case accept:
					mToneControl.StopIncomingRingtone();
					mP2PState = EP2PState.connected;
					break;
				case reject:
				case error:
				case ended:
                case reset:
				    mConnectivityControl.ReleaseWifiLock();
					cancelCallNotification();
					mToneControl.StopIncomingRingtone();
					mP2PState = EP2PState.idle;
					break;
				}
				break;
			}
			
			
	
			// Broadcasts the transition; receivers get the from and to state ids, the call type
			// and the event extras added by setExtras.
			Debug.Trace(this, "onP2PEvent - transition from %s to %s", oldState, mP2PState);
		    EventDbs.instance.Add(EventDbs.EventType.P2P,"P2P is " + mP2PState.toString());
		    Log.i("MobileVoip", String.format("P2P is %s", mP2PState) );
		        
		    Intent intent = new Intent("net.lantetia.dialer.BroadCastId.P2P");
			intent.putExtra("net.lantetia.dialer.Value.P2P_TO_STATE", mP2PState.getId());
			intent.putExtra("net.lantetia.dialer.Value.P2P_FROM_STATE", oldState.getId());
			intent.putExtra("net.lantetia.dialer.Value.CURRENT_CALLTYPE", GetCurrentCallType().getId());
			p2pEvent.setExtras(intent);
			
			mContext.sendBroadcast(intent);
		}
	}
    
    

    /**
     * Writes an incoming or missed entry for a call session by call result; a rejected call is
     * logged as missed, and other sessions and results write nothing.
     */
    private void insertCallLog(IP2P.SessionType eSessionType, String sOtherParty, String sOtherPartyName, IP2P.CallResult eCallResult) 
    {
        if (eSessionType == IP2P.SessionType.sessionTypeCall)
        {
    		switch (eCallResult)
    		{
    		case callResultAnswered:
	    		mCallLogger.InsertCallLogCall(new Date(), CallLog.Calls.INCOMING_TYPE, /*answered*/ mCallLogLabel, sOtherParty, sOtherPartyName, null,null);     			
    			break;
    		case callResultMissed:
 	    		mCallLogger.InsertCallLogCall(new Date(), CallLog.Calls.MISSED_TYPE, /*missed*/ mCallLogLabel, sOtherParty, sOtherPartyName, null, null); 
	    		break;
	    	case callResultRejected:
	    		mCallLogger.InsertCallLogCall(new Date(), CallLog.Calls.MISSED_TYPE, /*missed*/ mCallLogLabel, sOtherParty, sOtherPartyName, null,null); 
	                break;
    		}
        }
    }
    
    /**
     * Used by IP2PCallStatistics: an accepted session, here or on another device, is logged as
     * incoming, a missed or rejected one as missed, and other results and non-call sessions write
     * nothing.
     */
    private void insertCallLog(IP2P.SessionType eSessionType, String sOtherParty, String sOtherPartyName, IP2P.SessionResult eSessionResult) 
    {
        if (eSessionType == IP2P.SessionType.sessionTypeCall)
        {
            switch (eSessionResult)
            {
            case Accepted:
            case AcceptedOtherDevice:
                mCallLogger.InsertCallLogCall(new Date(), CallLog.Calls.INCOMING_TYPE, /*answered*/ mCallLogLabel,sOtherParty, sOtherPartyName, null, null);                 
                break;
            case Missed:
                mCallLogger.InsertCallLogCall(new Date(), CallLog.Calls.MISSED_TYPE, /*missed*/ mCallLogLabel, sOtherParty, sOtherPartyName,null, null); 
                break;
            case Reject:
                mCallLogger.InsertCallLogCall(new Date(), CallLog.Calls.MISSED_TYPE, /*missed*/ mCallLogLabel, sOtherParty, sOtherPartyName, null,null); 
                        break;
            default:
                break;
                
            }
        }
    }
    
    /**
     * Base event carrying only its type. setExtras writes the type id and then calls
     * setDetailedExtras, which subclasses override and chain through super so each level adds its
     * own fields.
     */
    private class P2PEvent
    {
    	private EP2PEvent mP2PEvent;
    	
    	public P2PEvent(EP2PEvent p2pEvent)
    	{
    		mP2PEvent = p2pEvent;
    	}
    	
    	public EP2PEvent What()
		{
    		return mP2PEvent;
		}

    	public void setExtras(Intent intent)
		{
			intent.putExtra("net.lantetia.dialer.Value.P2P_EVENT_TYPE", mP2PEvent.getId());
			setDetailedExtras(intent);
		}

		protected void setDetailedExtras(Intent intent)
    	{
    		
    	}
    }
    
    /**
     * Wakeup event; it adds the other party number and the session type but no information text.
     */
    private class WakingUpDevicesEvent extends P2PEvent
	{
		public String mOtherPartyNr;
		public IP2P.SessionType mSessiontType;

		public WakingUpDevicesEvent(IP2P.SessionType type, String OtherPartyNr)
		{
			super(EP2PEvent.wakeup);
			mOtherPartyNr = OtherPartyNr;
			mSessiontType = type;
		}

		@Override
		protected void setDetailedExtras(Intent intent)
		{
			super.setDetailedExtras(intent);
			
			intent.putExtra("net.lantetia.dialer.Value.P2P_OTHER_PARTY_NR", mOtherPartyNr);
			intent.putExtra("net.lantetia.dialer.Value.P2P_SESSION_TYPE", mSessiontType.getId());
		}
	}
    
    
    /**
     * Adds the information text to the broadcast.
     */
    private class InfoEvent extends P2PEvent
    {
    	public String mInfo;
    	
    	public InfoEvent(String sInformation, EP2PEvent event)
    	{
    		super(event);
    		mInfo = sInformation;
    	}

		@Override
		protected void setDetailedExtras(Intent intent)
    	{
    		super.setDetailedExtras(intent);
			
			intent.putExtra("net.lantetia.dialer.Value.P2P_EVENT_INFO", mInfo);
    	}
    }
    
    /**
     * Adds the other party number and session type after the information text.
     */
    private class SessionEvent extends InfoEvent
    {
    	public IP2P.SessionType mSessiontType;
    	public String mOtherPartyNr;
    	
    	public SessionEvent(IP2P.SessionType type, String OtherPartyNr, String sInformation, EP2PEvent event)
    	{
    		super(sInformation, event);
    		
    		mOtherPartyNr = OtherPartyNr;
    		mSessiontType = type;
    	}

		@Override
		protected void setDetailedExtras(Intent intent)
    	{
    		super.setDetailedExtras(intent);
			
			intent.putExtra("net.lantetia.dialer.Value.P2P_OTHER_PARTY_NR", mOtherPartyNr);
			intent.putExtra("net.lantetia.dialer.Value.P2P_SESSION_TYPE", mSessiontType.getId());
    	}
    }
    
    /**
     * Adds the other party name on top of the session fields; used for incoming sessions.
     */
    private class NamedSessionEvent extends SessionEvent
    {
        public String mOtherPartyName;
        
        public NamedSessionEvent(IP2P.SessionType type, String OtherPartyNr, String OtherPartyName, String sInformation, EP2PEvent event)
        {
        	super(type,OtherPartyNr, sInformation, event);
        	mOtherPartyName = OtherPartyName;
        }
        
		@Override
		protected void setDetailedExtras(Intent intent)
    	{
    		super.setDetailedExtras(intent);
			
			intent.putExtra("net.lantetia.dialer.Value.P2P_OTHER_PARTY_NAME", mOtherPartyName);
    	}
	}

	/**
	 * Carries the dialed number; the idle state reads it to open the outgoing call screen.
	 */
	private class StartEvent extends InfoEvent
	{
		public String mBNummer;

		public StartEvent(String sBNummer, String sInformation)
		{
			super(sInformation, EP2PEvent.start);
			mBNummer = sBNummer;
		}
		
		@Override
		protected void setDetailedExtras(Intent intent)
    	{
			super.setDetailedExtras(intent);
			intent.putExtra("net.lantetia.dialer.Value.P2P_EVENT_BNR", mBNummer);
    	}
		
	}


	

	/**
	 * End, accept, reject and reset events carry only their information text, set by the user
	 * action or by ResetCallStates.
	 */
	private class EndEvent extends InfoEvent
	{
		public EndEvent(String sInformation)
		{
			super(sInformation, EP2PEvent.end);
		}
		
	}
	
	private class AcceptEvent extends InfoEvent
	{
		public AcceptEvent(String sInformation)
		{
			super(sInformation, EP2PEvent.accept);
		}
		
	}

	private class RejectEvent extends InfoEvent
	{
		public RejectEvent(String sInformation)
		{
			super(sInformation, EP2PEvent.reject);
		}
		
	}
	
    private class ResetEvent extends InfoEvent
    {
    	public ResetEvent(String sInformation)
    	{
    		super(sInformation, EP2PEvent.reset);
    	}
    }
    
	/**
	 * A call counts as in progress while a P2P session is not idle, a VoIP call is neither Idle
	 * nor Ended, or a Phone2Phone reference is held.
	 */
	@Override
	public boolean IsACallInProgress() 
	{
		return (mP2PState != EP2PState.idle ||
				(m_eCurrentCallState != ECallState.Idle && 
				m_eCurrentCallState != ECallState.Ended) ||
				m_iPhone2PhoneReference != null);
		
	}
	
	/**
	 * Ends all three kinds of call under the lock: the P2P session with information "Exit", the
	 * VoIP call, then the Phone2Phone call.
	 */
	@Override
	public void AbortAllCalls() 
	{
	    CLock.getInstance().myLock();
	    try
	    {
            if (mP2PState != EP2PState.idle)
            {
                EndSession("Exit");
            }
    
            if( m_eCurrentCallState != ECallState.Idle &&
                m_eCurrentCallState != ECallState.Ended)
            {
                StopCall();
            }
            
            if( m_iPhone2PhoneReference!=null)
            {
                EndPhone2PhoneCall();
            }
	    }
	    finally
	    {
	        CLock.getInstance().myUnlock();
	    }
    }

	/**
	 * Sends one text to each recipient and returns the last recipient's result. The result stays
	 * eUnknownError when sending is not permitted or when the missing caller-id warning is shown
	 * instead, and an empty list also leaves it unchanged.
	 */
	@Override
	public VCCBError SendSms(ArrayList<ContactNumber> recipients, String text) 
	{
		Debug.Trace(this, "SendSms - Number of recipients[%d] text[%s] ", recipients.size(), text );
		
		VCCBError error = VCCBError.eUnknownError;
		if(!mUserControl.IsUserPermittedTo(UserControl.EPermission.SendMessage))
		{
			EventDbs.instance.Add(EventDbs.EventType.VCCB,"Sms not permitted");
		}
		else
		{
            CLock.getInstance().myLock();
			try
			{
			    String callerId = mUserControl.GetCallerId();
	            // The warning is shown only once overall: the flag is saved before the dialog
	            // opens, and no text is sent this time, so sending again goes through. "Select
	            // now" opens the caller-id settings, and "Later" only explains that the account
	            // name will be used.
	            if ((callerId==null || callerId.contentEquals("")) && !wasWarnedAboutSmsSender) {
	            	userHasBeenWarnedAboutTextingWithoutCallerId();
	                mUserControl.ShowAlertDialog(mContext.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle), mContext.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForSMS), new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextSelectNow), new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	TabControl.RedirectionRequest request = mTabControl.CreateRedirection(TabControl.REDIRECT_TO_CALLER_ID,null);
                        	request.Push(TabControl.REDIRECT_TO_SETTINGS,null);
                            mTabControl.RequestRedirection(request);
                        }}), new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextLater), new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            	// user has chosen to continue without caller id
                            	CLock.getInstance().myLock();
            			        try
            			        {
            			            mUserControl.ShowAlertDialog(mContext.getResources().getString(R.string.AppCommunicationControl_ContinueWithNoSelectedCallerIdDialogTitle), String.format(mContext.getResources().getString(R.string.AppCommunicationControl_ContinueWithNoSelectedCallerIdDialogMessage), mUserControl.GetCurrentAccountInfo().sUserName), new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextOk), null), null);
            			        }
            			        finally
            			        {
            			            CLock.getInstance().myUnlock();
            			        }
                            }}));

	            } else{
				
					// Each recipient gets its own library request and stored record, marked as a
					// successful or failed send request.
					for ( ContactNumber contact : recipients )
					{
						Debug.Trace(this, "SendSms - contact.PhoneNumber=%s, contact.Name=%s, text=%s", contact.PhoneNumber, contact.Name, text );
						EventDbs.instance.Add(EventDbs.EventType.User,String.format("SendSms to %s (%s): %s",contact.PhoneNumber, contact.Name, text));
						int[] iSystemReference = new int[] {0};
						error = VCCBError.parse(Sms.getInstance().SendSms(iSystemReference, contact.PhoneNumber, text));
						
						SmsStorage.Sms sms = new SmsStorage.Sms(new PhoneAddress(contact.PhoneNumber), new Date(), text, 
		                        (error == VCCBError.eNoError) ? SmsStorage.Sms.Result.sendRequestSuccess : SmsStorage.Sms.Result.sendRequestFailed, 
		                        SmsStorage.Sms.Direction.outgoing);
			
						mPhoneDataControl.insertSms(sms);
						
						if (error == VCCBError.eNoError)
						{
							// Accepted requests are kept by their system reference until
							// ISmsResult reports delivery.
							pendingSms.put(iSystemReference[0], sms);
						}
						else
						{
							EventDbs.instance.Add(EventDbs.EventType.VCCB,String.format("Sms send error %s", error.toString())); 
						}
					
					
					}
				}
			}
	        finally
	        {
	            CLock.getInstance().myUnlock();
	        }
	    
		}
		return error;
	}

	/**
	 * Asks the Sms library for length information on the text and copies its four one-element out
	 * arrays into cSmsInfo; iCharacterCount is not used.
	 */
	@Override
	public void SmsInfo(String sText, int iCharacterCount,SmsInfo cSmsInfo)
	{
		int[] iMaxCharacterCount = new int[1];
		int[] iCurrentPartCount = new int[1] ;
		int[] iCurrentCharacterCount = new int[1] ;
		int[] iVirtualCharacterCountForCurrentPartCount = new int[1] ;
		Sms.getInstance().SmsInfo(sText, iMaxCharacterCount, iCurrentPartCount, iCurrentCharacterCount, iVirtualCharacterCountForCurrentPartCount);

		cSmsInfo.MaxCharacterCount = iMaxCharacterCount[0];
		cSmsInfo.CurrentPartCount = iCurrentPartCount[0];
		cSmsInfo.CurrentCharacterCount = iCurrentCharacterCount[0];
		cSmsInfo.VirtualCharacterCountForCurrentPartCount = iVirtualCharacterCountForCurrentPartCount[0];
	}

	/**
	 * Texts waiting for their result callback, keyed by the system reference from SendSms; entries
	 * are removed in ISmsResult.
	 */
	private Hashtable<Integer, SmsStorage.Sms> pendingSms = new Hashtable<Integer, SmsStorage.Sms>();
	
	/**
	 * Delivery result for a text sent by SendSms: the stored record is taken out of pendingSms,
	 * marked as a success or failure and updated in storage, and a balance-too-low result also
	 * opens the buy-credit dialog.
	 */
	@Override
	public void ISmsResult(int iSystemReference, ISms.SmsResult smsResult, String sOptionsResultString) 
	{
		Debug.Trace(this, "ISmsResult - iSystemReference=%d, smsResult=%s sOptionsResultString=%s", iSystemReference, smsResult.toString(), sOptionsResultString);
		EventDbs.instance.Add(EventDbs.EventType.VCCB,String.format("Sms result: %s", smsResult.toString())); 
		SmsStorage.Sms sms = pendingSms.remove(iSystemReference);
		
		if (smsResult==ISms.SmsResult.Success)
        {
            sms.mResult = SmsStorage.Sms.Result.sendResponseSuccess;
    	    mPhoneDataControl.updateSmsResult(sms);
        }
        else
        {
            sms.mResult = SmsStorage.Sms.Result.sendResponseFailed;
            mPhoneDataControl.updateSmsResult(sms);
        }
		
		if(smsResult==ISms.SmsResult.BalanceTooLow)
			mUserControl.ShowBuyCreditDialog();
	}


    /**
     * Schedules StopWaiting two seconds ahead for the currently postponed entry; nothing is
     * scheduled when no entry is pending.
     */
    private void waitForCharge()
	{
	  if( mPostponedCallLog != null)
	      mPostponedTimer.schedule(new StopWaiting(mPostponedCallLog), 2000);
    }
	
	
	
	/**
	 * Writes the postponed entry with the final charge and duration and clears it; without an
	 * entry the values are only traced.
	 */
	private void processPostponedCallLog(long charge, long duration) 
	{
	   if( mPostponedCallLog != null)
	   {
	      mCallLogger.InsertCallLogCall(mPostponedCallLog.mDate, CallLog.Calls.OUTGOING_TYPE, mCallLogLabel, mPostponedCallLog.mPhoneNumber, null, charge, duration) ;
	      mPostponedCallLog = null;
	   }
	   else
	   {
	       Debug.Trace(this, "processPostponedCallLog - No postponed call log for charge %d and duration %d", charge, duration);
	   }
	}
	
    /**
     * Timer path: writes the entry without charge only if the same object is still pending. An
     * entry already written by TotalCharge, or replaced by a newer call, is left alone, since the
     * comparison is by identity.
     */
    private void processPostponedCallLog(PostponedVoipOutCallLog postponedCallLog) 
    {
       if( mPostponedCallLog == postponedCallLog)
       {
          mCallLogger.InsertCallLogCall(mPostponedCallLog.mDate, CallLog.Calls.OUTGOING_TYPE, mCallLogLabel, mPostponedCallLog.mPhoneNumber, null, null, null) ;
          mPostponedCallLog = null;
       }
       
    }

	private void addPostponedCallLog(Date date, String phoneNumber)
	{
	    mPostponedCallLog = new PostponedVoipOutCallLog(date, phoneNumber);
	}

	/**
	 * Connect time and number of a VoIP call whose call-log entry waits for the final charge.
	 */
	private static class PostponedVoipOutCallLog
	{
	    public Date mDate;
	    public String mPhoneNumber;
	    
        public PostponedVoipOutCallLog(Date date, String phoneNumber)
        {
            mDate = date;
            mPhoneNumber = phoneNumber;
        }
	}
	
	/**
	 * Single timer thread that runs the StopWaiting tasks.
	 */
	Timer mPostponedTimer = new Timer();
	private PostponedVoipOutCallLog mPostponedCallLog = null; 

    /**
     * Runs on the timer thread and takes CLock before touching the postponed entry.
     */
    private class StopWaiting extends TimerTask
    {
        private PostponedVoipOutCallLog mPostponedCallLogToClear;

        public StopWaiting(PostponedVoipOutCallLog postponedCallLogs)
        {
            mPostponedCallLogToClear = postponedCallLogs;
        }
        
        @Override
        public void run()
        {
            CLock.getInstance().myLock();
            try
            {
                processPostponedCallLog(mPostponedCallLogToClear);
            }
            finally
            {
                CLock.getInstance().myUnlock();
            }
        }
    }
    
    /**
     * Reference of the running Phone2Phone call; null means none, and StartPhone2PhoneCall refuses
     * to start another while it is set.
     */
    Integer m_iPhone2PhoneReference = null;

    /**
     * Charge-information callbacks are accepted and ignored.
     */
    @Override
    public void IChargeInfoSuccess(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval)
    {
    }

    @Override
    public void IChargeInfoFailed(int iSystemReference)
    {
    }

    /**
     * Starts a callback call between two numbers. It does nothing without the callback permission,
     * and shows a toast when blocked or when a Phone2Phone call is already running. On success it
     * keeps the reference and takes the Wi-Fi lock, which EndPhone2PhoneCall or
     * IPhone2PhoneControlCallEnd release.
     */
    @Override
    public void StartPhone2PhoneCall(String sANummer, String sBNummer)
    {
		CLock.getInstance().myLock();
        try
        {
		    if(!mUserControl.IsUserPermittedTo(UserControl.EPermission.CallBack))
		        return;
            if (mBlockCallStart)
            {
                mUserControl.PopupToast(mContext.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), 3000);
                return;
            }
		if (this.m_iPhone2PhoneReference != null)
            {
                mUserControl.PopupToast(mContext.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), 1);
                return;
            }
    
    
            int[] iReference = new int[1] ;
    		int error = Phone2PhoneControl.getInstance().StartCall(iReference, sANummer, sBNummer);
    
            if (error == 0)
            {
                this.m_iPhone2PhoneReference = iReference[0];
                mConnectivityControl.GetWifiLock();
            }
            else
            {
                mUserControl.PopupToast(String.format(mContext.getResources().getString(R.string.AppCommunicationControl_StartCallFailedSupportCode), error), 1);
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Ends the running Phone2Phone call, releases the Wi-Fi lock and clears the reference; without
     * a reference it does nothing.
     */
    @Override
    public void EndPhone2PhoneCall()
    {
        CLock.getInstance().myLock();
        try
        {
		    if (this.m_iPhone2PhoneReference==null)
                return;
    
            Phone2PhoneControl.getInstance().EndCall(this.m_iPhone2PhoneReference);
            mConnectivityControl.ReleaseWifiLock();
            this.m_iPhone2PhoneReference = null;
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }
    
    /**
     * Broadcasts both sides of a Phone2Phone call: number, state and connected seconds, plus
     * charge details only when that side has a charge, flagged by the CHARGEVALID extra.
     */
    @Override
    public void IPhone2PhoneControlCallUpdate(int iSystemReference, IPhone2PhoneControl.CallInformation callInformation)
    {
        Intent intent = new Intent("net.lantetia.dialer.Phone2Phone.UPDATE");
        intent.putExtra("net.lantetia.dialer.Phone2Phone.ANR", callInformation.ASideInfo.Nr);
        intent.putExtra("net.lantetia.dialer.Phone2Phone.ASTATE", callInformation.ASideInfo.State.getId());
        intent.putExtra("net.lantetia.dialer.Phone2Phone.ACONNECTEDSECS", callInformation.ASideInfo.ConnectedSecs);
        if (callInformation.ASideInfo.Charge != null)
        {
    	    intent.putExtra("net.lantetia.dialer.Phone2Phone.ACHARGEVALID", true);
    	    intent.putExtra("net.lantetia.dialer.Phone2Phone.ASETUP", callInformation.ASideInfo.Charge.SetupCharge);
    	    intent.putExtra("net.lantetia.dialer.Phone2Phone.ATARIF", callInformation.ASideInfo.Charge.Tariff);
    	    intent.putExtra("net.lantetia.dialer.Phone2Phone.AINTERVAL", callInformation.ASideInfo.Charge.Interval);
        }
        else
        {
    	    intent.putExtra("net.lantetia.dialer.Phone2Phone.ACHARGEVALID", false);
        }

        intent.putExtra("net.lantetia.dialer.Phone2Phone.BNR", callInformation.BSideInfo.Nr);
        intent.putExtra("net.lantetia.dialer.Phone2Phone.BSTATE", callInformation.BSideInfo.State.getId());
        intent.putExtra("net.lantetia.dialer.Phone2Phone.BCONNECTEDSECS", callInformation.BSideInfo.ConnectedSecs);
        if (callInformation.BSideInfo.Charge != null)
        {
    	    intent.putExtra("net.lantetia.dialer.Phone2Phone.BCHARGEVALID", true);
    	    intent.putExtra("net.lantetia.dialer.Phone2Phone.BSETUP", callInformation.BSideInfo.Charge.SetupCharge);
    	    intent.putExtra("net.lantetia.dialer.Phone2Phone.BTARIF", callInformation.BSideInfo.Charge.Tariff);
    	    intent.putExtra("net.lantetia.dialer.Phone2Phone.BINTERVAL", callInformation.BSideInfo.Charge.Interval);
        }
        else
        {
    	    intent.putExtra("net.lantetia.dialer.Phone2Phone.BCHARGEVALID", false);
        }

		mContext.sendBroadcast(intent);
    }
    
    /**
     * Phone2Phone end callback. It clears the reference and releases the lock before broadcasting,
     * so IsACallInProgress no longer counts the call. A low balance opens the buy-credit dialog;
     * other causes map to a toast, and unlisted causes show none.
     */
    @Override
    public void IPhone2PhoneControlCallEnd(int iSystemReference, IPhone2PhoneControl.EndCause endCause, IPhone2PhoneControl.EndLocation endLocation)
    {
        Debug.Trace(this,"IPhone2PhoneControlCallEnd - iSystemReference=%d, endCause=%s, endLocation=%s", iSystemReference, endCause, endLocation);
        mConnectivityControl.ReleaseWifiLock();
        m_iPhone2PhoneReference = null;
        
        Intent intent = new Intent("net.lantetia.dialer.Phone2Phone.END");
        intent.putExtra("net.lantetia.dialer.Phone2Phone.ENDCAUSE", endCause.getId());
        intent.putExtra("net.lantetia.dialer.Phone2Phone.ENDLOCATION", endLocation.getId());
		mContext.sendBroadcast(intent);
		
		if(endCause == IPhone2PhoneControl.EndCause.BalanceTooLow)
			mUserControl.ShowBuyCreditDialog();
		else
		{
		    String message = null;
		    switch( endCause)
		    {
            case Busy:
                message = mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageBuzy);
                break;
            case ExternalProtocolCause:
            case SystemFailure:
            case Unknown:
            case NotFound:
                message = mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable);
                break;
            case NoAnswer:
                message = mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNoAnswer);
                break;
            case Normal:
                message = mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNormal);
                break;
            case InvalidNumber:
                message = mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber);
                break;
            case ServiceNotAllowdForThisLabel:
                message = mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceNotAllowed);
                break;
		    }

            if( message != null)
                mUserControl.PopupToast(message, 1);
		}
    }
    
    /**
     * Returns the library's current information for the running Phone2Phone call, or null when
     * none is running.
     */
    @Override
    public IPhone2PhoneControl.CallInformation GetPhone2PhoneInformation()
    {
        CLock.getInstance().myLock();
        try
        {
    	    if (this.m_iPhone2PhoneReference == null)
    		    return null;
    
    	    return Phone2PhoneControl.getInstance().GetInformation(this.m_iPhone2PhoneReference);
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Whether the missing caller-id warning was already shown for calls and for texts; loaded in
     * SetDependencies and saved the moment a warning is shown.
     */
    private boolean wasWarnedAboutCallingWithoutId = false;
    private boolean wasWarnedAboutSmsSender = false;

    private void userHasBeenWarnedAboutCallingWithoutCallerId()
    {
    	wasWarnedAboutCallingWithoutId = true;
    	mConfigurationControl.SetGeneralSetting("callwarned", true);	
    }
    
    private void userHasBeenWarnedAboutTextingWithoutCallerId()
    {
    	wasWarnedAboutSmsSender = true;
    	mConfigurationControl.SetGeneralSetting("smswarned", true);	
    }

	/**
	 * Reference of the outstanding local-access number request; null when none is pending. Both
	 * result callbacks clear it.
	 */
	Integer localAccessSystemReference = null;
	
	/**
	 * Local-access request failed: the reference is cleared and the result is mapped to a
	 * five-second toast. A low balance opens the buy-credit dialog instead, and unlisted results
	 * show nothing.
	 */
	@Override
	public void ILocalAccessResultError(int iSystemReference, ILocalAccess.ELocalAccessResult eLocalAccessResult, String sLocalAccessResultDescription) {
		Debug.Trace(this, "ILocalAccessResultError - iSystemReference=%d, eLocalAccessResult=%s, sLocalAccessResultDescription=%s",iSystemReference , eLocalAccessResult.toString(), sLocalAccessResultDescription);
		
		localAccessSystemReference = null;
		
		String message = null;
		switch ( eLocalAccessResult)
		{
		case LoginFailed:
		case Unspecified:
		case GeoCallServerRespTimeout:
		case QueryServerTimeout:
		case DecodeError:
		case DecodeErrorFromQs:
		case EncodeErrorToQs:
		case GeoCallServerNotAvailable:
		case MissingIE:
		case MissingMessageType:
		case NoQueryServerAvailable:
		case Unknown:
		case UnsupportedMessageType:
			message = mContext.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageFailureOccurred);
			break;
		case LowBalance:
	        mUserControl.ShowBuyCreditDialog();
	        break;
		case DestinationNotSupported:
            message = mContext.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageDestinationNotSupported);
			break;
		case InvalidNumber:
		case GeoNumberNotRecognized:
            message = mContext.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageInvalidNumber);
			break;
		case ServiceNotAllowdForThisLabel:
		    message = mContext.getResources().getString(R.string.AppCommunicationControl_ServiceNotAllowdForThisLabel);
		    break;
		case NoGeoNumberForThisArea:
            message = mContext.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageNoGeoNumber);
			break;
		case AllGeoNumbersInUseForThisSource:
		    message = mContext.getResources().getString(R.string.AppCommunicationControl_AllGeoNumbersInUseForThisSource);
            break;
		case MaxFreeCallsReached:
		case MaxTariffReached:
		case NotFree:
		case Blocked:
		case ConditionRed:
            message = mContext.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageBlocked);
			break;
		}
		
		if( message != null)
		    mUserControl.PopupToast(message, 5000);
	}

	/**
	 * Local-access request succeeded: the returned number is dialed through the system phone with
	 * a tel: URI. FLAG_ACTIVITY_NEW_TASK is required because the stored context may not be an
	 * Activity.
	 */
	@Override
	public void ILocalAccessResultOk(int iSystemReference, String sLocalAccessNumberToUse) 
	{
		Debug.Trace(this, "ILocalAccessResultOk - iSystemReference=%d, sLocalAccessNumberToUse=%s",iSystemReference , sLocalAccessNumberToUse);
		EventDbs.instance.Add(EventDbs.EventType.Phone,String.format("Action call %s",sLocalAccessNumberToUse));
		localAccessSystemReference = null;
		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse(String.format("tel:%s",sLocalAccessNumberToUse)));
		mContext.startActivity(intent);
	}

	
	/**
	 * Test setting that cuts UDP data for a while during VoIP calls; null means no disruption is
	 * configured.
	 */
	TestCallUdpDisruption mTestCallUdpDisruption = null;
	
    @Override
    public CallUdpDisruptionSetting GetTestCallUdpDisruptionSetting()
    {
        CLock.getInstance().myLock();
        try
        {
            return mTestCallUdpDisruption;
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }
    
    /**
     * Replaces the disruption setting: any existing one is cancelled, which stops a running
     * disruption and its timer, and a new one is created only when both delay and duration are
     * non-zero.
     */
    @Override
    public void SetTestCallUdpDisruption(int delay, int duration)
    {
        CLock.getInstance().myLock();
        try
        {
            if( mTestCallUdpDisruption != null)
            {
                mTestCallUdpDisruption.Cancel();
                mTestCallUdpDisruption = null;
            }

            if( delay != 0 && duration != 0)
            {
                mTestCallUdpDisruption = new TestCallUdpDisruption( delay, duration);
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
   }
    
    /**
     * Per-setting disruption state machine driven by call start, call end and its own timer. For
     * each call, Idle starts a delay timer and goes to Waiting, the timer starts the disruption
     * for the given duration in Disrupting, and the second timer stops it in Finished; the call
     * end returns to Idle.
     */
    private class TestCallUdpDisruption implements CallUdpDisruptionSetting
    {
        DisruptionState disruptionState = new Idle();
        private Timer timer = new Timer();
        private TimerTask currentTimerTask = null;
        private int delay;
        private int duration;
        
        TestCallUdpDisruption( int delay, int duration)
        {
            this.delay = delay;
            this.duration = duration;
        }

        public void OnCallStarted()
        {
            // All state changes hold the timer's monitor, which timer tasks also take before
            // firing, so callbacks from the call thread and the timer thread never interleave.
            synchronized( timer)
            {
                disruptionState = disruptionState.OnCallStarted();
            }
        }

        public void OnCallEnded()
        {
            synchronized( timer)
            {
                disruptionState= disruptionState.OnCallEnded();
            }
        }

        /**
         * Cancels the state and the java.util.Timer itself; a cancelled Timer cannot schedule
         * again, so SetTestCallUdpDisruption creates a new instance instead of reusing this one.
         */
        public void Cancel()
        {
            synchronized( timer)
            {
                disruptionState = disruptionState.Cancel();
                timer.cancel();
            }
        }

        private void startDisruption()
        {
            Log.i("MV", "** UDP DISRUPTION STARTED **");
            mConnectivityControl.DisruptUdpData(true);
        }
        
        private void stopDisruption()
        {
            Log.i("MV", "## UDP DISRUPTION STOPPED ##");
            mConnectivityControl.DisruptUdpData(false);
        }
        
        /**
         * Schedules a one-shot task and records it as current; a task that fires after being
         * replaced checks currentTimerTask and does nothing.
         */
        private void startTimer(int millisec)
        {
            synchronized( timer)
            {
                currentTimerTask = new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        synchronized( timer)
                        {
                            if( currentTimerTask == this) // only the task of the latest request may fire
                                onTimerFired();
                        }
                    }
                };
                timer.schedule(currentTimerTask, millisec);
            }
        }
        
        private void stopTimer()
        {
            synchronized( timer)
            {
                if( currentTimerTask != null)
                    currentTimerTask.cancel();
                currentTimerTask = null; // make sure timer task from last timer does no longer have any effect
            }
        }
        
        /**
         * Only reached from a timer task holding the timer monitor.
         */
        private void onTimerFired()
        {
            disruptionState = disruptionState.OnTimerFired();
        }
        
        @Override
        public int GetDelay()
        {
            return delay;
        }
        
        @Override
        public int GetDuration()
        {
            return duration;
        }
        
        
      
        /**
         * No call running. A call start arms the delay timer.
         */
        private class Idle implements DisruptionState
        {
            @Override
            public DisruptionState OnCallStarted()
            {
                startTimer(delay);
                return new Waiting();
            }

            @Override
            public DisruptionState OnCallEnded()
            {
                // A disruption set during a call is still idle when that call ends: it stays idle
                // and starts with the next call. A timer event is not expected while idle.
                return this;
            }

            @Override
            public DisruptionState OnTimerFired()
            {
                throw new IllegalStateException();
            }

            @Override
            public DisruptionState Cancel()
            {
                return this;
            }
        
        }

        /**
         * UDP data is being cut. The duration timer or the end of the call stops it; a second call
         * start cannot occur and throws.
         */
        private class Disrupting implements DisruptionState
        {

            @Override
            public DisruptionState OnCallStarted()
            {
                throw new IllegalStateException();
            }

            @Override
            public DisruptionState OnCallEnded()
            {
                stopDisruption();
                stopTimer();
                return new Idle();
            }

            @Override
            public DisruptionState OnTimerFired()
            {
                stopDisruption();
                return new Finished();
            }

            @Override
            public DisruptionState Cancel()
            {
                stopDisruption();
                stopTimer();
                return new Idle();
            }
        
        }
        
        /**
         * The disruption for this call is over; the end of the call rearms the machine for the
         * next call.
         */
        private class Finished implements DisruptionState
        {
            @Override
            public DisruptionState OnCallStarted()
            {
                throw new IllegalStateException();
            }

            @Override
            public DisruptionState OnCallEnded()
            {
                return new Idle();
            }

            @Override
            public DisruptionState OnTimerFired()
            {
                throw new IllegalStateException();
            }

            @Override
            public DisruptionState Cancel()
            {
                return this;
            }
        }
        
        /**
         * The delay timer is running. When it fires the disruption starts and the duration timer
         * is armed; ending the call or cancelling drops the timer.
         */
        private class Waiting implements DisruptionState
        {

            @Override
            public DisruptionState OnCallStarted()
            {
                throw new IllegalStateException();
            }

            @Override
            public DisruptionState OnCallEnded()
            {
                stopTimer();
                return new Idle();
            }

            @Override
            public DisruptionState OnTimerFired()
            {
                startDisruption();
                startTimer(duration);
                return new Disrupting();
            }

            @Override
            public DisruptionState Cancel()
            {
                stopTimer();
                return new Idle();
            }
        
        }

    }
 
    /**
     * Each handler returns the next state, which the caller stores; a state that cannot receive an
     * event throws IllegalStateException.
     */
    private interface DisruptionState
    {
        public DisruptionState OnCallStarted();
        public DisruptionState OnCallEnded();
        public DisruptionState OnTimerFired();
        public DisruptionState Cancel();
    }
   
    @Override
    public String GetDefaultLocalAccessNumber() 
    {
        return mConfigurationControl.GetGeneralSetting(DEFAULT_LOCAL_ACCESS, null);
    }
    
	@Override
	public void SetDefaultLocalAccessNumber(String phoneNumber) 
	{
	    mConfigurationControl.SetGeneralSetting(DEFAULT_LOCAL_ACCESS, phoneNumber);
	}

	/**
	 * Requests a local access number for toNumber. A request still outstanding is cancelled first,
	 * so only the latest counts. The reference is kept when the library returns 0; 9001 shows a
	 * dialog naming the number, and 9000 or any other code shows a failure toast. The reply
	 * arrives through ILocalAccessResultOk or ILocalAccessResultError.
	 */
	@Override
	public void StartLocalAccessCall(String toNumber)
	{
        CLock.getInstance().myLock();
        try
        {
            if (localAccessSystemReference != null)
            {
                LocalAccess.getInstance().CancelRequest(localAccessSystemReference);
                localAccessSystemReference = null;
            }
    
            if(!mUserControl.IsUserPermittedTo(UserControl.EPermission.LocalAccess))
                return;
            
            // An operator code of -1 makes the SIM operator code be passed to LocalAccess again
            // before it is read a second time; the second value is used even if it is still -1.
            int SimOperatorCode = mPhoneDataControl.getMobileOperatorCode();
            if(SimOperatorCode == -1)
            {
            	SetNewSimOperatorCode();
            	SimOperatorCode = mPhoneDataControl.getMobileOperatorCode();
            }
	        int mobileCountryCode=   mPhoneDataControl.getMobileCountryCode();
	        EventDbs.instance.Add(EventDbs.EventType.User, String.format("LocalAccess to %s (%d)",toNumber,mobileCountryCode));
            int[] iSystemReference = new int[1];
            switch( LocalAccess.getInstance().RequestLocalAccessNumber(iSystemReference, toNumber, mobileCountryCode, SimOperatorCode))
            {
            case 0:
                localAccessSystemReference = iSystemReference[0];
                break;
            case 9000:
                mUserControl.PopupToast(mContext.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallFailed),3000);
                break;
            case 9001:
                mUserControl.ShowAlertDialog(mContext.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallDialogTitle), 
                        String.format(mContext.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallDialogMessage), toNumber), 
                        new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextOk), null), 
                        null);
                break;
            default:
                mUserControl.PopupToast(mContext.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallFailed),3000);
                break;
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
	}

	/**
	 * Activity whose parent tab group hosts the call screen; set by StartCall and read by
	 * startNewCallActivity.
	 */
	MobileApplicationActivity mMobileApplicationActivityForDrawingCallActivity;

	
	/**
	 * Starts an outgoing VoIP call. The checks run in order: caller-id warning, VoIP permission,
	 * block flag, then any call in progress. Only a 0 result from CallControl stores the
	 * reference, sets the type and the Dialing state, which opens the call screen, and takes the
	 * Wi-Fi lock.
	 */
	@Override
	public void StartCall(String sPhoneNumber, MobileApplicationActivity mobileApplicationActivityForDrawingCallActivity) {
	    CLock.getInstance().myLock();
	    // The activity is stored before the checks, so it is replaced even when the call is
	    // refused.
	    mMobileApplicationActivityForDrawingCallActivity = mobileApplicationActivityForDrawingCallActivity;
	    try
	    {
	        // When the warning dialog is shown the call stops here; its "Later" button calls
	        // StartCall again, which passes this check because the warned flag is now set.
	        if(userHasToChooseCallerId(sPhoneNumber, mobileApplicationActivityForDrawingCallActivity))
	            return;
	        
	        if(!mUserControl.IsUserPermittedTo(UserControl.EPermission.CallVoip))
	            return;
	        
	    	if (mBlockCallStart)
	    	{
	    		mUserControl.PopupToast(mContext.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), 3000);
	    		return;
	    	}

	    	if (IsACallInProgress())
	    	{
	    		mUserControl.PopupToast(mContext.getResources().getString(R.string.AppCommunicationControl_StartCallInProgress), 3000);
	    		EventDbs.instance.Add(EventDbs.EventType.P2P,"Call block - already calling");
	    		return;
	    	}
	    	
	    	// The number is stored and broadcast before the call starts, so the Dialing broadcast
	    	// and the call screen carry it.
	    	SetSelectedPhoneNumber(sPhoneNumber);
	    	
	        int[] iReference = new int[1] ;
	        
	        int iErrorCode = CallControl.getInstance().StartCall(iReference, sPhoneNumber);
	        if(iErrorCode == 0)
	        {
	        	m_iCallSystemReference = iReference[0];
	        	
	        	// The type is set before the state because the Dialing broadcast reports the
	        	// current call type.
	        	setCurrentCallType(ECallType.VoIPOut);
	        	setCurrentCallState(ECallState.Dialing);
	        	
	        	mConnectivityControl.GetWifiLock();
	        }
	        else
	        {
	        	mUserControl.PopupToast(mContext.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), 3000);
	        	String sError = String.format("StartCall - FAILED with errorcode{%d}", iErrorCode);
	        	Debug.Trace(this, sError);
	        	Log.e("VPO", sError);
	        }
	    }
	    finally
	    {
	        CLock.getInstance().myUnlock();
	    }
	}

 
	/**
	 * Sends tones on the stored VoIP reference without checking whether a call is active.
	 */
	@Override
	public void SendDTMF(String sDtmf) 
	{
		Debug.Trace(this, "SendDTMF - sDtmf=%s", sDtmf);
		CallControl.getInstance().SendDtmf(m_iCallSystemReference, sDtmf);
	}

	/**
	 * Ends the VoIP call on the stored reference. The display charge is cleared in any case; only
	 * a 0 result sets Idle, which runs the end-of-call actions, releases the Wi-Fi lock and plays
	 * the end tone.
	 */
	@Override
	public void StopCall()
	{
	    CLock.getInstance().myLock();
	    try
	    {
	        EventDbs.instance.Add(EventDbs.EventType.VoipOut,"User ends call");
	        int result = CallControl.getInstance().EndCall(m_iCallSystemReference);
		
	        m_sCurrentCharge = "";
	        m_sCurrentSetupCharge = "";
		
	        if(result == 0)
	        {
	        	setCurrentCallState(ECallState.Idle);
	        	mConnectivityControl.ReleaseWifiLock();
	        	
	        	mToneControl.StartEndTone();
	        }
	        else 
	        {
	        	Log.e("VPO", "StopCall failed, result="+result);
	        } 
	            
	        // Runs whether or not EndCall succeeded, so a postponed call-log entry is always
	        // written within about two seconds.
	        waitForCharge();
	    }
	    finally
	    {
	        CLock.getInstance().myUnlock();
	    }
	}
	
	@Override
	public Date GetCallStartTime()
	{
		return mCallStartTime;
	}

	
    @Override
	public String GetOwnNumber() 
    {
        return LocalAccess.getInstance().GetOwnNumber();
    }

	@Override
	public void SetOwnNumber(String sNumber) 
	{
		LocalAccess.getInstance().SetOwnNumber(sNumber);
	}

    @Override
	public boolean GetLocalAccessWizardCompleted() 
    {
        return LocalAccess.getInstance().GetWizardCompleted();
    }
    
    @Override
	public void SetLocalAccessWizardCompleted()
    {
        LocalAccess.getInstance().SetWizardCompleted();
    }

    /**
     * Looks up the country for the ISO code LocalAccess reports for the SIM, or for the call
     * network below; "Unknown" when the configuration has no match.
     */
    @Override
    public String GetSIMCountryName() 
    {
        ConfigurationControl.Country country = mConfigurationControl.GetCountry(LocalAccess.getInstance().GetSIMIsoCountryCode());
        return country == null ? "Unknown" : country.Name;
    }

    @Override
    public String GetCallIsoCountryName() 
    {
        ConfigurationControl.Country country = mConfigurationControl.GetCountry(LocalAccess.getInstance().GetCallIsoCountryCode());
        return country == null ? "Unknown" : country.Name;
    }

    /**
     * Copies the current network country code and the SIM country and operator codes from the
     * phone data into LocalAccess.
     */
    @Override
    public void SetNewCallAndSimCountry()
    {
    	LocalAccess.getInstance().SetCallImsiCountryCode(mPhoneDataControl.getMobileCountryCodeOperator());
    	LocalAccess.getInstance().SetSIMImsiCountryCode(mPhoneDataControl.getMobileCountryCode());
    	LocalAccess.getInstance().SetSIMImsiOperatorCode(mPhoneDataControl.getMobileOperatorCode());
    }
    
    
    private void SetNewSimOperatorCode()
    {
    	LocalAccess.getInstance().SetSIMImsiOperatorCode(mPhoneDataControl.getMobileOperatorCode());
    }

	/**
	 * Callback call chosen from a screen: with the callback permission the user picks the number
	 * to be called back on, then Phone2PhoneActivity opens with both numbers.
	 */
	@Override
	public void StartPhone2PhoneCall(final Context context, final String toNumber)
	{
		if(mUserControl.IsUserPermittedTo(UserControl.EPermission.CallBack))
		    startCallBack(context, toNumber);
	}

    /**
     * No default number is passed, so the picker or a hint dialog is shown every time.
     */
    private void startCallBack(final Context context, final String toNumber)
    {
		    startNumberPicker(toNumber,
						      mUserControl.GetCallBackPhoneNumbers(),
						      new Call()
		                      {
		                          @Override
		                          public void StartCall(String fromNumber, boolean directCall)
		                          {
									 Intent intent = new Intent(context, Phone2PhoneActivity.class);
									 intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
							  		 intent.putExtra("net.lantetia.dialer.Phone2Phone.ANR", fromNumber);
							         intent.putExtra("net.lantetia.dialer.Phone2Phone.BNR", toNumber);
							         ((TabGroupActivity)context).startChildActivity("Phone2PhoneActivity", intent); 						
		                          }
		                      },
		                      mContext.getResources().getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdMessage),
		                      mContext.getResources().getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdAction),
		                      context,
		                      null,
		                      mContext.getResources().getString(R.string.AppCommunicationControl_ToNumberSameAsFromNumber));
    }

    /**
     * Lets the user choose a source number for a call to toNumber. The given list is edited in
     * place: numbers matching toNumber are removed and a "Not listed" entry is appended. With no
     * numbers at all, or none left after the filter, a dialog points the user to the caller-id
     * settings.
     */
    void startNumberPicker(final String toNumber, ArrayList<String> callBackNumbers, final Call call, final String missingPhoneNumberMessage, final String pickerMessage, Context dialogContext, final String allowedDefaultNumber, final String SourceSameAsDestination)
    {
        if(callBackNumbers != null && callBackNumbers.size() > 0)
        {
        	Iterator<String> i = callBackNumbers.iterator();
        	while(i.hasNext()) {
        		final String number = i.next(); 
        		// Removes every number that inExcludeList considers the same as the destination,
        		// so a number cannot call itself back.
        		if(inExcludeList(number, new String[]{toNumber}))
        			 i.remove();
        	}
        	if(callBackNumbers.size() == 0) {
        		mUserControl.ShowAlertDialog(mContext.getResources().getString(R.string.AppCommunicationControl_hintToNumberSameAsFromNumber),SourceSameAsDestination,
                                   new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextAddNow), new DialogInterface.OnClickListener(){
          	                    	 @Override
          	                    	 public void onClick(DialogInterface dialog, int which) {
                                      	TabControl.RedirectionRequest request = ((MobileApplication)mContext.getApplicationContext()).mTabControl.CreateRedirection(TabControl.REDIRECT_TO_CALLER_ID,null);
                                      	request.Push(TabControl.REDIRECT_TO_SETTINGS,null);
                                          ((MobileApplication)mContext.getApplicationContext()).mTabControl.RequestRedirection(request);
                                 }}), new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextLater),null));
        		
        		} else {
        			
                // A non-empty default number that is still in the list starts the call directly,
                // with directCall true, and no picker is shown.
                if((callBackNumbers.size() > 0 && (allowedDefaultNumber != null && !allowedDefaultNumber.contentEquals("")))) {
                    for(String nr : callBackNumbers){
                    	if(nr.contentEquals(allowedDefaultNumber)){
                    		call.StartCall(allowedDefaultNumber,true);
                    		return;
                    	}
                    }
                }
        	
                callBackNumbers.add("Not listed");
                final String[] numbers = new String[callBackNumbers.size()];
                callBackNumbers.toArray(numbers);
                AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
                builder.setTitle(pickerMessage);
                builder.setItems(numbers, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Any item but the last starts the call from that number; the appended
                        // "Not listed" entry is last and instead offers to add a number in the
                        // settings.
                        if (which < numbers.length - 1)
                            call.StartCall(numbers[which], false);
                        else
                        {
                            mUserControl.ShowAlertDialog(mContext.getResources().getString(R.string.Global_DialogTitleHint), missingPhoneNumberMessage, 
                                    new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextAddNow), new DialogInterface.OnClickListener(){
                                           	 @Override
                                           	 public void onClick(DialogInterface dialog, int which) {
                                                	TabControl.RedirectionRequest request = ((MobileApplication)mContext.getApplicationContext()).mTabControl.CreateRedirection(TabControl.REDIRECT_TO_CALLER_ID,null);
                                                	request.Push(TabControl.REDIRECT_TO_SETTINGS,null);
                                                    ((MobileApplication)mContext.getApplicationContext()).mTabControl.RequestRedirection(request);
                                           }}), new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextLater),null));
                        }
                    }
                });
                builder.create().show();
            }
        } else
            mUserControl.ShowAlertDialog(mContext.getResources().getString(R.string.Global_DialogTitleHint), missingPhoneNumberMessage, 
        			new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextAddNow), new DialogInterface.OnClickListener(){
        	                    	 @Override
        	                    	 public void onClick(DialogInterface dialog, int which) {
                                    	TabControl.RedirectionRequest request = ((MobileApplication)mContext.getApplicationContext()).mTabControl.CreateRedirection(TabControl.REDIRECT_TO_CALLER_ID,null);
                                    	request.Push(TabControl.REDIRECT_TO_SETTINGS,null);
                                        ((MobileApplication)mContext.getApplicationContext()).mTabControl.RequestRedirection(request);
                                   }}), new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextLater),null));
    }


	/**
	 * Before the local-access wizard is completed its activity opens with the number; afterwards
	 * the request is sent directly.
	 */
	private void startLocalAccess(Context context, String toNumber)
    {
        if (!LocalAccess.getInstance().GetWizardCompleted())
        {
            Intent intent = new Intent(context, LocalAccessActivity.class);
            intent.putExtra("phonenumber", toNumber);
            ((TabGroupActivity)context).startChildActivity("LocalAccessActivity", intent);
        }
        else
        {
        	StartLocalAccessCall(toNumber);
        }
    }

	@Override
	public void StartLocalAccessCall(Context context, String toNumber) 
	{
		if(mUserControl.IsUserPermittedTo(UserControl.EPermission.LocalAccess))
		    startLocalAccess(context, toNumber);
	}

    /**
     * With the send-message permission, opens the text screen as a child of the given activity's
     * tab group, prefilled with name, number and body.
     */
    @Override
    public void StartSMS(String phoneNumber, String fullName, String body, MobileApplicationActivity mobileApplicationActivity)
    {
        if(mUserControl.IsUserPermittedTo(UserControl.EPermission.SendMessage))
        {
	        Intent intent = new Intent(mobileApplicationActivity.getParent(),HistoryDetailsSmsActivity.class);
	        intent.putExtra("name", fullName);
	        intent.putExtra("number", phoneNumber);
	        intent.putExtra("msg", body);
	        ((TabGroupActivity)mobileApplicationActivity.getParent()).startChildActivity("HistoryDetailsSmsActivity",intent);
        }
    }

	@Override
	public boolean CheckSMSRequested()
	{
        return requestSMS != null;
	}
	
	@Override
	public RequestedSMS GetRequestedSMS()
	{
	    RequestedSMS result = requestSMS;
	    requestSMS = null;
	    return result;
	}

	/**
	 * Stores a one-shot text request and broadcasts it; the receiver collects it with
	 * GetRequestedSMS, which clears it, while CheckSMSRequested only looks.
	 */
	@Override
	public void RequestSMS(RequestedSMS sms)
	{
	    requestSMS = sms;
	    
        mContext.sendBroadcast(new Intent("net.lantetia.dialer.BroadcastId.SMS_REQUESTED"));
	    
	}
	
	/**
	 * Returns true when the missing caller-id warning is shown, which makes StartCall stop. That
	 * happens only when caller ids are allowed, the warning was never shown and no caller id is
	 * set. The warned flag is saved before the dialog, and "Later" restarts the call with the same
	 * number and activity.
	 */
	private boolean userHasToChooseCallerId(String sPhoneNumber,
			MobileApplicationActivity mobileApplicationActivityForDrawingCallActivity) {
		boolean CallerIdIsSelected;
		 final String rePhoneNumber = sPhoneNumber;
           final MobileApplicationActivity theMobileApplicationActivity = mobileApplicationActivityForDrawingCallActivity;
           
        String callerId = mUserControl.GetCallerId();
        if (mPermissionControl.isAllowed(PermissionControl.Permission.caller_id) && !wasWarnedAboutCallingWithoutId && (callerId==null || callerId.contentEquals(""))) {
        	userHasBeenWarnedAboutCallingWithoutCallerId();
			mUserControl.ShowAlertDialog(mContext.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle), mContext.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCall), new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextSelectNow), new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	TabControl.RedirectionRequest request = mTabControl.CreateRedirection(TabControl.REDIRECT_TO_CALLER_ID,null);
                	request.Push(TabControl.REDIRECT_TO_SETTINGS,null);
                    mTabControl.RequestRedirection(request);
                }}), new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextLater), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
					   	StartCall(rePhoneNumber, theMobileApplicationActivity);
                    }}));
			
			CallerIdIsSelected = true;
        } else {
        	CallerIdIsSelected = false;
        }

        return CallerIdIsSelected;
	}
	
	/**
	 * Two numbers match when, after getTrimmedPhoneNumber, either contains the other. For example
	 * "0612345678" trims to "612345678", which "+31612345678" trimmed to "31612345678" contains,
	 * so it is excluded.
	 */
	private boolean inExcludeList(String nr, String excludeNumbers[])
    {
        boolean excluded = false;
        if(excludeNumbers != null && excludeNumbers.length>=0)
        {
            nr = getTrimmedPhoneNumber(nr);

            for( String excludeNr : excludeNumbers)
            {
                excludeNr = getTrimmedPhoneNumber(excludeNr);
                
                if (excludeNr.contains(nr) || nr.contains(excludeNr))
                    return true;
            }
        }
        
        return excluded;
    }
	
    /**
     * Keeps only digits and drops zeros that come before the first non-zero digit, keeping later
     * zeros; null returns null. For example "+00 31-6 10" becomes "31610": both leading zeros are
     * skipped, then every digit is kept, including the final zero.
     */
    private String getTrimmedPhoneNumber(String str)
    {
        StringBuffer strBuff = new StringBuffer();
        boolean firstzeropassed = false;
        char c;
        if( str == null)
        {
            return null;
        }
        // keep digits only, dropping leading zeros
        for (int i = 0; i < str.length (); i++)
        {
           c = str.charAt (i);
           if (Character.isDigit (c))
           {
              if( firstzeropassed || c != '0')
              {
                 firstzeropassed = true;
                 strBuff.append (c);
              }
           }
        }
        return strBuff.toString();
    }
}
