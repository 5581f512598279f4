/*
 * Declares what an application object offers to the dialer screens: audio, account and call-state
 * queries, enabling and activating tabs, and call control. It also defines a plain audio-settings
 * holder and two state enums whose ids convert to and from ints through getId and parse.
 */
package net.lantetia.dialer;

import GarleLin.UserAccount.IUserAccount;

import java.util.Date;

public interface VoipCommonApplication
{
    // ==============================================
    // Misc
    // ==============================================

    CAudioSettings GetAudioSettings();

    Date GetCallStartTime();

    IUserAccount.UserAccountInfo GetCurrentAccountInfo();

    ECallState GetCurrentCallState();

    boolean SetChangedUserAccount(String Username, String Password);

    void SetSelectedPhoneNumber(String Number);

    String GetSelectedPhoneNumber();

    boolean GetWasLoggedOn();

    void SetWasLoggedOn(boolean wasLoggedOn);

    // ==============================================
    // Tab activation functions
    // ==============================================

    void EnableNumpadTab(boolean state);

    void EnableFavoritesTab(boolean state);

    void EnableWebTab(boolean state);

    void EnableContactsTab(boolean state);

    void EnableSettingTab(boolean state);

    void ActivateNumpadTab();

    void ActivateFavoritesTab();

    void ActivateWebTab();

    void ActivateContactsTab();

    void ActivateSettingTab();

    // ==============================================
    // Call control
    // ==============================================

    void StartCall(String Number);

    void SendDTMF(String dtmf);

    void StopCall();

    void ToggleSpeakerPhone();

    void ToggleMicrophoneMute();

    String GetUserBalanceInformation();
    
    /**
     * Both flags start false. The constructor has no access modifier, so only classes in this
     * package can create an instance, while any class can read or write the public flags.
     */
    class CAudioSettings
    {
    	public boolean bSpeakerPhone = false;
    	public boolean bMicrophoneMuted = false;

    	CAudioSettings() {}
    };

    /**
     * Each constant carries an explicit id equal to its declaration position, 0 to 4, and parse
     * reverses getId; for example, parse(Connected.getId()) returns Connected.
     */
    enum ECallState {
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
         * An id outside 0 to 4 throws java.security.InvalidParameterException, an unchecked
         * exception, instead of returning null; for example, parse(5) throws. The initial null is
         * never returned, since every case either assigns a constant or throws.
         */
        public static ECallState parse(int id) {
            ECallState parsed = null;
            switch (id) {
                case 0:
                    parsed = Idle;
                    break;
                case 1:
                    parsed = Dialing;
                    break;
                case 2:
                    parsed = Ringing;
                    break;
                case 3:
                    parsed = Connected;
                    break;
                case 4:
                    parsed = Ended;
                    break;
                default:
                    throw new java.security.InvalidParameterException();
            }
            return parsed;
        }
    }

    /**
     * Uses the same id scheme as ECallState, from Unstarted at 0 to Stopped at 4, and parse
     * reverses getId.
     */
    enum EVCCBState {
        Unstarted(0),
        Starting(1),
        Started(2),
        Stopping(3),
        Stopped(4);

        // ==============================================
        // Properties
        // ==============================================

        private final int id;

        // ==============================================
        // Constructors and Accessors
        // ==============================================

        EVCCBState(int id) {
            this.id = id;
        }

        public int getId() {
            return this.id;
        }

        public static EVCCBState parse(int id) {
            // No initializer is needed, because every switch branch either assigns or throws; for
            // example, parse(-1) throws InvalidParameterException.
            EVCCBState parsed;
            switch (id) {
                case 0:
                    parsed = Unstarted;
                    break;
                case 1:
                    parsed = Starting;
                    break;
                case 2:
                    parsed = Started;
                    break;
                case 3:
                    parsed = Stopping;
                    break;
                case 4:
                    parsed = Stopped;
                    break;
                default:
                    throw new java.security.InvalidParameterException();
            }
            return parsed;
        }
    }
}
