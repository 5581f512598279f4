/*
 * Converts between numeric error codes and a fixed set of enum constants, and turns a constant
 * into a localized message for the user. Codes are grouped by thousands: 0 and 1, then 1xxx call
 * control, 2xxx user account, 3xxx connections, 4xxx media, 5xxx session, 6xxx charge and 7xxx
 * chat. parse reads an integer into a constant, getId gives the integer back, and getUserString
 * resolves the constant against Android string resources. For every constant declared here,
 * parse(c.getId()) returns c again. A constant added without a matching parse case comes back from
 * parse as eUnknownError.
 */
package shared.MobileVoip;

import android.content.Context;

import net.lantetia.dialer.R;

/**
 * Error codes; getUserString maps an error to the string displayed to the user.
 */
public enum VCCBError {

    /**
     * Code 0 means success. Code 1 has no case in parse; it reaches eUnknownError through the
     * default branch, so its round trip still holds.
     */
    eNoError(0),
    eUnknownError(1),

    /**
     * Call-control codes run without gaps from 1001 to 1013. None of them has its own text in
     * getUserString, so all show the default message.
     */
    callControlUserNotLoggedOn(1001),
    callControlWrongState(1002),
    callControlCorruptCallControlMessage(1003),
    callControlCallControlMessageMissingIE(1004),
    callControlCorruptSimpleCallControlMessage(1005),
    callControlSimpleCallControlMessageMissingIE(1006),
    callControlInvalidSimpleCallControlMessage(1007),
    callControlRingingStateError(1008),
    callControlConnectedStateError(1009),
    callControlCorruptBearerMessage(1010),
    callControlUnsupportedCodec(1011),
    callControlMissingMediaAddressInboundCall(1012),
    callControlCorruptAdditionalCallControlVoipBearerMessage(1013),

    /**
     * These two codes sit at the top of the 1xxx block, apart from the 1001–1013 run, with 1999 as
     * the block's catch-all.
     */
    callControlSwitchingCS(1998),
    callControlUnknownError(1999),

    /**
     * User-account codes start at 2001 and run to 2031, then jump to 2100 for password checks and
     * to 2200 for logon. So parse(2032) through parse(2099) all give eUnknownError.
     */
    userAccountCorruptUserAccountMessage(2001),
    userAccountMessageMissingIE(2002),
    userAccountNoUserAccount(2003),
    userAccountStoreUserAccountFailed(2004),
    userAccountStoreNewUserAccountFailed(2005),
    userAccountRegistrationFailedConnectionDown(2006),
    userAccountCheckVerificationCodeConnectionDown(2007),
    userAccountInvalidCreateUserData(2008),
    userAccountCheckVerificationCodeCodeTooShort(2009),
    userAccountCheckVerificationCodeCodeInvalid(2010),
    userAccountRegistrationFailedDiffPasswords(2011),
    userAccountRegistrationFailedUsernameFormatInvalid(2012),
    userAccountRegistrationFailedUsernameInUse(2013),
    userAccountRegistrationFailedRegistrationInProgress(2014),
    userAccountRegistrationFailedPasswordTooWeak(2015),
    userAccountCheckVerificationCodeTooManyAttempts(2016),
    userAccountRegistrationWebsiteUnavailable(2017),
    userAccountCheckVerificationCodePhoneBusy(2018),
    userAccountCheckVerificationCodePhoneNotAnswered(2019),
    userAccountCheckVerificationCodeDailingFailed(2020),
    userAccountNewVerificationCodeConnectionDown(2021),
    userAccountCheckVerificationCodeNotMobileNumber(2022),
    userAccountCheckVerificationCodeSendSmsFailed(2023),
    userAccountCheckVerificationCodeHangupBeforeAnnouncedCode(2024),
    userAccountHttpRequestError(2025),
    userAccountHttpRequestFailed(2026),
    userAccountRegistrationVTPStopped(2027),
    userAccountRegistrationVTPNoHTTPResult(2028),
    userAccountRegistrationVTPDecodeError(2029),
    userAccountRegistrationVTPConnectFailed(2030),
    userAccountRegistrationVTPConnectRefused(2031),
    /**
     * Password-validation codes 2100–2106. TooShort, TooLong, InvalidCharacter, SameAsAccountName
     * and ReservedWord each have their own message. AllTheSameCharacters and
     * IncreasingOrDecreasing share the too-weak text with 2015.
     */
    userAccountRegistrationInvalidPasswordTooShort(2100),
    userAccountRegistrationInvalidPasswordTooLong(2101),
    userAccountRegistrationInvalidPasswordInvalidCharacter(2102),
    userAccountRegistrationInvalidPasswordSameAsAccountName(2103),
    userAccountRegistrationInvalidPasswordAllTheSameCharacters(2104),
    userAccountRegistrationInvalidPasswordIncreasingOrDecreasing(2105),
    userAccountRegistrationInvalidPasswordReservedWord(2106),
    /**
     * These two follow the password run directly as 2107 and 2108, and each has its own message.
     */
    userAccountConnectionDown(2107),
    userAccountInvalidPassword(2108),
    /**
     * Logon failures begin a separate 2200 run. Both have their own user text.
     */
    userAccountLogonInvalidClientVersion(2200),
    userAccountLogonInvalidUsernamePassword(2201),

    /**
     * 2999 is the catch-all of the 2xxx block and shows the default message.
     */
    userAccountUnknownError(2999),

    /**
     * Connection codes 3001–3029 plus 3999, with no gaps in the run. Of the whole block, only
     * connectionLostError (3029) has its own user text.
     */
    connectionsNoProxyIpAddressInList(3001),
    connectionsGetProxyIpAddressListFailed(3002),
    connectionsNoPasIpAddressInList(3003),
    connectionsGetPasIpAddressListFailed(3004),
    connectionsStartConnectionFailed(3005),
    connectionsConnectingFailed(3006),
    connectionsNoProxyAddress(3007),
    connectionsNoPasAddress(3008),
    connectionsNoConnectionAdmin(3009),
    connectionsInvalidDataSize(3010),
    connectionsVTPDecodeError(3011),
    connectionsNoPasAddressFromServer(3012),
    connectionsNoPasAddressFromServerTimeout(3013),
    connectionsCorruptPasMessage(3014),
    connectionsNoCSIpAddressInList(3015),
    connectionsGetCSIpAddressListFailed(3016),
    connectionsNoCSAddress(3017),
    connectionsCorruptCSMessage(3018),
    connectionsInvalidSignalingConnection(3019),
    connectionsConnectionPointerCorrupt(3020),
    connectionsTx_VtpTcpSessionStartFailed(3021),
    connectionsUnsupportedType(3022),
    connectionsTx_UdpRtpSessionStartFailed(3023),
    connectionsInvalidPasConnection(3024),
    connectionsStateError(3025),
    connectionsVtpError(3026),
    /**
     * These last three use the singular "connection" prefix, unlike the rest of the block. parse
     * still maps them by number, and spelling plays no part.
     */
    connectionAlreadyClosing(3027),
    connectionStateError(3028),
    connectionLostError(3029),

    /**
     * 3999 is the catch-all for the 3xxx block.
     */
    connectionsUnknownError(3999),

    /**
     * Media codes 4001–4003 and 4999. None has its own user text.
     */
    mediaCodecError(4001),
    mediaInWrongSession(4002),
    mediaReferenceError(4003),

    mediaUnknownError(4999),

    /**
     * Session codes 5001–5009 and 5999. Codes 5006 to 5009 have their own messages, and the rest
     * fall to the default.
     */
    sessionNotFound(5001),
    sessionConnectionDown(5002),
    sessionCorruptMessage(5003),
    sessionHandleMessageNotFound(5004),
    sessionUnknownMessage(5005),
    sessionUserNotFound(5006),
    sessionUserOffline(5007),
    sessionWakingDeviceFailed(5008),
    sessionCodecError(5009),

    sessionUnknownError(5999),

    /**
     * Charge codes 6001, 6002 and 6999. All show the default text.
     */
    chargeCorruptMessage(6001),
    chargeReferenceNotFound(6002),

    chargeUnknownError(6999),

    /**
     * The chat block puts its unknown code at 7000, not at 7999 as other blocks do. parse(7999)
     * therefore gives eUnknownError, not chatUnknownError.
     */
    chatUnknownError(7000),
    chatMessageToYourself(7001),
    chatStorageError(7002);


    /**
     * The constructor does not check that ids are unique. parse could not hold two equal case
     * labels, though, so two constants sharing a number could not both be reached from parse.
     */
    private final int id;

    /**
     * Enum constructors run once per constant when the class is loaded, so each id is fixed for
     * the life of the process.
     */
    VCCBError(int id) { this.id = id; }

    /**
     * This is the inverse of parse for every constant here, for example
     * userAccountInvalidPassword.getId() is 2108 and parse(2108) returns
     * userAccountInvalidPassword.
     */
    public int getId() { return id; }

    /**
     * Only getUserString uses this field. That method writes it before reading it, so a value left
     * by an earlier call never changes the result.
     */
    private static Context mContext = null;

    /**
     * Only the codes listed below have their own message; every other code, eNoError included,
     * gets the generic default text. A null eError throws NullPointerException when the switch
     * reads it, and a null context fails on getApplicationContext().
     */
    public static String getUserString(VCCBError eError, Context context)
    {
        // The application context is kept in a static field and used for the lookups in this
        // call, so no screen stays referenced after it.
        mContext = context.getApplicationContext();

        // Every branch below, the default included, assigns this variable, so the switch never
        // leaves it unset.
        String userString;

        // The switch uses the enum constant directly. A constant that has no case label gets the
        // generic message and causes no error.
        switch (eError)
        {
            // Each case reads a string resource named after its constant with a "VCCBError_"
            // prefix. Giving a new constant its own text needs both a resource entry and a case
            // here.
            case userAccountRegistrationFailedUsernameInUse:
                userString = mContext.getResources().getString(R.string.VCCBError_userAccountRegistrationFailedUsernameInUse);
                break;
            case userAccountRegistrationInvalidPasswordTooShort:
                userString = mContext.getResources().getString(R.string.VCCBError_userAccountRegistrationInvalidPasswordTooShort);
                break;
            case userAccountRegistrationInvalidPasswordTooLong:
                userString = mContext.getResources().getString(R.string.VCCBError_userAccountRegistrationInvalidPasswordTooLong);
                break;
            case userAccountRegistrationInvalidPasswordInvalidCharacter:
                userString = mContext.getResources().getString(R.string.VCCBError_userAccountRegistrationInvalidPasswordInvalidCharacter);
                break;
            case userAccountRegistrationInvalidPasswordSameAsAccountName:
                userString = mContext.getResources().getString(R.string.VCCBError_userAccountRegistrationInvalidPasswordSameAsAccountName);
                break;
            case userAccountRegistrationInvalidPasswordReservedWord:
                userString = mContext.getResources().getString(R.string.VCCBError_userAccountRegistrationInvalidPasswordReservedWord);
                break;
            // Three case labels fall through to one lookup. For example parse(2105) gives
            // IncreasingOrDecreasing, which gets the same too-weak text as code 2015.
            case userAccountRegistrationInvalidPasswordAllTheSameCharacters:
            case userAccountRegistrationInvalidPasswordIncreasingOrDecreasing:
            case userAccountRegistrationFailedPasswordTooWeak:
                userString = mContext.getResources().getString(R.string.VCCBError_userAccountRegistrationFailedPasswordTooWeak);
                break;
            // Connection-down and invalid-password codes from the 2107/2108 pair each map to their
            // own resource.
            case userAccountConnectionDown:
                userString = mContext.getResources().getString(R.string.VCCBError_userAccountConnectionDown);
                break;
            case userAccountInvalidPassword:
                userString = mContext.getResources().getString(R.string.VCCBError_userAccountInvalidPassword);
                break;
            // Logon errors 2200 and 2201 each get a distinct message.
            case userAccountLogonInvalidClientVersion:
                userString = mContext.getResources().getString(R.string.VCCBError_userAccountLogonInvalidClientVersion);
                break;
            case userAccountLogonInvalidUsernamePassword:
                userString = mContext.getResources().getString(R.string.VCCBError_userAccountLogonInvalidUsernamePassword);
                break;
            // These two registration failures (2011, 2012) have their own text. Other registration
            // codes such as 2006 or 2014 fall to the default.
            case userAccountRegistrationFailedDiffPasswords:
                userString = mContext.getResources().getString(R.string.VCCBError_userAccountRegistrationFailedDiffPasswords);
                break;
            case userAccountRegistrationFailedUsernameFormatInvalid:
                userString = mContext.getResources().getString(R.string.VCCBError_userAccountRegistrationFailedUsernameFormatInvalid);
                break;
            // This is the only connection-block code with its own text. For example parse(3006)
            // gives connectionsConnectingFailed, which shows the default message.
            case connectionLostError:
                userString = mContext.getResources().getString(R.string.VCCBError_connectionLostError);
                break;
            // Session codes 5006 through 5009 each map to their own resource. Codes 5001–5005 and
            // 5999 do not.
            case sessionUserNotFound:
                userString = mContext.getResources().getString(R.string.VCCBError_sessionUserNotFound);
                break;
            case sessionUserOffline:
                userString = mContext.getResources().getString(R.string.VCCBError_sessionUserOffline);
                break;
            case sessionWakingDeviceFailed:
                userString = mContext.getResources().getString(R.string.VCCBError_sessionWakingDeviceFailed);
                break;
            case sessionCodecError:
                userString = mContext.getResources().getString(R.string.VCCBError_sessionCodecError);
                break;
            // The default branch covers eNoError and eUnknownError, every call-control, media,
            // charge and chat code, and any user-account, connection or session code not named
            // above. For example parse(6001) gives chargeCorruptMessage, which shows the default
            // text.
            default:
                userString = mContext.getResources().getString(R.string.VCCBError_default);
                break;
        }

        // The method returns whatever the string lookup returns for the chosen resource and does
        // not change it further.
        return userString;
    }

    /**
     * The method never returns null: any int without a case, negative values included, gives
     * eUnknownError. For example parse(2013) gives userAccountRegistrationFailedUsernameInUse,
     * while parse(-5) and parse(1) both reach the default.
     */
    public static VCCBError parse(int id)
    {
        VCCBError errorId;
        // The int switch lists each constant's id once, so the order of cases has no effect. A
        // lookup that scans values() for a matching getId would give the same result for every id
        // listed here.
        switch(id)
        {
            // 0 maps to eNoError. There is no case for 1, which reaches eUnknownError through the
            // default branch below.
            case 0:
                errorId = eNoError;
                break;
            // Call-control ids 1001–1013 map in order. Any other number from 1014 to 1997 falls to
            // the default.
            case 1001:
                errorId = callControlUserNotLoggedOn;
                break;
            case 1002:
                errorId = callControlWrongState;
                break;
            case 1003:
                errorId = callControlCorruptCallControlMessage;
                break;
            case 1004:
                errorId = callControlCallControlMessageMissingIE;
                break;
            case 1005:
                errorId = callControlCorruptSimpleCallControlMessage;
                break;
            case 1006:
                errorId = callControlSimpleCallControlMessageMissingIE;
                break;
            case 1007:
                errorId = callControlInvalidSimpleCallControlMessage;
                break;
            case 1008:
                errorId = callControlRingingStateError;
                break;
            case 1009:
                errorId = callControlConnectedStateError;
                break;
            case 1010:
                errorId = callControlCorruptBearerMessage;
                break;
            case 1011:
                errorId = callControlUnsupportedCodec;
                break;
            case 1012:
                errorId = callControlMissingMediaAddressInboundCall;
                break;
            case 1013:
                errorId = callControlCorruptAdditionalCallControlVoipBearerMessage;
                break;
            // 1998 and 1999 are the only higher ids in the 1xxx block.
            case 1998:
                errorId = callControlSwitchingCS;
                break;
            case 1999:
                errorId = callControlUnknownError;
                break;
            // User-account ids 2001–2031 map one-to-one with the first part of that block.
            case 2001:
                errorId = userAccountCorruptUserAccountMessage;
                break;
            case 2002:
                errorId = userAccountMessageMissingIE;
                break;
            case 2003:
                errorId = userAccountNoUserAccount;
                break;
            case 2004:
                errorId = userAccountStoreUserAccountFailed;
                break;
            case 2005:
                errorId = userAccountStoreNewUserAccountFailed;
                break;
            case 2006:
                errorId = userAccountRegistrationFailedConnectionDown;
                break;
            case 2007:
                errorId = userAccountCheckVerificationCodeConnectionDown;
                break;
            case 2008:
                errorId = userAccountInvalidCreateUserData;
                break;
            case 2009:
                errorId = userAccountCheckVerificationCodeCodeTooShort;
                break;
            case 2010:
                errorId = userAccountCheckVerificationCodeCodeInvalid;
                break;
            case 2011:
                errorId = userAccountRegistrationFailedDiffPasswords;
                break;
            case 2012:
                errorId = userAccountRegistrationFailedUsernameFormatInvalid;
                break;
            case 2013:
                errorId = userAccountRegistrationFailedUsernameInUse;
                break;
            case 2014:
                errorId = userAccountRegistrationFailedRegistrationInProgress;
                break;
            case 2015:
                errorId = userAccountRegistrationFailedPasswordTooWeak;
                break;
            case 2016:
                errorId = userAccountCheckVerificationCodeTooManyAttempts;
                break;
            case 2017:
                errorId = userAccountRegistrationWebsiteUnavailable;
                break;
            case 2018:
                errorId = userAccountCheckVerificationCodePhoneBusy;
                break;
            case 2019:
                errorId = userAccountCheckVerificationCodePhoneNotAnswered;
                break;
            case 2020:
                errorId = userAccountCheckVerificationCodeDailingFailed;
                break;
            case 2021:
                errorId = userAccountNewVerificationCodeConnectionDown;
                break;
            case 2022:
                errorId = userAccountCheckVerificationCodeNotMobileNumber;
                break;
            case 2023:
                errorId = userAccountCheckVerificationCodeSendSmsFailed;
                break;
            case 2024:
                errorId = userAccountCheckVerificationCodeHangupBeforeAnnouncedCode;
                break;
            case 2025:
                errorId = userAccountHttpRequestError;
                break;
            case 2026:
                errorId = userAccountHttpRequestFailed;
                break;
            case 2027:
                errorId = userAccountRegistrationVTPStopped;
                break;
            case 2028:
                errorId = userAccountRegistrationVTPNoHTTPResult;
                break;
            case 2029:
                errorId = userAccountRegistrationVTPDecodeError;
                break;
            case 2030:
                errorId = userAccountRegistrationVTPConnectFailed;
                break;
            case 2031:
                errorId = userAccountRegistrationVTPConnectRefused;
                break;
            // Password-validation ids 2100–2106, followed by 2107 and 2108.
            case 2100:
                errorId = userAccountRegistrationInvalidPasswordTooShort;
                break;
            case 2101:
                errorId = userAccountRegistrationInvalidPasswordTooLong;
                break;
            case 2102:
                errorId = userAccountRegistrationInvalidPasswordInvalidCharacter;
                break;
            case 2103:
                errorId = userAccountRegistrationInvalidPasswordSameAsAccountName;
                break;
            case 2104:
                errorId = userAccountRegistrationInvalidPasswordAllTheSameCharacters;
                break;
            case 2105:
                errorId = userAccountRegistrationInvalidPasswordIncreasingOrDecreasing;
                break;
            case 2106:
                errorId = userAccountRegistrationInvalidPasswordReservedWord;
                break;
            case 2107:
                errorId = userAccountConnectionDown;
                break;
            case 2108:
                errorId = userAccountInvalidPassword;
                break;
            // Logon ids 2200 and 2201.
            case 2200:
                errorId = userAccountLogonInvalidClientVersion;
                break;
            case 2201:
                errorId = userAccountLogonInvalidUsernamePassword;
                break;
            // 2999 is the user-account catch-all. A number between 2202 and 2998 does not reach it
            // and gives eUnknownError.
            case 2999:
                errorId = userAccountUnknownError;
                break;
            // Connection ids 3001–3029 map in order, including the three singular-prefix constants
            // at 3027–3029.
            case 3001:
                errorId = connectionsNoProxyIpAddressInList;
                break;
            case 3002:
                errorId = connectionsGetProxyIpAddressListFailed;
                break;
            case 3003:
                errorId = connectionsNoPasIpAddressInList;
                break;
            case 3004:
                errorId = connectionsGetPasIpAddressListFailed;
                break;
            case 3005:
                errorId = connectionsStartConnectionFailed;
                break;
            case 3006:
                errorId = connectionsConnectingFailed;
                break;
            case 3007:
                errorId = connectionsNoProxyAddress;
                break;
            case 3008:
                errorId = connectionsNoPasAddress;
                break;
            case 3009:
                errorId = connectionsNoConnectionAdmin;
                break;
            case 3010:
                errorId = connectionsInvalidDataSize;
                break;
            case 3011:
                errorId = connectionsVTPDecodeError;
                break;
            case 3012:
                errorId = connectionsNoPasAddressFromServer;
                break;
            case 3013:
                errorId = connectionsNoPasAddressFromServerTimeout;
                break;
            case 3014:
                errorId = connectionsCorruptPasMessage;
                break;
            case 3015:
                errorId = connectionsNoCSIpAddressInList;
                break;
            case 3016:
                errorId = connectionsGetCSIpAddressListFailed;
                break;
            case 3017:
                errorId = connectionsNoCSAddress;
                break;
            case 3018:
                errorId = connectionsCorruptCSMessage;
                break;
            case 3019:
                errorId = connectionsInvalidSignalingConnection;
                break;
            case 3020:
                errorId = connectionsConnectionPointerCorrupt;
                break;
            case 3021:
                errorId = connectionsTx_VtpTcpSessionStartFailed;
                break;
            case 3022:
                errorId = connectionsUnsupportedType;
                break;
            case 3023:
                errorId = connectionsTx_UdpRtpSessionStartFailed;
                break;
            case 3024:
                errorId = connectionsInvalidPasConnection;
                break;
            case 3025:
                errorId = connectionsStateError;
                break;
            case 3026:
                errorId = connectionsVtpError;
                break;
            case 3027:
                errorId = connectionAlreadyClosing;
                break;
            case 3028:
                errorId = connectionStateError;
                break;
            case 3029:
                errorId = connectionLostError;
                break;
            // In the same way, 3030 to 3998 give eUnknownError, not this catch-all.
            case 3999:
                errorId = connectionsUnknownError;
                break;
            // Media ids 4001–4003 and the 4999 catch-all.
            case 4001:
                errorId = mediaCodecError;
                break;
            case 4002:
                errorId = mediaInWrongSession;
                break;
            case 4003:
                errorId = mediaReferenceError;
                break;
            case 4999:
                errorId = mediaUnknownError;
                break;
            // Session ids 5001–5009 and the 5999 catch-all.
            case 5001:
                errorId = sessionNotFound;
                break;
            case 5002:
                errorId = sessionConnectionDown;
                break;
            case 5003:
                errorId = sessionCorruptMessage;
                break;
            case 5004:
                errorId = sessionHandleMessageNotFound;
                break;
            case 5005:
                errorId = sessionUnknownMessage;
                break;
            case 5006:
                errorId = sessionUserNotFound;
                break;
            case 5007:
                errorId = sessionUserOffline;
                break;
            case 5008:
                errorId = sessionWakingDeviceFailed;
                break;
            case 5009:
                errorId = sessionCodecError;
                break;
            case 5999:
                errorId = sessionUnknownError;
                break;
            // Charge ids 6001, 6002 and the 6999 catch-all.
            case 6001:
                errorId = chargeCorruptMessage;
                break;
            case 6002:
                errorId = chargeReferenceNotFound;
                break;
            case 6999:
                errorId = chargeUnknownError;
                break;
            // Chat ids 7000–7002. The last named case in the switch is 7002.
            case 7000:
                errorId = chatUnknownError;
                break;
            case 7001:
                errorId = chatMessageToYourself;
                break;
            case 7002:
                errorId = chatStorageError;
                break;

            // Any id without a named case lands here. That includes 1, gaps inside blocks such as
            // 1014 or 4004, and anything at 7003 or above.
            default:
                errorId = eUnknownError;
                break;
        }

        // The method always has a non-null constant to return here, because every path through the
        // switch assigns errorId.
        return errorId;
    }
}
