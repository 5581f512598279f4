/*
 * Plays call-signalling sounds: a looping system ringtone with optional vibration for incoming
 * calls, a continuous ringback for outgoing calls, and timed busy, end and error tones. Timed
 * tones share one lazily created ToneGenerator and are serialized through mToneSync, with
 * mCurrentTone naming the tone whose delayed stop may still act. Incoming ringing is kept alive by
 * a Handler check reposted every 500 ms until StopIncomingRingtone removes it, and the
 * PhoneSpecific ringing setup is undone there.
 */
package shared.MobileVoip;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;

import shared.Media.PhoneSpecific;

/**
 * Needed to use the ToneControlItf to be able to generate Ringing tones
 * 
 *
 */
public class AppToneControl implements ToneControl {

    /**
     * Context used for system services and ringtones.
     */
    private Context mContext;
    
    private ToneGenerator mToneGenerator   = null;

    private Handler       mToneHandler     = new Handler();
    private Object        mToneSync        = new Object();
    /**
     * Timed tone now playing, or null when none; only read or changed while holding mToneSync.
     */
    private Tone          mCurrentTone     = null;

    /**
     * Per-start record whose active flag lets an outdated delayed stop see that its tone was
     * already stopped or replaced.
     */
    private class Tone {
    	public Tone(int id, int duration) {
    		toneId = id;
    		toneDuration = duration;
    		active = true; 
		}
    	public boolean active;
    	public int toneId;
		public int toneDuration;
    }
    
    /**
     * Constructor
     * 
     * @param cContext         Current Activity Context 
     */
    public AppToneControl( Context cContext )
    {
    	this.mContext = cContext;
    	InitToneGenerator();
    }
    
    /**
     * Creates the generator on first use, on the voice-call stream at full volume; returns false
     * if construction threw, leaving it null so the next call tries again.
     */
    private boolean InitToneGenerator()
    {
        if( mToneGenerator == null )
		{
			boolean bRes = true;
	    	try {
	    		mToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL,
				  ToneGenerator.MAX_VOLUME);
	    	} catch(Exception ex)
	    	{
	    		bRes = false;
	    	}
	    	return bRes;
		} else
		{
			return true;
		}
    }

    private Ringtone         	mRingtone = null;
	private Vibrator		 	mVibrator = null;
    private Handler         	mLoopHandler = new Handler();

    // Define the Runnable
    private final Runnable mRingtoneLoper = new Runnable()
    {
    	@Override
    	public void run()
    	{
    		if( mRingtone != null )
    		{
    			// Ringtone has stopped playing ? restart it!
    			if( !mRingtone.isPlaying() )
    				mRingtone.play();
    			// Reposting from inside run keeps the check going every 500 ms for as long as
    			// mRingtone is set.
    			mLoopHandler.postDelayed(mRingtoneLoper, 500);
    		}
    	}
    };

	@Override
	public void StartIncomingRingtone()
	{
		// Play the correct way for RINGING on this phone
    	PhoneSpecific.Instance().setAudioManagerForRinging(mContext);
    	
        AudioManager  audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int nRingerMode = audioManager.getRingerMode();
    	// && binds before ||, so this vibrates in vibrate mode, or in normal mode when the ringer
    	// vibrate setting is on; silent mode never vibrates.
    	if (nRingerMode == AudioManager.RINGER_MODE_VIBRATE || nRingerMode == AudioManager.RINGER_MODE_NORMAL && audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER)==AudioManager.VIBRATE_SETTING_ON) 
    	{
    		mVibrator = (Vibrator)(mContext.getSystemService(Context.VIBRATOR_SERVICE));
    		if( mVibrator != null )
    		{
    	        long[] pattern = { 500, 800, 400 }; 
    			// Repeat index 1 means: wait 500 ms once, then loop 800 ms on and 400 ms off until
    			// cancel.
    			mVibrator.vibrate(pattern, 1);
    		}
    	} 

		// Figure out how to access the ringtone URI...
	    if(mRingtone == null)
	    {
           Uri ringUri=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
           if( ringUri != null  )
            	mRingtone=RingtoneManager.getRingtone(mContext, ringUri);
	    }
	    // The ringtone is kept after stopping, so later calls reuse it; a null default URI leaves
	    // it null and no ringing loop starts.
	    if(mRingtone != null)
	    {
	        if(!mRingtone.isPlaying())
	        	mRingtone.play();
	        
    		mLoopHandler.postDelayed(mRingtoneLoper, 500);
	    }
	}
	
	@Override
	public void StopIncomingRingtone ()
	{
		if( mRingtone != null )
		{
    		// Removing the looper first stops it from restarting the ringtone right after stop.
    		mLoopHandler.removeCallbacks(mRingtoneLoper);
	        if(mRingtone.isPlaying())
	        	mRingtone.stop();
		}
		if( mVibrator != null )
		{
			mVibrator.cancel();
		}
		PhoneSpecific.Instance().resetAudioManagerForRinging(mContext);
	}

	@Override
	public void StartOutgoingRingingTone() {
		if( InitToneGenerator() )
			mToneGenerator.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK);
	}

	@Override
	public void StopOutgoingRingingTone() {
		if( InitToneGenerator() )
			mToneGenerator.stopTone();
	}

	@Override
	public void StartBusyTone()
	{
		startTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY, 3000);
	}

	/**
	 * Stops whichever timed tone is current, not only a busy tone; StopEndTone and StopErrorTone
	 * behave the same.
	 */
	@Override
	public void StopBusyTone() {
		if( InitToneGenerator() )
			stopTone();
	}

	@Override
	public void StartEndTone() {
		startTone(ToneGenerator.TONE_SUP_CONFIRM, 2000);
	}

	@Override
	public void StopEndTone() {
		if( InitToneGenerator() )
			stopTone();
	}

	@Override
	public void StartErrorTone() {
		startTone(ToneGenerator.TONE_SUP_ERROR, 2000);
	}

	@Override
	public void StopErrorTone() {
		if( InitToneGenerator() )
			stopTone();
	}

	/**
	 * Example: StartBusyTone at 0 ms, then StartEndTone at 1000 ms stops the busy tone and marks
	 * it inactive, so its 3000 ms timeout does nothing, while the end tone stops at 3000 ms.
	 */
	private void startTone(int nToneId, int nLength) {
		synchronized(mToneSync) {

			if( mCurrentTone != null) {
				if( InitToneGenerator() )
					mToneGenerator.stopTone();
				mCurrentTone.active = false; 
				mCurrentTone = null; 
			}

			final Tone newTone = new Tone(nToneId, nLength);
			if( InitToneGenerator() )
				mToneGenerator.startTone(newTone.toneId);

			// Stop the tone after its duration unless it was replaced meanwhile
			mToneHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					synchronized(mToneSync) {
						if (newTone.active)	{
							stopTone();
						}
					}
				}}, newTone.toneDuration);
			
			mCurrentTone = newTone;
		}
		
	}

	private void stopTone() {
		
		synchronized(mToneSync) {
			if( InitToneGenerator() )
				mToneGenerator.stopTone();
			if( mCurrentTone != null)
				mCurrentTone.active = false; // its pending timeout then leaves a later tone alone
			mCurrentTone = null;
		}
		
	}
}
