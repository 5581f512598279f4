/*
 * Starts and stops the call tones; each tone has its own start and stop pair.
 */
package shared.MobileVoip;

public interface ToneControl
{
	void StartIncomingRingtone();

	void StopIncomingRingtone();

	void StartOutgoingRingingTone();

	void StopOutgoingRingingTone();

	void StartBusyTone();

	void StopBusyTone();

	void StartEndTone();

	void StopEndTone();

	void StartErrorTone();

	void StopErrorTone();
}
