package shared.MobileVoip;

import GarleLin.Media.IMedia;

public interface MediaControl extends IMedia
{
	/**
	 * Both flags start false, so speaker off and microphone not muted.
	 */
	public static class CAudioSettings
	{
		public boolean bSpeakerPhone = false;
		public boolean bMicrophoneMuted = false;

		CAudioSettings() {}
	}

	CAudioSettings GetAudioSettings();

	void ToggleMicrophoneMute();

	void ToggleSpeakerPhone();

	void setSpeakerPhone(boolean bOn);

	void setMicrophoneMute(boolean bMuted);
}
