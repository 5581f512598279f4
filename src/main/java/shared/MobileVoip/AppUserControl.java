/*
 * Connects the app's screens to the UserAccount singleton. It starts account actions such as
 * sign-in, sign-out, account creation, provider lists, phone verification, invitations, feedback
 * and in-app credit purchase, and it receives their asynchronous IUserAccount callbacks. Each
 * result becomes state held in fields plus an Android broadcast, and screens read the state back
 * through getters. Several small state machines live here: the account-creation flow in
 * onCreationEvent, SipLoginStateMachine for the login screen, BuyCredit, SubmitFeedback and the
 * verification requests. Several of them match callbacks to the integer reference UserAccount
 * returned. AppUserStateMachine turns the current user state into permissions, which
 * IsUserPermittedTo checks before actions. SetDependencies must run after construction, because
 * most methods use the controls it stores.
 */
package shared.MobileVoip;

import GarleLin.CLock;
import GarleLin.CallControl.CallControl;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.LocalAccess.LocalAccess;
import GarleLin.Phone2PhoneControl.Phone2PhoneControl;
import GarleLin.Sms.Sms;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.VCCBException;
import GarleLin.WakeUp.IWakeUp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lantetia.dialer.R;

import shared.Data.CAsyncContacts;
import shared.Data.CAsyncContactsQueryResult;
import shared.Data.IAsyncContacts;
import shared.Web.CWebRequest;
import shared.Web.IWebRequest;

/**
 * One instance also observes asynchronous contact queries, web GET results and location updates,
 * so callbacks from all three sources arrive on this object as well as the account callbacks from
 * UserAccount.
 */
public class AppUserControl implements UserControl, IAsyncContacts, IWebRequest, LocationListener {

    /**
     * Set to true when the account layer asks for contacts and never cleared here.
     * IAsyncContactsSucces drops query results until it is set.
     */
    private boolean mContactListWasRequested = false;
    /**
     * A value of null means no balance has been seen since the last non-logged-on state. The first
     * balance after that only sets this field and never raises the credit-increased toast.
     */
    private Float mLastSaldo = null; // Used to check if the credit increased after a charge (and if the user should
                                     // be notified about it)
    ArrayList<CProvider> mProviderList = new ArrayList<CProvider>();
    /**
     * Tracks the provider-list download: Idle, then Receiving while a request is outstanding, then
     * Received once IUserAccountProviderListResult has filled mProviderList. Every change goes
     * through setProviderListState, so a broadcast follows each one.
     */
    private EProviderListState mProviderListState = EProviderListState.Idle;
    /**
     * One-element array that UserAccount fills with the reference of the provider-list request.
     * CancelGetProviderList passes element 0 back to cancel that request.
     */
    private int[] mGetProviderListStateReference = new int[1];
    /**
     * Last user state applied by setCurrentUserState, starting as LoggedOff. The permission checks
     * and UserShouldProvideCredentials read it.
     */
    private IUserAccount.UserState m_eCurrentUserState = IUserAccount.UserState.LoggedOff;
    private Context mContext;
    private MobileApplication mApplication;
    /**
     * Product number passed in at construction. It is handed back to the account layer unchanged
     * by IUserAccountGetWxxProductNumber.
     */
    private int mWxxProductNumber;
    /**
     * Read from configuration in SetDependencies and unset until then. composeStandardUrl uses it
     * to pick the fallback website, and SignOut uses it to choose the sign-out path.
     */
    private IConfigurationStorage.ApplicationType mApplicationType;
    /**
     * Current step of the account-creation flow. Only onCreationEvent changes it, through
     * setCreationState, which broadcasts each change.
     */
    private ECreationState mCreationState = ECreationState.Idle;
    /**
     * Verification type from the last validation callback. It is attached to the creation-state
     * broadcast whenever the flow enters Asking_Validate_Code.
     */
    private int validationType;
    /**
     * True when the last request for a new verification code returned error 0. It is attached to
     * the broadcast only when the flow moves from Wait_Request_New_Validate_Code_Result back to
     * Asking_Validate_Code.
     */
    private boolean newValidateCodeRequestResult = false;
    /**
     * Registration flags that GetRegistrationState reads together under this object's monitor.
     * Both callers of setRegistrationState pass creating as false.
     */
    private boolean mCreatingNewUserAccount = false, mCreateNewUserSuccess = false;

    /**
     * Balance holder that the UI displays. When it is clicked, the buy-credit flow starts only if
     * the application allows buy_credit and the session permission check passes; the settings
     * redirect is requested first.
     */
    public UserBalance mUserBalance = new UserBalance(new UserBalance.OnClickHandler() {

        @Override
        public boolean onClicked() {
            boolean result = false;
            // Two gates in a row: first the app-level feature switch, then IsUserPermittedTo. When
            // the current user state forbids buying, IsUserPermittedTo shows its own denial
            // dialog.
            if (mApplication.mPermissionControl.isAllowed(PermissionControl.Permission.buy_credit))
                if (IsUserPermittedTo(EPermission.BuyCredit)) {
                    // Asks the tab control to redirect to the settings screen, then replaces any
                    // running purchase flow with a fresh one.
                    mTabControl.RequestRedirection(mTabControl.CreateRedirection(
                            "net.lantetia.dialer.REDIRECT.SETTINGS", null));
                    StartBuyCredit();
                    result = false;
                }

            return result;
        }
    });

    /**
     * Builds everything that needs only the application: the permission state machine, coarse
     * location lookup, billing, feedback and the SIP login state machine. The other controls
     * arrive later through SetDependencies.
     */
    public AppUserControl(MobileApplication app, int wxxProductNumber) {
        mContext = app;
        mApplication = app;
        mWxxProductNumber = wxxProductNumber;
        // Created first. Its constructor loads every denial reason and permission description from
        // the app resources, so those strings are fixed at this point.
        appUserStateMachine = new AppUserStateMachine(app);

        // Initialise location based stuff
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Coarse accuracy widens the set of location providers that getBestProvider may return in
        // IUserAccountGetLocation.
        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);

        // The billing control receives this object as its owner. Purchase outcomes come back here
        // through RequestPurchaseResult and SetBillingSupportResolved.
        mAppBillingControl = new AppBillingControl(mContext, this);
        mSubmitFeedback = new SubmitFeedback();
        mSipLoginStateMachine = new SipLoginStateMachine(this.mContext, this);
    }

    /**
     * Stores the other controls and reads the application type from configuration. It must run
     * before any callback that touches these controls; composeStandardUrl and SignOut switch on
     * the type.
     */
    public void SetDependencies(CommunicationControl communicationControl, TabControl tabControl,
            ConfigurationControl configurationControl, ConnectivityControl connectivityControl, PushControl pushControl,
            ContactsControl contactsControl, PhoneDataControl phoneDataControl) {
        mCommunicationControl = communicationControl;
        mTabControl = tabControl;
        mConfigurationControl = configurationControl;
        mConnectivityControl = connectivityControl;
        mPushControl = pushControl;
        mContactsControl = contactsControl;
        mPhoneDataControl = phoneDataControl;
        // The storage call fills the info object that is passed in; only its application type is
        // kept.
        IConfigurationStorage.CApplicationInfo info = new IConfigurationStorage.CApplicationInfo();
        mConfigurationControl.IConfigurationStorageGetApplicationInfo(info);
        mApplicationType = info.eApplicationType;
    }

    /**
     * Picks the fallback website for the application type. For MobileVoip it asks UserAccount for
     * the product number and, when one is available, appends it as the product parameter, so
     * product 7 gives ...product=7; otherwise it uses a fixed page. Types that are not listed keep
     * the generic default.
     */
    private String composeStandardUrl() {
        String standardUrl = "http://www.company.example/";
        switch (mApplicationType) {
        case MobileVoip:
            IUserAccount.WxxProduct wxxProduct = new IUserAccount.WxxProduct();

            // GetWxxProductNr fills the holder that is passed in and returns whether a number is
            // available.
            if (UserAccount.getInstance().GetWxxProductNr(wxxProduct)) {
                standardUrl = String.format("https://www.app-one.example/mobile/myaccount.php?product=%d",
                        wxxProduct.wxxProductNr);
            } else {
                standardUrl = "http://www.app-one.example/mobile/";
            }

            break;
        case Scydo:
        case ScydoTest:
            standardUrl = "http://www.app-two.example/";
            break;
        case SipGo:
            standardUrl = "http://www.app-three.example/";
            break;
        case YourDialer:
            standardUrl = "http://www.app-four.example/";
            break;
        case SoftDialer:
            standardUrl = "http://www.app-five.example/";
            break;
        default:
            break;
        }

        return standardUrl;

    }

    /**
     * Moves the creation flow from Asking_Validate_Code to Validating (the event is ignored in
     * other states), then hands the code to UserAccount and returns its result code. The verdict
     * arrives later in IUserAccountValidateVerificationCodeResult.
     */
    @Override
    public int CheckVerificationCode(String sVerificationCode) {
        EventDbs.instance.Add(EventDbs.EventType.VCCB, "CheckVerificationCode");
        onCreationEvent(ECreationEvent.validation_requested);

        return UserAccount.getInstance().CheckVerificationCode(sVerificationCode);
    }

    /**
     * Moves the creation flow from Asking_Validate_Code to Wait_Request_New_Validate_Code_Result,
     * then asks UserAccount for a new code. IUserAccountNewVerificationCodeResult brings the flow
     * back.
     */
    @Override
    public int RequestNewVerificationCode() {
        EventDbs.instance.Add(EventDbs.EventType.VCCB, "RequestNewVerificationCode");
        onCreationEvent(ECreationEvent.request_new_validate_code);

        return UserAccount.getInstance().RequestNewVerificationCode();
    }

    /**
     * A successful create only updates the registration flags and broadcasts them. A failed create
     * also broadcasts the error code and returns the creation flow to Idle when it is in Creating
     * or Asking_Validate_Code.
     */
    @Override
    public void IUserAccountCreateAccountResult(IUserAccount.ConnectionType ConnectionType, boolean bSuccess,
            int iError, int iErrorCode) {
        Debug.Trace(
                        this,
                        "IUserAccountCreateAccountResult - ConnectionType=%s bSuccess=%s iError=%d iErrorCode=%d",
                        ConnectionType.toString(), bSuccess ? "true" : "false", iError, iErrorCode);
        EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountCreateAccountResult");

        if (bSuccess) {
            setRegistrationSuccess();
        } else {
            setRegistrationFailure(iError);
            onCreationEvent(ECreationEvent.create_failed);
        }
    }

    /**
     * Same handling as a failed create result, in the opposite order: the creation flow returns to
     * Idle first, then the failure is broadcast with its error code.
     */
    @Override
    public void IUserAccountRegistrationFailed(int iError, int iErrorCode) {
        Debug.Trace(this, "IUserAccountRegistrationFailed - iError=%d iErrorCode=%d", iError, iErrorCode);
        EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountRegistrationFailed");
        onCreationEvent(ECreationEvent.create_failed);
        setRegistrationFailure(iError);
    }

    /**
     * Maps the server's verdict onto the creation flow. A correct code reaches Created; a wrong
     * code returns to Asking_Validate_Code so the user can try again. Both transitions act only
     * while the flow is in Validating.
     */
    @Override
    public void IUserAccountValidateVerificationCodeResult(IUserAccount.ConnectionType ConnectionType,
            boolean bSuccess, int iError, int iErrorCode) {
        Debug.Trace(
                        this,
                        "IUserAccountValidateVerificationCodeResult - ConnectionType=%s bSuccess=%s iError=%d iErrorCode=%d",
                        ConnectionType.toString(), bSuccess ? "true" : "false", iError, iErrorCode);
        EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountValidateVerificationCodeResult");

        if (bSuccess) {
            onCreationEvent(ECreationEvent.validation_ok);
        } else {
            onCreationEvent(ECreationEvent.validation_wrong);
        }
    }

    @Override
    public void IUserAccountNewVerificationCodeResult(int iError, int iErrorCode, int iVerificationType) {
        Debug.Trace(this, "IUserAccountNewVerificationCodeResult - iError=%d iErrorCode=%d iVerificationType=%d",
                        iError, iErrorCode, iVerificationType);
        EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountNewVerificationCodeResult");
        // Both fields are stored before the event is raised, because setCreationState reads them
        // while it builds the broadcast for returning to Asking_Validate_Code. An error value of 0
        // counts as success.
        validationType = iVerificationType;
        newValidateCodeRequestResult = iError == 0 ? true : false;
        onCreationEvent(ECreationEvent.request_new_validate_code_result);
    }

    /**
     * Performs the registration URL as a plain GET with client reference 0. The response comes
     * back through IWebRequestResult.
     */
    @Override
    public void IUserAccountCallRegistrationUrl(String sUrl) {
        Debug.Trace(this, "IUserAccountCallRegistrationUrl - sUrl=%s", sUrl);
        EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountCallRegistrationUrl");

        CWebRequest.Instance().Get(0, // int iClientReference - A reference in case of multiple uses for this interface
                sUrl, // String sUrl - The GET request URL
                this // IWebRequest observer - The observer object instance pointer
                );
    }

    /**
     * Ignores the client reference and base URL and passes every web result to UserAccount as the
     * registration response. The registration GET is the only web request this class issues.
     */
    @Override
    public void IWebRequestResult(int iClientReference, // int iClientReference - A reference in case of multiple uses
                                                        // for this interface
            int iHttpErrorCode, // int iHttpErrorCode: Standard HTTP errorcode from the webserver
            byte[] abData, // byte[] abData - The received data
            int iDataSize // int iData - Size of the data
            , String baseUrl
    ) {
        UserAccount.getInstance().RegistrationResult(
                iHttpErrorCode, // int - StatusCode of HTTP response
                abData, // byte[] - An array of bytes delivering the web reponse
                iDataSize // int - size of array
        );
    }

    /**
     * The account layer asks for a verification code. The type is stored first so the broadcast
     * for Asking_Validate_Code carries it; the event only has an effect while the flow is
     * Creating.
     */
    @Override
    public void IValidateVerificationCode(int type) {
        Debug.Trace(this, "IValidateVerificationCode");
        EventDbs.instance.Add(EventDbs.EventType.VCCB, "IValidateVerificationCode");
        validationType = type;
        onCreationEvent(ECreationEvent.ask_validation);
    }

    @Override
    public int IUserAccountGetWxxProductNumber() {
        Debug.Trace(this, "IUserAccountGetWxxProductNumber");
        return mWxxProductNumber;
    }

    /**
     * Returns the configured unique number, or an empty string when the configuration storage has
     * none.
     */
    @Override
    public String IUserAccountGetDeviceIdentifier() {
        Debug.Trace(this, "IUserAccountGetDeviceIdentifier");
        IConfigurationStorage.CUniqueNr cUniqueNr = new IConfigurationStorage.CUniqueNr();
        String result = "";
        if (mConfigurationControl.IConfigurationStorageGetUniqueNr(cUniqueNr))
            result = cUniqueNr.sNumber;
        return result;
    }

    /**
     * Null provider and host strings become empty strings before they reach UserAccount. A result
     * of 0 marks a login as wanted in the permission state machine, and the method returns whether
     * the result was 0.
     */
    @Override
    public boolean SetChangedUserAccount(String sUsername, String sPassword, String SIPProviderName,
            String SIPProxyHost, int SIPProxyPort, String SIPRegistrarHost, int SIPRegistrarPort) {
        EventDbs.instance.Add(EventDbs.EventType.User, "New account: " + sUsername);
        Debug.Trace(this, "SetChangedUserAccount - sUsername=%s, SIPProvider=%s", sUsername, SIPProviderName);

        int result = UserAccount.getInstance().SetSIPUserAccount(sUsername, sPassword,
                SIPProviderName == null ? "" : SIPProviderName, SIPProxyHost == null ? "" : SIPProxyHost, SIPProxyPort,
                SIPRegistrarHost == null ? "" : SIPRegistrarHost, SIPRegistrarPort);
        if (result == 0) {
            appUserStateMachine.onLogInRequested();
        }
        return result == 0;
    }

    /**
     * Runnable that passes the push registration id to UserAccount off the calling thread. A null
     * identifier makes it do nothing.
     */
    class AsyncSetPushToken implements Runnable {
        IWakeUp.WakeUpIdentifier wakeUpId;

        public AsyncSetPushToken(IWakeUp.WakeUpIdentifier wakeUpId) {
            this.wakeUpId = wakeUpId;
        }

        @Override
        public void run() {
            if (wakeUpId != null) {
                Debug.Trace(this, "wakeUpId=%s", wakeUpId);
                UserAccount.getInstance().SetPushToken(wakeUpId.sRegistrationId);
            }
        }
    }

    /**
     * Fills a wake-up identifier from the push control and, when one is available, hands the token
     * over on a new thread. Nothing happens when no push control has been set.
     */
    @Override
    public void IUserAccountGetPushToken() {
        Debug.Trace(this, "IUserAccountGetPushToken");
        if (mPushControl != null) {
            IWakeUp.WakeUpIdentifier wakeUpId = new IWakeUp.WakeUpIdentifier();

            if (mPushControl.IWakeUpGetWakeUpId(wakeUpId)) {
                new Thread(new AsyncSetPushToken(wakeUpId)).start();
            }
        }
    }

    /**
     * Translates the connectivity control's connection type into the account layer's ids. Mobile
     * maps to the 3G id, and any unlisted value maps to unknown.
     */
    @Override
    public int IUserAccountGetConnectionType() {
        Debug.Trace(this, "IUserAccountGetConnectionType");

        int result;
        switch (mConnectivityControl.GetInternetConnectionType()) {
        case Mobile:
            result = IUserAccount.InternetConnectionType.connectionType3G.getId();
            break;
        case Wifi:
            result = IUserAccount.InternetConnectionType.connectionTypeWiFi.getId();
            break;
        case None:
            result = IUserAccount.InternetConnectionType.connectionTypeNoInternet.getId();
            break;
        default:
            result = IUserAccount.InternetConnectionType.connectionTypeUnknown.getId();
            break;
        }
        return result;
    }

    /**
     * There are two result paths. A non-null query result is available at once and is sent here
     * synchronously. A null result means the contacts arrive later through IAsyncContactsSucces.
     */
    @Override
    public void IUserAccountGetContactList() {
        Debug.Trace(this, "IUserAccountGetContactList");
        // Set before the query starts, so the asynchronous path accepts its result.
        mContactListWasRequested = true;

        EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountGetContactList");
        CAsyncContactsQueryResult cACQR = CAsyncContacts.Instance().ContactsQuery(this, // IAsyncContacts - An pointer
                                                                                        // to the observer
                mContext // Context - An object instance pointer to a context
                );

        if (cACQR != null) // When the query is OK it's possible to get the result from the call object otherwise a call
                           // to IAsyncContacts will follow
        {
            ArrayList<String> asContactNameArray = new ArrayList<String>();
            ArrayList<String> asPhoneNumberArray = new ArrayList<String>();

            // Fills the name and number lists in parallel and returns the count. Arrays of that
            // length are passed on to UserAccount together with the count.
            int iCnt = cACQR.getContactData(asContactNameArray, asPhoneNumberArray);
            {
                String[] asCNA = new String[iCnt];
                // toArray reuses the presized array when it is large enough and otherwise
                // allocates a new one, so the result is reassigned to keep it.
                asCNA = asContactNameArray.toArray(asCNA);

                String[] asPNA = new String[iCnt];
                asPNA = asPhoneNumberArray.toArray(asPNA);

                UserAccount.getInstance().SetContactList(asCNA, asPNA, iCnt);
                EventDbs.instance.Add(EventDbs.EventType.VCCB, "SetContactList (Sync)");
            }
        }
    }

    @Override
    public void IUserAccountUserLogonResult(IUserAccount.ConnectionType connectionType, IUserAccount.UserState state,
            int iError, String sError) {
        Debug.Trace(this, "IUserAccountUserLogonResult - connectionType=%s, state=%s iError=%d sError=%s",
                connectionType.toString(), state.toString(), iError, sError);
        EventDbs.instance.Add(EventDbs.EventType.VCCB,
                String.format("IUserAccountUserLogonResult for %s", connectionType.toString()));

        // Error 3007 gets a toast about the proxy details. The state update below runs in every
        // case.
        if (iError == 3007)
            PopupToast("Invalid proxy details", 1);

        {
            // Must run before vccbUserStateChanged, because the SIP login machine reads the stored
            // state back through GetCurrentUserState.
            setCurrentUserState(state);
            mSipLoginStateMachine.vccbUserStateChanged();
        }
    }

    /**
     * A balance below 2.01 marks the balance as too low. A toast announces an increase when the
     * new balance is at least 0.01 above the last one, for example 4.50 after 3.00. The first
     * balance after a reset only records mLastSaldo.
     */
    @Override
    public void IUserAccountUserBalanceInformationString(float fSaldo, String sCurrency,
            String sUserBalanceInformationString) {
        Debug.Trace(this, "IUserAccountUserBalanceInformationString - sUserBalanceInformationString=%s",
                sUserBalanceInformationString);
        EventDbs.instance.Add(EventDbs.EventType.VCCB, sUserBalanceInformationString);
        setCurrentUserBalanceInformation(sUserBalanceInformationString, fSaldo < 2.01);

        // Notify the user when the credit increased
        if (mLastSaldo != null && fSaldo - mLastSaldo >= 0.01)
            PopupToast(mContext.getResources().getString(R.string.AppUserControl_Credit_Increased), 1);

        mLastSaldo = fSaldo;
    }

    /**
     * Counts connectivity checks triggered by NoInternet, at most three before a LoggedOn state
     * resets the count to zero.
     */
    private long checkCounter = 0;

    /**
     * Central reaction to a new user state. It updates the permission state, the creation flow and
     * the stored state, then broadcasts. LoggedOn enables every tab and unblocks calls; any other
     * state, including transitional ones, blocks calls and hides service tabs. It also clears the
     * balance and the client contacts.
     */
    private void setCurrentUserState(IUserAccount.UserState eCurrentUserState) {
        Log.i("MobileVoip", String.format("User is %s", eCurrentUserState));
        EventDbs.instance.Add(EventDbs.EventType.User, "User state: " + eCurrentUserState.toString());

        // The permission state machine sees the new state first. On LoggedOn it records the
        // current account as validated.
        appUserStateMachine.onUserStateChanged(eCurrentUserState);
        // Disconnected aborts an account creation in progress and returns it to Idle. The
        // exception is Wait_Request_New_Validate_Code_Result, which ignores the event.
        if (eCurrentUserState == IUserAccount.UserState.Disconnected) {
            onCreationEvent(ECreationEvent.disconnected);
        }
        // For example, a fourth NoInternet in a row after three checks only records the state and
        // does not ask the connectivity control again.
        if (eCurrentUserState == IUserAccount.UserState.NoInternet && checkCounter < 3) {
            mConnectivityControl.CheckConnectivity();
            checkCounter++;
        }

        // Stored before the broadcast, so receivers that call GetCurrentUserState see the new
        // value.
        m_eCurrentUserState = eCurrentUserState;

        Intent iIntent = new Intent(BROADCASTID_CURRENT_USER_STATE);
        iIntent.putExtra(VALUE_CURRENT_USER_STATE, eCurrentUserState.getId());
        mContext.sendBroadcast(iIntent);

        if (eCurrentUserState == IUserAccount.UserState.LoggedOn) {
            checkCounter = 0;
            Log.i("mv", "User was logged on");

            mTabControl.EnableAllTabs();

            mCommunicationControl.SetCallBlock(false);
        } else {
            // Reset so the first balance after reconnecting is not counted as a credit increase.
            mLastSaldo = null;
            mCommunicationControl.SetCallBlock(true);
            mCommunicationControl.ResetCallStates();
            mTabControl.DisableAllServiceTabs();

            // Clear user balance information
            setCurrentUserBalanceInformation("", false);
            mContactsControl.ClearVoipClientContacts();
        }
    }

    @Override
    public IUserAccount.UserState GetCurrentUserState() {
        return m_eCurrentUserState;
    }

    /**
     * Returns a filled account info, or null when UserAccount reports a nonzero result. Callers
     * must handle the null.
     */
    @Override
    public IUserAccount.UserAccountInfo GetCurrentAccountInfo() {
        IUserAccount.UserAccountInfo uai = new IUserAccount.UserAccountInfo();
        int iResult = UserAccount.getInstance().GetSIPUserAccount(uai);
        if (iResult != 0)
            uai = null;
        return uai;
    }

    private void setCurrentAccountInfo(IUserAccount.UserAccountInfo eCurrentAccountInfo) {
    }

    /**
     * Starts a download unless one is already outstanding. Idle and Received both send a new
     * request and move to Receiving; Receiving does nothing. The state check and the change both
     * happen inside the CLock section.
     */
    public void GetProviderList() {
        CLock.getInstance().myLock();

        switch (mProviderListState) {
        case Idle:
            // Only request a provider-list when we are Idle.
            UserAccount.getInstance().GetProviderList(mGetProviderListStateReference);
            setProviderListState(EProviderListState.Receiving);
            break;

        case Received:
            // Request a new list to replace the received one
            UserAccount.getInstance().GetProviderList(mGetProviderListStateReference);
            setProviderListState(EProviderListState.Receiving);
            break;

        case Receiving:
            // Do not request a provider list when we are still waiting for the previous request
            break;
        }

        CLock.getInstance().myUnlock();
    }

    /**
     * Cancels only while Receiving, passing the reference stored by the request, and then returns
     * to Idle. Idle and Received are left unchanged.
     */
    public void CancelGetProviderList() {
        CLock.getInstance().myLock();

        switch (mProviderListState) {
        case Receiving:
            // Cancel the current receiving provider list
            UserAccount.getInstance().CancelGetProviderList(mGetProviderListStateReference[0]);
            setProviderListState(EProviderListState.Idle);
            break;

        case Idle:
        case Received:
            // No active receiving
            break;
        }

        CLock.getInstance().myUnlock();
    }

    public void CreateMVUser(int iWxxProduct, int iProduct, int iBrand, String sUserName, String sPassword,
            int iCountry, String sEmail, String sPrefixedPhoneNumber) {
        onCreationEvent(ECreationEvent.create_requested);
        UserAccount.getInstance().CreateMVUser(iWxxProduct, iProduct, iBrand, sUserName, sPassword, iCountry, sEmail,
                sPrefixedPhoneNumber);
    }

    public void refreshAllProviders() {
        // Start the download again
        GetProviderList();
    }

    // Returns the list when it was received, otherwise starts the download when idle
    public ArrayList<CProvider> getAllProviders() {
        // A null return means no list is ready yet; the Received state broadcast signals when to
        // ask again. The list returned is the field itself, which the next result clears and
        // refills.
        ArrayList<CProvider> list = null;
        switch (mProviderListState) {
        case Idle:
            // force the refresh
            GetProviderList();
            break;

        case Received:
            // show the list to the user
            list = mProviderList;
            break;

        case Receiving:
        default:
            break;
        }
        return list;
    }

    public EProviderListState GetProviderListState() {
        return mProviderListState;
    }

    /**
     * Every change is broadcast with the state id, including a repeated move to Receiving when a
     * Received list is refreshed.
     */
    private void setProviderListState(EProviderListState providerListState) {
        mProviderListState = providerListState;
        Intent iIntent = new Intent(BROADCASTID_PROVIDER_LIST_STATE);
        iIntent.putExtra(VALUE_PROVIDER_LIST_STATE, providerListState.getId());
        Debug.Trace(this, "setProviderListState - to: %s", mProviderListState.toString());
        mContext.sendBroadcast(iIntent);
    }

    /**
     * Rebuilds the list under the lock from four parallel arrays with at least iProviderListCount
     * entries each, sorts it by CProvider's natural order, then marks it Received. The reference
     * is only logged, so any result replaces the list.
     */
    @Override
    public void IUserAccountProviderListResult(int iSystemReference, int iProviderListCount, int[] arrWxxProduct,
            int[] arrProduct, int[] arrBrand, String[] arrDescription) {

        Debug.Trace(this, "IUserAccountProviderListResult - iSystemReference=%d iProviderListCount=%d",
                iSystemReference, iProviderListCount);
        EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountProviderListResult");
        CLock.getInstance().myLock();
        mProviderList.clear();

        for (int iCnt = 0; iCnt < iProviderListCount; iCnt++) {
            CProvider provider = new CProvider();
            provider.iWxxProduct = arrWxxProduct[iCnt];
            provider.iProduct = arrProduct[iCnt];
            provider.iBrand = arrBrand[iCnt];
            provider.sDescription = arrDescription[iCnt];

            mProviderList.add(provider);
        }

        Collections.sort(mProviderList);

        setProviderListState(EProviderListState.Received);

        CLock.getInstance().myUnlock();
    }

    /**
     * Stores the text and the low flag in the shared UserBalance, then broadcasts only the text.
     * Receivers read the flag from GetUserBalance.
     */
    private void setCurrentUserBalanceInformation(String sUserBalanceInformation, boolean balanceTooLow) {
        mUserBalance.FormatedUserBalance = sUserBalanceInformation;
        mUserBalance.BalanceTooLow = balanceTooLow;
        Intent iIntent = new Intent(BROADCASTID_USERBALANCE_INFORMATION);
        iIntent.putExtra(VALUE_USERBALANCE_INFORMATION, sUserBalanceInformation);
        mContext.sendBroadcast(iIntent);
    }

    /**
     * Alerts and status messages from the account layer are only traced here; nothing is shown to
     * the user.
     */
    @Override
    public void IUserAlertAlert(String sAlertMessage) {
        Debug.Trace(this, "IUserAlertAlert - %s", sAlertMessage);
    }

    @Override
    public void IUserAlertStatus(String sAlertMessage) {
        Debug.Trace(this, "IUserAlertAlert - %s", sAlertMessage);
    }

    /**
     * Does not show anything itself: it broadcasts the text and duration for a receiver to
     * display. Callers in this class pass 1, 100 or 1000 as the duration.
     */
    @Override
    public void PopupToast(String sText, int iDuration) {
        Debug.Trace(this, "PopupToast - sText=%s, iDuration=%d", sText, iDuration);
        Intent iIntent = new Intent(BROADCASTID_POPUP_TOAST);
        iIntent.putExtra(VALUE_POPUP_TOAST_TEXT, sText);
        iIntent.putExtra(VALUE_POPUP_TOAST_DURATION, iDuration);
        mContext.sendBroadcast(iIntent);
    }

    /**
     * Returns UserAccount's result code. Only 0 marks a login as wanted for the permission checks,
     * and the outcome arrives later through IUserAccountUserLogonResult.
     */
    @Override
    public int StartSignIn(String sUserName) {
        Debug.Trace(this, "StartSignIn - %s", sUserName);
        int result = UserAccount.getInstance().StartLogin(sUserName);
        if (result == 0) {
            appUserStateMachine.onLogInRequested();
        }
        EventDbs.instance.Add(EventDbs.EventType.VCCB,
                String.format("StartSignIn for '%s' result=%d", sUserName, result));
        return result;
    }

    /**
     * Does nothing unless the LogOut permission passes; a denial is explained in a dialog. Logout
     * intent is recorded first so session actions are refused immediately. SipGo routes through
     * the SIP login state machine so its screen state follows; other application types log off
     * directly.
     */
    @Override
    public void SignOut() {
        Debug.Trace(this, "SignOut");
        EventDbs.instance.Add(EventDbs.EventType.VCCB, "SignOut requested");

        if (IsUserPermittedTo(EPermission.LogOut)) {
            appUserStateMachine.onLogOutRequested();
            switch (mApplicationType) {
            case SipGo:
                SipUserLogoff();
                break;
            default:
                UserAccount.getInstance().LogOff();
            }
        }
    }

    @Override
    public void IUserAccountVoipClientContact(String sFirstName, String sMiddleName, String sLastName,
            String sCompanyName, int iPhoneNrArrayCount, String[] arrPhoneNrArray, int[] arrPhoneNrType) {

        mContactsControl.AddVoipClientContact(sFirstName, sMiddleName, sLastName, sCompanyName, iPhoneNrArrayCount,
                arrPhoneNrArray, arrPhoneNrType);
    }

    /******* OPEN WEBSITE *******/
    int[] refArrOpenWebsite = null;

    /**
     * A non-null refArrOpenWebsite marks an auto-login URL request in flight, and a second call
     * then only shows a wait toast. When the request cannot start, the field is cleared and the
     * standard URL opens at once. Otherwise IUserAccountGetAutoLoginUrlResult opens the site
     * later. The lock is released in finally even if a call throws.
     */
    @Override
    public void OpenWebsite() {
        CLock.getInstance().myLock();
        try {
            if (refArrOpenWebsite == null) {
                refArrOpenWebsite = new int[1];

                int iResult = UserAccount.getInstance().GetAutoLoginUrl(refArrOpenWebsite);
                if (iResult != 0) {
                    refArrOpenWebsite = null;
                    startWebsite(composeStandardUrl());
                }
                // Shown in both outcomes, including right after the immediate fallback.
                PopupToast(mContext.getResources().getString(R.string.AppUserControl_OpenWebsiteMessage), 1000);
            } else {
                PopupToast(mContext.getResources().getString(R.string.AppUserControl_OpenWebsiteWaitFor), 100);
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * The context here is the application, not an activity, and Android requires
     * FLAG_ACTIVITY_NEW_TASK to start an activity from such a context.
     */
    private void startWebsite(String url) {
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(myIntent);
    }

    /**
     * Any nonzero result falls back to composeStandardUrl. Clearing the reference array afterwards
     * lets OpenWebsite start a new request.
     */
    @Override
    public void IUserAccountGetAutoLoginUrlResult(int iSystemReference, int iResult, String sUrl) {

        if (iResult != 0)
            sUrl = composeStandardUrl();

        startWebsite(sUrl);

        refArrOpenWebsite = null;
    }

    /****************************/

    @Override
    public void IUserAccountPhoneNumberListUpdated() {
        // Only notifies listeners. The phone numbers themselves are read back through
        // GetPhoneNumberInfo.
        broadcastPhoneVerificationUpdate();
    }

    private void broadcastPhoneVerificationUpdate() {
        mContext.sendBroadcast(new Intent(BROADCASTID_PHONE_VERIFICATION_UPDATE));
    }

    /**
     * Only logged to the event database; no state changes. The two callbacks that follow behave
     * the same way.
     */
    @Override
    public void IUserAccountValidatePhoneNrVerificationError(int iPhoneNrType, String sPhoneNr, int iError,
            String sError) {
        EventDbs.instance.Add(EventDbs.EventType.User,
                String.format("[*** DEPRECATED ***] IUserAccountValidatePhoneNrVerificationError %d/%s", iError,
                        sError));
    }

    @Override
    public void IUserAccountValidatePhoneNrVerificationCode(int eVerificationType, int iPhoneNrType, String sPhoneNr) {
        EventDbs.instance.Add(EventDbs.EventType.User,
                String.format("[*** DEPRECATED ***] IUserAccountValidatePhoneNrVerificationCode %s", sPhoneNr));
    }

    @Override
    public void IUserAccountValidatePhoneNrVerificationCodeResult(int iPhoneNrType, String sPhoneNr, boolean bSuccess,
            int iError, String sError) {
        EventDbs.instance.Add(EventDbs.EventType.User,
                String.format("[*** DEPRECATED ***] IUserAccountValidatePhoneNrVerificationCodeResult %s/%d/%s",
                        bSuccess, iError, sError));
    }

    /**
     * Splits the PhoneInfo array into parallel arrays of type ids and numbers with the same
     * length, then returns UserAccount's result code. An empty array sends a count of 0.
     */
    @Override
    public int SetPhoneNumbers(UserAccount.PhoneInfo[] phoneInfos) {
        int[] aiPhoneNumberTypeArray = new int[phoneInfos.length];
        String[] asPhoneNumberArray = new String[phoneInfos.length];

        int i = 0;
        for (UserAccount.PhoneInfo phoneInfo : phoneInfos) {
            aiPhoneNumberTypeArray[i] = phoneInfo.phoneNrType.getId();
            asPhoneNumberArray[i] = phoneInfo.phoneNr;
            i++;
        }

        int iResult = UserAccount.getInstance().SetPhoneNrInfo(phoneInfos.length, aiPhoneNumberTypeArray,
                asPhoneNumberArray);
        return iResult;
    }

    @Override
    public int SetCallerId(String phoneNr, boolean restricted) {
        return UserAccount.getInstance().SetCli(phoneNr, restricted);
    }

    /**
     * Returns null when UserAccount throws VCCBException. The permission checks and the invitation
     * sender treat null as having no caller id.
     */
    @Override
    public String GetCallerId() {
        String phoneNr;
        try {
            phoneNr = UserAccount.getInstance().GetCallerId().phoneNr;
        } catch (VCCBException e) {
            Debug.Trace(this, "Exception caught: %s", e);
            phoneNr = null;
        }
        return phoneNr;
    }

    @Override
    public UserAccount.PhoneNumberInfo GetPhoneNumberInfo() {
        return UserAccount.getInstance().GetPhoneNumberInfo();
    }

    /**
     * True when there is no stored account, the user name or password is empty, or the state is
     * LoggedOff, LoggedOnFailed or NoInternet. Transitional states such as Connecting with stored
     * credentials give false.
     */
    @Override
    public boolean UserShouldProvideCredentials() {
        boolean result = false;

        IUserAccount.UserAccountInfo uai = GetCurrentAccountInfo();
        if (uai == null || uai.sUserName == null || uai.sUserName.compareToIgnoreCase("") == 0
                || uai.sPassword == null || uai.sPassword.compareToIgnoreCase("") == 0
                || m_eCurrentUserState == IUserAccount.UserState.LoggedOff
                || m_eCurrentUserState == IUserAccount.UserState.LoggedOnFailed
                || m_eCurrentUserState == IUserAccount.UserState.NoInternet) {
            Debug.Trace(this, "m_cUserAccountInfo=%s, m_eCurrentUserState=%s", uai, m_eCurrentUserState);
            result = true;
        }

        return result;
    }

    /**
     * Inputs to the creation flow. Each is raised by a user action in this class or by an account
     * callback.
     */
    enum ECreationEvent {
        disconnected, create_requested, create_failed, ask_validation, validation_requested, validation_ok, validation_wrong, validation_cancelled, request_new_validate_code, request_new_validate_code_result
    }

    /**
     * Transition table of the creation flow; any event not listed for the current state is
     * ignored. Happy path: Idle, then create_requested to Creating, ask_validation to
     * Asking_Validate_Code, validation_requested to Validating, and validation_ok to Created.
     * Created handles no events, so the flow stays there. The method is synchronized so
     * transitions never interleave.
     */
    private synchronized void onCreationEvent(ECreationEvent creationEvent) {
        Debug.Trace(this, "onCreationEvent - creationEvent=%s, mCreationState=%s", creationEvent, mCreationState);
        switch (mCreationState) {
        case Idle:
            switch (creationEvent) {
            case create_requested:
                setCreationState(ECreationState.Creating);
                break;
            default:
                break;
            }
            break;

        case Creating:
            switch (creationEvent) {
            case disconnected:
            case create_failed:
                setCreationState(ECreationState.Idle);
                break;
            case ask_validation:
                setCreationState(ECreationState.Asking_Validate_Code);
                break;
            default:
                break;
            }
            break;

        case Asking_Validate_Code:
            switch (creationEvent) {
            case disconnected:
            case create_failed:
            case validation_cancelled:
                setCreationState(ECreationState.Idle);
                break;
            case validation_requested:
                setCreationState(ECreationState.Validating);
                break;
            case request_new_validate_code:
                setCreationState(ECreationState.Wait_Request_New_Validate_Code_Result);
                break;
            default:
                break;
            }
            break;

        // Apart from the verdict, only a disconnect leaves this state; a failed create or a cancel
        // has no effect here.
        case Validating:
            switch (creationEvent) {
            case disconnected:
                setCreationState(ECreationState.Idle);
                break;
            case validation_ok:
                setCreationState(ECreationState.Created);
                break;
            case validation_wrong:
                setCreationState(ECreationState.Asking_Validate_Code);
                break;
            default:
                break;
            }
            break;

        // Only the new-code result leaves this state; a disconnect or cancel is ignored while the
        // request is pending.
        case Wait_Request_New_Validate_Code_Result:
            switch (creationEvent) {
            case request_new_validate_code_result:
                setCreationState(ECreationState.Asking_Validate_Code);
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    @Override
    public ECreationState GetCreationState() {
        return mCreationState;
    }

    /**
     * Broadcasts the ids of the old and new states. Entering Asking_Validate_Code adds the
     * validation type, and coming back from a new-code request also adds whether that request
     * succeeded.
     */
    private void setCreationState(ECreationState creationState) {
        EventDbs.instance.Add(EventDbs.EventType.Creation, "Creation is " + creationState.toString());
        ECreationState oldState = mCreationState;
        mCreationState = creationState;

        Intent iIntent = new Intent(BROADCASTID_CREATION_STATE);
        iIntent.putExtra(VALUE_CREATION_TO_STATE, creationState.getId());
        iIntent.putExtra(VALUE_CREATION_FROM_STATE, oldState.getId());
        if (creationState == ECreationState.Asking_Validate_Code)
            iIntent.putExtra(VALUE_VALIDATION_TYPE, validationType);
        if (oldState == ECreationState.Wait_Request_New_Validate_Code_Result
                && creationState == ECreationState.Asking_Validate_Code) {
            iIntent.putExtra(VALUE_NEW_VALIDATE_CODE_REQUEST_RESULT,
                    newValidateCodeRequestResult);
        }
        Debug.Trace(this, "setCreationState - from: %s to: %s", oldState, creationState);

        mContext.sendBroadcast(iIntent);
    }

    /**
     * Leaves Asking_Validate_Code for Idle; the event is ignored in every other state.
     */
    @Override
    public void ValidationCancelled() {
        onCreationEvent(ECreationEvent.validation_cancelled);
    }

    /**
     * Both flags are read under the monitor, so the pair comes from the same update.
     */
    @Override
    public IUserAccount.RegistrationResult GetRegistrationState() {
        IUserAccount.RegistrationResult result = new IUserAccount.RegistrationResult();
        synchronized (this) {
            result.mCreating = mCreatingNewUserAccount;
            result.mSuccess = mCreateNewUserSuccess;
        }

        return result;
    }

    private void setRegistrationSuccess() {
        setRegistrationState(false, true, 0);
    }

    private void setRegistrationFailure(int error) {
        setRegistrationState(false, false, error);
    }

    /**
     * Broadcasts the success flag, the creating flag and the error code; the error code is 0 on
     * success.
     */
    private void setRegistrationState(boolean creating, boolean success, int error) {
        synchronized (this) {
            mCreatingNewUserAccount = creating;
            mCreateNewUserSuccess = success;
        }

        Intent iIntent = new Intent(BROADCASTID_REGISTRATION_STATE);
        iIntent.putExtra(VALUE_REGISTRATION_RESULT, mCreateNewUserSuccess);
        iIntent.putExtra(VALUE_REGISTRATION_STATE, mCreatingNewUserAccount);
        iIntent.putExtra(VALUE_REGISTRATION_ERROR, error);
        mContext.sendBroadcast(iIntent);
    }

    /**
     * Acts only after IUserAccountGetContactList has set the request flag; otherwise the result is
     * dropped. The conversion is the same as in the synchronous path.
     */
    @Override
    public void IAsyncContactsSucces(CAsyncContactsQueryResult cACQR) {

        if (mContactListWasRequested) {
            ArrayList<String> asContactNameArray = new ArrayList<String>();
            ArrayList<String> asPhoneNumberArray = new ArrayList<String>();

            int iCnt = cACQR.getContactData(asContactNameArray, asPhoneNumberArray);
            {
                String[] asCNA = new String[iCnt];
                asCNA = asContactNameArray.toArray(asCNA);

                String[] asPNA = new String[iCnt];
                asPNA = asPhoneNumberArray.toArray(asPNA);

                UserAccount.getInstance().SetContactList(asCNA, asPNA, iCnt);
                EventDbs.instance.Add(EventDbs.EventType.VCCB, "SetContactList (Async)");
            }

        }
    }

    @Override
    public UserBalance GetUserBalance() {
        return mUserBalance;
    }

    /******* ASK FOR CREDIT **********/

    @Override
    public boolean ShowBuyCreditDialog() {
        // Returns true only when the dialog was posted. Yes opens the website through OpenWebsite
        // rather than starting the in-app flow, and No has no listener.
        boolean result = false;

        if (mApplication.mPermissionControl.isAllowed(PermissionControl.Permission.buy_credit)) {
            ShowAlertDialog(mContext.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogTitle),
                    mContext.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogMessage),
                    new Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextYes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    OpenWebsite();
                                }
                            }), new Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextNo), null));
            result = true;
        }

        return result;
    }

    @Override
    public void SetCurrentAccountInfo(IUserAccount.UserAccountInfo cCurrentAccountInfo) {
        setCurrentAccountInfo(cCurrentAccountInfo);
    }

    // ****************************************************//
    // ********* ALERT Dialog AppModel ****************************//
    // ******************************************

    private int mCurrentAlertDialogId = -1;
    /**
     * Only the most recent alert and list dialog are kept. Both dialog kinds share one id counter
     * that starts at -1 and is incremented before each show, so the first dialog gets id 0.
     */
    private Alert mCurrentAlert = null;
    private Alert_ListView mCurrentAlert_ListView = null;

    /**
     * A receiver that asks with an outdated id gets null, for example asking for 3 after dialog 4
     * was shown.
     */
    @Override
    public Alert GetAlert(int id) {
        return id == mCurrentAlertDialogId ? mCurrentAlert : null;
    }

    /**
     * Stores the alert and broadcasts only its id; the receiver fetches the content through
     * GetAlert.
     */
    @Override
    public void ShowAlertDialog(String title, String message, Alert.Button positiveButton, Alert.Button negativeButton) {
        mCurrentAlertDialogId++;
        mCurrentAlert = new Alert(title, message, positiveButton, negativeButton);
        Intent iIntent = new Intent(BROADCASTID_ALERTDIALOG);
        iIntent.putExtra(VALUE_ALERTDIALOG_ID, mCurrentAlertDialogId);
        mContext.sendBroadcast(iIntent);
    }

    /**
     * Because the id counter is shared, showing an alert dialog after a list dialog makes this
     * return null for the older id.
     */
    public Alert_ListView GetAlert_ListView(int id) {
        return id == mCurrentAlertDialogId ? mCurrentAlert_ListView : null;
    }

    public void ShowListViewDialog(String title, ArrayAdapter adapter, AdapterView.OnItemClickListener listener) {
        mCurrentAlertDialogId++;
        mCurrentAlert_ListView = new Alert_ListView(title, adapter, listener);
        Intent iIntent = new Intent(BROADCASTID_LISTVIEWDIALOG);
        iIntent.putExtra(VALUE_ALERTDIALOG_ID, mCurrentAlertDialogId);
        mContext.sendBroadcast(iIntent);
    }

    /**********************************/
    private DialogInterface.OnClickListener exitYes = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Exit sequence under the lock: abort all calls, clear the selected number, then stop
            // the application.
            CLock.getInstance().myLock();
            try {
                mCommunicationControl.AbortAllCalls();
                mCommunicationControl.SetSelectedPhoneNumber("");
                mApplication.Stop();
            } finally {
                CLock.getInstance().myUnlock();
            }
        }
    };

    @Override
    public void RequestExit() {
        // Both branches show a Yes/No exit dialog with Yes bound to exitYes; only the wording
        // differs when a call is in progress.
        if (mCommunicationControl.IsACallInProgress())
            ShowAlertDialog(
                    mContext.getResources().getString(R.string.AppUserControl_RequestExitDialogDuringCallTitle),
                    String.format(
                            mContext.getResources().getString(R.string.AppUserControl_RequestExitDialogDuringCallMessage),
                            mContext.getResources().getString(R.string.hello)),
                    new Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextYes), exitYes),
                    new Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextNo), null));
        else
            ShowAlertDialog(
                    mContext.getResources().getString(R.string.AppUserControl_RequestExitDialogTitle),
                    String.format(mContext.getResources().getString(R.string.AppUserControl_RequestExitDialogMessage),
                            mContext.getResources().getString(R.string.hello)),
                    new Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextYes), exitYes),
                    new Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextNo), null));
    }

    /**********************************/

    // *******************************************//
    // ********* Invitations ****************//
    // *******************************************//

    // The caller id is preferred as sender, otherwise the user name is used
    private String getDefaultInvitationSender() {
        String sender = GetCurrentAccountInfo().sUserName;
        if (GetCallerId() != null)
            sender = GetCallerId();
        return sender;
    }

    /**
     * When SendInvitations is denied, this shows the permission dialog and returns false; the
     * permission needs a logged-on session with a caller id. A true result only means the request
     * was handed to UserAccount.
     */
    @Override
    public boolean SendInvitationSMS(String destination) {
        CLock.getInstance().myLock();
        try {
            if (!IsUserPermittedTo(EPermission.SendInvitations))
                return false;

            UserAccount.getInstance().SendInvitation(UserAccount.InvitationType.invitationTypeSms, destination,
                    getDefaultInvitationSender());
            return true;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Same checks and sender as the SMS variant, with the e-mail invitation type.
     */
    @Override
    public boolean SendInvitationEMail(String destination) {
        CLock.getInstance().myLock();
        try {
            if (!IsUserPermittedTo(EPermission.SendInvitations))
                return false;

            UserAccount.getInstance().SendInvitation(UserAccount.InvitationType.invitationTypeEmail, destination,
                    getDefaultInvitationSender());
            return true;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    // *******************************************//
    // ********* Location ****************//
    // *******************************************//

    private ArrayList<Integer> iSystemReferencesList = new ArrayList<Integer>();
    /**
     * Taken from the application context in the constructor. It delivers updates to this object as
     * LocationListener.
     */
    private LocationManager locationManager;
    private Criteria criteria;
    /**
     * Handler bound to the looper of the thread that constructs this object. Location requests are
     * posted to it because requestLocationUpdates without an explicit looper must run on a looper
     * thread.
     */
    private Handler locationHandler = new Handler();

    /**
     * One fix answers every pending request. Updates are removed, each stored reference gets
     * success with the same coordinates, and the list is emptied, all under the lock.
     */
    @Override
    public void onLocationChanged(Location location) {
        CLock.getInstance().myLock();
        try {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            locationManager.removeUpdates(this);

            for (int systemReference : iSystemReferencesList) {
                UserAccount.getInstance().GetLocationResult(systemReference, // int iSystemReference - The systemreference
                                                                                // belonging to the request
                        IUserAccount.LocationResult.Result.locationSuccess, // LocationResult.Result - Is the result
                                                                              // value of the location request.
                        latitude, longitude // double - latitude and longitude or 0.0, 0.0
                );
            }

            iSystemReferencesList.clear();
        } finally {
            CLock.getInstance().myUnlock();
        }

    }

    @Override
    public void onProviderDisabled(String provider) {
        // A disabled provider fails all pending requests with locationProviderDisabled, whichever
        // provider it was.
        LocationProviderError(IUserAccount.LocationResult.Result.locationProviderDisabled);
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // AVAILABLE is ignored. The other two statuses fail all pending requests with their own
        // result codes.
        if (status == LocationProvider.OUT_OF_SERVICE) {
            LocationProviderError(IUserAccount.LocationResult.Result.locationProviderOutOfService);
        } else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
            LocationProviderError(IUserAccount.LocationResult.Result.locationProviderTemporarlyUnavailable);
        }
    }

    /**
     * Reports the error with 0.0, 0.0 coordinates to every pending reference and empties the list
     * under the lock.
     */
    private void LocationProviderError(IUserAccount.LocationResult.Result result) {
        CLock.getInstance().myLock();
        try {
            for (int systemReference : iSystemReferencesList) {
                UserAccount.getInstance().GetLocationResult(systemReference, result, 0.0, 0.0);
            }

            iSystemReferencesList.clear();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Returns false when the request is accepted, with the answer delivered later through
     * GetLocationResult. Returns true with locationNotImplemented filled in when the app lacks the
     * location permission. Only the first pending reference starts updates; later references join
     * the list and share the same fix.
     */
    @Override
    public boolean IUserAccountGetLocation(int iSystemReference, IUserAccount.LocationResult result) {
        boolean bRequestHandeld = false;

        MobileApplication app = (MobileApplication) mContext;
        if (app.mPermissionControl.isAllowed(PermissionControl.Permission.location)) {
            // Only the first pending request starts the location updates
            if (iSystemReferencesList.size() == 0) {
                iSystemReferencesList.add(iSystemReference);
                locationHandler.post(new Runnable() {
                    public void run() {
                        // Only enabled providers are considered. Updates use a 1 ms minimum time
                        // and 1 m minimum distance; with no provider, every pending request fails
                        // with locationNoProvider.
                        String provider = locationManager.getBestProvider(criteria, true);
                        if (provider != null)
                            locationManager.requestLocationUpdates(provider, 1, 1, AppUserControl.this);
                        else
                            LocationProviderError(IUserAccount.LocationResult.Result.locationNoProvider);
                    }
                });
            } else
                iSystemReferencesList.add(iSystemReference);
        } else {
            result.result = IUserAccount.LocationResult.Result.locationNotImplemented;

            bRequestHandeld = true;
        }

        return bRequestHandeld;
    }

    @Override
    public void IUserAccountCancelGetLocation(int iSystemReference) {
        CLock.getInstance().myLock();
        try {
            // The Integer cast makes remove match by value instead of treating the reference as a
            // list index.
            iSystemReferencesList.remove((Integer) iSystemReference);

            if (iSystemReferencesList.size() == 0) {
                // Updates stop only when no pending reference is left.
                locationManager.removeUpdates(this);
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    // *******************************************//
    // ******** Feedback and billing **********//
    // *******************************************//

    @Override
    public void IUserAccountAllowedInAppProductsResult(int iSystemReference, boolean success, String[] arrProducts,
            int[] arrAmounts) {
        // Forwards to the active purchase flow and is ignored when no flow has been started. The
        // reference is not passed on.
        if (currentBuyCreditState != null)
            currentBuyCreditState.AllowedInAppProductsResult(success, arrProducts, arrAmounts);
    }

    /**
     * Maps EUR, GBP and USD to their symbols, ignoring case; any other code is returned as
     * UserAccount gave it. Only the UserAccount call runs under the lock.
     */
    @Override
    public String GetCurrencySymbol() {
        String sCurrencySymbol;

        CLock.getInstance().myLock();
        try {
            sCurrencySymbol = UserAccount.getInstance().GetCurrency();
        } finally {
            CLock.getInstance().myUnlock();
        }

        if (sCurrencySymbol.compareToIgnoreCase("EUR") == 0)
            sCurrencySymbol = "€";
        if (sCurrencySymbol.compareToIgnoreCase("GBP") == 0)
            sCurrencySymbol = "£";
        if (sCurrencySymbol.compareToIgnoreCase("USD") == 0)
            sCurrencySymbol = "$";

        return sCurrencySymbol;
    }

    /**
     * Whether billing support has been resolved yet, and the answer. SetBillingSupportResolved
     * writes it; BuyCredit.Start and start read it.
     */
    private class CheckBillingResult {
        boolean resolved = false;
        boolean supported = false;
    }

    private final CheckBillingResult checkBillingResult = new CheckBillingResult();

    /**
     * Records the answer, then lets a flow waiting in ResolvingBillingSupported continue.
     */
    public void SetBillingSupportResolved(boolean supported) {
        checkBillingResult.resolved = true;
        checkBillingResult.supported = supported;
        if (currentBuyCreditState != null)
            currentBuyCreditState.BillingSupportedResolved();
    }

    /**
     * Refuses without calling billing when there is no account, the user name is empty or the
     * state is not LoggedOn. The failed result's other fields stay at their defaults; otherwise
     * the request is made for the stored user name.
     */
    private AppBillingControl.PurchaseResult requestPurchase(InAppProduct product) {
        AppBillingControl.PurchaseResult result;

        IUserAccount.UserAccountInfo userAccountInfo = GetCurrentAccountInfo();
        if (userAccountInfo == null || userAccountInfo.sUserName == null || userAccountInfo.sUserName.contentEquals("")
                || GetCurrentUserState() != IUserAccount.UserState.LoggedOn) {
            result = new AppBillingControl.PurchaseResult();
            result.success = false;
        } else
            result = mAppBillingControl.request_purchase(product.GetId(), userAccountInfo.sUserName);

        return result;
    }

    /**
     * Logs the result and forwards it to the active flow, which compares requestId with its own
     * pending id.
     */
    public void RequestPurchaseResult(long requestId, boolean success, String reason) {
        Log.i("BILLING", String.format("requestId=%d, success=%s, reason=%s", requestId, success ? "true" : "false",
                reason));
        if (currentBuyCreditState != null)
            currentBuyCreditState.RequestPurchaseResult(requestId, success, reason);
    }

    /**
     * One purchase attempt: Idle, then ResolvingBillingSupported until billing support is known,
     * RequestingProductsList, SelectProduct, CheckingProductAllowed and RequestingPurchase, ending
     * in PurchaseOk or PurchaseFailed. InAppBillingNotPossible, Error and Cancelled are the other
     * exits. Start and the result callbacks broadcast BUY_CREDIT_UPDATE; SelectProduct and Cancel
     * do not.
     */
    private class BuyCredit implements BuyCreditRequest {

        /**
         * Id and amount pair built from the allowed-products result; it has no setters.
         */
        private class Product implements InAppProduct {
            private String id;
            private int amount;

            public Product(String id, int amount) {
                this.id = id;
                this.amount = amount;
            }

            @Override
            public String GetId() {
                return id;
            }

            @Override
            public int GetAmountInCents() {
                return amount;
            }

        }

        /**
         * Reference of the outstanding allowed-products request, used by Cancel; null when none is
         * pending.
         */
        private Integer currentInAppRequestReference = null;

        private InAppProduct[] products = null;

        private String reason = null;

        private State state = State.Idle;
        private InAppProduct selectedProduct = null;
        private Long currentPurchaseRequestId = null;
        /**
         * Last state the UI acknowledged through SetUserNotified. WasUserNotified compares it with
         * the current state.
         */
        private State notifiedState = State.Idle;

        @Override
        public InAppProduct[] AllowedProducts() {
            // Null unless the flow is in SelectProduct.
            return state == State.SelectProduct ? products : null;
        }

        @Override
        public boolean CanBuyInApp() {
            return state == State.SelectProduct;
        }

        @Override
        public void Cancel() {
            // Cancels an outstanding allowed-products request on the account side. A purchase
            // already requested is not cancelled, but its later result is dropped because the
            // state is no longer RequestingPurchase.
            switch (state) {
            case RequestingProductsList:
            case CheckingProductAllowed:
                if (currentInAppRequestReference != null) {
                    UserAccount.getInstance().CancelGetAllowedInAppProducts(currentInAppRequestReference);
                    currentInAppRequestReference = null;
                }
                break;
            default:
                break;
            }
            state = State.Cancelled;
        }

        /**
         * Acts only from Idle, so later calls do nothing. Without the inapp_billing permission the
         * flow goes straight to InAppBillingNotPossible, which makes ShouldOpenWebsite true. If
         * billing support is not known yet, the flow waits in ResolvingBillingSupported.
         */
        public void Start() {
            if (state == State.Idle) {
                if (((MobileApplication) mContext).mPermissionControl
                        .isAllowed(PermissionControl.Permission.inapp_billing)) {
                    if (checkBillingResult.resolved)
                        start();
                    else
                        state = State.ResolvingBillingSupported;
                } else
                    state = State.InAppBillingNotPossible;

                broadcaseBuyCreditUpdate();
            }
        }

        /**
         * Handles two phases. In RequestingProductsList the ids and amounts build the product
         * list; in CheckingProductAllowed the selected product must still be among the returned
         * ids before a purchase is requested. Results in any other state are dropped, and a failed
         * query ends in Error.
         */
        public void AllowedInAppProductsResult(boolean success, String[] productIds, int[] amounts) {
            if (state == State.RequestingProductsList || state == State.CheckingProductAllowed) {
                currentInAppRequestReference = null;
                if (success) {
                    if (state == State.RequestingProductsList) {
                        // A null or empty list means nothing can be bought in-app, so
                        // ShouldOpenWebsite becomes true.
                        if (productIds == null || productIds.length <= 0)
                            state = State.InAppBillingNotPossible;
                        else {
                            products = new InAppProduct[productIds.length];
                            for (int i = 0; i < productIds.length; i++)
                                products[i] = new Product(productIds[i], amounts[i]);
                            state = State.SelectProduct;
                        }
                    } else if (state == State.CheckingProductAllowed) {
                        boolean allowed = false;
                        // Linear search by id; once a match is found the flag stays true.
                        if (productIds != null)
                            for (String id : productIds)
                                if (!allowed && id.contentEquals(selectedProduct.GetId()))
                                    allowed = true;

                        if (allowed) {
                            state = State.RequestingPurchase;
                            // When the call succeeds, the billing request id is kept so
                            // RequestPurchaseResult can match the answer to this purchase.
                            AppBillingControl.PurchaseResult result = requestPurchase(selectedProduct);
                            if (result.success)
                                currentPurchaseRequestId = result.requestId;
                            else {
                                currentPurchaseRequestId = null;
                                setErrorState(mContext.getResources().getString(
                                        R.string.AppUserControl_BuyCreditRequest_RequestPurchaseFailed));
                            }
                        } else {
                            // A product that is no longer allowed ends as PurchaseFailed with a
                            // reason, not as Error.
                            state = State.PurchaseFailed;
                            reason = mContext.getResources().getString(
                                    R.string.AppUserControl_BuyCreditRequest_ProductNotAllowed);
                        }
                    }
                } else
                    setErrorState(mContext.getResources().getString(
                            R.string.AppUserControl_BuyCreditRequest_GetAllowedProductsFailed));
                broadcaseBuyCreditUpdate();
            }
        }

        /**
         * Called once billing support is known, and continues only from ResolvingBillingSupported.
         */
        public void BillingSupportedResolved() {
            if (state == State.ResolvingBillingSupported) {
                start();
                broadcaseBuyCreditUpdate();
            }
        }

        /**
         * With billing supported, it asks UserAccount for the allowed products and waits in
         * RequestingProductsList; a nonzero call result becomes Error. Unsupported billing ends in
         * InAppBillingNotPossible.
         */
        private void start() {

            if (checkBillingResult.supported) {
                int[] iReference = new int[1];

                if (UserAccount.getInstance().GetAllowedInAppProducts(iReference) == 0) {
                    currentInAppRequestReference = iReference[0];
                    state = State.RequestingProductsList;
                } else
                    setErrorState(mContext.getResources().getString(
                            R.string.AppUserControl_BuyCreditRequest_RequestPurchaseFailed));
            } else
                state = State.InAppBillingNotPossible;
        }

        private void setErrorState(String reason) {
            this.reason = reason;
            state = State.Error;
        }

        @Override
        public State GetState() {
            return state;
        }

        @Override
        public String GetReason() {
            return reason;
        }

        /**
         * Accepts only the result that matches the pending id while in RequestingPurchase. A
         * failure keeps the billing reason for GetReason.
         */
        public void RequestPurchaseResult(long requestId, boolean success, String reason) {
            if (state == State.RequestingPurchase && currentPurchaseRequestId != null
                    && currentPurchaseRequestId.longValue() == requestId) {
                currentPurchaseRequestId = null;
                if (success)
                    state = State.PurchaseOk;
                else {
                    state = State.PurchaseFailed;
                    this.reason = reason;
                }
                broadcaseBuyCreditUpdate();
            }
        }

        @Override
        public boolean IsBusy() {
            // States that wait on an answer from elsewhere.
            return state == State.ResolvingBillingSupported || state == State.RequestingProductsList
                    || state == State.CheckingProductAllowed || state == State.RequestingPurchase;
        }

        @Override
        public boolean IsFinished() {
            // Terminal states. SelectProduct and InAppBillingNotPossible are neither busy nor
            // finished.
            return state == State.PurchaseOk || state == State.PurchaseFailed || state == State.Error
                    || state == State.Cancelled;
        }

        @Override
        public boolean IsCancelled() {
            return state == State.Cancelled;
        }

        /**
         * Acts only in SelectProduct. A position outside 0 to products.length - 1 ends in Error;
         * with three products, for example, position 3 fails. A valid choice queries the allowed
         * products again to confirm it before purchasing.
         */
        @Override
        public void SelectProduct(int pos) {
            if (state == State.SelectProduct) {
                if (pos > -1 && pos < products.length) {
                    selectedProduct = products[pos];
                    int[] iReference = new int[1];

                    if (UserAccount.getInstance().GetAllowedInAppProducts(iReference) == 0) {
                        currentInAppRequestReference = iReference[0];
                        state = State.CheckingProductAllowed;
                    } else
                        setErrorState(mContext.getResources().getString(
                                R.string.AppUserControl_BuyCreditRequest_RequestPurchaseFailed));
                } else
                    setErrorState(mContext.getResources().getString(
                            R.string.AppUserControl_BuyCreditRequest_ProductNotAllowed));
            }
        }

        @Override
        public boolean WasUserNotified() {
            // Stays true until the state changes after SetUserNotified; it starts true because
            // both fields begin as Idle.
            return state == notifiedState;
        }

        @Override
        public void SetUserNotified() {
            notifiedState = state;
        }

        @Override
        public boolean ShouldSelectInAppProduct() {
            return state == State.SelectProduct;
        }

        @Override
        public boolean ShouldOpenWebsite() {
            return state == State.InAppBillingNotPossible;
        }

    }

    /**
     * The flow the UI observes; each StartBuyCredit replaces it.
     */
    private BuyCredit currentBuyCreditState = null;

    @Override
    public BuyCreditRequest GetBuyCredit() {
        return currentBuyCreditState;
    }

    private void broadcaseBuyCreditUpdate() {
        Intent iIntent = new Intent("net.lantetia.dialer.BroadCastId.BUY_CREDIT_UPDATE");
        mContext.sendBroadcast(iIntent);
    }

    @Override
    public void StartBuyCredit() {
        // Any previous flow is cancelled, then replaced by a fresh flow started from Idle.
        if (currentBuyCreditState != null)
            currentBuyCreditState.Cancel();
        currentBuyCreditState = new BuyCredit();
        currentBuyCreditState.Start();
    }

    @Override
    public void IUserAccountNotificationConfirmation(String[] notificationIds) {
        mAppBillingControl.confirmNotifications(notificationIds);
    }

    // *******************************************//
    // ********** Submit Feedback *****************//
    // *******************************************//

    private class SubmitFeedback implements SubmitFeedbackRequest {

        /**
         * Last submitted inputs, kept so SendFeedback can send them.
         */
        private String sUserName;
        private UserAccount.EIssueType eIssueType;
        private String sFeedback;
        private int iError;
        private int iLastReference;
        private SubmitFeedbackRequest.State state = SubmitFeedbackRequest.State.Idle;

        /**
         * Set to null on every state change, so WasUserNotified is false until SetUserNotified is
         * called again.
         */
        private SubmitFeedbackRequest.State notifiedState = SubmitFeedbackRequest.State.Idle;

        /**
         * Every change clears the notified mark and broadcasts.
         */
        private void changeState(SubmitFeedbackRequest.State newState) {
            state = newState;
            notifiedState = null;
            broadcaseSubmitFeedbackUpdate();
        }

        public SubmitFeedback() {
        }

        /**
         * A submission that is still waiting is cancelled first, then the new feedback is sent.
         * Replies to the cancelled one no longer match the stored reference or state.
         */
        public void Start(String UserName, UserAccount.EIssueType IssueType, String Feedback) {
            sUserName = UserName;
            sFeedback = Feedback;
            eIssueType = IssueType;

            if (state == SubmitFeedbackRequest.State.WaitResponse)
                UserAccount.getInstance().CancelSendFeedback(iLastReference);
            SendFeedback();
        }

        /**
         * A result of 0 stores the reference and waits for a reply; anything else moves straight
         * to Error.
         */
        private void SendFeedback() {
            int[] iReference = new int[1];
            int result = UserAccount.getInstance().SendFeedBack(iReference, sUserName, eIssueType, sFeedback);

            if (result == 0) {
                iLastReference = iReference[0];
                changeState(SubmitFeedbackRequest.State.WaitResponse);
            } else
                changeState(SubmitFeedbackRequest.State.Error);
        }

        /**
         * Error reply: accepted only while waiting and only for the current reference. The code is
         * kept in iError.
         */
        public void ResponseHandler(int iSystemReference, int error) {
            if (state == SubmitFeedbackRequest.State.WaitResponse && iLastReference == iSystemReference) {
                iError = error;
                changeState(SubmitFeedbackRequest.State.Error);
            }
        }

        /**
         * Success reply, accepted under the same state and reference checks.
         */
        public void ResponseHandler(int iSystemReference) {
            if (state == SubmitFeedbackRequest.State.WaitResponse && iLastReference == iSystemReference)
                changeState(SubmitFeedbackRequest.State.Submitted);
        }

        @Override
        public boolean WasUserNotified() {
            return state == notifiedState;
        }

        @Override
        public void SetUserNotified() {
            notifiedState = state;
        }

        private void broadcaseSubmitFeedbackUpdate() {
            mContext.sendBroadcast(new Intent(BROADCASTID_SUBMIT_FEEDBACK_UPDATE));
        }

        @Override
        public SubmitFeedbackRequest.State GetState() {
            return state;
        }

        @Override
        public void Cancel() {

            // Only a waiting submission can be cancelled; it returns to Idle.
            if (state == SubmitFeedbackRequest.State.WaitResponse) {
                UserAccount.getInstance().CancelSendFeedback(iLastReference);
                changeState(SubmitFeedbackRequest.State.Idle);
            }
        }
    }

    private SubmitFeedback mSubmitFeedback;

    @Override
    public void IUserAccountSendFeedbackOk(int iSystemReference) {
        mSubmitFeedback.ResponseHandler(iSystemReference);
    }

    @Override
    public void IUserAccountSendFeedbackError(int iSystemReference, int error) {
        mSubmitFeedback.ResponseHandler(iSystemReference, error);
    }

    @Override
    public void SubmitFeedback(String sUserName, UserAccount.EIssueType eIssueType, String sFeedback) {
        mSubmitFeedback.Start(sUserName, eIssueType, sFeedback);
    }

    @Override
    public SubmitFeedbackRequest GetFeedback() {
        return mSubmitFeedback;
    }

    // *******************************************//
    // ************ SIP Log in UI *****************//
    // *******************************************//
    @Override
    public void IUserAccountSIPProviderListResult(int iSystemReference, String[] arrNames) {
        // Accepts only the reply to the outstanding request. Clearing the reference lets
        // GetSIPProviders ask again, and the broadcast tells screens to call it for the new names.
        if (currentSIPProivderReference.intValue() == iSystemReference) {
            currentSIPProivderReference = null;
            lastReceivedSIPProviders = arrNames;
            mContext.sendBroadcast(new Intent(BROADCASTID_SIP_PROVIDERS_UPDATE));
        }

    }

    /**
     * Last received provider names; null until the first reply.
     */
    String[] lastReceivedSIPProviders = null;

    /**
     * Reference of the outstanding SIP provider request; null when none is pending.
     */
    private Integer currentSIPProivderReference = null;

    /**
     * Returns the cached names at once, which is null before the first reply. When no request is
     * pending, it also starts one so a later call gets fresh data. A nonzero start result leaves
     * the reference null, so the next call tries again.
     */
    @Override
    public String[] GetSIPProviders() {
        Debug.Trace(this, "AppUserControl::GetSIPProviders() entry");

        try {
            CLock.getInstance().myLock();
            if (currentSIPProivderReference == null) {
                int[] iReference = new int[1];

                if (UserAccount.getInstance().GetSIPProviderList(iReference) == 0) {
                    currentSIPProivderReference = iReference[0];
                }
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
        Debug.Trace(this, "AppUserControl::GetSIPProviders() exit: lastReceivedSIPProviders=%s",
                (lastReceivedSIPProviders == null ? "null" : Integer.toString(lastReceivedSIPProviders.length)));
        return lastReceivedSIPProviders;
    }

    @Override
    public void SIPUserLogin(String username, String password, String SIPProviderName, String SIPServer,
            String SIPProxy, int SIPPort) {
        mSipLoginStateMachine.SIPUserLogin(username, password, SIPProviderName, SIPServer, SIPProxy, SIPPort);
    }

    @Override
    public void SipUserLogoff() {
        mSipLoginStateMachine.SIPUserLogoff();
    }

    @Override
    public UserInterfaceState getUIState() {
        return mSipLoginStateMachine;
    }

    /**
     * Login screen state machine for SIP accounts. Events come from user actions (userLogon,
     * userLogoff) and from account state changes mapped in vccbUserStateChanged. Each event runs
     * the handler for the current state, then calculateNewUIState copies account details into
     * UIDrawState and broadcasts UI_STATE. User events that arrive during a busy state are cached
     * and replayed after the next final transition.
     */
    public static class SipLoginStateMachine implements UserInterfaceState {

        /**
         * The busy variants mean the account is in a transitional state while the screen shows
         * that side.
         */
        private enum State {
            loggedOff, loggedOffBusy, loggingOn, loggedOn, loggedOnBusy, loggingOff,
        }

        /**
         * The four final transitions are the settled account states; every other state arrives as
         * vccbNonFinalStateTransition.
         */
        public enum Event {
            vccbFinalStateTransitionLoggedOn, vccbFinalStateTransitionLoggedOff, vccbFinalStateTransitionLogonFailed, vccbFinalStateTransitionNoInternet, vccbNonFinalStateTransition, userLogon, userLogoff
        }

        /**
         * Everything the screen draws. Handlers and calculateNewUIState write it, and the getters
         * read it; the port defaults to 5060.
         */
        private class UIDrawState {
            public boolean mAllowdToRedraw = true;
            public UIState mUIState = UIState.LoginScreen;
            public String mNotificationBar = "";
            public String mBlockingNotification = "";
            public boolean mEnableLoginButton = true;
            public String mUsername = "";
            public String mPassword = "";
            public String mProvider = "";
            public String mSipServer = "";
            public String mProxy = "";
            public int mPort = 5060;
        }

        UIDrawState mUIDrawState = new UIDrawState();
        private State mState = State.loggedOff;
        private SIPLogin mSipLoginDetails = null;
        /**
         * One pending user event that is replayed after a busy state settles; a newer event
         * replaces it.
         */
        private CachedEvent mCachedEvent = null;
        private Context mContext;
        private AppUserControl mAppUserControl;

        SipLoginStateMachine(Context context, AppUserControl appUserControl) {
            this.mContext = context;
            this.mAppUserControl = appUserControl;
        }

        @Override
        public boolean allowedToRedraw() {
            // Read-once flag: returns the current value and clears it, so the screen redraws fully
            // once each time a handler sets it.
            boolean bResult = mUIDrawState.mAllowdToRedraw;
            mUIDrawState.mAllowdToRedraw = false;
            return bResult;
        }

        @Override
        public int getPort() {
            return mUIDrawState.mPort;
        }

        // - The current active UI state of the application context
        @Override
        public UIState getUIState() {
            return mUIDrawState.mUIState;
        }

        // - The notification message for when a non-blocking external event occurs
        @Override
        public String getNotificationBar() {
            return mUIDrawState.mNotificationBar;
        }

        // - The notification message for when a blocking external event occurs, cleared once read
        @Override
        public String getBlockingNotification() {
            String result = mUIDrawState.mBlockingNotification;
            mUIDrawState.mBlockingNotification = "";
            return result;
        }

        // - Whether the login button should be enabled or not
        @Override
        public boolean isLoginButtonEnabled() {
            return mUIDrawState.mEnableLoginButton;
        }

        // - User login information: username
        @Override
        public String getUsername() {
            return mUIDrawState.mUsername;
        }

        // - User login information: password
        @Override
        public String getPassword() {
            return mUIDrawState.mPassword;
        }

        // - User login information: provider
        @Override
        public String getProvider() {
            return mUIDrawState.mProvider;
        }

        // - User login information: sipServer
        @Override
        public String getSipServer() {
            return mUIDrawState.mSipServer;
        }

        // - User login information: proxy
        @Override
        public String getProxy() {
            return mUIDrawState.mProxy;
        }

        // Maps the VCCB user state onto an event for the state machine
        void vccbUserStateChanged() {
            Debug.Trace(this, "SipLoginStateMachine::vccbUserStateChanged() VCCB->UserState{%s}",
                    mAppUserControl.GetCurrentUserState().toString());
            switch (mAppUserControl.GetCurrentUserState()) {
            case LoggedOn:
                stateMachine(Event.vccbFinalStateTransitionLoggedOn);
                break;
            case LoggedOff:
                stateMachine(Event.vccbFinalStateTransitionLoggedOff);
                break;
            case LoggedOnFailed:
                stateMachine(Event.vccbFinalStateTransitionLogonFailed);
                break;
            case NoInternet:
                stateMachine(Event.vccbFinalStateTransitionNoInternet);
                break;
            case StartCalibrating:
            case ReadyCalibrating:
            case LogonRequest:
            case LoggingOn:
            case Connecting:
            case Disconnected:
                stateMachine(Event.vccbNonFinalStateTransition);
                break;
            // Account states not listed here leave the machine untouched.
            default:
                break;
            }

        }

        /**
         * Broadcasts UI_STATE on every change; stateMachine broadcasts again after recomputing the
         * UI state.
         */
        void setState(State state) {
            Debug.Trace(this, "SipLoginStateMachine::setState() statetransition from state{%s} to state{%s}",
                    mState.toString(), state.toString());

            mState = state;
            mContext.sendBroadcast(new Intent("net.lantetia.dialer.BroadCastId.UI_STATE"));
        }

        /**
         * Dispatches to the handler for the current state, then always recomputes the UI. A
         * replayed cached event recurses through here, so the UI is recomputed for the nested call
         * too.
         */
        void stateMachine(Event event) {
            Debug.Trace(this, "SipLoginStateMachine::stateMachine() Received event{%s} in state{%s}",
                    event.toString(), mState.toString());

            switch (mState) {
            case loggedOff:
                handleStateLoggedOff(event);
                break;
            case loggedOffBusy:
                handleStateLoggedOffBusy(event);
                break;
            case loggingOn:
                handleStateLoggingOn(event);
                break;
            case loggedOn:
                handleStateLoggedOn(event);
                break;
            case loggedOnBusy:
                handleStateLoggedOnBusy(event);
                break;
            case loggingOff:
                handleStateLoggingOff(event);
                break;
            default:
                break;
            }
            calculateNewUIState();
        }

        /**
         * The button starts disabled and is re-enabled by every branch except LoggedOn, a logon
         * that started successfully, and unlisted events. So it stays off while logging on.
         */
        void handleStateLoggedOff(Event event) {
            // Disable the login button
            mUIDrawState.mEnableLoginButton = false;

            switch (event) {
            case vccbFinalStateTransitionLoggedOn:
                setState(State.loggedOn);
                break;

            case vccbFinalStateTransitionLoggedOff:
                mUIDrawState.mEnableLoginButton = true;
                setState(State.loggedOff);
                break;

            case vccbFinalStateTransitionLogonFailed:
                mUIDrawState.mEnableLoginButton = true;
                mUIDrawState.mBlockingNotification = "The given username or password was incorrect";
                setState(State.loggedOff);
                break;

            case vccbFinalStateTransitionNoInternet:
                mUIDrawState.mEnableLoginButton = true;
                setState(State.loggedOff);
                break;

            case vccbNonFinalStateTransition:
                mUIDrawState.mEnableLoginButton = true;
                setState(State.loggedOffBusy);
                break;

            case userLogon:

                // The masked password means the stored account is reused
                if (mSipLoginDetails.mSIPUserLoginPassword.compareTo("     ") == 0) {
                    setState(State.loggingOn);
                    int result = UserAccount.getInstance().StartLogin(mSipLoginDetails.mSIPUserLoginUsername);
                    // A nonzero start result returns to loggedOff with the login button enabled
                    // and a blocking message for the screen.
                    if (result != 0) {
                        mUIDrawState.mEnableLoginButton = true;
                        setState(State.loggedOff);
                        mUIDrawState.mBlockingNotification = "Invalid account settings";
                    }
                } else {
                    setState(State.loggingOn);
                    // A null server becomes an empty registrar, and an empty or null proxy falls
                    // back to the registrar; with server S and no proxy, S is used for both. The
                    // same port goes to proxy and registrar.
                    String registrar = mSipLoginDetails.mSIPUserLoginServer == null ? "" : mSipLoginDetails.mSIPUserLoginServer;
                    String proxy = mSipLoginDetails.mSIPUserLoginProxy == null
                            || mSipLoginDetails.mSIPUserLoginProxy.contentEquals("") ? registrar
                            : mSipLoginDetails.mSIPUserLoginProxy;
                    int result = UserAccount.getInstance().SetSIPUserAccount(
                            // String sUserName - SIP username
                            mSipLoginDetails.mSIPUserLoginUsername == null ? "" : mSipLoginDetails.mSIPUserLoginUsername,
                            // String sPassword - password
                            mSipLoginDetails.mSIPUserLoginPassword == null ? "" : mSipLoginDetails.mSIPUserLoginPassword,
                            // String SIPProviderName - Provider - Optional
                            mSipLoginDetails.mSIPUserLoginProvidername == null ? ""
                                    : mSipLoginDetails.mSIPUserLoginProvidername,
                            // String SIPProxyHost - Proxy server address - Optional for SIP
                            proxy,
                            // int SIPProxyPort - Proxy server port - Optional for SIP
                            mSipLoginDetails.mSIPUserLoginPort,
                            // String SIPRegistrarHost - Registrar server address - Optional for SIP
                            registrar,
                            // int SIPRegistrarPort) - Registrar server port - Optional for SIP
                            mSipLoginDetails.mSIPUserLoginPort);
                    if (result != 0) {
                        mUIDrawState.mEnableLoginButton = true;
                        setState(State.loggedOff);
                        mUIDrawState.mBlockingNotification = "Invalid account settings";
                    }

                }
                break;

            // userLogoff while already logged off still tells UserAccount to log off.
            case userLogoff:
                mUIDrawState.mEnableLoginButton = true;
                UserAccount.getInstance().LogOff();
                setState(State.loggedOff);
                break;

            default:
                break;
            }
        }

        /**
         * Waits for the account to settle. Each final transition lands in loggedOn or loggedOff
         * and then replays a cached user event against the new state. A userLogon here is cached
         * rather than acted on.
         */
        void handleStateLoggedOffBusy(Event event) {
            mUIDrawState.mEnableLoginButton = false;

            switch (event) {
            case vccbFinalStateTransitionLoggedOn:
                setState(State.loggedOn);

                if (mCachedEvent != null) // caching event e.g. userLogon,userLogoff and call it after the actions in
                                          // the previous state have completed.
                {
                    // Replayed after setState so the handler for the new state deals with it; the
                    // cache is cleared after the replay returns.
                    stateMachine(mCachedEvent.getEvent());
                    mCachedEvent = null;
                }

                break;

            case vccbFinalStateTransitionLoggedOff:
                mUIDrawState.mEnableLoginButton = true;
                setState(State.loggedOff);
                if (mCachedEvent != null) // caching event e.g. userLogon, userLogoff and call it after the actions in
                                          // the previous state have completed.
                {
                    stateMachine(mCachedEvent.getEvent());
                    mCachedEvent = null;
                }

                break;

            case vccbFinalStateTransitionLogonFailed:
                mUIDrawState.mBlockingNotification = "The given username or password was incorrect";
                mUIDrawState.mEnableLoginButton = true;
                setState(State.loggedOff);
                if (mCachedEvent != null) // caching event e.g. userLogon, userLogoff and call it after the actions in
                                          // the previous state have completed.
                {
                    stateMachine(mCachedEvent.getEvent());
                    mCachedEvent = null;
                }

                break;

            case vccbFinalStateTransitionNoInternet:
                mUIDrawState.mBlockingNotification = "There is no connection possible, ensure unrestricted internet access";
                mUIDrawState.mEnableLoginButton = true;
                setState(State.loggedOff);
                if (mCachedEvent != null) // caching event e.g. userLogon, userLogoff and call it after the actions in
                                          // the previous state have completed.
                {
                    stateMachine(mCachedEvent.getEvent());
                    mCachedEvent = null;
                }

                break;

            case vccbNonFinalStateTransition:
                mUIDrawState.mEnableLoginButton = true;
                setState(State.loggedOffBusy);
                break;

            case userLogon:
                // caching event e.g. userLogon, userLogoff and call it after the actions in the previous state have
                // completed.
                mCachedEvent = new CachedEvent(event);
                mUIDrawState.mEnableLoginButton = false;

                mUIDrawState.mEnableLoginButton = true;
                setState(State.loggedOffBusy);

                break;

            default:
                break;
            }
        }

        /**
         * Waiting for the logon result. Failures return to loggedOff with a message and a full
         * redraw, non-final states stay here, and user events are ignored.
         */
        void handleStateLoggingOn(Event event) {
            mUIDrawState.mEnableLoginButton = false;

            switch (event) {
            case vccbFinalStateTransitionLoggedOn:
                setState(State.loggedOn);
                break;

            case vccbFinalStateTransitionLoggedOff:
                mUIDrawState.mAllowdToRedraw = true;
                mUIDrawState.mEnableLoginButton = true;
                setState(State.loggedOff);
                break;

            case vccbFinalStateTransitionLogonFailed:
                mUIDrawState.mAllowdToRedraw = true;
                mUIDrawState.mBlockingNotification = "The given username or password was incorrect";
                mUIDrawState.mEnableLoginButton = true;
                setState(State.loggedOff);
                break;

            case vccbFinalStateTransitionNoInternet:
                mUIDrawState.mAllowdToRedraw = true;
                mUIDrawState.mBlockingNotification = "There is no connection possible, ensure unrestricted internet access";
                mUIDrawState.mEnableLoginButton = true;
                setState(State.loggedOff);
                break;

            case vccbNonFinalStateTransition:
                setState(State.loggingOn);
                break;

            default:
                break;
            }
        }

        /**
         * Settled logged-on state. A non-final account state moves to loggedOnBusy, and failures
         * or logoffs return to loggedOff with a redraw.
         */
        void handleStateLoggedOn(Event event) {
            mUIDrawState.mEnableLoginButton = false;

            switch (event) {
            case vccbFinalStateTransitionLoggedOn:
                setState(State.loggedOn);
                break;

            case vccbFinalStateTransitionLoggedOff:
                mUIDrawState.mAllowdToRedraw = true;
                mUIDrawState.mEnableLoginButton = true;
                setState(State.loggedOff);
                break;

            case vccbFinalStateTransitionLogonFailed:
                mUIDrawState.mAllowdToRedraw = true;
                mUIDrawState.mBlockingNotification = "The given username or password was incorrect";
                mUIDrawState.mEnableLoginButton = true;
                setState(State.loggedOff);
                break;

            case vccbFinalStateTransitionNoInternet:
                mUIDrawState.mAllowdToRedraw = true;
                mUIDrawState.mBlockingNotification = "There is no connection possible, ensure unrestricted internet access";
                mUIDrawState.mEnableLoginButton = true;
                setState(State.loggedOff);
                break;

            case vccbNonFinalStateTransition:
                setState(State.loggedOnBusy);
                break;

            case userLogoff:
                // Moves to loggingOff before calling LogOff, so state changes caused by the call
                // already find loggingOff.
                setState(State.loggingOff);

                UserAccount.getInstance().LogOff();
                break;

            default:
                break;
            }
        }

        /**
         * Counterpart of loggedOffBusy on the logged-on side: userLogoff is cached and replayed
         * once the account settles, and userLogon is ignored.
         */
        void handleStateLoggedOnBusy(Event event) {
            mUIDrawState.mEnableLoginButton = false;

            switch (event) {
            case vccbFinalStateTransitionLoggedOn:
                setState(State.loggedOn);
                if (mCachedEvent != null) // caching event e.g. userLogoff and call it after the actions in the previous
                                          // state have completed.
                {
                    stateMachine(mCachedEvent.getEvent());
                    mCachedEvent = null;
                }
                break;

            case vccbFinalStateTransitionLoggedOff:
                mUIDrawState.mAllowdToRedraw = true;
                mUIDrawState.mEnableLoginButton = true;
                setState(State.loggedOff);
                if (mCachedEvent != null) // caching event e.g. userLogoff and call it after the actions in the previous
                                          // state have completed.
                {
                    stateMachine(mCachedEvent.getEvent());
                    mCachedEvent = null;
                }
                break;

            case vccbFinalStateTransitionLogonFailed:
                mUIDrawState.mAllowdToRedraw = true;
                mUIDrawState.mBlockingNotification = "The given username or password was incorrect";
                mUIDrawState.mEnableLoginButton = true;
                setState(State.loggedOff);
                if (mCachedEvent != null) // caching event e.g. userLogoff and call it after the actions in the previous
                                          // state have completed.
                {
                    stateMachine(mCachedEvent.getEvent());
                    mCachedEvent = null;
                }
                break;

            case vccbFinalStateTransitionNoInternet:
                mUIDrawState.mAllowdToRedraw = true;
                mUIDrawState.mBlockingNotification = "There is no connection possible, ensure unrestricted internet access";
                mUIDrawState.mEnableLoginButton = true;
                setState(State.loggedOff);
                if (mCachedEvent != null) // caching event e.g. userLogoff and call it after the actions in the previous
                                          // state have completed.
                {
                    stateMachine(mCachedEvent.getEvent());
                    mCachedEvent = null;
                }
                break;

            case vccbNonFinalStateTransition:
                setState(State.loggedOnBusy);
                break;

            case userLogoff:
                // caching event e.g. userLogoff and call it after the actions in the future state have completed.
                mCachedEvent = new CachedEvent(event);

                setState(State.loggedOnBusy);
                break;

            default:
                break;
            }
        }

        /**
         * Waits for the logoff to settle; each final transition lands in loggedOn or loggedOff.
         */
        void handleStateLoggingOff(Event event) {
            mUIDrawState.mEnableLoginButton = false;

            switch (event) {
            case vccbFinalStateTransitionLoggedOn:
                setState(State.loggedOn);
                break;

            case vccbFinalStateTransitionLoggedOff:
                mUIDrawState.mAllowdToRedraw = true;
                mUIDrawState.mEnableLoginButton = true;
                setState(State.loggedOff);
                break;

            case vccbFinalStateTransitionLogonFailed:
                mUIDrawState.mAllowdToRedraw = true;
                mUIDrawState.mBlockingNotification = "The given username or password was incorrect";
                mUIDrawState.mEnableLoginButton = true;
                setState(State.loggedOff);
                break;

            case vccbFinalStateTransitionNoInternet:
                mUIDrawState.mAllowdToRedraw = true;
                mUIDrawState.mBlockingNotification = "There is no connection possible, ensure unrestricted internet access";
                mUIDrawState.mEnableLoginButton = true;
                setState(State.loggedOff);
                break;

            case vccbNonFinalStateTransition:
                mUIDrawState.mAllowdToRedraw = true;
                setState(State.loggingOff);
                break;

            default:
                break;
            }
        }

        /**
         * Reads the stored SIP account without checking the result code and prepares the display
         * values. The login-screen states copy them into UIDrawState, while the logged-on states
         * only switch the UI mode. Busy and transitional states also put the account state's
         * friendly text in the notification bar.
         */
        private void calculateNewUIState() {
            IUserAccount.UserAccountInfo uai = new IUserAccount.UserAccountInfo();
            UserAccount.getInstance().GetSIPUserAccount(uai);

            // Reset the notification bar string of the old UIState
            mUIDrawState.mNotificationBar = "";

            // Compute the login details to show in the new state; a stored password is masked
            String userName = uai.sUserName == null ? "" : uai.sUserName;
            // Any stored non-empty password is shown as five spaces, never as the real value.
            String password = uai.sPassword == null ? ""
                    : (uai.sPassword.compareTo("") == 0 ? "" : "     ");
            String provider = uai.SIPProviderName == null ? "" : uai.SIPProviderName;
            String sipServer = uai.RegistrarHost == null ? "" : uai.RegistrarHost;
            String proxy = uai.ProxyHost == null ? "" : uai.ProxyHost;
            // A proxy equal to the server, ignoring case, is shown as empty. This mirrors
            // userLogon, which fills an empty proxy from the server.
            proxy = sipServer.compareToIgnoreCase(proxy) == 0 ? "" : proxy;
            // A port of -1 is shown as 5060.
            int port = uai.ProxyPort == -1 ? 5060 : uai.ProxyPort;

            // Use the UIDrawState variables to store the login details.
            switch (mState) {
            case loggedOff:
                mUIDrawState.mUsername = userName;
                mUIDrawState.mPassword = password;
                mUIDrawState.mProvider = provider;
                mUIDrawState.mSipServer = sipServer;
                mUIDrawState.mProxy = proxy;
                mUIDrawState.mPort = port;
                mUIDrawState.mUIState = UIState.LoginScreen;
                break;

            case loggedOffBusy:
                mUIDrawState.mUsername = userName;
                mUIDrawState.mPassword = password;
                mUIDrawState.mProvider = provider;
                mUIDrawState.mSipServer = sipServer;
                mUIDrawState.mProxy = proxy;
                mUIDrawState.mPort = port;
                mUIDrawState.mUIState = UIState.LoginScreen;
                mUIDrawState.mNotificationBar = mAppUserControl.GetCurrentUserState().toUserFriendlyString();
                break;

            case loggingOn:
                mUIDrawState.mUsername = userName;
                mUIDrawState.mPassword = password;
                mUIDrawState.mProvider = provider;
                mUIDrawState.mSipServer = sipServer;
                mUIDrawState.mProxy = proxy;
                mUIDrawState.mPort = port;
                mUIDrawState.mUIState = UIState.LoginScreen;
                mUIDrawState.mNotificationBar = mAppUserControl.GetCurrentUserState().toUserFriendlyString();
                break;

            case loggedOn:
                mUIDrawState.mUIState = UIState.FullApp;
                break;

            case loggedOnBusy:
                mUIDrawState.mUIState = UIState.NotifyingInFullApp;
                mUIDrawState.mNotificationBar = mAppUserControl.GetCurrentUserState().toUserFriendlyString();
                break;

            case loggingOff:
                mUIDrawState.mUsername = userName;
                mUIDrawState.mPassword = password;
                mUIDrawState.mProvider = provider;
                mUIDrawState.mSipServer = sipServer;
                mUIDrawState.mProxy = proxy;
                mUIDrawState.mPort = port;
                mUIDrawState.mUIState = UIState.LoginScreen;
                mUIDrawState.mNotificationBar = mAppUserControl.GetCurrentUserState().toUserFriendlyString();
                break;
            }

            // Send a broadcast when the UIState is changed so the UI gets updated with the new information.
            mContext.sendBroadcast(new Intent("net.lantetia.dialer.BroadCastId.UI_STATE"));
        }

        /**
         * Stores the typed details before raising userLogon, because the loggedOff handler reads
         * them. In busy states the event is cached and the details wait for the replay.
         */
        private void SIPUserLogin(String username, String password, String SIPProviderName, String SIPServer, String SIPProxy, int SIPPort) {
            EventDbs.instance.Add(EventDbs.EventType.User, "New account: " + username);
            Debug.Trace(
                    "SIPUserLogin - username=%s, SIPProviderName=%s, SIPServer=%s, SIPProxy=%s, SIPPort=%d",
                    username, SIPProviderName, SIPServer, SIPProxy, SIPPort);

            mSipLoginDetails = new SIPLogin(username, password, SIPProviderName, SIPServer, SIPProxy, SIPPort);

            stateMachine(Event.userLogon);
        }

        private void SIPUserLogoff() {
            stateMachine(Event.userLogoff);
        }

        class CachedEvent {
            CachedEvent(Event event) {
                this.mEvent = event;
            }

            private Event mEvent;

            Event getEvent() {
                return mEvent;
            }
        }

        /**
         * Raw values from the login form. handleStateLoggedOff turns null fields into empty
         * strings.
         */
        private class SIPLogin {

            public String mSIPUserLoginUsername;
            public String mSIPUserLoginPassword;
            public String mSIPUserLoginProvidername;
            public String mSIPUserLoginServer;
            public String mSIPUserLoginProxy;
            public int mSIPUserLoginPort;

            SIPLogin(String username, String password, String SIPProviderName, String SIPServer, String SIPProxy, int SIPPort) {
                mSIPUserLoginUsername = username;
                mSIPUserLoginPassword = password;
                mSIPUserLoginProvidername = SIPProviderName;
                mSIPUserLoginServer = SIPServer;
                mSIPUserLoginProxy = SIPProxy;
                mSIPUserLoginPort = SIPPort;
            }
        }

    }

    /*******************************************/
    /************ Item : Banner ************/
    /*******************************************/

    private class AppBanner implements Banner {

        /**
         * None hides the banner. Each update replaces the type, content and named values together,
         * then broadcasts.
         */
        private Type type = Type.None;

        private class AppWebClientData implements WebClientData {

            private String baseUrl;

            private String webContentData;

            public AppWebClientData(String baseUrl, String webContentData) {
                this.baseUrl = baseUrl;
                this.webContentData = webContentData;
            }

            @Override
            public String getBaseUrl() {
                return baseUrl;
            }

            @Override
            public String getWebContent() {
                return webContentData;
            }
        }

        private AppWebClientData webClientData = null;
        private HashMap<String, String> namedValues = new HashMap<String, String>();

        @Override
        public Type getType() {
            return type;
        }

        @Override
        public boolean isVisible() {
            return type != Type.None;
        }

        @Override
        public AppWebClientData getWebClientData() {
            return webClientData;
        }

        @Override
        public String getThirdPartyExtraValue(String name) {
            return namedValues != null ? namedValues.get(name) : null;
        }

        public void hide() {
            type = Type.None;
            webClientData = null;
            namedValues.clear();
            sendNotification();
        }

        public void showContent(String baseUrl, String webContentData) {
            type = Type.WebClient;
            webClientData = new AppWebClientData(baseUrl, webContentData);
            namedValues.clear();
            sendNotification();
        }

        /**
         * Pairs names with values by index, so values needs at least as many entries as names; a
         * duplicate name keeps its last value.
         */
        public void thirdParty(String[] names, String[] values) {
            type = Type.ThirdParty;
            webClientData = null;
            namedValues.clear();
            int i = 0;
            for (String name : names) {
                namedValues.put(name, values[i++]);
            }

            sendNotification();
        }

        private void sendNotification() {
            mContext.sendBroadcast(new Intent(BROADCASTID_BANNER_CONTROL_UPDATE));
        }
    }

    @Override
    public UserControl.Banner getCurrentBanner() {
        // Without the show_Banner permission, a separate instance is returned. No callback ever
        // updates it, so it stays None and invisible.
        return mApplication.mPermissionControl.isAllowed(PermissionControl.Permission.show_Banner) ? appBanner
                : appBannerDummyHidden;
    }

    /**
     * Receives every banner callback even while the permission is off, so it always holds the
     * latest banner.
     */
    private AppBanner appBanner = new AppBanner();

    private AppBanner appBannerDummyHidden = new AppBanner();

    @Override
    public void IUserAccountBannerHide() {
        appBanner.hide();

    }

    @Override
    public void IUserAccountBannerShowContent(String baseUrl, String webContentData) {
        appBanner.showContent(baseUrl, webContentData);
    }

    @Override
    public void IUserAccountBannerThirdParty(String[] names, String[] values) {
        appBanner.thirdParty(names, values);
    }

    @Override
    public String getAdMobPublisherId() {
        return mContext.getResources().getString(R.string.AdMobPublisherId);
    }

    /*******************************************/
    /******** End Item : Banner ************/
    /*******************************************/

    /*******************************************/
    /******** Item : Phone numbers ************/
    /*******************************************/

    @Override
    public ArrayList<String> GetCallBackPhoneNumbers() {
        // Callback numbers: the VoIP-in number plus every verified number.
        return getPhoneNumbers(true, true, null);
    }

    @Override
    public ArrayList<String> GetLocalAccessPhoneNumbers() {
        // Local access numbers: verified numbers only, without the VoIP-in number.
        return getPhoneNumbers(false, true, null);
    }

    /**
     * Filters the result of GetPhoneNumberInfo. The VoIP-in number comes first when requested and
     * non-empty; then come the numbers that pass the verified filter and, when onlyTypes is given,
     * have one of its types. A null info gives an empty list.
     */
    private ArrayList<String> getPhoneNumbers(boolean includeVoipIn, boolean onlyVerified,
            UserAccount.PhoneNumberType[] onlyTypes) {
        ArrayList<String> selectedPhoneNumbers = new ArrayList<String>();

        UserAccount.PhoneNumberInfo phoneNrInfo = GetPhoneNumberInfo();
        if (phoneNrInfo != null) {
            if (includeVoipIn && phoneNrInfo.VoipInNr != null && !phoneNrInfo.VoipInNr.contentEquals(""))
                selectedPhoneNumbers.add(phoneNrInfo.VoipInNr);

            for (UserAccount.PhoneVerifyInfo phoneVerifyInfo : phoneNrInfo.phoneVerifyInfoList) {
                if (!onlyVerified || phoneVerifyInfo.verified) {
                    if (onlyTypes != null) {
                        for (UserAccount.PhoneNumberType type : onlyTypes) {
                            if (type == phoneVerifyInfo.phoneInfo.phoneNrType) {
                                selectedPhoneNumbers.add(phoneVerifyInfo.phoneInfo.phoneNr);
                                break;
                            }
                        }
                    } else
                        selectedPhoneNumbers.add(phoneVerifyInfo.phoneInfo.phoneNr);
                }
            }
        }
        return selectedPhoneNumbers;
    }

    // Keeps only the digits, dropping leading zeros
    private String getTrimmedPhoneNumber(String str) {
        String s;

        if (str == null)
            s = null;
        else {
            StringBuffer strBuff = new StringBuffer();
            // Zeros are skipped only until the first digit is kept, so "00 12-30" gives "1230". A
            // null input returns null.
            boolean firstzeropassed = false;

            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);

                if (Character.isDigit(c) && (firstzeropassed || c != '0')) {
                    firstzeropassed = true;
                    strBuff.append(c);
                }
            }

            s = strBuff.toString();
        }

        return s;
    }

    // *******************************************//
    // ******** Verification Requests *****//
    // *******************************************//

    private class SmsRequest extends AppVerificationRequest {
        /**
         * Regular expression from the server's success reply; group 1 of its first match is the
         * code.
         */
        private String parseExpression = null;

        /**
         * SMS text received before the request finished, kept until the reply supplies the
         * expression.
         */
        private String smsText = null;

        public SmsRequest(VerificationRequestListener listener) {
            super(listener);
        }

        /**
         * Stores the request reference on success. A nonzero start result finishes at once with
         * rcSystemError and does not notify the listener.
         */
        public void Start(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            int[] iSystemReference = new int[1];
            int result = UserAccount.getInstance().startSmsVerificationRequest(iSystemReference, phoneNumber);
            if (result == 0)
                requestReference = iSystemReference[0];
            else
                finish(false, false, ResultCode.rcSystemError);
        }

        // Extracts the code from the SMS text and starts its validation
        private void parseSmsText(String txt) {
            // Without an expression nothing happens. A bad pattern or a missing group is logged
            // and skipped; a code that is found starts a validation request with the broadcasting
            // listener, replacing any earlier validation.
            if (parseExpression != null) {
                String textCode = null;
                try {
                    Pattern p = Pattern.compile(parseExpression);
                    Matcher m = p.matcher(txt);
                    try {
                        if (m.find())
                            textCode = m.group(1);
                    } catch (IllegalStateException e) {
                        Log.e("Pattern matcher", e.toString());
                    }
                } catch (Throwable e) {
                    Log.e("parseSmsText", e.toString());
                }

                if (textCode != null)
                    startValidateRequest(phoneNumber, textCode, verificationRequestListenerBroadcaster);
            }
        }

        /**
         * An SMS after a successful reply is parsed at once, and one after a failed reply is
         * dropped. One that arrives before the reply is stored for onResult.
         */
        public void onSmsReceived(String text) {
            if (text != null) {
                if (isFinished()) {
                    if (isSuccess())
                        parseSmsText(text);
                } else
                    smsText = text;
            }
        }

        public void onResult(boolean success, ResultCode resultCode, String parseExpression) {
            this.parseExpression = parseExpression;

            // The stored SMS is parsed before finishing, so its validation request starts before
            // the listener hears about this result.
            if (smsText != null)
                parseSmsText(smsText);

            super.onResult(success, resultCode);
        }

        @Override
        public void cancel() {
            // Cancels on the account side when a reference exists, then finishes without notifying
            // the listener.
            if (requestReference != null)
                UserAccount.getInstance().cancelSmsVerificationRequest(requestReference);
            finish(false, false);
        }

        @Override
        public Type getType() {
            return Type.Text;
        }
    }

    /**
     * Same lifecycle as SmsRequest, but the code is delivered by a phone call, so there is no SMS
     * parsing.
     */
    private class NarratorRequest extends AppVerificationRequest {

        public NarratorRequest(VerificationRequestListener listener) {
            super(listener);
        }

        public void Start(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            int[] iSystemReference = new int[1];
            int result = UserAccount.getInstance().startNarratorVerificationRequest(iSystemReference, phoneNumber);
            if (result == 0)
                requestReference = iSystemReference[0];
            else
                finish(false, false, ResultCode.rcSystemError);
        }

        @Override
        public void cancel() {
            if (requestReference != null)
                UserAccount.getInstance().cancelNarratorVerificationRequest(requestReference);
            finish(false, false);
        }

        @Override
        public Type getType() {
            return Type.PhoneCall;
        }
    }

    /**
     * Submits a code for a phone number; its result arrives through
     * userAccountValidateRequestResult.
     */
    private class ValidateRequest extends AppVerificationRequest {
        public ValidateRequest(VerificationRequestListener listener) {
            super(listener);
        }

        public void Start(String phoneNumber, String code) {
            this.phoneNumber = phoneNumber;
            int[] iSystemReference = new int[1];
            int result = UserAccount.getInstance().startValidateVerificationRequest(iSystemReference, phoneNumber, code);
            if (result == 0)
                requestReference = iSystemReference[0];
            else
                finish(false, false, ResultCode.rcSystemError);
        }

        @Override
        public void cancel() {
            if (requestReference != null)
                UserAccount.getInstance().cancelValidateVerificationRequest(requestReference);
            finish(false, false);
        }

        @Override
        public Type getType() {
            return Type.Validate;
        }
    }

    /**
     * Shared state of a verification request. finish sets success, the result code and finished,
     * and notifies the listener only when asked to. Start failures and cancels finish silently,
     * while server replies notify.
     */
    public abstract class AppVerificationRequest implements VerificationRequest {

        protected String phoneNumber;

        protected Integer requestReference = null;

        /**
         * Stays rcSuccess until finish sets it; a cancel sets rcUnknown.
         */
        protected ResultCode resultCode = ResultCode.rcSuccess;

        protected boolean success = false;

        protected boolean finished = false;

        protected VerificationRequestListener listener;

        public AppVerificationRequest(VerificationRequestListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean isFinished() {
            return finished;
        }

        @Override
        public boolean isSuccess() {
            return success;
        }

        @Override
        public ResultCode getResultCode() {
            return resultCode;
        }

        @Override
        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void onResult(boolean success, ResultCode resultCode) {
            finish(true, success, resultCode);
        }

        public Integer getReference() {
            return requestReference;
        }

        protected void finish(boolean updateListener, boolean success) {
            finish(updateListener, success, ResultCode.rcUnknown);
        }

        protected void finish(boolean updateListener, boolean success, ResultCode resultCode) {
            this.success = success;
            this.resultCode = resultCode;
            finished = true;

            if (updateListener && listener != null)
                listener.OnFinished(this);
        }

        public abstract void cancel();

    }

    /**
     * Current SMS or narrator request; replies are matched to it by reference and by type.
     */
    AppVerificationRequest lastVerificationRequest = null;

    /**
     * Current validation request, tracked separately so a validation can run while an SMS request
     * stays current.
     */
    ValidateRequest lastValidateRequest = null;

    /**
     * Turns a finished request into a broadcast. Validation requests and SMS or narrator requests
     * use different ids, and both kinds carry the phone number and result code.
     */
    VerificationRequestListener verificationRequestListenerBroadcaster = new VerificationRequestListener() {

        @Override
        public void OnFinished(VerificationRequest request) {
            String broadcastId = request instanceof ValidateRequest ? BROADCASTID_VALIDATION_REQUEST_UPDATE
                    : BROADCASTID_VERIFICATION_REQUEST_UPDATE;
            Intent iIntent = new Intent(broadcastId);

            iIntent.putExtra(VALUE_VERIFICATION_PHONENR, request.getPhoneNumber());
            iIntent.putExtra(VALUE_VERIFICATION_RESULT_CODE, request.getResultCode());
            mContext.sendBroadcast(iIntent);
        }
    };

    public void userAccountValidateRequestResult(int iSystemReference, boolean success, int resultCode) {

        // Replies for any other reference are dropped.
        if (lastValidateRequest != null && lastValidateRequest.getReference().intValue() == iSystemReference)
            lastValidateRequest.onResult(success, VerificationRequest.ResultCode.parse(resultCode));

    }

    public void userAccountSMSRequestResult(int iSystemReference, boolean success, int resultCode, String parseExpression) {

        // Accepts only when the current request is an SmsRequest with this reference, so the parse
        // expression reaches the SMS logic.
        if (lastVerificationRequest != null && lastVerificationRequest.getReference().intValue() == iSystemReference
                && lastVerificationRequest instanceof SmsRequest)
            ((SmsRequest) lastVerificationRequest).onResult(success, VerificationRequest.ResultCode.parse(resultCode),
                    parseExpression);
    }

    public void userAccountNarratorRequestResult(int iSystemReference, boolean success, int resultCode) {

        if (lastVerificationRequest != null && lastVerificationRequest.getReference().intValue() == iSystemReference
                && lastVerificationRequest instanceof NarratorRequest)
            lastVerificationRequest.onResult(success, VerificationRequest.ResultCode.parse(resultCode));
    }

    @Override
    public void onSmsReceived(String text) {
        // Forwards an incoming SMS under the lock to the current SMS request; it is ignored when
        // the current request is a narrator request or there is none.
        CLock.getInstance().myLock();
        try {
            if (lastVerificationRequest != null && lastVerificationRequest instanceof SmsRequest)
                ((SmsRequest) lastVerificationRequest).onSmsReceived(text);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public VerificationRequest GetLastValidationRequest() {
        return lastValidateRequest;
    }

    @Override
    public VerificationRequest GetLastVerificationRequest() {
        return lastVerificationRequest;
    }

    @Override
    public VerificationRequest StartNarratorRequest(String phoneNr) {
        return startNarratorRequest(phoneNr, verificationRequestListenerBroadcaster);
    }

    @Override
    public VerificationRequest StartSmsRequest(String phoneNr) {
        return startSmsRequest(phoneNr, verificationRequestListenerBroadcaster);
    }

    @Override
    public VerificationRequest StartValidateRequest(String phoneNr, String code) {
        return startValidateRequest(phoneNr, code, verificationRequestListenerBroadcaster);
    }

    private VerificationRequest startNarratorRequest(String phoneNr, VerificationRequestListener listener) {
        // Cancels both the current verification and the current validation request first, so only
        // the new request remains current.
        cancelLastRequests();
        NarratorRequest rqst = new NarratorRequest(listener);
        rqst.Start(phoneNr);
        lastVerificationRequest = rqst;
        return rqst;

    }

    private VerificationRequest startSmsRequest(String phoneNr, VerificationRequestListener listener) {
        cancelLastRequests();
        SmsRequest rqst = new SmsRequest(listener);
        rqst.Start(phoneNr);
        lastVerificationRequest = rqst;
        return rqst;
    }

    private void cancelLastRequests() {
        cancelLastVerificationRequest();
        cancelLastValidateRequest();
    }

    /**
     * Unfinished requests are cancelled on the account side; finished ones are only dropped.
     */
    private void cancelLastVerificationRequest() {
        if (lastVerificationRequest != null) {
            if (!lastVerificationRequest.isFinished())
                lastVerificationRequest.cancel();
            lastVerificationRequest = null;
        }
    }

    private void cancelLastValidateRequest() {
        if (lastValidateRequest != null) {
            if (!lastValidateRequest.isFinished())
                lastValidateRequest.cancel();
            lastValidateRequest = null;
        }
    }

    private VerificationRequest startValidateRequest(String phoneNr, String code, VerificationRequestListener listener) {
        // Cancels only the previous validation. A running SMS or narrator request stays current,
        // which lets parseSmsText start a validation without losing its SMS request.
        cancelLastValidateRequest();
        ValidateRequest rqst = new ValidateRequest(listener);
        rqst.Start(phoneNr, code);
        lastValidateRequest = rqst;
        return rqst;
    }

    @Override
    public void IUserAccountSmsVerificationRequestSuccess(int iSystemReference, String parseExpression) {
        // Success passes the id of rcSuccess, so parse maps it back to the same code for the
        // listener.
        userAccountSMSRequestResult(iSystemReference, true, VerificationRequest.ResultCode.rcSuccess.getId(),
                parseExpression);
    }

    @Override
    public void IUserAccountSmsVerificationRequestFailed(int iSystemReference, int resultCode) {
        userAccountSMSRequestResult(iSystemReference, false, resultCode, null);
    }

    @Override
    public void IUserAccountNarratorVerificationRequestSuccess(int iSystemReference) {
        userAccountNarratorRequestResult(iSystemReference, true, VerificationRequest.ResultCode.rcSuccess.getId());
    }

    @Override
    public void IUserAccountNarratorVerificationRequestFailed(int iSystemReference, int resultCode) {
        userAccountNarratorRequestResult(iSystemReference, false, resultCode);
    }

    @Override
    public void IUserAccountVerificationValidationRequestSuccess(int iSystemReference) {
        userAccountValidateRequestResult(iSystemReference, true, VerificationRequest.ResultCode.rcSuccess.getId());
    }

    @Override
    public void IUserAccountVerificationValidationRequestFailed(int iSystemReference, int resultCode) {
        userAccountValidateRequestResult(iSystemReference, false, resultCode);
    }

    /**
     * Decides which actions the user may take from the current account state plus login and logout
     * intent, and builds localized explanations for refusals. Each Permission either has no
     * Denial, which means allowed, or carries a fixed Denial built once from resources in the
     * constructor.
     */
    private class AppUserStateMachine {
        /**
         * A null Denial means allowed, so Allowed is the only permission that passes.
         */
        private class Permission {

            public Permission(Denial denial) {
                this.Denial = denial;
            }

            public Permission() {
                Denial = null;
            }

            public Permission(String appAction, String reason, String suggestion) {
                Denial = new Denial(appAction, reason, suggestion);
            }

            public boolean IsAllowed() {
                return Denial == null;
            }

            Denial Denial;
        }

        public AppUserStateMachine(Context context) {
            this.mContext = context;

            Allowed = new Permission();

            Undefined = new Permission(
                    null, // Action
                    mContext.getResources().getString(R.string.AppUserControl_PermissionUndefinedReason), // WhyNot
                    mContext.getResources().getString(R.string.AppUserControl_PermissionUndefinedSuggestion) // PleaseWhat
                    );

            ShouldProvideCredentials = new Permission(
                    null, // Action
                    mContext.getResources().getString(R.string.AppUserControl_PermissionShouldProvideCredentialsReason), // WhyNot
                    mContext.getResources().getString(R.string.AppUserControl_PermissionShouldProvideCredentialsSuggestion) // PleaseWhat
                    );

            ShouldLogin = new Permission(
                    null, // Action
                    mContext.getResources().getString(R.string.AppUserControl_PermissionShouldLoginReason), // WhyNot
                    mContext.getResources().getString(R.string.AppUserControl_PermissionShouldLoginSuggestion) // PleaseWhat
                    );

            ShouldLogout = new Permission(
                    null, // Action
                    mContext.getResources().getString(R.string.AppUserControl_PermissionShouldLogoutReason), // WhyNot
                    mContext.getResources().getString(R.string.AppUserControl_PermissionShouldLogoutSuggestion) // PleaseWhat
                    );

            NotYetLoggedout = new Permission(
                    mContext.getResources().getString(R.string.AppUserControl_PermissionNotYetLoggedoutAction), // Action
                    mContext.getResources().getString(R.string.AppUserControl_PermissionNotYetLoggedoutReason), // WhyNot
                    mContext.getResources().getString(R.string.AppUserControl_PermissionNotYetLoggedoutSuggestion) // PleaseWhat
                    );

            TemporarlyNotAuthorised = new Permission(
                    mContext.getResources().getString(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedAction), // Action
                    mContext.getResources().getString(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedReason), // WhyNot
                    mContext.getResources().getString(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedSuggestion) // PleaseWhat
                    );

            NoInternet = new Permission(
                    null, // Action
                    mContext.getResources().getString(R.string.AppUserControl_PermissionNoInternetReason), // WhyNot
                    mContext.getResources().getString(R.string.AppUserControl_PermissionNoInternetSuggestion) // PleaseWhat
                    );

            NoPhoneCountry = new Permission(
                    null, // Action
                    mContext.getResources().getString(R.string.AppUserControl_PermissionNoPhoneCountryReason), // WhyNot
                    null // PleaseWhat
                    );

            NoMobileNetwork = new Permission(
                    null, // Action
                    mContext.getResources().getString(R.string.AppUserControl_PermissionNoMobileNetworkReason), // WhyNot
                    null // PleaseWhat
                    );

            Roaming = new Permission(
                    null, // Action
                    mContext.getResources().getString(R.string.AppUserControl_PermissionRoamingReason), // WhyNot
                    null // PleaseWhat
                    );

            NotAllowed = new Permission(
                    null, // Action
                    mContext.getResources().getString(R.string.AppUserControl_PermissionNotAllowedReason), // WhyNot
                    null // PleaseWhat
                    );

            NoCallerId = new Permission(
                    null, // Action
                    mContext.getResources().getString(R.string.AppUserControl_PermissionNoCallerIdReason), // WhyNot
                    mContext.getResources().getString(R.string.AppUserControl_PermissionNoCallerIdSuggestion) // PleaseWhat
                    );

            NoValidOperator = new Permission(
                    null, // Action
                    mContext.getResources().getString(R.string.AppUserControl_PermissionNoMobileNetworkReason), // WhyNot
                    null // PleaseWhat
                    );

            // EPermission strings
            DescriptionBuyCredit = mContext.getResources().getString(R.string.AppUserControl_DescriptionBuyCredit);
            DescriptionCallBack = mContext.getResources().getString(R.string.AppUserControl_DescriptionCallBack);
            DescriptionCallVoip = mContext.getResources().getString(R.string.AppUserControl_DescriptionCallVoip);
            DescriptionCreateUser = mContext.getResources().getString(R.string.AppUserControl_DescriptionCreateUser);
            DescriptionForgotPassword = mContext.getResources().getString(R.string.AppUserControl_DescriptionForgotPassword);
            DescriptionLocalAccess = mContext.getResources().getString(R.string.AppUserControl_DescriptionLocalAccess);
            DescriptionLogIn = mContext.getResources().getString(R.string.AppUserControl_DescriptionLogIn);
            DescriptionLogOut = mContext.getResources().getString(R.string.AppUserControl_DescriptionLogOut);
            DescriptionManangeCallerId = mContext.getResources().getString(R.string.AppUserControl_DescriptionManangeCallerId);
            DescriptionSendMessage = mContext.getResources().getString(R.string.AppUserControl_DescriptionSendMessage);
            DescriptionViewVOIPContacts = mContext.getResources().getString(R.string.AppUserControl_DescriptionViewVOIPContacts);
            DescriptionInvitation = mContext.getResources().getString(R.string.AppUserControl_DescriptionInvitation);

        }

        /**
         * While mWantsLogout is set, session actions are refused with ShouldLogin even though the
         * user is still logged on, so actions stop as soon as logout is requested.
         */
        private boolean mWantsLogout = false;
        private boolean mWantsLogin = false;

        /**
         * LoggedOn records the current account as validated, and LoggedOnFailed forgets it.
         * Connecting with stored credentials counts as wanting to log in; other states leave the
         * flags as they are.
         */
        public void onUserStateChanged(IUserAccount.UserState userState) {
            if (userState == IUserAccount.UserState.LoggedOn) {
                mWantsLogout = false;
                mValidatedAccount = GetCurrentAccountInfo();
            } else if (userState == IUserAccount.UserState.LoggedOnFailed) {
                mWantsLogin = false;
                mValidatedAccount = null;
            } else if (userState == IUserAccount.UserState.Connecting && hasCredentials()) {
                mWantsLogout = false;
                mWantsLogin = true;
            }
        }

        public void onLogOutRequested() {
            mWantsLogout = true;
            mWantsLogin = false;
        }

        public void onLogInRequested() {
            mWantsLogout = false;
            mWantsLogin = true;
        }

        /**
         * Returns the localized action description for the denial dialog; ids that are not listed
         * fall back to the enum name.
         */
        public String getDescription(EPermission permissionId) {
            String s;
            switch (permissionId) {
            case BuyCredit:
                s = DescriptionBuyCredit;
                break;

            case CallBack:
                s = DescriptionCallBack;
                break;

            case CallVoip:
                s = DescriptionCallVoip;
                break;

            case CreateUser:
                s = DescriptionCreateUser;
                break;

            case ForgotPassword:
                s = DescriptionForgotPassword;
                break;

            case LocalAccess:
                s = DescriptionLocalAccess;
                break;

            case LogIn:
                s = DescriptionLogIn;
                break;

            case LogOut:
                s = DescriptionLogOut;
                break;

            case ManageCallerId:
                s = DescriptionManangeCallerId;
                break;

            case SendMessage:
                s = DescriptionSendMessage;
                break;

            case ViewVOIPContacts:
                s = DescriptionViewVOIPContacts;
                break;

            case SendInvitations:
                s = DescriptionInvitation;
                break;

            default:
                s = permissionId.toString();
                break;
            }

            return s;
        }

        /**
         * True only when an account exists with a non-empty user name and password.
         */
        private boolean hasCredentials() {
            boolean result;
            IUserAccount.UserAccountInfo uai = GetCurrentAccountInfo();

            result = uai != null
                    && (uai.sUserName != null && !uai.sUserName.contentEquals("") && (uai.sPassword != null && !uai.sPassword
                            .contentEquals("")));

            return result;
        }

        /**
         * True when the stored user name matches the one that last logged on, ignoring case, and a
         * password is stored.
         */
        private boolean hasVerifiedCredentials() {
            boolean result = false;

            if (hasCredentials()) {
                IUserAccount.UserAccountInfo uai = GetCurrentAccountInfo();

                if (mValidatedAccount != null
                        && mValidatedAccount.sUserName != null
                        && uai != null
                        && (uai.sUserName != null && uai.sUserName.compareToIgnoreCase(mValidatedAccount.sUserName) == 0 && (uai.sPassword != null && uai.sPassword
                                .compareTo("") != 0)))
                    result = true;

            }

            return result;
        }

        private boolean hasCallBackNumbers() {
            boolean result = false;

            ArrayList<String> phoneNumbers = GetCallBackPhoneNumbers();
            result = phoneNumbers != null && phoneNumbers.size() > 0;

            return result;
        }

        private boolean hasLocalAccessNubers() {
            boolean result = false;

            ArrayList<String> phoneNumbers = GetLocalAccessPhoneNumbers();
            result = phoneNumbers != null && phoneNumbers.size() > 0;

            return result;
        }

        /**
         * Needs an authorised session and a non-empty caller id; invitations use this check.
         */
        private Permission getAuthorizedCallerIdentifiedPermission() {
            Permission permission;

            permission = getAuthorizedSessionPermission();
            if (permission.IsAllowed()) {
                String callerId = GetCallerId();
                if (callerId == null || callerId.length() == 0)
                    permission = NoCallerId;
                else
                    permission = Allowed;
            }

            return permission;
        }

        /**
         * Checks the session first, then whether the call control allows VoIP calls.
         */
        private Permission getVoipCallAllowedPermission() {
            Permission permission;

            permission = getAuthorizedSessionPermission();
            if (permission.IsAllowed() && !CallControl.getInstance().IsVoipCallAllowed())
                permission = NotAllowed;

            return permission;
        }

        /**
         * Checks only whether SMS is available; getSmsPermission adds the session check.
         */
        private Permission getSmsAllowedPermission() {
            return Sms.getInstance().IsSmsAllowed() ? Allowed : NotAllowed;
        }

        /**
         * Checks in order: the session, local-access availability, a known mobile country code (-1
         * gives NoPhoneCountry), then roaming status. For example, a logged-on user who is roaming
         * gets Roaming.
         */
        private Permission getAuthorizedLocalAccessPermission() {
            Permission permission;

            permission = getAuthorizedSessionPermission();
            if (permission.IsAllowed()) {
                if (!LocalAccess.getInstance().IsLocalAccessAllowed())
                    permission = NotAllowed;
                else if (mPhoneDataControl.getMobileCountryCode() == -1)
                    permission = NoPhoneCountry;
                else
                    switch (mPhoneDataControl.IsRoaming()) {

                    case roaming:
                        permission = Roaming;
                        break;

                    case no_mobile_network:
                        permission = NoMobileNetwork;
                        break;

                    case no_valid_Operator:
                        permission = NoValidOperator;
                        break;

                    default:
                        permission = Allowed;
                        break;
                    }
            }
            return permission;
        }

        private Permission getAuthorizedCallBackNumbersPermission() {
            Permission permission;

            permission = getAuthorizedSessionPermission();
            if (permission.IsAllowed()) {
                if (!Phone2PhoneControl.getInstance().IsPhone2PhoneAllowed())
                    permission = NotAllowed;
                else
                    permission = Allowed;
            }
            return permission;
        }

        private Permission getAuthorizedSessionPermission() {
            // Only a logged on session is authorised; the other non final states are temporarily not authorised
            Permission permission;
            // Logout intent overrides the state, so a logged-on user who asked to log out gets
            // ShouldLogin.
            if (mWantsLogout)
                permission = ShouldLogin;
            else
                switch (m_eCurrentUserState) {
                case LoggedOn:
                    permission = Allowed;
                    break;

                case LoggedOff:
                    permission = ShouldLogin;
                    break;

                case LoggedOnFailed:
                    permission = ShouldProvideCredentials;
                    break;

                case NoInternet:
                    permission = NoInternet;
                    break;

                default:
                    // Transitional states: with stored credentials the session is still being set
                    // up, otherwise the user must enter credentials.
                    permission = hasCredentials() ? TemporarlyNotAuthorised : ShouldProvideCredentials;
                    break;
                }
            return permission;
        }

        private Permission getLoggedOutPermission() {
            // Allowed only when logged off or after a failed log on; other non final states are still logging in or out
            Permission permission;

            // LoggedOn gives ShouldLogout, and NoInternet gives its own denial.
            switch (m_eCurrentUserState) {
            case LoggedOn:
                permission = ShouldLogout;
                break;

            case LoggedOff:
            case LoggedOnFailed:
                permission = Allowed;
                break;

            case NoInternet:
                permission = NoInternet;
                break;

            default:
                permission = NotYetLoggedout;
                break;
            }
            return permission;
        }

        /**
         * SMS availability is checked first and the session only after that, so a missing SMS
         * feature is reported before any login problem.
         */
        private Permission getSmsPermission() {
            Permission permission = getSmsAllowedPermission();

            if (permission == Allowed)
                permission = getAuthorizedSessionPermission();

            return permission;
        }

        /**
         * Groups actions by rule: session-only actions, logged-out actions (create user, forgot
         * password, log in) and feature-specific checks. Anything else is Undefined.
         */
        public Permission getUserPermission(EPermission permissionId) {
            Permission permission;

            switch (permissionId) {
            case BuyCredit:
            case LogOut:
            case ManageCallerId:
            case ViewVOIPContacts:
                permission = getAuthorizedSessionPermission();
                break;

            case CallBack:
                permission = getAuthorizedCallBackNumbersPermission();
                break;

            case CallVoip:
                permission = getVoipCallAllowedPermission();
                break;

            case CreateUser:
            case ForgotPassword:
            case LogIn:
                permission = getLoggedOutPermission();
                break;

            case LocalAccess:
                permission = getAuthorizedLocalAccessPermission();
                break;

            case SendMessage:
                permission = getSmsPermission();
                break;

            case SendInvitations:
                permission = getAuthorizedCallerIdentifiedPermission();
                break;

            default:
                permission = Undefined;
                break;
            }

            return permission;
        }

        /**
         * With a Denial object, the reasons are copied into it for the caller to show; with null,
         * this method shows its own alert built from resource formats. A denied action returns
         * false either way. The action sentence appears only for denials that carry one, namely
         * NotYetLoggedout and TemporarlyNotAuthorised.
         */
        public boolean isUserPermittedTo(EPermission permissionId, Denial denial) {
            boolean result;

            Permission permission = getUserPermission(permissionId);
            if (permission.IsAllowed())
                result = true;
            else {
                if (denial != null) {
                    denial.YouCannotDoThatBecauseReason = permission.Denial.YouCannotDoThatBecauseReason;
                    denial.PleaseSuggestion = permission.Denial.PleaseSuggestion;
                    denial.WeAreTryingToAction = permission.Denial.WeAreTryingToAction;
                } else {
                    // No denial is provided, so provide an user-friendly dialog for this
                    String message;
                    if (permission.Denial.WeAreTryingToAction != null) {
                        message = String.format(
                                mContext.getResources().getString(R.string.AppUserControl_PermissionDialogMessageAction),
                                mContext.getResources().getString(R.string.hello),
                                permission.Denial.WeAreTryingToAction,
                                getDescription(permissionId),
                                permission.Denial.YouCannotDoThatBecauseReason);
                    } else {
                        message = String.format(
                                mContext.getResources().getString(R.string.AppUserControl_PermissionDialogMessageReason),
                                getDescription(permissionId),
                                permission.Denial.YouCannotDoThatBecauseReason);
                    }

                    // The suggestion is appended only when the denial has one; NoPhoneCountry, for
                    // example, has none.
                    if (permission.Denial.PleaseSuggestion != null)
                        message += String.format(
                                mContext.getResources().getString(R.string.AppUserControl_PermissionDialogMessageSuggestion),
                                permission.Denial.PleaseSuggestion);
                    ShowAlertDialog(
                            mContext.getResources().getString(R.string.AppUserControl_PermissionDialogTitle),
                            message,
                            new Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextOk), null),
                            null);
                }
                result = false;
            }

            return result;
        }

        /**
         * Account recorded at the last LoggedOn; hasVerifiedCredentials compares the stored
         * account against it.
         */
        private IUserAccount.UserAccountInfo mValidatedAccount = null;

        private final Permission Allowed;

        private final Permission Undefined;

        private final Permission ShouldProvideCredentials;

        private final Permission ShouldLogin;

        private final Permission ShouldLogout;

        private final Permission NotYetLoggedout;

        private final Permission TemporarlyNotAuthorised;

        private final Permission NoInternet;

        private final Permission NoPhoneCountry;

        private final Permission NoMobileNetwork;

        private final Permission Roaming;

        private final Permission NotAllowed;

        private final Permission NoCallerId;

        private final Permission NoValidOperator;

        private Context mContext;

        private final String DescriptionBuyCredit;

        private final String DescriptionCallBack;

        private final String DescriptionCallVoip;

        private final String DescriptionCreateUser;

        private final String DescriptionForgotPassword;

        private final String DescriptionLocalAccess;

        private final String DescriptionLogIn;

        private final String DescriptionLogOut;

        private final String DescriptionManangeCallerId;

        private final String DescriptionSendMessage;

        private final String DescriptionViewVOIPContacts;

        private final String DescriptionInvitation;

    }

    /**
     * Created in the constructor before the other helpers.
     */
    private final AppUserStateMachine appUserStateMachine;

    /**
     * This control and the six that follow are set by SetDependencies and are unset before it
     * runs.
     */
    private CommunicationControl mCommunicationControl;

    private TabControl mTabControl;

    private ConfigurationControl mConfigurationControl;

    private ConnectivityControl mConnectivityControl;

    private PushControl mPushControl;

    private ContactsControl mContactsControl;

    private PhoneDataControl mPhoneDataControl;

    /**
     * Created in the constructor with this object as its owner.
     */
    private AppBillingControl mAppBillingControl;

    private SipLoginStateMachine mSipLoginStateMachine;

    @Override
    public boolean authorisedAction(EPermission permissionId, Runnable action) {
        boolean result;

        if (IsUserPermittedTo(permissionId)) {
            action.run();
            result = true;
        } else
            result = false;

        return result;
    }

    @Override
    public boolean IsUserPermittedTo(EPermission permissionId) {
        return appUserStateMachine.isUserPermittedTo(permissionId, null);
    }

    @Override
    public boolean IsUserPermittedTo(EPermission permissionId, Denial denial) {
        return appUserStateMachine.isUserPermittedTo(permissionId, denial);
    }

    @Override
    public IConfigurationStorage.ApplicationType GetApplicationType() {
        return this.mApplicationType;
    }

    public String getLabelName() {
        return UserAccount.getInstance().GetLabelName();
    }
}
