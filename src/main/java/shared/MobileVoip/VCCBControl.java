/*
 * Declares the contract for a component started with a full set of subsystem interfaces and later
 * stopped, whose lifecycle is reported through EVCCBState. Each state converts to an int id with
 * getId and back with parse, so it can be carried alongside the string keys declared here.
 */
package shared.MobileVoip;

import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.IConnections;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.Media.IMedia;
import GarleLin.P2P.IP2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.Test.ITest;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAlert.IUserAlert;

import java.security.InvalidParameterException;

public interface VCCBControl 
{
    /**
     * Value key paired with BROADCASTID_VCCB_STATE below.
     */
    public static final String VALUE_CURRENT_VCCB_STATE = "net.lantetia.dialer.Value.CURRENT_STATE";

    // @brief The broadcast id for updating current VCCB state
    public static final String BROADCASTID_VCCB_STATE = "net.lantetia.dialer.Value.VCCB_STATE";
    /**
     * Each constant stores an explicit id equal to its position, so getId and parse round-trip;
     * for example Stopping gives 3, and parse(3) gives Stopping.
     */
    enum EVCCBState 
    {
        Unstarted (0),
        Starting (1),
        Started (2),
        Stopping (3),
        Stopped (4);
        private final int value;
        EVCCBState (int value) {
            this.value = value;
        }
        public int getId() {
            return value;
        }
        /**
         * Any id outside 0 to 4 throws InvalidParameterException, so the null that result starts
         * with is never returned.
         */
        public static EVCCBState parse(int id) {
            EVCCBState result = null;
            switch(id){
                case 0:
                    result = EVCCBState.Unstarted;
                    break;
                case 1:
                    result = EVCCBState.Starting;
                    break;
                case 2:
                    result = EVCCBState.Started;
                    break;
                case 3:
                    result = EVCCBState.Stopping;
                    break;
                case 4:
                    result = EVCCBState.Stopped;
                    break;
                default:
                    throw new InvalidParameterException();
            }
            return result;
        }
    };
    
    /**
     * All fourteen subsystem interfaces arrive in this single call, so an implementation has them
     * before any work begins.
     */
    public boolean Start(ICallControl iCallControl, 
                         IConnections iSockets, 
                         IUserAlert iUserAlert, 
                         IConfigurationStorage iConfigurationStorage, 
                         IMedia iMedia, 
                         IUserAccount iUserAccount, 
                         IP2P iP2P, 
                         IChat iChat, 
                         IStorage iCommunicationStorage, 
                         ICharge iCharge, 
                         IPhone2PhoneControl iPhone2PhoneControl, 
                         ISms iSms,
                         ILocalAccess iLocalAccess,
                         ITest iTest);

    public boolean Stop();

    /**
     * Returns a state whose getId value can be sent as a plain int and restored with
     * EVCCBState.parse.
     */
    public EVCCBState GetVCCBState();
}
