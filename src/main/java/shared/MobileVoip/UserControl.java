package shared.MobileVoip;

import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.UserAlert.IUserAlert;

import android.content.DialogInterface;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.security.InvalidParameterException;
import java.util.ArrayList;

/**
 * Implementers must provide the members of IUserAccount and IUserAlert as well as everything
 * declared here. The nested enums and classes are reached through this interface name.
 */
public interface UserControl extends IUserAccount, IUserAlert
{
    //  Alert Dialog Constants
    final public static String BROADCASTID_ALERTDIALOG = "finarea.MobileApplication.Value.ALERTDIALOG";
    final public static String VALUE_ALERTDIALOG_ID = "finarea.MobileApplication.Value.ALERTDIALOG_ID";

    //  List View Dialog Constants
    final public static String BROADCASTID_LISTVIEWDIALOG = "finarea.MobileApplication.Value.LISTVIEWDIALOG";

    final public static String BROADCASTID_POPUP_TOAST = "finarea.MobileApplication.Value.POPUP_TOAST";
    final public static String VALUE_POPUP_TOAST_TEXT = "finarea.MobileApplication.Value.POPUP_TOAST_TEXT";
    final public static String VALUE_POPUP_TOAST_DURATION = "finarea.MobileApplication.Value.POPUP_TOAST_DURATION";

    /**
     * This group and the user balance group use a different prefix from the groups further down.
     * Keep each string exactly as written, because the prefix is part of the match.
     */
    final public static String BROADCASTID_REGISTRATION_STATE = "finarea.Scydo.BroadCastId.REGISTRATION";
    final public static String VALUE_REGISTRATION_STATE = "finarea.Scydo.Value.REGISTRATION_STATE";
    final public static String VALUE_REGISTRATION_ERROR = "finarea.Scydo.Value.REGISTRATION_ERROR";
    final public static String VALUE_REGISTRATION_RESULT = "finarea.Scydo.Value.REGISTRATION_RESULT";

    final public static String BROADCASTID_VERIFICATION_STATE = "finarea.Scydo.BroadCastId.VERIFICATION";
    final public static String VALUE_VERIFICATION_STATE = "finarea.Scydo.Value.VERIFICATION_STATE";
    final public static String VALUE_VERIFICATION_RESULT = "finarea.Scydo.Value.VERIFICATION_RESULT";

    final public static String BROADCASTID_USERBALANCE_INFORMATION = "finarea.Scydo.BroadCastId.USERBALANCE_INFORMATION";
    final public static String VALUE_USERBALANCE_INFORMATION = "finarea.Scydo.Value.USERBALANCE_INFORMATION";
    
    final public static String BROADCASTID_VALIDATION_REQUEST_UPDATE = "net.lantetia.dialer.BroadCastId.VALIDATION_REQUEST_UPDATE";
    final public static String VALUE_VALIDATION_TYPE = "net.lantetia.dialer.Value.VALIDATION_TYPE";
    final public static String VALUE_VERIFICATION_RESULT_CODE = "net.lantetia.dialer.Value.VERIFICATION_RESULT_CODE";
    
    final public static String BROADCASTID_VERIFICATION_REQUEST_UPDATE = "net.lantetia.dialer.BroadCastId.VERIFICATION_REQUEST_UPDATE";
    final public static String VALUE_VERIFICATION_PHONENR = "net.lantetia.dialer.Value.VERIFICATION_PHONENR";
    
    final public static String BROADCASTID_PROVIDER_LIST_STATE = "net.lantetia.dialer.BroadCastId.PROVIDER_LIST_STATE";
    final public static String VALUE_PROVIDER_LIST_STATE = "net.lantetia.dialer.Value.PROVIDER_LIST_STATE";
    
    final public static String BROADCASTID_CREATION_STATE = "net.lantetia.dialer.BroadCastId.CREATION";
    final public static String VALUE_CREATION_FROM_STATE = "net.lantetia.dialer.Value.CREATION_FROM_STATE";
    final public static String VALUE_CREATION_TO_STATE = "net.lantetia.dialer.Value.CREATION_TO_STATE";
    /**
     * The key string repeats the word VALUE inside its path. It must be copied as is, not
     * normalised to match the other keys.
     */
    final public static String VALUE_NEW_VALIDATE_CODE_REQUEST_RESULT = "net.lantetia.dialer.Value.VALUE_NEW_VALIDATE_CODE_REQUEST_RESULT";
    
    final public static String BROADCASTID_CURRENT_USER_STATE = "net.lantetia.dialer.BroadCastId.CURRENT_USER_STATE";
    final public static String VALUE_CURRENT_USER_STATE = "net.lantetia.dialer.Value.CURRENT_USER_STATE";
    
    final public static String BROADCASTID_SIP_PROVIDERS_UPDATE = "net.lantetia.dialer.BroadCastId.SIP_PROVIDERS_UPDATE";
    
    final public static String BROADCASTID_PHONE_VERIFICATION_ERROR = "net.lantetia.dialer.BroadCastId.PHONE_VERIFICATION_ERROR";
    final public static String VALUE_PHONE_VERIFICATION_ERROR = "net.lantetia.dialer.Value.PHONE_VERIFICATION_ERROR";
    final public static String VALUE_PHONE_VERIFICATION_ERROR_DESCRIPTION = "net.lantetia.dialer.Value.PHONE_VERIFICATION_ERROR_DESCRIPTION";
    
    final public static String BROADCASTID_PHONE_VERIFICATION_CODE_RESULT = "net.lantetia.dialer.BroadCastId.PHONE_VERIFICATION_CODE_RESULT";
    final public static String VALUE_PHONE_VERIFICATION_RESULT = "net.lantetia.dialer.Value.PHONE_VERIFICATION_RESULT";
    
    final public static String BROADCASTID_PHONE_VERIFICATION_UPDATE = "net.lantetia.dialer.BroadCastId.PHONE_VERIFICATION_UPDATE";
    final public static String VALUE_PHONE_VERIFICATION_PHONETYPE = "net.lantetia.dialer.Value.PHONE_VERIFICATION_PHONETYPE";
    final public static String VALUE_PHONE_VERIFICATION_PHONENR = "net.lantetia.dialer.Value.PHONE_VERIFICATION_PHONENR";
    final public static String VALUE_PHONE_VERIFICATION_TYPE = "net.lantetia.dialer.Value.PHONE_VERIFICATION_TYPE";
    
    final public static String BROADCASTID_PHONE_VERIFICATION_CODE = "net.lantetia.dialer.BroadCastId.PHONE_VERIFICATION_CODE";
    
    /**
     * Only LogIn and LogOut carry descriptions. The other permissions are identified by name
     * alone.
     */
    enum EPermission
    {
        LogIn,				    // sign in to the app
        LogOut,				    // sign out of whole app
        ManageCallerId,
        BuyCredit,
        ForgotPassword,
        CreateUser,
        SendMessage,
        CallVoip,
        CallBack,
        LocalAccess,
        ViewVOIPContacts,
        SendInvitations
    }

    public int CheckVerificationCode(java.lang.String verificationCode);

    public int RequestNewVerificationCode();

    public IConfigurationStorage.ApplicationType GetApplicationType();

    public void ShowAlertDialog(String title, String Message, Alert.Button PositiveButton, Alert.Button NegativeButton);

    public void SetCurrentAccountInfo(UserAccountInfo accountInfo);

    public IUserAccount.UserState GetCurrentUserState();

    public void SIPUserLogin(String AccountUserName, String AccountPassword,
            String SIPServerName,
            String sipProxyAddress,
            String providerNumber,
            int sipProxyPort);

    public void SignOut();

    /// Logoff just unregisters currently set SIP phone
    public void SipUserLogoff();

    /// Returns null in case no displayable alert available
    public Alert GetAlert(int ID);

    public void RequestExit();

    public void PopupToast(String Text, int Duration);

    public void OpenWebsite();

    public Banner getCurrentBanner();

    public ECreationState GetCreationState();

    public RegistrationResult GetRegistrationState();

    public VerificationRequest StartValidateRequest(String phonenr, String smsCode);

    public VerificationRequest StartSmsRequest(String phonenr);

    public VerificationRequest StartNarratorRequest(String phonenr);

    public void StartBuyCredit();

    public UserBalance GetUserBalance();
    
    public int StartSignIn(String mobilenr);
    
    public int SetPhoneNumbers(UserAccount.PhoneInfo[] phoneInfo);
    
    public String GetCallerId();
    
    public int SetCallerId(String callerId, boolean stopVerification);
    
    public boolean SetChangedUserAccount(java.lang.String name, java.lang.String password, java.lang.String email, java.lang.String phone, int countryid, java.lang.String language, int languageid);

    public VerificationRequest GetLastValidationRequest();
    
    public VerificationRequest GetLastVerificationRequest();
    
    public String [] GetSIPProviders();
    
    public UserAccount.PhoneNumberInfo GetPhoneNumberInfo();
    
    public IUserAccount.UserAccountInfo GetCurrentAccountInfo();
    
    public String GetCurrencySymbol();
    
    public ArrayList<String> GetCallBackPhoneNumbers();
    
    public ArrayList<String> GetLocalAccessPhoneNumbers();
    
    public boolean IsUserPermittedTo(EPermission Permission);
    
    /**
     * The Denial argument is a separate overload from the single-argument check.
     */
    public boolean IsUserPermittedTo(EPermission Permission, Denial denial);
    
    public boolean authorisedAction(EPermission Permission, Runnable action);
    
    public UserInterfaceState getUIState();
    
    public boolean UserShouldProvideCredentials();
    
    public void SubmitFeedback(String Feedback, UserAccount.EIssueType IssueType, String ReplyEmailAddress);
    
    public SubmitFeedbackRequest GetFeedback();
    
    public BuyCreditRequest GetBuyCredit();
    
    public void onSmsReceived(String Message);
    
    public boolean ShowBuyCreditDialog();
    
    public void ValidationCancelled();
    
    public String getAdMobPublisherId();
    
    public boolean SendInvitationEMail(String EmailAddress);
    
    public boolean SendInvitationSMS(String NrToSendInvitation);
    
    // @brief The user balance information and click handler
    public static class UserBalance
    {
        public interface OnClickHandler
        {
            // @brief Called when the user balance is clicked on.
            public boolean onClicked();
        }
        
        /**
         * The constructor sets only the handler. BalanceTooLow starts false and
         * FormatedUserBalance starts null until a caller fills them in.
         */
        public boolean BalanceTooLow;
        public String FormatedUserBalance;
        public OnClickHandler OnClickHandler;

        /**
         * The handler is stored without a null check, so OnClickHandler can be null.
         */
        public UserBalance(OnClickHandler handler) 
        {
            OnClickHandler = handler;
        }
    }
    
    // @brief The value to retrieve the user name of the current account information from the broadcasting intent
    final public static String VALUE_CURRENT_ACCOUNT_INFO_USERNAME = "net.lantetia.dialer.Value.CURRENT_ACCOUNT_INFO_USERNAME";
    
    final public static String VALUE_CURRENT_ACCOUNT_INFO_PASSWORD = "net.lantetia.dialer.Value.CURRENT_ACCOUNT_INFO_PASSWORD";
    
    // @brief The broadcast id for updating of current account information
    final public static String BROADCASTID_CURRENT_ACCOUNT_INFO = "net.lantetia.dialer.BroadCastId.CURRENT_ACCOUNT_INFO";

    // @brief The broadcast id for updating of the buy credit request
    final public static String BROADCASTID_BUY_CREDIT_UPDATE = "net.lantetia.dialer.BroadCastId.BUY_CREDIT_UPDATE";
    
    // @brief The broadcast id for signaling that the banner setting has changed and needs updating.
    final public static String BROADCASTID_BANNER_CONTROL_UPDATE = "net.lantetia.dialer.BANNER_CONTROL_UPDATE";
    
    final public static String BROADCASTID_SUBMIT_FEEDBACK_UPDATE = "net.lantetia.dialer.BroadCastId.SUBMIT_FEEDBACK_UPDATE";

    // @brief Describes the banner to show and its content
    interface Banner
    {
        // @brief Value indicates what kind of data it has
        public enum Type 
        {
            // @brief Current third party banner data add source
            ThirdParty,
            // @brief Banner content shown in a web client
            WebClient,
            // @brief Set there is no banner at all
            None
        }
        
        /// @brief Indicates whether the current banner must be visible. It can be set invisible on .e.g some screens.
        boolean isVisible();        

        /// @brief Indicates what the content of the banner is
        Type getType();
        
        /// @brief If requested data is available from current data, make it available
        String getThirdPartyExtraValue(String name);
        
        interface WebClientData
        {
            /// @brief The base URL of the web client content
            public String getBaseUrl();
            
            /// @brief The web content to use
            public String getWebContent();
        }
        
        /// @brief The web client content of the banner
        WebClientData getWebClientData();
    }
    
    /**
     * getId and parse must stay in step. A new constant needs both an id here and a case in parse,
     * or parse throws for its own id.
     */
    enum EProviderListState 
    {
        Idle (0),
        Receiving (1),
        Received (2);
        private final int value;
        EProviderListState (int value) {
            this.value = value;
        }
        public int getId() {
            return value;
        }
        /**
         * Any id other than 0, 1 or 2 throws InvalidParameterException. ECreationState does the
         * same, but PhoneVerificationState and the VerificationRequest parsers return null, so
         * callers need different handling for each.
         */
        public static EProviderListState parse(int id) {
            EProviderListState result = null;
            switch(id){
                case 0:
                    result = Idle;
                    break;
                case 1:
                    result = Receiving;
                    break;
                case 2:
                    result = Received;
                    break;
                default:
                    throw new InvalidParameterException();
            }
            return result;
        }
    };
    
    /**
     * Wait_Request_New_Validate_Code_Result is id 3, between Asking_Validate_Code and Validating.
     * Renumbering changes what parse returns for ids sent elsewhere as ints.
     */
    enum ECreationState 
    {
        Idle (0),
        Creating (1),
        Asking_Validate_Code (2),
        Wait_Request_New_Validate_Code_Result (3),
        Validating (4),
        Created (5);
        private final int value;
        ECreationState (int value) {
            this.value = value;
        }
        public int getId() {
            return value;
        }
        /**
         * Ids 0 to 5 map to the constants in declaration order. Anything else throws
         * InvalidParameterException, so there is no null result to check for.
         */
        public static ECreationState parse(int id) {
            switch(id){
                case 0:
                   return ECreationState.Idle;
                case 1:
                    return ECreationState.Creating;
                case 2:
                    return ECreationState.Asking_Validate_Code;
                case 3:
                    return ECreationState.Wait_Request_New_Validate_Code_Result;
                case 4:
                    return ECreationState.Validating;
                case 5:
                    return ECreationState.Created;
                default:
                    throw new InvalidParameterException();
            }
        }
    };

    interface PhoneVerification
    {
        UserAccount.PhoneInfo GetPhoneInfo();

        String GetProvidedCode();

        PhoneVerificationState GetState();

        int GetTotalInvalidCodesProvided();

        int GetVerificationType();
    }

    /**
     * The hex ids equal 0 to 4 and match the declaration order.
     */
    enum PhoneVerificationState
    {
        Unspecified(0x0000),
        VerificationRequested(0x0001),
        PromptingForCode(0x0002),
        VerifyingCode(0x0003),
        Finished(0x0004);
        private final int id;
        PhoneVerificationState (int id)
        {
            this.id = id;
        }
        public int getId() 
        {
            return this.id;
        }
        /**
         * An id outside 0x0000 to 0x0004 returns null instead of throwing, so the result of this
         * parse can be null.
         */
        public static PhoneVerificationState parse(int id)
        {
            PhoneVerificationState result = null;
            switch(id)
            {
                case 0x0000:
                    result = PhoneVerificationState.Unspecified;
                    break;
                case 0x0001:
                    result = PhoneVerificationState.VerificationRequested;
                    break;
                case 0x0002:
                    result = PhoneVerificationState.PromptingForCode;
                    break;
                case 0x0003:
                    result = PhoneVerificationState.VerifyingCode;
                    break;
                case 0x0004:
                    result = PhoneVerificationState.Finished;
                    break;
            }
            return result;
        }
    };

    class Alert
    {
        /**
         * Title and Listener have package access only. Code outside shared.MobileVoip can build a
         * Button but cannot read either value back.
         */
        public static class Button
        {
            String Title;
            DialogInterface.OnClickListener Listener;

            public Button(String Title, DialogInterface.OnClickListener Listener)
            {
                this.Title = Title;
                this.Listener = Listener;
            }
        }

        public String Title;
        public String Message;
        public Button PositiveButton;
        public Button NegativeButton;

        public Alert(String Title, String Message, Button PositiveButton, Button NegativeButton)
        {
            this.Title = Title;
            this.Message = Message;
            this.PositiveButton = PositiveButton;
            this.NegativeButton = NegativeButton;
        }
    }
    
    class Alert_ListView
    {        
        public String Title;
        /**
         * Adapter is a raw ArrayAdapter, so item types are not checked at compile time.
         */
        public ArrayAdapter Adapter;
        /**
         * Listner is package-private like the Button fields. The constructor stores its Listener
         * parameter here, so it is readable only inside this package.
         */
        AdapterView.OnItemClickListener Listner;

        public Alert_ListView(String Title, ArrayAdapter adapter, AdapterView.OnItemClickListener Listener)
        {
            this.Title = Title;
            this.Adapter = adapter;
            this.Listner = Listener;
        }
    }
    
    class PhoneNumber
    {
        public String Number;
        public String Type;
        public boolean Verified;
        
        /**
         * The constructor takes Type before Number, the reverse of the field order. Both are
         * Strings, so swapped arguments still compile. The Validated argument is stored in
         * Verified.
         */
        public PhoneNumber (String Type, String Number, boolean Validated)
        {
            this.Number = Number;
            this.Type = Type;
            this.Verified = Validated;
        }
    }

    public interface VerificationRequestListener 
    {
        public void OnFinished(VerificationRequest request);
    }

    public interface VerificationRequest
    {
        /**
         * The ids fall into decimal bands. 0x00 to 0x03 are general results. 0x64 to 0x6C (100 to
         * 108) are account and CLI checks. 0x3E8 to 0x3EC (1000 to 1004) are narrator call
         * results. 0x2710 to 0x2711 (10000 to 10001) are SMS results. 0x186A0 (100000) is an
         * invalid code. A new constant needs a matching case in parse.
         */
        public enum ResultCode 
        {
            // @brief Result unknown
            rcUnknown (0x00),
            // @brief Everything is OK
            rcSuccess (0x01),
            // @brief Something is wrong
            rcSystemError (0x02),
            // @brief The account is already verified
            rcAlreadyVerified (0x03),
            // @brief Account's CLI is in one of the blocked prefixes for the account group
            rcAccountCliInBlockedPrefixes (0x64),
            // @brief Account's CLI is in the bnr fraud block list
            rcAccountCliInBnrFraudBlock (0x65),
            // @brief Account's CLI is in one of the premium rate service prefixes
            rcAccountCliInBlockedPRSPrefixes (0x66),
            // @brief Account's CLI is not a valid phone number
            rcAccountCliInvalidNumber (0x67),
            // @brief Too many verifications requested for this CLI on that account
            rcAccountCliVelocityExceeded (0x68),
            // @brief Too many verifications requested for this client on that account
            rcAccountUsernameVelocityExceeded (0x69),
            // @brief This account has been locked (e.g. due to fraud detection)
            rcAccountLockVelocityExceeded (0x6A),
            // @brief Detected on hit list
            rcAccountFraudDetectionByHitList (0x6B),
            // @brief This number is in one or the GMS blocked prefixes
            rcAccountCliInGmsBlockedPrefixes (0x6C),
            // @brief Failed to start narrator voice call
            rcNarratorFailedToStartCall (0x3E8),
            // @brief Narrator voice call connected, but no code has been played
            rcNarratorConnectedNoCodePlayed (0x3EA),
            // @brief Narrator voice call was not answered
            rcNarratorNoAnswer (0x3EB),
            // @brief Narrator voice call destination was busy
            rcNarratorBusy (0x3EC),
            // @brief Not a mobile phone number for SMS verification
            rcSmsNotMobileNumber (0x2710),
            // @brief Failed to submit SMS for the given mobile phone number
            rcSmsFailed (0x2711),
            // @brief Submitted validation code is invalid
            rcValidateInvalidCode (0x186A0);
            private final int id;
            ResultCode(int id)
            {
                this.id = id;
            }
            public int getId()
            {
                return this.id;
            }
            /**
             * Any id without a case returns null rather than throwing. This includes the gap 0x3E9
             * (1001) inside the narrator band. Callers must check for null before using the
             * result.
             */
            public static ResultCode parse(int id)
            {
                ResultCode result = null;
                switch(id)
                {
                    case 0x00:
                        result = rcUnknown;
                        break;
                    case 0x01:
                        result = rcSuccess;
                        break;
                    case 0x02:
                        result = rcSystemError;
                        break;
                    case 0x03:
                        result = rcAlreadyVerified;
                        break;
                    case 0x64:
                        result = rcAccountCliInBlockedPrefixes;
                        break;
                    case 0x65:
                        result = rcAccountCliInBnrFraudBlock;
                        break;
                    case 0x66:
                        result = rcAccountCliInBlockedPRSPrefixes;
                        break;
                    case 0x67:
                        result = rcAccountCliInvalidNumber;
                        break;
                    case 0x68:
                        result = rcAccountCliVelocityExceeded;
                        break;
                    case 0x69:
                        result = rcAccountUsernameVelocityExceeded;
                        break;
                    case 0x6A:
                        result = rcAccountLockVelocityExceeded;
                        break;
                    case 0x6B:
                        result = rcAccountFraudDetectionByHitList;
                        break;
                    case 0x6C:
                        result = rcAccountCliInGmsBlockedPrefixes;
                        break;
                    case 0x3E8:
                        result = rcNarratorFailedToStartCall;
                        break;
                    case 0x3EA:
                        result = rcNarratorConnectedNoCodePlayed;
                        break;
                    case 0x3EB:
                        result = rcNarratorNoAnswer;
                        break;
                    case 0x3EC:
                        result = rcNarratorBusy;
                        break;
                    case 0x2710:
                        result = rcSmsNotMobileNumber;
                        break;
                    case 0x2711:
                        result = rcSmsFailed;
                        break;
                    case 0x186A0:
                        result = rcValidateInvalidCode;
                        break;
                }
                return result;
            }
        }

        /**
         * Text is 0x00, PhoneCall is 0x01 and Validate is 0x02. parse depends on these exact
         * values.
         */
        public enum Type
        {
            // @brief Request of sending an SMS
            Text(0x00),
            // @brief Request of an narrator call
            PhoneCall(0x01),
            // @brief Request for validation of a system user
            Validate(0x02);
            private final int id;
            Type(int id)
            {
                this.id = id;
            }
            public int getId()
            {
                return this.id;
            }
            /**
             * Only 0x00, 0x01 and 0x02 map to a Type. Any other id returns null.
             */
            public static Type parse(int id)
            {
                Type result = null;
                switch(id)
                {
                    case 0x00:
                        result = Type.Text;
                        break;
                    case 0x01:
                        result = Type.PhoneCall;
                        break;
                    case 0x02:
                        result = Type.Validate;
                        break;
                }
                return result;
            }
        }

        Type getType();

        String getPhoneNumber();

        boolean isFinished();

        boolean isSuccess();

        ResultCode getResultCode();
    }
    
    public static interface BuyCreditRequest
    {
        abstract boolean CanBuyInApp();
        abstract void Cancel();

        // @brief The products that can be purchased in app
        abstract InAppProduct[] AllowedProducts();
        
        /// @brief Selects one of the products returned by AllowedProducts()
        abstract void SelectProduct(int ProductIndex);
        
        /**
         * Idle is the initial state. Cancelled covers a cancel by the user, and PurchaseFailed and
         * Error are separate states.
         */
        enum State
        {
            // @brief Initial state
            Idle,
            // @brief Checking if there is a valid in app billing support to determine if credit can buy in app
            ResolvingBillingSupported,
            // @brief Retrieving the buy credits product list
            RequestingProductsList,
            // @brief Wait for the user to select a product
            SelectProduct,
            // @brief In app billing is not possible
            InAppBillingNotPossible,
            // @brief Checking whether the selected product is allowed
            CheckingProductAllowed,
            // @brief Requesting the purchase of the selected product
            RequestingPurchase,
            // @brief purchase was successful
            PurchaseOk,
            // @brief purchase was failed
            PurchaseFailed,
            // @brief Something went wrong with setting up the in app billing
            Error,
            // @brief Cancelled by the user
            Cancelled
        }
        abstract String GetReason();
        abstract State GetState();
        abstract boolean IsCancelled();
        abstract boolean IsBusy();
        abstract boolean IsFinished();
        abstract boolean ShouldSelectInAppProduct();
        abstract boolean ShouldOpenWebsite();
        abstract public void SetUserNotified();
        abstract public boolean WasUserNotified();
    }
    
    public static interface InAppProduct {
        public String GetId();
        public int GetAmountInCents();
    }
    
    public static interface UserInterfaceState
    {
        /**
         * NotifyingInFullApp is distinct from FullApp, so checks against FullApp alone do not
         * cover it.
         */
        enum UIState
        {
            LoginScreen,
            FullApp,
            /// During notifying of e.g. a problem during login
            NotifyingInFullApp
        }
        abstract public String getNotificationBar();
        abstract public String getBlockingNotification();
        abstract public boolean allowedToRedraw();
        
        /// @brief The current UI state
        abstract public UIState getUIState();
        
        abstract public String getProxy();
        abstract public String getProvider();
        abstract public int getPort();
        abstract public String getSipServer();
        abstract public String getUsername();
        abstract public String getPassword();
        
        /// @brief Whether the login button should be enabled.
        abstract public boolean isLoginButtonEnabled();
    }

    public static interface SubmitFeedbackRequest
    {
        /**
         * Idle, WaitResponse, Submitted and Error are the only states a feedback request reports.
         */
        enum State
        {
            Idle,
            WaitResponse,
            Submitted,
            Error
        }
        abstract public State GetState();
        abstract public void Cancel();
        abstract public void SetUserNotified();
        abstract public boolean WasUserNotified();
    }
    
    public static class Denial
    {
        /**
         * AppAction is the first argument but is stored in WeAreTryingToAction. The other two
         * arguments go to the fields of the same names.
         */
        public Denial(String AppAction, String YouCannotDoThatBecauseReason, String PleaseSuggestion) {
            this.YouCannotDoThatBecauseReason = YouCannotDoThatBecauseReason;
            this.PleaseSuggestion = PleaseSuggestion;
            this.WeAreTryingToAction = AppAction;
        };
        
        /**
         * All three text fields stay null with this constructor. Anything that reads a Denial must
         * cope with null text.
         */
        public Denial() {
            
        }
        
        public String YouCannotDoThatBecauseReason;
        public String PleaseSuggestion;
        public String WeAreTryingToAction;
    }
    
    /**
     * Comparable lets provider lists be sorted by description. toString returns sDescription,
     * which an ArrayAdapter shows for each item by default. A null sDescription would then show as
     * null.
     */
    public static class CProvider implements Comparable<CProvider>
    {
        public int iBrand;
        public int iProduct;
        public String sDescription;
        public int iWxxProduct;

        @Override
        public int compareTo(CProvider another)
        {
            // A null argument sorts this provider after it by returning 1. Otherwise providers are
            // ordered by sDescription ignoring case, so two descriptions that differ only in case
            // compare as 0. A null sDescription on either object throws NullPointerException from
            // compareToIgnoreCase.
            return another == null ? 1 : this.sDescription.compareToIgnoreCase(another.sDescription);
        }
        @Override
        public String toString() 
        {
            return this.sDescription;
        }
    }
}
