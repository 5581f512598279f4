package net.lantetia.dialer;

import shared.MobileVoip.Debug;

/**
 * Debug aid called before hang-up (CallActivity.EndCall). This build records no echo canceller output, so there
 * is nothing to save.
 */
public class EchoCancelerSoundSave
{
	private static final EchoCancelerSoundSave sInstance = new EchoCancelerSoundSave();

	public static EchoCancelerSoundSave getInstance()
	{
		return sInstance;
	}

	public void SaveOutput()
	{
		Debug.Trace(this, "SaveOutput - no echo canceller output recorded");
	}
}
