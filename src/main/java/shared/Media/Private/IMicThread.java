package shared.Media.Private;

/**
 * Called on the microphone thread, with CLock held, once it has stopped.
 */
public interface IMicThread
{
	void IMicThread_Stopped();
}
