package GarleLin.Media;

/**
 * Audio requests from the engine (through CGarleLin).
 */
public interface IMedia
{
	void IMediaStartMicrophoneAndSpeaker(int iMicrophoneSampleRateHz, int iSpeakerSampleRateHz, boolean bIsCalibrating);
	void IMediaStopMicrophoneAndSpeaker();
	/** iQuality is 0..10. */
	void IMediaStreamPlayoutQuality(int iQuality);
}
