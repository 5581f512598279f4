/*
 * Replaces the native UserAccount methods, through Robolectric, with in-memory behaviour kept on
 * the shared Engine.get() object (account, pending creation, issued codes, phone list, verified
 * numbers, cancelled references). Most methods return a status at once and send their result
 * later, as UserAccount... callbacks queued through e.post or e.answer, usually under a reference
 * from e.newRef. Account creation must go in order: CreateMVUser, then RegistrationResult with
 * status 200, which issues a code, then CheckVerificationCode, which saves the account and logs
 * on. Phone verification needs a logged-on account; only a number validated with its issued code
 * can then be set as caller id through SetCli.
 */
package enginestub;

import GarleLin.VCCBException;
import GarleLin.ConfigurationStorage.IConfigurationStorage.ApplicationType;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.IUserAccount.ConnectionType;
import GarleLin.UserAccount.IUserAccount.UserState;
import GarleLin.UserAccount.UserAccount;
import GarleLin.UserAccount.UserAccount.PhoneInfo;
import GarleLin.UserAccount.UserAccount.PhoneNumberInfo;
import GarleLin.UserAccount.UserAccount.PhoneNumberType;
import GarleLin.UserAccount.UserAccount.PhoneVerifyInfo;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine libGarleLin: the account (logon, balance, account creation, providers,
 * phone numbers and caller id, verification codes, contacts, feedback, in-app products).
 */
@Implements(UserAccount.class)
public class ShadowUserAccount
{
	static final int	UDP			=	ConnectionType.Udp.getId();
	static final String	SMS_REGEX	=	"verification code is (\\d+)";

	// ---- logon ----

	@Implementation
	protected int StartLogin(String sUserName)
	{
		Engine e = Engine.get();
		if(e.account == null || Engine.empty(e.account.user))
			return 2003;
		e.logon(true);
		return 0;
	}

	@Implementation
	protected void LogOff()
	{
		final Engine e = Engine.get();
		final boolean bMedia = e.dropCalls();
		e.loggedOn = false;
		e.post(0, () -> {
			e.loggedOn = false;
			if(bMedia)
				Engine.cgl().MediaStopMicrophoneAndSpeaker();
			e.setting("LoggedOff", "1");
			e.logonResult(UserState.LoggedOff, 0, "");
		});
	}

	@Implementation
	protected int SetSIPUserAccount(String sUserName, String sPassword, String sSIPProviderName, String sSIPProxyHost, int iSIPProxyPort, String sSIPRegistrarHost, int iSIPRegistrarPort)
	{
		final Engine e = Engine.get();
		final Engine.Account a = new Engine.Account();
		a.user = Engine.nz(sUserName);
		a.password = Engine.nz(sPassword);
		a.provider = Engine.nz(sSIPProviderName);
		a.proxyHost = Engine.nz(sSIPProxyHost);
		a.proxyPort = iSIPProxyPort;
		a.registrarHost = Engine.nz(sSIPRegistrarHost);
		a.registrarPort = iSIPRegistrarPort;
		e.account = a;
		e.post(0, () -> e.storeAccount(a));
		e.logon(false);
		return 0;
	}

	@Implementation
	protected int GetSIPUserAccount(IUserAccount.UserAccountInfo cInfo)
	{
		Engine.Account a = Engine.get().account;
		if(a == null)
			return 2003;
		cInfo.sUserName = a.user;
		cInfo.sPassword = a.password;
		cInfo.SIPProviderName = a.provider;
		cInfo.ProxyHost = a.proxyHost;
		cInfo.ProxyPort = a.proxyPort;
		cInfo.RegistrarHost = a.registrarHost;
		return 0;
	}

	@Implementation
	protected String GetCurrency()
	{
		return Engine.CURRENCY;
	}

	@Implementation
	protected String GetLabelName()
	{
		Engine e = Engine.get();
		return !e.appDescription.isEmpty() ? e.appDescription : e.appType >= 0 ? ApplicationType.parse(e.appType).toString() : "";
	}

	@Implementation
	protected boolean GetWxxProductNr(IUserAccount.WxxProduct cProduct)
	{
		cProduct.wxxProductNr = Engine.get().wxxProduct;
		return cProduct.wxxProductNr > 0;
	}

	// ---- account creation: registration page, then a verification code sent to the phone ----

	@Implementation
	protected int CreateMVUser(final int iWxxProduct, final int iProduct, final int iBrand, final String sUserName, final String sPassword, final int iCountry, final String sEmail, final String sPrefixedPhoneNumber)
	{
		final Engine e = Engine.get();
		e.record("CreateMVUser", sUserName, sEmail, sPrefixedPhoneNumber);
		e.creation = null;
		e.post(0, () -> {
			if(Engine.empty(sUserName) || Engine.empty(sPassword) || !Engine.valid(sPrefixedPhoneNumber))
				Engine.cgl().UserAccountRegistrationFailed(2008, 0);
			else if(sPassword.length() < 6)
				Engine.cgl().UserAccountRegistrationFailed(2100, 0);
			else if(e.passwords.containsKey(sUserName))
				Engine.cgl().UserAccountRegistrationFailed(2013, 0);
			else
			{
				e.creation = new Engine.Account();
				e.creation.user = sUserName;
				e.creation.password = sPassword;
				e.creationPhone = sPrefixedPhoneNumber;
				Engine.cgl().UserAccountCallRegistrationUrl(Uri.parse(e.registrationServer).buildUpon().appendQueryParameter("user", sUserName)
						.appendQueryParameter("email", Engine.nz(sEmail)).appendQueryParameter("phone", sPrefixedPhoneNumber)
						.appendQueryParameter("country", Integer.toString(iCountry)).appendQueryParameter("product", iWxxProduct + "." + iProduct + "." + iBrand)
						.build().toString());
			}
		});
		return 0;
	}

	@Implementation
	protected void RegistrationResult(final int iHttpStatusCode, byte[] abData, int iDataSize)
	{
		final Engine e = Engine.get();
		e.record("RegistrationResult", iHttpStatusCode, ShadowConnections.text(abData, iDataSize));
		e.post(0, () -> {
			if(e.creation == null)
				return;
			if(iHttpStatusCode != 200)
			{
				e.creation = null;
				Engine.cgl().UserAccountRegistrationFailed(2017, iHttpStatusCode);
				return;
			}
			Engine.cgl().UserAccountCreateAccountResult(UDP, true, 0, 0);
			issue(e, e.creationPhone);
			Engine.cgl().UserAccountValidateVerificationCode(0);
		});
	}

	@Implementation
	protected int CheckVerificationCode(final String sVerificationCode)
	{
		final Engine e = Engine.get();
		if(e.creation == null)
			return 2003;
		e.post(0, () -> {
			Engine.Account a = e.creation;
			if(a == null)
				return;
			if(!Engine.nz(sVerificationCode).equals(e.codes.get(Engine.clean(e.creationPhone))))
			{
				Engine.cgl().UserAccountValidateVerificationCodeResult(UDP, false, 2010, 0);
				return;
			}
			e.creation = null;
			e.passwords.put(a.user, a.password);
			e.account = a;
			Engine.cgl().UserAccountValidateVerificationCodeResult(UDP, true, 0, 0);
			e.storeAccount(a);
			e.logon(false);
		});
		return 0;
	}

	@Implementation
	protected int RequestNewVerificationCode()
	{
		final Engine e = Engine.get();
		if(e.creation == null)
			return 2003;
		e.post(0, () -> {
			if(e.creation == null)
				return;
			issue(e, e.creationPhone);
			Engine.cgl().UserAccountNewVerificationCodeResult(0, 0, 0);
		});
		return 0;
	}

	static String issue(Engine e, String sNumber)
	{
		String sCode = String.format("%04d", ((Engine.clean(sNumber) + e.nextRef++).hashCode() & 0x7fffffff) % 10000);
		e.codes.put(Engine.clean(sNumber), sCode);
		return sCode;
	}

	// ---- lists and links ----

	@Implementation
	protected int GetProviderList(int[] aiReference)
	{
		final Engine e = Engine.get();
		final int iRef = e.newRef(aiReference);
		final String sLabel = GetLabelName();
		e.answer(iRef, () -> Engine.cgl().UserAccountProviderListResult(iRef, 2, new int[] { e.wxxProduct, e.wxxProduct }, new int[] { 1, 2 },
				new int[] { 1, 1 }, new String[] { sLabel + " Basic", sLabel + " Plus" }));
		return 0;
	}

	@Implementation
	protected void CancelGetProviderList(int iReference)
	{
		Engine.get().cancelled.add(iReference);
	}

	@Implementation
	protected int GetSIPProviderList(int[] aiReference)
	{
		final Engine e = Engine.get();
		final int iRef = e.newRef(aiReference);
		final List<String> names = new ArrayList<String>();
		names.add("Generic SIP");
		if(e.account != null && !Engine.empty(e.account.provider) && !names.contains(e.account.provider))
			names.add(e.account.provider);
		e.answer(iRef, () -> Engine.cgl().UserAccountSIPProviderListResult(iRef, names.toArray(new String[0])));
		return 0;
	}

	@Implementation
	protected int GetAutoLoginUrl(int[] aiReference)
	{
		final Engine e = Engine.get();
		if(!e.loggedOn)
			return 2003;
		final int iRef = e.newRef(aiReference);
		final String sUrl = "https://my.example.net/autologin?user=" + Uri.encode(e.account.user) + "&token="
				+ Integer.toHexString((e.account.user + e.account.password).hashCode());
		e.answer(iRef, () -> Engine.cgl().UserAccountGetAutoLoginUrlResult(iRef, 0, sUrl));
		return 0;
	}

	// ---- answers to the engine's questions ----

	@Implementation
	protected void SetPushToken(String sRegistrationId)
	{
		Engine.get().record("SetPushToken", sRegistrationId);
	}

	/** Answers with UserAccountVoipClientContact for each contact that is a VoIP user on the server. */
	@Implementation
	protected void SetContactList(final String[] asNames, final String[] asPhoneNumbers, final int iCount)
	{
		final Engine e = Engine.get();
		e.record("SetContactList", iCount);
		e.post(0, () -> {
			for(int i = 0; i < iCount; i++)
			{
				if(!e.voipUsers.containsKey(Engine.clean(asPhoneNumbers[i])))
					continue;
				String sName = Engine.nz(asNames[i]);
				int iSpace = sName.indexOf(' ');
				Engine.cgl().UserAccountVoipClientContact(iSpace < 0 ? sName : sName.substring(0, iSpace), "", iSpace < 0 ? "" : sName.substring(iSpace + 1), "",
						1, new String[] { asPhoneNumbers[i] }, new int[] { PhoneNumberType.Mobile.getId() });
			}
		});
	}

	@Implementation
	protected boolean IsContactRegistered(String sPhoneNumber, IUserAccount.PhoneNumberClean cClean)
	{
		cClean.sPhoneNumber = Engine.clean(sPhoneNumber);
		return Engine.get().voipUsers.containsKey(cClean.sPhoneNumber);
	}

	@Implementation
	protected void GetLocationResult(int iSystemReference, int iResult, double dLatitude, double dLongitude)
	{
		Engine.get().record("GetLocationResult", iSystemReference, IUserAccount.LocationResult.Result.parse(iResult), dLatitude, dLongitude);
	}

	@Implementation
	protected void SendInvitation(int iType, String sDestination, String sSender)
	{
		Engine.get().record("SendInvitation", UserAccount.InvitationType.parse(iType), sDestination, sSender);
	}

	// ---- phone numbers and caller id ----

	@Implementation
	protected int SetPhoneNrInfo(int iCount, int[] aiPhoneNumberTypes, String[] asPhoneNumbers)
	{
		final Engine e = Engine.get();
		e.phones.clear();
		for(int i = 0; i < iCount; i++)
			e.phones.put(asPhoneNumbers[i], new PhoneVerifyInfo(new PhoneInfo(PhoneNumberType.parse(aiPhoneNumberTypes[i]), asPhoneNumbers[i]), e.verified.contains(asPhoneNumbers[i])));
		e.post(0, () -> Engine.cgl().UserAccountPhoneNumberListUpdated());
		return 0;
	}

	/** "" clears the caller id; otherwise the number must be one of the verified numbers. */
	@Implementation
	protected int SetCli(String sPhoneNr, boolean bRestricted)
	{
		final Engine e = Engine.get();
		PhoneVerifyInfo p = e.phones.get(sPhoneNr);
		if(!Engine.empty(sPhoneNr) && (p == null || !p.verified))
			return 2999;
		e.callerId = Engine.empty(sPhoneNr) ? null : sPhoneNr;
		e.post(0, () -> Engine.cgl().UserAccountPhoneNumberListUpdated());
		return 0;
	}

	@Implementation
	protected PhoneInfo GetCallerId() throws VCCBException
	{
		Engine e = Engine.get();
		if(e.callerId == null)
			throw new VCCBException(2003);
		PhoneVerifyInfo p = e.phones.get(e.callerId);
		return new PhoneInfo(p == null ? PhoneNumberType.Mobile : p.phoneInfo.phoneNrType, e.callerId);
	}

	@Implementation
	protected PhoneNumberInfo GetPhoneNumberInfo()
	{
		PhoneNumberInfo info = new PhoneNumberInfo();
		info.VoipInNr = "";
		for(PhoneVerifyInfo p : Engine.get().phones.values())
			info.phoneVerifyInfoList.add(new PhoneVerifyInfo(new PhoneInfo(p.phoneInfo.phoneNrType, p.phoneInfo.phoneNr), p.verified));
		return info;
	}

	// ---- verification of one's own numbers: SMS or phone call with a code, then validation ----

	/**
	 * Starts an SMS or narrator request: the answer gets the reference and 0 when a code was issued for
	 * the number, else the VerificationRequest.ResultCode id of the failure.
	 */
	static int request(int[] aiReference, final String sPhoneNumber, final BiConsumer<Integer, Integer> answer)
	{
		final Engine e = Engine.get();
		if(!e.loggedOn)
			return 1001;
		final int iRef = e.newRef(aiReference);
		e.answer(iRef, () -> {
			PhoneVerifyInfo p = e.phones.get(sPhoneNumber);
			if(!Engine.valid(sPhoneNumber))
				answer.accept(iRef, 0x67);
			else if(p != null && p.verified)
				answer.accept(iRef, 0x03);
			else
			{
				issue(e, sPhoneNumber);
				answer.accept(iRef, 0);
			}
		});
		return 0;
	}

	@Implementation
	protected int startSmsVerificationRequest(int[] aiReference, String sPhoneNumber)
	{
		return request(aiReference, sPhoneNumber, (iRef, iResult) -> {
			if(iResult == 0)
			{
				Engine.get().sms.put(Engine.clean(sPhoneNumber), "Your verification code is " + Engine.issuedCode(sPhoneNumber));
				Engine.cgl().UserAccountSmsVerificationRequestSuccess(iRef, SMS_REGEX);
			}
			else
				Engine.cgl().UserAccountSmsVerificationRequestFailed(iRef, iResult);
		});
	}

	@Implementation
	protected void cancelSmsVerificationRequest(int iReference)
	{
		Engine.get().cancelled.add(iReference);
	}

	@Implementation
	protected int startNarratorVerificationRequest(int[] aiReference, String sPhoneNumber)
	{
		return request(aiReference, sPhoneNumber, (iRef, iResult) -> {
			if(iResult == 0)
				Engine.cgl().UserAccountNarratorVerificationRequestSuccess(iRef);
			else
				Engine.cgl().UserAccountNarratorVerificationRequestFailed(iRef, iResult);
		});
	}

	@Implementation
	protected void cancelNarratorVerificationRequest(int iReference)
	{
		Engine.get().cancelled.add(iReference);
	}

	/** The code issued for the number verifies it (the app lists it with SetPhoneNrInfo); any other code is refused (0x186A0). */
	@Implementation
	protected int startValidateVerificationRequest(int[] aiReference, final String sPhoneNumber, final String sCode)
	{
		final Engine e = Engine.get();
		if(!e.loggedOn)
			return 1001;
		final int iRef = e.newRef(aiReference);
		e.answer(iRef, () -> {
			String sIssued = e.codes.get(Engine.clean(sPhoneNumber));
			if(sIssued == null || !sIssued.equals(sCode))
			{
				Engine.cgl().UserAccountVerificationValidationRequestFailed(iRef, 0x186A0);
				return;
			}
			e.codes.remove(Engine.clean(sPhoneNumber));
			e.verified.add(sPhoneNumber);
			if(e.phones.containsKey(sPhoneNumber))
				e.phones.get(sPhoneNumber).verified = true;
			Engine.cgl().UserAccountVerificationValidationRequestSuccess(iRef);
			Engine.cgl().UserAccountPhoneNumberListUpdated();
		});
		return 0;
	}

	@Implementation
	protected void cancelValidateVerificationRequest(int iReference)
	{
		Engine.get().cancelled.add(iReference);
	}

	// ---- buying credit and feedback ----

	@Implementation
	protected int GetAllowedInAppProducts(int[] aiReference)
	{
		final Engine e = Engine.get();
		if(!e.loggedOn)
			return 2003;
		final int iRef = e.newRef(aiReference);
		e.answer(iRef, () -> Engine.cgl().UserAccountAllowedInAppProductsResult(iRef, true,
				new String[] { "credit_5_" + Engine.CURRENCY.toLowerCase(), "credit_10_" + Engine.CURRENCY.toLowerCase() }, new int[] { 500, 1000 }));
		return 0;
	}

	@Implementation
	protected void CancelGetAllowedInAppProducts(int iReference)
	{
		Engine.get().cancelled.add(iReference);
	}

	/** Confirms the notifications named in the signed data. */
	@Implementation
	protected void SendPurchaseStateChanged(String sSignedData, String sSignature)
	{
		final Engine e = Engine.get();
		e.record("SendPurchaseStateChanged", sSignedData, sSignature);
		final List<String> ids = new ArrayList<String>();
		Matcher m = Pattern.compile("\"notificationId\"\\s*:\\s*\"([^\"]*)\"").matcher(Engine.nz(sSignedData));
		while(m.find())
			ids.add(m.group(1));
		e.post(0, () -> Engine.cgl().UserAccountNotificationConfirmation(ids.toArray(new String[0])));
	}

	@Implementation
	protected int SendFeedBack(int[] aiReference, String sUserName, int iIssueType, final String sFeedback)
	{
		final Engine e = Engine.get();
		e.record("SendFeedBack", sUserName, UserAccount.EIssueType.parse(iIssueType), sFeedback);
		final int iRef = e.newRef(aiReference);
		e.answer(iRef, () -> {
			if(Engine.empty(sFeedback))
				Engine.cgl().UserAccountSendFeedbackError(iRef, 2002);
			else
				Engine.cgl().UserAccountSendFeedbackOk(iRef);
		});
		return 0;
	}

	@Implementation
	protected void CancelSendFeedback(int iReference)
	{
		Engine.get().cancelled.add(iReference);
	}
}
