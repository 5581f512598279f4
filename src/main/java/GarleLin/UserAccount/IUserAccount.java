/*
 * Callbacks for the account side of the engine: logon and registration results, verification
 * flows, balance, banners, provider lists, location, in-app products, notifications and feedback.
 * The engine also asks the platform for its device id, push token, contact list and connection
 * type. Some questions are answered later, when the platform calls back into UserAccount. Each
 * enum converts the engine's integer ids through getId and parse, and parse throws
 * InvalidParameterException for an unknown id.
 */
package GarleLin.UserAccount;

import java.security.InvalidParameterException;

/**
 * Account events and questions from the engine (through CGarleLin).
 */
public interface IUserAccount
{
	public enum UserState
	{
		/**
		 * Each state pairs its id with the text that toUserFriendlyString returns; for example,
		 * parse(5).toUserFriendlyString() gives "Logon failed".
		 */
		LoggedOff(0, "Logged off"), LogonRequest(1, "Logon requested"), Connecting(2, "Connecting"),
		LoggingOn(3, "Logging on"), LoggedOn(4, "Logged on"), LoggedOnFailed(5, "Logon failed"),
		NoInternet(6, "No internet connection"), Disconnected(7, "Disconnected"),
		StartCalibrating(8, "Calibrating"), ReadyCalibrating(9, "Calibration ready");

		private final int id;
		private final String sText;
		UserState(int id, String sText) { this.id = id; this.sText = sText; }
		public int getId() { return id; }
		public String toUserFriendlyString() { return sText; }

		public static UserState parse(int id)
		{
			for(UserState e : values())
				if(e.id == id)
					return e;
			throw new InvalidParameterException();
		}
	}

	/** The transport the engine reached its server with. */
	public enum ConnectionType
	{
		Unknown(0), Udp(1), Tcp(2), Ssl(3), Vtp(4);

		private final int id;
		ConnectionType(int id) { this.id = id; }
		public int getId() { return id; }

		public static ConnectionType parse(int id)
		{
			for(ConnectionType e : values())
				if(e.id == id)
					return e;
			throw new InvalidParameterException();
		}
	}

	/**
	 * Numbered differently from IConnections.EInternetConnectionType: here 1 is
	 * connectionTypeNoInternet and 2 is connectionTypeWiFi, while there 1 is Wifi and 2 is Mobile.
	 * Ids must not be passed from one enum to the other.
	 */
	public enum InternetConnectionType
	{
		connectionTypeUnknown(0), connectionTypeNoInternet(1), connectionTypeWiFi(2), connectionType3G(3);

		private final int id;
		InternetConnectionType(int id) { this.id = id; }
		public int getId() { return id; }

		public static InternetConnectionType parse(int id)
		{
			for(InternetConnectionType e : values())
				if(e.id == id)
					return e;
			throw new InvalidParameterException();
		}
	}

	/**
	 * Holder that IUserAccountGetLocation fills when it returns true; result takes one of the six
	 * Result codes 0..5.
	 */
	public static class LocationResult
	{
		public enum Result
		{
			locationSuccess(0), locationProviderDisabled(1), locationProviderOutOfService(2),
			locationProviderTemporarlyUnavailable(3), locationNoProvider(4), locationNotImplemented(5);

			private final int id;
			Result(int id) { this.id = id; }
			public int getId() { return id; }

			public static Result parse(int id)
			{
				for(Result e : values())
					if(e.id == id)
						return e;
				throw new InvalidParameterException();
			}
		}

		public Result	result;
		public double	latitude;
		public double	longitude;
	}

	public static class UserAccountInfo
	{
		public String	sUserName;
		public String	sPassword;
		public String	SIPProviderName;
		public String	RegistrarHost;
		public String	ProxyHost;
		/** -1 when there is none. */
		public int		ProxyPort		=	-1;
	}

	public static class RegistrationResult
	{
		public boolean	mCreating;
		public boolean	mSuccess;
	}

	public static class WxxProduct
	{
		public int		wxxProductNr;
	}

	/** Filled by UserAccount.IsContactRegistered. */
	public static class PhoneNumberClean
	{
		public String	sPhoneNumber;
	}

	void IUserAccountBannerHide();
	/**
	 * Banner content comes either here, as web content with a base URL, or through
	 * IUserAccountBannerThirdParty as name/value pairs, where names[i] pairs with values[i].
	 */
	void IUserAccountBannerShowContent(String urlBase, String webContentData);
	void IUserAccountBannerThirdParty(String[] names, String[] values);
	/**
	 * The SMS, narrator and validation verification requests each report success or failure for
	 * the iSystemReference they were started with; only the SMS success carries parseExpression.
	 */
	void IUserAccountSmsVerificationRequestSuccess(int iSystemReference, String parseExpression);
	void IUserAccountSmsVerificationRequestFailed(int iSystemReference, int resultCode);
	void IUserAccountNarratorVerificationRequestSuccess(int iSystemReference);
	void IUserAccountNarratorVerificationRequestFailed(int iSystemReference, int resultCode);
	void IUserAccountVerificationValidationRequestSuccess(int iSystemReference);
	void IUserAccountVerificationValidationRequestFailed(int iSystemReference, int resultCode);
	void IUserAccountCreateAccountResult(ConnectionType eConnectionType, boolean bSuccess, int iError, int iErrorCode);
	void IUserAccountUserLogonResult(ConnectionType eConnectionType, UserState eUserState, int iError, String sError);
	void IUserAccountUserBalanceInformationString(float fSaldo, String sCurrency, String sUserBalanceInformationString);
	void IUserAccountRegistrationFailed(int iError, int iErrorCode);
	void IUserAccountValidateVerificationCodeResult(ConnectionType eConnectionType, boolean bSuccess, int iError, int iErrorCode);
	void IUserAccountNewVerificationCodeResult(int iError, int iErrorCode, int iVerificationType);
	void IUserAccountCallRegistrationUrl(String sUrl);
	void IValidateVerificationCode(int type);
	int IUserAccountGetWxxProductNumber();
	String IUserAccountGetDeviceIdentifier();
	/** Answered later through UserAccount.SetPushToken. */
	void IUserAccountGetPushToken();
	/** Returns an InternetConnectionType id. */
	int IUserAccountGetConnectionType();
	/** Answered through UserAccount.SetContactList. */
	void IUserAccountGetContactList();
	/**
	 * Phone numbers come as parallel arrays: aPhoneNrType[i] is the type of aPhoneNrArray[i], and
	 * iPhoneNrArrayCount gives how many entries to read.
	 */
	void IUserAccountVoipClientContact(String sFirstName, String sMiddleName, String sLastName, String sCompanyName, int iPhoneNrArrayCount, String[] aPhoneNrArray, int[] aPhoneNrType);
	/**
	 * Same parallel-array layout: entry i of the four arrays describes provider i, for
	 * iProviderListCount entries.
	 */
	void IUserAccountProviderListResult(int iSystemReference, int iProviderListCount, int[] aiWxxProduct, int[] aiProduct, int[] aiBrand, String[] asDescription);
	void IUserAccountSIPProviderListResult(int iSystemReference, String[] arrNames);
	void IUserAccountGetAutoLoginUrlResult(int iSystemReference, int iResult, String sUrl);
	void IUserAccountPhoneNumberListUpdated();
	/**
	 * Three callbacks for verifying a phone number identified by iPhoneNrType and sPhoneNr: an
	 * error, a request to validate the code, and the validation result.
	 */
	void IUserAccountValidatePhoneNrVerificationError(int iPhoneNrType, String sPhoneNr, int iError, String sError);
	void IUserAccountValidatePhoneNrVerificationCode(int eVerificationType, int iPhoneNrType, String sPhoneNr);
	void IUserAccountValidatePhoneNrVerificationCodeResult(int iPhoneNrType, String sPhoneNr, boolean bSuccess, int iError, String sError);
	/** true: the answer is in result now; false: it comes later through UserAccount.GetLocationResult. */
	boolean IUserAccountGetLocation(int iSystemReference, LocationResult result);
	void IUserAccountCancelGetLocation(int iSystemReference);
	/**
	 * arrProductIds and arrAmounts are parallel, one amount per product id.
	 */
	void IUserAccountAllowedInAppProductsResult(int iSystemReference, boolean success, String[] arrProductIds, int[] arrAmounts);
	void IUserAccountNotificationConfirmation(String[] notificationIds);
	void IUserAccountSendFeedbackOk(int iSystemReference);
	void IUserAccountSendFeedbackError(int iSystemReference, int error);
}
