/*
 * Base activity that lets a call screen route audio between the phone and a Bluetooth headset over
 * SCO. It keeps what the user asked for (m_eUserWishState) apart from what the button should show
 * (m_eButtonState), and sends a broadcast without extras whenever the button state is pushed, so
 * listeners read getButtonState. onResume derives both states from the headset connection and
 * registers two receivers that onPause unregisters. Headset connection and SCO audio events then
 * move the audio and the button.
 */
package shared.MobileVoip;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import java.security.InvalidParameterException;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public abstract class BlueToothControlActivity extends MobileApplicationActivity
{
    public static final String BROADCASTID_BLUETOOTH_BUTTON_STATE_CHANGED = "net.lantetia.dialer.BroadCastId.BLUETOOTH_BUTTON_STATE_CHANGED";
    private AudioManager 			 audioManager;
    private BluetoothAdapter 		 bluetoothAdapter = null;
    EUserWishState m_eUserWishState=EUserWishState.BluetoothOff;
    
    BluetoothConnectActivityReceiver mBluetoothPickerReceiver = null;

    private BroadcastReceiver mediaStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
            if(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED.equals(action)) 
            {
        		// A missing extra gives -1, which matches neither branch, so the event is ignored;
        		// a disconnect returns audio to the phone whatever the user wish.
        		int scoAudioState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
        		if( scoAudioState == AudioManager.SCO_AUDIO_STATE_CONNECTED )
                    routeAudioBlueTooth();
        		else
        			if( scoAudioState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED )
        				routeAudioPhone(); 	
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// getDefaultAdapter returns null on devices without Bluetooth; a thrown exception is
		// treated the same way, and a null adapter hides the button in onResume.
		try {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		} catch (RuntimeException ex) {
			// Crash not needed.
			Log.e("mobilevoip", "", ex);
			bluetoothAdapter = null;
		}
    }
    

	@Override
    protected void onResume() 
	{
		super.onResume();
		
        // Without an adapter or on older API levels the button is hidden and no receivers are
        // registered.
        if( bluetoothAdapter != null &&  Build.VERSION.SDK_INT>= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
	        // The BT button is active only when a device is connected and the user asked for Bluetooth
	      	if(isBluetoothDeviceConnected() && m_eUserWishState==EUserWishState.BluetoothOn)
	      	{
	      		m_eButtonState = EButtonState.Active;
	      	}
	      	else
	      	{
	      		// Connected but wish off gives Inactive; not connected gives Inactive and resets
	      		// the wish, so a Bluetooth wish made with no headset does not survive a resume.
	      		if(isBluetoothDeviceConnected())
	      			m_eButtonState = EButtonState.Inactive;
	      		else // no device connected: drop the user's Bluetooth wish
	      		{
	      			m_eButtonState = EButtonState.Inactive;
	      			m_eUserWishState=EUserWishState.BluetoothOff;
	      		}
	      	}
	      	mBluetoothPickerReceiver = new BluetoothConnectActivityReceiver();
        	registerReceiver(mBluetoothPickerReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
        	registerReceiver(mediaStateReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));
	    }
		else 
		{
			m_eButtonState = EButtonState.Hide;
      		m_eUserWishState=EUserWishState.BluetoothOff;
	        mBluetoothPickerReceiver = null;
		}
        broadCastButtonState();
	}
    
    @Override
	protected void onPause() 
	{
		super.onPause();
		// Both receivers are registered together in onResume, so this one non-null check covers
		// unregistering both.
		if(mBluetoothPickerReceiver!=null)
		{
			unregisterReceiver(mBluetoothPickerReceiver);
			unregisterReceiver(mediaStateReceiver);
			mBluetoothPickerReceiver=null;
		}
	}

	@Override
    protected void onDestroy() 
	{
        super.onDestroy();
    }

    public boolean isBluetoothDeviceConnected() 
    {
        // Returns true only for an enabled adapter whose headset profile reports connected; any
        // exception from the query counts as not connected.
        if(bluetoothAdapter != null && bluetoothAdapter.isEnabled()) 
        {
        	
    		try 
    		{
    			if( bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED ) 
				{
					return true;
				} 
			}
    		catch(Exception ex)
    		{
    			// Do nothing
    		}
        }
        return false;
    }

    
    public void toggleBluetooth() 
    {
    	// Turning on goes through routeAudioBluetoothRequest, which may open system settings
    	// instead of routing audio.
    	switch( m_eUserWishState )
    	{
	    	case  BluetoothOn:
	    		m_eUserWishState=EUserWishState.BluetoothOff;
	    		routeAudioPhone();
	    		break;
	    
	    	case  BluetoothOff:
				m_eUserWishState=EUserWishState.BluetoothOn;
				routeAudioBluetoothRequest();
				break;
    	}
    }

    
    public void routeAudioBluetoothRequest()
    {
        if( isBluetoothDeviceConnected() ) 
        {
        	routeAudioBlueTooth();
        }
        else
        {
    		// With no headset the button becomes NotClickable without a broadcast and the user is
    		// sent to Bluetooth settings; a later headset connect event routes audio because the
    		// wish is already BluetoothOn.
    		m_eButtonState = EButtonState.NotClickable;
    		Intent intentBluetooth = new Intent();
    		intentBluetooth.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
    		startActivity(intentBluetooth);
        }

    }

    private void routeAudioBlueTooth() 
    {
    	// Does nothing when no headset is connected, leaving the button state as it was.
    	if( isBluetoothDeviceConnected() ) 
    	{
        audioManager.setBluetoothScoOn(true);
        audioManager.startBluetoothSco();
              
  		m_eButtonState = EButtonState.Active;
  		broadCastButtonState();
    	}

    }

    public void routeAudioPhone() 
    {
        // Runs even when SCO was never started and always pushes Inactive.
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
  		m_eButtonState = EButtonState.Inactive;
  		broadCastButtonState();
    }
    
    public EButtonState getButtonState()
    {
    	return m_eButtonState;
    }
    
    /**
     * The ids give each button state a stable int; parse maps 0 to 3 back, for example 2 to
     * NotClickable, and throws InvalidParameterException for anything else.
     */
    public enum EButtonState
    {    
    	
    	Inactive	(0),
    	Active		(1),
        NotClickable(2), 
    	Hide		(3);
    
    private final int id;
    EButtonState(int id) { this.id = id; }
    public int getId() { return id; }

	public static EButtonState parse(int value) {
		EButtonState eType;
		switch (value) {
		case 0:
			eType = EButtonState.Inactive;
			break;
		case 1:
			eType = EButtonState.Active;
			break;
		case 2:
			eType = EButtonState.NotClickable;
			break;
		case 3:
			eType = EButtonState.Hide;
			break;
		default:
			throw new InvalidParameterException();
		}

		return eType;
	}
    }
        
    
	/**
	 * parse inverts getId: 0 is BluetoothOn, 1 is BluetoothOff, other values throw.
	 */
	public enum EUserWishState
	{
		BluetoothOn(0),
		BluetoothOff(1);
		
	private final int id;
		EUserWishState(int id) { this.id = id; }
		public int getId() { return id; }
		public static EUserWishState parse (int value)
   	{
   			EUserWishState eType;
   		switch(value) {
			case 0: eType = EUserWishState.BluetoothOn; break;
			case 1: eType = EUserWishState.BluetoothOff; break;
			default: throw new InvalidParameterException();
   		}
 
   		return eType;
   	}
	}
	
	/**
	 * Starts as Hide and stays so until the first onResume decides otherwise.
	 */
	private EButtonState m_eButtonState = EButtonState.Hide;

	void broadCastButtonState()
	{
		sendBroadcast(new Intent(BROADCASTID_BLUETOOTH_BUTTON_STATE_CHANGED));
	}

    public class BluetoothConnectActivityReceiver extends BroadcastReceiver 
    {
		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			// Connection changes are ignored while the wish is BluetoothOff, so connecting a
			// headset does not take over audio on its own.
			if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action) && BlueToothControlActivity.this.m_eUserWishState == EUserWishState.BluetoothOn ) 
			{
				// A missing extra reads as STATE_DISCONNECTED, so audio returns to the phone.
				int nState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
				if( nState == BluetoothProfile.STATE_CONNECTED ) 
				{
					BlueToothControlActivity.this.routeAudioBlueTooth();
				}

				// STATE_CONNECTING matches neither check and leaves routing unchanged.
				if( nState == BluetoothProfile.STATE_DISCONNECTING || nState == BluetoothProfile.STATE_DISCONNECTED )
				{
					BlueToothControlActivity.this.routeAudioPhone();
				}
			}

		}
    };

}
