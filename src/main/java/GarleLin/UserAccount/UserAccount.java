/*
 * Declares the Java side of the engine's account calls. The GarleLin native library is loaded when
 * the class initialises, and one shared instance carries the native methods. The enums and holder
 * classes give the engine's integer codes and filled-in results a typed form. The three public
 * wrappers at the end turn their enum argument into its id and forward to a private native
 * overload of the same name, so the native side only sees ints for these codes.
 */
package GarleLin.UserAccount;

import GarleLin.VCCBException;

import java.security.InvalidParameterException;
import java.util.ArrayList;

/**
 * Account requests into the native engine; answers come through CGarleLin's UserAccount callbacks.
 */
public class UserAccount
{
	static {
		// Runs once during class initialisation, before the instance below is created, so every
		// native method is bound before it can be called; if the library cannot be loaded, the
		// class fails to initialise.
		System.loadLibrary("GarleLin");
	}

	/**
	 * Created eagerly after the library load above, because static initialisers run in source
	 * order; getInstance only returns it.
	 */
	private static final UserAccount		m_cInstance		=	new UserAccount();

	public enum PhoneNumberType
	{
		/**
		 * Each constant's id is the integer the engine uses, and parse maps back by id, not by
		 * ordinal.
		 */
		Mobile(0), Home(1), Work(2), Other(3), VOIPIn(4);

		private final int id;
		PhoneNumberType(int id) { this.id = id; }
		public int getId() { return id; }

		/**
		 * Linear scan of the constants; an id with no constant throws, for example parse(4) gives
		 * VOIPIn while parse(5) throws InvalidParameterException.
		 */
		public static PhoneNumberType parse(int id)
		{
			for(PhoneNumberType e : values())
				if(e.id == id)
					return e;
			throw new InvalidParameterException();
		}
	}

	public enum InvitationType
	{
		invitationTypeSms(0), invitationTypeEmail(1);

		private final int id;
		InvitationType(int id) { this.id = id; }
		public int getId() { return id; }

		public static InvitationType parse(int id)
		{
			for(InvitationType e : values())
				if(e.id == id)
					return e;
			throw new InvalidParameterException();
		}
	}

	/**
	 * These ids reach the engine through the public SendFeedBack wrapper.
	 */
	public enum EIssueType
	{
		General(0), CallQuality(1), Connection(2), Billing(3), Other(4);

		private final int id;
		EIssueType(int id) { this.id = id; }
		public int getId() { return id; }

		public static EIssueType parse(int id)
		{
			for(EIssueType e : values())
				if(e.id == id)
					return e;
			throw new InvalidParameterException();
		}
	}

	public static class PhoneInfo
	{
		public PhoneNumberType	phoneNrType;
		public String			phoneNr;

		public PhoneInfo(PhoneNumberType eType, String sNr)
		{
			phoneNrType = eType;
			phoneNr = sNr;
		}
	}

	public static class PhoneVerifyInfo
	{
		public PhoneInfo		phoneInfo;
		public boolean			verified;

		public PhoneVerifyInfo(PhoneInfo cInfo, boolean bVerified)
		{
			phoneInfo = cInfo;
			verified = bVerified;
		}
	}

	/** The account's incoming VoIP number and its own numbers with their verification. */
	public static class PhoneNumberInfo
	{
		public String						VoipInNr;
		/**
		 * Starts empty rather than null, so a reader can iterate it even when no numbers were
		 * added.
		 */
		public ArrayList<PhoneVerifyInfo>	phoneVerifyInfoList		=	new ArrayList<PhoneVerifyInfo>();
	}

	/**
	 * Private, so m_cInstance is the only instance.
	 */
	private UserAccount()
	{
	}

	public static UserAccount getInstance()
	{
		return m_cInstance;
	}

	/** Returns 0 when the logon started. */
	public native int StartLogin(String sUserName);
	public native void LogOff();
	/** Returns 0 when accepted; the engine stores the account and logs on. */
	public native int SetSIPUserAccount(String sUserName, String sPassword, String sSIPProviderName, String sSIPProxyHost, int iSIPProxyPort, String sSIPRegistrarHost, int iSIPRegistrarPort);
	/** Fills cInfo; returns 0 when an account exists. */
	public native int GetSIPUserAccount(IUserAccount.UserAccountInfo cInfo);
	public native int CheckVerificationCode(String sVerificationCode);
	public native int RequestNewVerificationCode();
	public native int CreateMVUser(int iWxxProduct, int iProduct, int iBrand, String sUserName, String sPassword, int iCountry, String sEmail, String sPrefixedPhoneNumber);
	/** Answers UserAccountCallRegistrationUrl. */
	public native void RegistrationResult(int iHttpStatusCode, byte[] abData, int iDataSize);
	public native int GetProviderList(int[] aiReference);
	public native void CancelGetProviderList(int iReference);
	public native int GetSIPProviderList(int[] aiReference);
	public native int GetAutoLoginUrl(int[] aiReference);
	/** Answers UserAccountGetPushToken. */
	public native void SetPushToken(String sRegistrationId);
	/** Answers UserAccountGetContactList. */
	public native void SetContactList(String[] asNames, String[] asPhoneNumbers, int iCount);
	public native boolean IsContactRegistered(String sPhoneNumber, IUserAccount.PhoneNumberClean cClean);
	public native int SetPhoneNrInfo(int iCount, int[] aiPhoneNumberTypes, String[] asPhoneNumbers);
	public native int SetCli(String sPhoneNr, boolean bRestricted);
	/** Throws when there is no caller id. */
	public native PhoneInfo GetCallerId() throws VCCBException;
	/** Never null. */
	public native PhoneNumberInfo GetPhoneNumberInfo();
	public native String GetCurrency();
	public native int GetAllowedInAppProducts(int[] aiReference);
	public native void CancelGetAllowedInAppProducts(int iReference);
	public native void SendPurchaseStateChanged(String sSignedData, String sSignature);
	public native void CancelSendFeedback(int iReference);
	public native int startSmsVerificationRequest(int[] aiReference, String sPhoneNumber);
	public native void cancelSmsVerificationRequest(int iReference);
	public native int startNarratorVerificationRequest(int[] aiReference, String sPhoneNumber);
	public native void cancelNarratorVerificationRequest(int iReference);
	public native int startValidateVerificationRequest(int[] aiReference, String sPhoneNumber, String sCode);
	public native void cancelValidateVerificationRequest(int iReference);
	public native String GetLabelName();
	/** Fills cProduct.wxxProductNr; false when there is none. */
	public native boolean GetWxxProductNr(IUserAccount.WxxProduct cProduct);

	public void SendInvitation(InvitationType eType, String sDestination, String sSender)
	{
		// A null eType throws NullPointerException here, before the native call is made.
		SendInvitation(eType.getId(), sDestination, sSender);
	}

	/** Answers UserAccountGetLocation. */
	public void GetLocationResult(int iSystemReference, IUserAccount.LocationResult.Result eResult, double dLatitude, double dLongitude)
	{
		// The result enum is passed as its id; as with the other wrappers, a null eResult fails
		// before reaching the native side.
		GetLocationResult(iSystemReference, eResult.getId(), dLatitude, dLongitude);
	}

	public int SendFeedBack(int[] aiReference, String sUserName, EIssueType eIssueType, String sFeedback)
	{
		// Returns the native result unchanged; the issue type is sent as its id, for example
		// Billing as 3.
		return SendFeedBack(aiReference, sUserName, eIssueType.getId(), sFeedback);
	}

	/**
	 * Private overloads taking raw ints, reachable only through the typed public methods above.
	 */
	private native void SendInvitation(int iType, String sDestination, String sSender);
	private native void GetLocationResult(int iSystemReference, int iResult, double dLatitude, double dLongitude);
	private native int SendFeedBack(int[] aiReference, String sUserName, int iIssueType, String sFeedback);
}
