package shared.MobileVoip;

import GarleLin.CGarleLin;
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

import android.content.Context;
import android.content.Intent;

/**
 * Class used to create the Voip Engine.
 * 
 *
 */
public class AppVCCBControl implements VCCBControl{

    /**
     * This flag is true after VCCB start has been requested.
     */
    private boolean 			mJVCCBItfStarted = false;

    /**
     * Internal status of VCCB
     */
    private VCCBControl.EVCCBState	mVCCBState = VCCBControl.EVCCBState.Unstarted;

    /**
     * Used to send the state broadcasts, so it must stay valid while the engine runs.
     */
    private Context mContext;
    /**
     * Constructor of Java VCCB interface
     * 
     */
    public AppVCCBControl(Context context)
    {
    	// The constructor calls getInstance only to create the shared interface early; Init
    	// happens in Start.
    	mContext = context;
        /* Initialize Java VCCB interface */
        CGarleLin.getInstance();
    }
    
    /**
     * Starts the Voip Engine.
     * This is necessary to access any of the Voip methods.
     * 
     * @return      true if the engine was started by this call, false if it was already started
     */
    @Override
    public boolean Start(
    									ICallControl cCallControlItf,
    									IConnections cConnectionsItf,
    									IUserAlert cUserAlertItf,
    									IConfigurationStorage cConfigurationStorageItf,
    									IMedia cMediaItf,
    									IUserAccount cUserAccountItf,
    									IP2P cP2PItf,
    									IChat cChatItf,
    									IStorage cStorageItf,
    									ICharge cChargeItf,
    									IPhone2PhoneControl cPhone2PhoneControlItf,
    									ISms cSmsItf,
    									ILocalAccess cLocalAccessItf,
    									ITest cTestItf)
    {
        boolean bJVCCBItfStarted = false;
        // Only the first call since construction or since the last Stop initializes the engine and
        // returns true.
        if( !mJVCCBItfStarted )
        {
            // Starting is broadcast before Init and Started after it, so listeners see the engine
            // busy while Init runs.
            setVCCBState(EVCCBState.Starting);
            /* Initialize Java VCCB interface */
            CGarleLin.getInstance().Init(cCallControlItf, cConnectionsItf, cUserAlertItf, cConfigurationStorageItf, cMediaItf, cUserAccountItf, cP2PItf, cChatItf, cStorageItf, cChargeItf, cPhone2PhoneControlItf, cSmsItf, cLocalAccessItf, cTestItf);
            setVCCBState(EVCCBState.Started);

            mJVCCBItfStarted = true;
            bJVCCBItfStarted = true;
        }
        return bJVCCBItfStarted;
    }
    
    @Override
    public boolean Stop()
    {
        boolean bJVCCBItfStopped = false;

        // Does nothing and returns false unless Start ran, so Exit is called once per successful
        // Start.
        if( mJVCCBItfStarted )
        {
        	setVCCBState(EVCCBState.Stopping);
            CGarleLin.getInstance().Exit();
            setVCCBState(EVCCBState.Stopped);

            mJVCCBItfStarted = false;
            bJVCCBItfStopped = true;
        }
        return bJVCCBItfStopped;
    }

    /**
     * Returns the current internal VCCB State.
     */
    @Override
    public synchronized EVCCBState GetVCCBState() {
        // Uses the same lock as setVCCBState, so a read waits for an in-progress state change and
        // its broadcast.
        return mVCCBState;
    }
    
    /**
     * Internal method to keep track of the internal VCCB State and to broadcast
     * the current state.
     * 
     * @param eCurrent
     */
    private synchronized void setVCCBState(EVCCBState eCurrent) {
    	// Every transition is logged and broadcast with the numeric id from getId(), so receivers
    	// must map that id back to EVCCBState.
    	EventDbs.instance.Add(EventDbs.EventType.Application, "Voip base is " + eCurrent.toString());
    	mVCCBState = eCurrent;
		Intent iIntent = new Intent(BROADCASTID_VCCB_STATE);
		iIntent.putExtra(VALUE_CURRENT_VCCB_STATE, eCurrent.getId());

		Debug.Trace(this, "SENDING VALUE_CURRENT_VCCB_STATE{%s}", eCurrent.toString());
		mContext.sendBroadcast(iIntent);
    }
}
