package enginestub;

import GarleLin.Media.Media;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine libGarleLin: the speaker gets silence, microphone samples are dropped.
 */
@Implements(Media.class)
public class ShadowMedia
{
	@Implementation
	protected int GetSamplesForPlayer(int iSampleCount, short[] asSamples)
	{
		int iCount = Math.min(iSampleCount, asSamples.length);
		Arrays.fill(asSamples, 0, iCount, (short) 0);
		return iCount;
	}

	@Implementation
	protected int PutSamplesFromMicrophone(int iSampleCount, short[] asSamples)
	{
		return 0;
	}

	@Implementation
	protected void SpeakerBufferPlayedEmptyDetected()
	{
	}
}
