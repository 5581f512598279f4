package GarleLin.Media;

/**
 * Audio requests into the native engine.
 */
public class Media
{
	static {
		System.loadLibrary("GarleLin");
	}

	private static final Media				m_cInstance		=	new Media();

	private Media()
	{
	}

	public static Media getInstance()
	{
		return m_cInstance;
	}

	/** Fills asSamples with iSampleCount samples for the speaker. */
	public native int GetSamplesForPlayer(int iSampleCount, short[] asSamples);
	public native void SpeakerBufferPlayedEmptyDetected();
	/** Hands iSampleCount microphone samples to the engine. */
	public native int PutSamplesFromMicrophone(int iSampleCount, short[] asSamples);
}
