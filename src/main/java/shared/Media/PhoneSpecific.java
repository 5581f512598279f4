/*
 * Gathers device-specific audio choices and AudioManager setup for calls, calibration, ringing and
 * volume keys. Start resets the audio manager once and keeps the context. The other methods take a
 * context on each call and act on the AudioManager system service. Choices depend on Build
 * manufacturer, brand, model and SDK level, and some answers are fixed constants. A voice-call
 * volume saved during calibration is restored later by resetAudioManager.
 */
package shared.Media;

import GarleLin.DeviceInfo.CDeviceInfo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import shared.MobileVoip.Debug;

public class PhoneSpecific {
	private static PhoneSpecific						m_cInstance = null;
	private Context										m_cContext;
	
	/**
	 * A value of -1 means no volume was saved; resetAudioManager checks for it before restoring.
	 */
	private int m_iLastStreamMusicVolume = -1;
	private int m_iLastStreamCallVolume = -1;
	private boolean m_bAudioManagerInited = false;
	private boolean m_bExaminedSamsung = false;
	private boolean m_bEnableSamsungNativeEc = false;
	private int m_iSamsung_AudioManager_Mode = 0;

	/**
	 * Created lazily on the first call and reused by later callers.
	 */
	public static PhoneSpecific Instance() {
		if (m_cInstance == null) {
			m_cInstance = new PhoneSpecific();
		}
		return m_cInstance;
	}

	/**
	 * Only the first call resets the audio manager and stores the context; later calls do nothing,
	 * even with a different context.
	 */
	public void Start(Context context)
	{
		if (!m_bAudioManagerInited) {
			resetAudioManager(context);
			m_bAudioManagerInited = true;
			m_cContext = context;
		}
	}

	/**
	 * Echo cancelling depends only on CDeviceInfo's HasVfpSupport answer.
	 */
	public boolean EnableEchoCanceler() {
		return CDeviceInfo.getInstance().HasVfpSupport();
	}

	public int getWantedMicrophoneGainPercentage() {
		// Returns 175 in two cases: when CanUseNativeSamsungAudioMode is true, which the constant
		// false below never allows, or when the device matches one of the two listed manufacturer
		// and model pairs. Otherwise it returns 100. After uppercasing, the manufacturer is
		// matched by containment but the model must equal the listed string exactly, so a model
		// with any extra suffix falls back to 100.
		return  (CanUseNativeSamsungAudioMode() ? 175 :
			(!Build.MANUFACTURER.toUpperCase().contains("OPPO") || !Build.MODEL.toUpperCase().contentEquals("X907")) &&
			(!Build.MANUFACTURER.toUpperCase().contains("HTC") || !Build.MODEL.toUpperCase().contentEquals("HTC ONE")) ? 100 : 175);	
	}

	public boolean allowSpeakerPhone()
	{
		return true;
	}
	
	public boolean allowToUse_SLESNativeAudio()
	{
		return false;
	}
	
	/**
	 * Evaluates to false, because CanUseNativeSamsungAudioMode returns false and short-circuits
	 * the model check.
	 */
	public boolean CanUseNativeEchoCanceller()
	{
		return CanUseNativeSamsungEchoCanceller();
	}
	
	private boolean CanUseNativeSamsungEchoCanceller()
	{
		return CanUseNativeSamsungAudioMode() && Build.MODEL.toUpperCase().contains("GT-I9");
	}

	public boolean CanUseNativeSamsungAudioMode()
	{
		return false;
	}
	
	public int getNativeSamsungAudioManagerMode()
	{
		return m_iSamsung_AudioManager_Mode;
	}

	/**
	 * For the listed brand below SDK 8, turning the speakerphone on sets in-call mode first, and
	 * turning it off restores normal mode afterwards. Every other device only flips the
	 * speakerphone.
	 */
	public void setSpeakerPhone(Context context, boolean bOn) {
		AudioManager cAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

		if (Build.BRAND.equalsIgnoreCase("Samsung") && (Build.VERSION.SDK_INT < 8)) {
			if (bOn) {
				cAudioManager.setMode(AudioManager.MODE_IN_CALL);
				cAudioManager.setSpeakerphoneOn(true);
			} else {
				cAudioManager.setSpeakerphoneOn(false);
				cAudioManager.setMode(AudioManager.MODE_NORMAL);
			}
		} else {
			cAudioManager.setSpeakerphoneOn(bOn);
		}
	}

	@SuppressLint("NewApi")
	public void setAudioManagerForCalls(Context context) {
		AudioManager cAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		cAudioManager.setSpeakerphoneOn(false);
		// MODE_IN_COMMUNICATION exists only from API 11, and older releases get MODE_IN_CALL; this
		// guard is why the method carries the lint suppression.
		if (Build.VERSION.SDK_INT >= 11) {
			cAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			Debug.Trace(context, "setAudioManagerForCalls() New AudioMode{AudioManager.MODE_IN_COMMUNICATION}");
		} else {
			cAudioManager.setMode(AudioManager.MODE_IN_CALL);
			Debug.Trace(context, "setAudioManagerForCalls() New AudioMode{AudioManager.MODE_IN_CALL}");
		}

	}

	public void setAudioManagerForCalibrating(Context context) {
		AudioManager cAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		cAudioManager.setSpeakerphoneOn(false);

		// Saves the voice-call volume so resetAudioManager can restore it. Then it sets
		// the volume to three quarters of max, using integer math (max 5 gives 3). It toggles
		// in-call mode for 200 ms, which blocks the calling thread.
		if (isGalaxyS()) {
			Debug.Trace(context, "setAudioManagerForCalls() Samsung mode");
			m_iLastStreamCallVolume = cAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			cAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, cAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)*3/4, 0);
			cAudioManager.setMode(AudioManager.MODE_IN_CALL);
			sleep(200);
			cAudioManager.setMode(AudioManager.MODE_NORMAL);
			cAudioManager.setSpeakerphoneOn(false);
			
		} else {
			cAudioManager.setMode(AudioManager.MODE_IN_CALL);
			Debug.Trace(context, "setAudioManagerForCalls() New AudioMode{AudioManager.MODE_IN_CALL}");
		}
	}

	/**
	 * Sets normal mode, restores any saved volumes and turns the speakerphone off. The voice-call
	 * volume is restored only on devices matched by isGalaxyS, the same ones that save it during
	 * calibration. Saved values are not cleared, so each later reset restores them again.
	 */
	public void resetAudioManager(Context context) {
		AudioManager cAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		cAudioManager.setMode(AudioManager.MODE_NORMAL);

		if (m_iLastStreamMusicVolume != -1) {
			cAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, m_iLastStreamMusicVolume, 0);
		}
		
		if (isGalaxyS()) {
			if (m_iLastStreamCallVolume != -1) {
				cAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, m_iLastStreamCallVolume, 0);
			}
		}
		
		cAudioManager.setSpeakerphoneOn(false);

		Debug.Trace(context, "resetAudioManager() New AudioMode{AudioManager.MODE_NORMAL} ModeNormalVolume{%d}", cAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

	}

	public void setAudioManagerForRinging(Context context) {
		AudioManager cAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		// resetAudioManagerForRinging undoes this by returning to normal mode.
		cAudioManager.setMode(AudioManager.MODE_RINGTONE);
	}
	
	public void resetAudioManagerForRinging(Context context) {
		AudioManager cAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		cAudioManager.setMode(AudioManager.MODE_NORMAL);
	}

	/**
	 * True when the manufacturer string contains the checked name in lower case.
	 */
	public boolean boostSpeakerVolume()
	{
		return isHtc();
	}

	public boolean onVolumeUp(Context context)
	{
		boolean handled = false;
		if (overruleVolumeControl(context)) {
			AudioManager cAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			// No upper clamp is applied here; the value passed may exceed the stream's maximum.
			int newStreamVolume = cAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) + 1;
			cAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, newStreamVolume, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_VIBRATE);
			handled = true;
		}
		// Returns false when overruleVolumeControl refuses, leaving the key unhandled.
		return handled;
	}

	public boolean onVolumeDown(Context context)
	{
		boolean handled = false;
		if (overruleVolumeControl(context)) {
			AudioManager cAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			int newStreamVolume = cAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) - 1;
			// Clamped so volume 0 stays at 0 instead of becoming -1.
			if (newStreamVolume < 0) {
				newStreamVolume = 0;
			}
			cAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, newStreamVolume, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_VIBRATE);
			handled = true;
		}
		return handled;
	}

	public static boolean overruleVolumeControl(Context context)
	{
		AudioManager cAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

		// Volume keys are overridden only on SDK 14 and later, and only while Bluetooth SCO is
		// off.
		return (cAudioManager.isBluetoothScoOn() || Build.VERSION.SDK_INT < 14) ? false : true;
	}

	public static boolean isGalaxyS() {
		String model = Build.MODEL;
		// The model is uppercased and matched by substring, so any model name containing one of
		// the listed codes counts.
		return model.toUpperCase().contains("GT-I9000") ||
				model.toUpperCase().contains("GT-I9100") ||
				model.toUpperCase().contains("SPH-D700") ||
				model.toUpperCase().contains("SGH-I897") ||
				model.toUpperCase().contains("SGH-T959") ||
				model.toUpperCase().contains("SCH-I500") ||
				model.toUpperCase().contains("SCH-I400") ||
				model.toUpperCase().contains("NEXUS S") ||
				model.toUpperCase().contains("GALAXY NEXUS") ||
				model.toUpperCase().contains("GT-P1000") || 
				model.toUpperCase().contains("GT-P75")
				;
	}

	public static boolean DoesNotSupportInCallMode()
	{
		// The manufacturer must equal the name, ignoring case, while the model only has to contain
		// the code.
		return Build.MANUFACTURER.equalsIgnoreCase("LGE") ||
				Build.MODEL.toUpperCase().contains("GT-I5800");

	}

	private boolean isHtc()
	{
		String manufacturer = Build.MANUFACTURER;
		return manufacturer.toLowerCase().contains("htc");
	}

	private void sleep(int iMillisec) {
		try {
			// An interrupt ends the pause early; it is printed, and the method returns normally.
			Thread.sleep(iMillisec);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
