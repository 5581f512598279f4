/*
 * Registers a receiver to be called for one broadcast action.
 */
package shared.MobileVoip;

public interface BroadcastSubscription
{
	void Add(String action, MobileApplicationBroadcastReceiver.IntentReceiver receiver);
}
