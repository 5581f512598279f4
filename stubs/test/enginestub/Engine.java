package enginestub;

import GarleLin.CGarleLin;
import GarleLin.CLock;
import GarleLin.Connections.Connections;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.UserAccount.IUserAccount.ConnectionType;
import GarleLin.UserAccount.IUserAccount.UserState;
import GarleLin.UserAccount.UserAccount.PhoneVerifyInfo;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.HashSet;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the native engine libGarleLin: the state and helpers shared by the enginestub shadows.
 * Timing: every answer is posted on the main looper, at 0 ms except call progress: ringing/alerting at
 * RINGING_MS (200), connected/accepted at CONNECTED_MS (1000) after the request; a call-back's B leg rings
 * at 1200 and connects at 2000. Drive it with shadowOf(getMainLooper()).idle() / idleFor(...).
 * State lives per Robolectric application (a new test gets a fresh engine; Exit/Init within a test keeps it).
 */
public final class Engine
{
	public static final int				RINGING_MS			=	200;
	public static final int				CONNECTED_MS		=	1000;
	static final String					CURRENCY			=	"EUR";
	static final long					SETUP				=	10000;
	static final int					INTERVAL			=	60;
	static final byte[]					KEY					=	"GarleLin".getBytes();

	private static Engine				sCurrent;

	static final class Account
	{
		String user, password, provider = "", proxyHost = "", registrarHost = "";
		int proxyPort = -1, registrarPort = -1;
	}

	/** A VoIP call, a P2P session or a call-back (aNr/aState/aAt for its A leg). */
	static final class Call
	{
		final int ref;
		final String nr;
		String name, aNr;
		boolean incoming;
		long tariff, aAt = -1, connectedAt = -1;
		int aState, bState;

		Call(int ref, String nr)
		{
			this.ref = ref;
			this.nr = nr;
			tariff = Engine.tariff(nr);
		}
	}

	static final class TestRun
	{
		final int ref;
		final String email;
		final StringBuilder report = new StringBuilder();
		String address;
		int port, connRef;
		boolean ssl;

		TestRun(int ref, String email)
		{
			this.ref = ref;
			this.email = email;
		}
	}

	final Application					app;
	final Handler						handler				=	new Handler(Looper.getMainLooper());
	final List<String>					received			=	Collections.synchronizedList(new ArrayList<String>());
	final Set<Integer>					cancelled			=	new HashSet<Integer>();
	boolean								started, loggedOn;
	int									nextRef				=	1;
	// values handed back through CGarleLin's private set...Result natives
	String[]							storedAccount;
	String								setting, uniqueNr;
	int									appType = -1, wxxProduct;
	String								appDescription		=	"";
	// engine and server side state
	Account								account, creation;
	String								creationPhone;
	final Map<String, String>			passwords			=	new HashMap<String, String>();
	final Map<String, Long>				balances			=	new HashMap<String, Long>();
	final Map<String, String>			voipUsers			=	new HashMap<String, String>();
	final Map<String, String>			codes				=	new HashMap<String, String>();
	final Map<String, PhoneVerifyInfo>	phones				=	new LinkedHashMap<String, PhoneVerifyInfo>();
	final Set<String>					verified			=	new HashSet<String>();
	final Map<String, String>			sms					=	new HashMap<String, String>();
	String								callerId;
	Call								voip, callBack;
	final Map<Integer, Call>			sessions			=	new HashMap<Integer, Call>();
	TestRun								test;
	Connections.TestConnectionServer	testServer			=	new Connections.TestConnectionServer();
	String								ownNumber			=	"";
	boolean								wizardCompleted;
	int									simMcc = -1, callMcc = -1, simMnc = -1;
	String								registrationServer	=	"http://127.0.0.1/register";

	private Engine(Application app)
	{
		this.app = app;
		testServer.port = 5060;
	}

	static synchronized Engine get()
	{
		Application app = RuntimeEnvironment.getApplication();
		if(sCurrent == null || sCurrent.app != app)
			sCurrent = new Engine(app);
		return sCurrent;
	}

	static CGarleLin cgl()
	{
		return CGarleLin.getInstance();
	}

	// ---- hooks for tests (the remote side and the server) ----

	/** Forgets all engine state. */
	public static synchronized void reset()
	{
		sCurrent = null;
	}

	/** Requests and values the app handed to the engine, e.g. "SendSms(+31612345678, hi)". */
	public static List<String> received()
	{
		return new ArrayList<String>(get().received);
	}

	/** Registers a VoIP user on the server: contacts with this number are VoIP contacts, P2P calls reach it. */
	public static void addVoipUser(String sNumber, String sName)
	{
		get().voipUsers.put(clean(sNumber), sName);
	}

	/** The verification code last issued for this number (SMS, phone call or account creation), or null. */
	public static String issuedCode(String sNumber)
	{
		return get().codes.get(clean(sNumber));
	}

	/** The text of the SMS with the verification code last sent to this number, or null. */
	public static String sms(String sNumber)
	{
		return get().sms.get(clean(sNumber));
	}

	public static void setBalance(String sUserName, double dAmount)
	{
		get().balances.put(sUserName, Math.round(dAmount * 1000000));
	}

	public static void setRegistrationServer(String sUrl)
	{
		get().registrationServer = sUrl;
	}

	/** A VoIP user calls in: P2PIncommingSession. Returns the session's reference. */
	public static int incomingSession(final String sOtherParty, final String sName)
	{
		final Engine e = get();
		final Call c = new Call(e.nextRef++, sOtherParty);
		c.name = sName;
		c.incoming = true;
		e.sessions.put(c.ref, c);
		e.post(0, () -> cgl().P2PIncommingSession(c.ref, ShadowP2P.CALL, sOtherParty, sName, ""));
		return c.ref;
	}

	/** The remote side hangs up: the VoIP call ends with iEndCause, P2P sessions and the call-back end normally. */
	public static void remoteHangUp(final int iEndCause)
	{
		final Engine e = get();
		final long now = SystemClock.uptimeMillis();
		if(e.voip != null)
		{
			final Call c = e.voip;
			e.voip = null;
			e.post(0, () -> ShadowCallControl.finish(e, c, iEndCause, now));
		}
		for(final Call c : new ArrayList<Call>(e.sessions.values()))
		{
			e.sessions.remove(c.ref);
			e.post(0, () -> ShadowP2P.remoteEnd(c));
		}
		if(e.callBack != null)
		{
			final Call c = e.callBack;
			e.callBack = null;
			e.post(0, () -> {
				ShadowPhone2PhoneControl.charge(e, c, now);
				cgl().Phone2PhoneControlCallEnd(c.ref, IPhone2PhoneControl.EndCause.Normal.getId(), IPhone2PhoneControl.EndLocation.BSide.getId());
			});
		}
	}

	// ---- helpers ----

	int newRef(int[] aiReference)
	{
		int iRef = nextRef++;
		if(aiReference != null && aiReference.length > 0)
			aiReference[0] = iRef;
		return iRef;
	}

	/** Posts an answer on the main looper; it runs under CLock, and not after Exit. */
	void post(long lDelayMs, final Runnable r)
	{
		handler.postDelayed(() -> {
			if(!started)
				return;
			CLock.getInstance().myLock();
			try
			{
				r.run();
			}
			finally
			{
				CLock.getInstance().myUnlock();
			}
		}, lDelayMs);
	}

	/** Posts the answer to a request unless it was cancelled meanwhile. */
	void answer(final int iRef, final Runnable r)
	{
		post(0, () -> {
			if(!cancelled.contains(iRef))
				r.run();
		});
	}

	void record(String sName, Object... args)
	{
		StringBuilder b = new StringBuilder(sName).append('(');
		for(int i = 0; i < args.length; i++)
			b.append(i > 0 ? ", " : "").append(args[i]);
		received.add(b.append(')').toString());
	}

	static boolean empty(String s)
	{
		return s == null || s.length() == 0;
	}

	static String nz(String s)
	{
		return s == null ? "" : s;
	}

	/** Digits with a leading '+' ("00" becomes "+"). */
	static String clean(String s)
	{
		StringBuilder b = new StringBuilder();
		for(char c : nz(s).toCharArray())
			if(Character.isDigit(c) || (c == '+' && b.length() == 0))
				b.append(c);
		String r = b.toString();
		return r.startsWith("00") ? "+" + r.substring(2) : r;
	}

	/** A dialable number has at least 3 digits. */
	static boolean valid(String s)
	{
		return clean(s).replace("+", "").length() >= 3;
	}

	/** Tariff per INTERVAL seconds in millionths: international numbers cost more. */
	static long tariff(String s)
	{
		return clean(s).startsWith("+") ? 50000 : 20000;
	}

	static long cost(long lSince, long lUntil, long lTariff)
	{
		return lSince < 0 ? 0 : SETUP + lTariff * ((lUntil - lSince + INTERVAL * 1000 - 1) / (INTERVAL * 1000));
	}

	long balance()
	{
		String sUser = account == null ? "" : account.user;
		Long l = balances.get(sUser);
		return l == null ? 10000000 : l;
	}

	/** Takes lAmount off the balance and reports the new balance. */
	void spend(long lAmount)
	{
		if(account != null)
			balances.put(account.user, balance() - lAmount);
		if(loggedOn)
			cgl().UserAccountUserBalanceInformationString(balance() / 1000000f, CURRENCY);
	}

	String setting(String sKey)
	{
		setting = null;
		return cgl().ConfigurationStorageSettingGet(KEY, sKey) && setting != null ? setting : "";
	}

	void setting(String sKey, String sValue)
	{
		cgl().ConfigurationStorageSettingSet(KEY, sKey, nz(sValue));
	}

	/** Reads the stored account back through the ConfigurationStorage callbacks; keeps the current one if none. */
	void loadAccount()
	{
		storedAccount = null;
		if(!cgl().ConfigurationStorageGetUserAccount(KEY) || storedAccount == null || empty(storedAccount[0]))
			return;
		Account a = new Account();
		a.user = storedAccount[0];
		a.password = nz(storedAccount[1]);
		a.provider = setting("SIPProviderName");
		a.proxyHost = setting("SIPProxyHost");
		a.registrarHost = setting("SIPRegistrarHost");
		a.proxyPort = toInt(setting("SIPProxyPort"));
		a.registrarPort = toInt(setting("SIPRegistrarPort"));
		account = a;
	}

	void storeAccount(Account a)
	{
		cgl().ConfigurationStorageStoreUserAccount(KEY, a.user, a.password);
		setting("SIPProviderName", a.provider);
		setting("SIPProxyHost", a.proxyHost);
		setting("SIPRegistrarHost", a.registrarHost);
		setting("SIPProxyPort", Integer.toString(a.proxyPort));
		setting("SIPRegistrarPort", Integer.toString(a.registrarPort));
	}

	static int toInt(String s)
	{
		try
		{
			return Integer.parseInt(s);
		}
		catch(NumberFormatException e)
		{
			return -1;
		}
	}

	void logonResult(UserState eState, int iError, String sError)
	{
		ConnectionType eType = eState == UserState.LoggedOff ? ConnectionType.Unknown : ConnectionType.Udp;
		cgl().UserAccountUserLogonResult(eType.getId(), eState.getId(), iError, sError);
	}

	void init()
	{
		started = true;
		post(0, () -> {
			cgl().ConfigurationStorageGetApplicationInfo();
			cgl().ConfigurationStorageGetUniqueNr();
			wxxProduct = cgl().UserAccountGetWxxProductNumber();
			account = null;
			loadAccount();
			if(account != null && !"1".equals(setting("LoggedOff")))
				logon(false);
			else
				logonResult(UserState.LoggedOff, 0, "");
		});
	}

	void exit()
	{
		started = false;
		loggedOn = false;
		handler.removeCallbacksAndMessages(null);
		dropCalls();
		test = null;
	}

	/** Forgets all calls; true when one of them had the audio running. */
	boolean dropCalls()
	{
		boolean bMedia = voip != null && voip.connectedAt >= 0;
		for(Call c : sessions.values())
			bMedia |= c.connectedAt >= 0;
		voip = callBack = null;
		sessions.clear();
		return bMedia;
	}

	/** The logon sequence; bReload reads the stored account first. */
	void logon(final boolean bReload)
	{
		post(0, () -> logonResult(UserState.LogonRequest, 0, ""));
		post(0, () -> {
			loggedOn = false;
			if(bReload)
				loadAccount();
			if(!cgl().ConnectionsIsDataConnectionAvailable())
			{
				logonResult(UserState.NoInternet, 0, "");
				return;
			}
			logonResult(UserState.Connecting, 0, "");
			logonResult(UserState.LoggingOn, 0, "");
			if(account == null)
				logonResult(UserState.LoggedOnFailed, 2003, "No user account");
			else if(empty(account.user) || empty(account.password)
					|| (passwords.containsKey(account.user) && !passwords.get(account.user).equals(account.password)))
				logonResult(UserState.LoggedOnFailed, 2201, "Invalid username or password");
			else
			{
				loggedOn = true;
				setting("LoggedOff", "0");
				logonResult(UserState.LoggedOn, 0, "");
				spend(0);
				cgl().UserAccountGetPushToken();
				cgl().UserAccountGetContactList();
				cgl().UserAccountPhoneNumberListUpdated();
			}
		});
	}
}
