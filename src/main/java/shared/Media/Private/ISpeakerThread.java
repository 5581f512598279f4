package shared.Media.Private;

/**
 * Called on the speaker thread, with CLock held, once it has stopped; true when the audio track
 * failed.
 */
public interface ISpeakerThread
{
	void ISpeakerThread_Stopped(boolean errorOccured);
}
