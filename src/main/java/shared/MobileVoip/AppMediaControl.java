/*
 * Keeps the call's speakerphone and mute choices and applies them to the device audio. The
 * engine's IMedia start call first sets the audio mode, then reapplies those choices and starts
 * CMicSpeaker, and its stop call undoes this. The call screen reads a copy of the settings and
 * toggles them, and playout quality is broadcast to it.
 */
package shared.MobileVoip;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import shared.Media.CMicSpeaker;
import shared.Media.PhoneSpecific;

/**
 * The audio path of a call: the engine starts and stops microphone and speaker through IMedia,
 * the call screen switches speakerphone and mute.
 */
public class AppMediaControl implements MediaControl
{
	private Context mContext;
	private CAudioSettings mAudioSettings = new CAudioSettings();

	public AppMediaControl(Context context)
	{
		mContext = context;
	}

	@Override
	public synchronized CAudioSettings GetAudioSettings()
	{
		// A copy is returned so callers cannot change the stored flags without also applying them
		// to the device.
		CAudioSettings copy = new CAudioSettings();
		copy.bSpeakerPhone = mAudioSettings.bSpeakerPhone;
		copy.bMicrophoneMuted = mAudioSettings.bMicrophoneMuted;
		return copy;
	}

	@Override
	public synchronized void ToggleMicrophoneMute()
	{
		// Goes through the setter so the device mute follows the stored flag.
		setMicrophoneMute(!mAudioSettings.bMicrophoneMuted);
	}

	@Override
	public synchronized void ToggleSpeakerPhone()
	{
		setSpeakerPhone(!mAudioSettings.bSpeakerPhone);
	}

	@Override
	public synchronized void setSpeakerPhone(boolean bOn)
	{
		mAudioSettings.bSpeakerPhone = bOn;
		PhoneSpecific.Instance().setSpeakerPhone(mContext, bOn);
	}

	@Override
	public synchronized void setMicrophoneMute(boolean bMuted)
	{
		mAudioSettings.bMicrophoneMuted = bMuted;
		((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE)).setMicrophoneMute(bMuted);
	}

	@Override
	public synchronized void IMediaStartMicrophoneAndSpeaker(int iMicrophoneSampleRateHz, int iSpeakerSampleRateHz, boolean bIsCalibrating)
	{
		Debug.Trace(this, "IMediaStartMicrophoneAndSpeaker - mic=%d spk=%d calibrating=%s", iMicrophoneSampleRateHz, iSpeakerSampleRateHz, bIsCalibrating);
		// Calibration skips reapplying the user's speaker and mute choices.
		if (bIsCalibrating)
		{
			PhoneSpecific.Instance().setAudioManagerForCalibrating(mContext);
		}
		else
		{
			PhoneSpecific.Instance().setAudioManagerForCalls(mContext);
			// the audio mode switch turns the speaker off: keep what the user chose
			setSpeakerPhone(mAudioSettings.bSpeakerPhone);
			setMicrophoneMute(mAudioSettings.bMicrophoneMuted);
		}
		// Capture and playout start only after the audio mode is set.
		CMicSpeaker.Instance().Start(iMicrophoneSampleRateHz, iSpeakerSampleRateHz, mContext);
	}

	@Override
	public synchronized void IMediaStopMicrophoneAndSpeaker()
	{
		Debug.Trace(this, "IMediaStopMicrophoneAndSpeaker");
		// Audio is stopped before the audio manager is reset.
		CMicSpeaker.Instance().Stop();
		PhoneSpecific.Instance().resetAudioManager(mContext);
	}

	/**
	 * Playout quality 0..10 goes to the call screen.
	 */
	@Override
	public void IMediaStreamPlayoutQuality(int iQuality)
	{
		Intent intent = new Intent("finerae.MobileVoip.BroadcastId.QUALITY");
		intent.putExtra("net.lantetia.dialer.Value.QUALITY_INT", iQuality);
		// The text form is the quality over ten, e.g. 7 gives "7/10".
		intent.putExtra("net.lantetia.dialer.Value.CALL_QUALITY_STRING", iQuality + "/10");
		mContext.sendBroadcast(intent);
	}
}
