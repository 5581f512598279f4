/*
 * Declares the call and SMS operations of the application, together with the types they exchange.
 * ECallState, ECallType and EP2PState each store a fixed integer id set in their constructor. Each
 * exposes the id through getId and maps it back through a static parse whose switch must list the
 * same ids. RequestedSMS and CallUdpDisruptionSetting are plain carriers passed through the
 * SMS-request and test methods.
 */
package shared.MobileVoip;

import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.P2P.IP2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;

import android.content.Context;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Calls (VoIP out, P2P, phone to phone, local access) and SMS. The engine reaches the implementer
 * through the six callback interfaces it extends.
 */
public interface CommunicationControl extends ICallControl, IP2P, ICharge, IPhone2PhoneControl, ISms, ILocalAccess
{
    /**
     * VoIP-out call state; same ids as VoipCommonApplication.ECallState.
     */
    enum ECallState {
        /**
         * Ids run 0 to 4 in declaration order, and changing one means changing the matching case
         * in parse; for example, Connected is 3 in both.
         */
        Idle(0),
        Dialing(1),
        Ringing(2),
        Connected(3),
        Ended(4);

        private final int id;

        ECallState(int id) {
            this.id = id;
        }

        public int getId() {
            return this.id;
        }

        /**
         * Reverses getId; any id outside 0 to 4, such as -1 or 5, throws InvalidParameterException
         * instead of returning null.
         */
        public static ECallState parse(int id) {
            switch (id) {
                case 0:
                    return Idle;
                case 1:
                    return Dialing;
                case 2:
                    return Ringing;
                case 3:
                    return Connected;
                case 4:
                    return Ended;
                default:
                    throw new InvalidParameterException();
            }
        }
    }

    /**
     * Each type carries a fixed id from 0 to 3 that getId returns and parse reverses.
     */
    enum ECallType {
        None(0),
        VoIPOut(1),
        P2POutgoing(2),
        P2PIncoming(3);

        private final int id;

        ECallType(int id) {
            this.id = id;
        }

        public int getId() {
            return this.id;
        }

        /**
         * Same contract as ECallState.parse for ids 0 to 3; for example, parse(2) gives
         * P2POutgoing and parse(4) throws.
         */
        public static ECallType parse(int id) {
            switch (id) {
                case 0:
                    return None;
                case 1:
                    return VoIPOut;
                case 2:
                    return P2POutgoing;
                case 3:
                    return P2PIncoming;
                default:
                    throw new InvalidParameterException();
            }
        }
    }

    /**
     * P2P session state with ids 0 to 5 in declaration order, the type GetP2PState returns.
     */
    enum EP2PState {
        idle(0),
        dialing(1),
        ringing(2),
        connected(3),
        incomming(4),
        wakingupdevice(5);

        private final int id;

        EP2PState(int id) {
            this.id = id;
        }

        public int getId() {
            return this.id;
        }

        /**
         * Ids 0 to 5 map in order, so parse(5) gives wakingupdevice; any other id throws
         * InvalidParameterException.
         */
        public static EP2PState parse(int id) {
            switch (id) {
                case 0:
                    return idle;
                case 1:
                    return dialing;
                case 2:
                    return ringing;
                case 3:
                    return connected;
                case 4:
                    return incomming;
                case 5:
                    return wakingupdevice;
                default:
                    throw new InvalidParameterException();
            }
        }
    }

    /**
     * Three public fields with no checks; RequestSMS takes such an object and GetRequestedSMS
     * returns one.
     */
    class RequestedSMS {
        public String phoneNumber;
        public String fullName;
        public String message;
    }

    /**
     * Test setting: UDP data is dropped for GetDuration ms, GetDelay ms after a call connects.
     */
    interface CallUdpDisruptionSetting {
        int GetDelay();
        int GetDuration();
    }

    String GetSelectedPhoneNumber();
    void SetSelectedPhoneNumber(String sSelectedPhoneNumber);

    void SetCallBlock(boolean block);
    boolean ShouldCallBeBlocked();

    ECallState GetCallState();
    void ResetCallStates();
    boolean IsEndCauseNoBalance();
    ECallType GetCurrentCallType();

    void StartAnyTypeCall(String phoneNumber);
    String GetRequestCallPhoneNumber();
    boolean CheckRequestCall();

    // P2P
    String GetIncommingPhoneNumber();
    String GetIncommingName();
    EP2PState GetP2PState();
    boolean GetPhoneBusy();
    int StartCallSession(String sBNummer, String sInformation);
    int EndSession(String sInformation);
    int AcceptSession(String sInformation);
    int RejectSession(String sInformation);

    boolean IsACallInProgress();
    void AbortAllCalls();

    // SMS
    VCCBError SendSms(ArrayList<ContactNumber> recipients, String text);
    /**
     * Returns nothing: the counts are written into the caller's SmsInfo object.
     */
    void SmsInfo(String sText, int iCharacterCount, SmsInfo cSmsInfo);
    void StartSMS(String phoneNumber, String fullName, String body, MobileApplicationActivity mobileApplicationActivity);
    boolean CheckSMSRequested();
    RequestedSMS GetRequestedSMS();
    void RequestSMS(RequestedSMS sms);

    // Phone to phone
    void StartPhone2PhoneCall(String sANummer, String sBNummer);
    /**
     * Overload taking an Android Context and only the target number, unlike the one above, which
     * takes both the A and B numbers.
     */
    void StartPhone2PhoneCall(Context context, String toNumber);
    void EndPhone2PhoneCall();
    IPhone2PhoneControl.CallInformation GetPhone2PhoneInformation();

    // Test
    CallUdpDisruptionSetting GetTestCallUdpDisruptionSetting();
    void SetTestCallUdpDisruption(int delay, int duration);

    // Local access
    String GetDefaultLocalAccessNumber();
    void SetDefaultLocalAccessNumber(String phoneNumber);
    void StartLocalAccessCall(String toNumber);
    /**
     * Overload that takes an Android Context in addition to the target number.
     */
    void StartLocalAccessCall(Context context, String toNumber);
    String GetOwnNumber();
    void SetOwnNumber(String sNumber);
    boolean GetLocalAccessWizardCompleted();
    void SetLocalAccessWizardCompleted();
    String GetSIMCountryName();
    String GetCallIsoCountryName();
    void SetNewCallAndSimCountry();

    // VoIP out
    void StartCall(String sPhoneNumber, MobileApplicationActivity mobileApplicationActivityForDrawingCallActivity);
    void SendDTMF(String sDtmf);
    void StopCall();
    Date GetCallStartTime();
}
