package shared.MobileVoip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One receiver per screen for the app's own broadcasts. It is created in a field initialiser, so
 * the constructor only keeps the owner; the owner's Context is used from RegisterReceivers on.
 */
public class MobileApplicationBroadcastReceiver extends BroadcastReceiver implements BroadcastSubscription
{
	public interface IntentReceiver
	{
		void receive(Intent intent);
	}

	private Context mOwner;
	private LinkedHashMap<String, List<IntentReceiver>> mReceivers = new LinkedHashMap<String, List<IntentReceiver>>();

	public MobileApplicationBroadcastReceiver(Context owner)
	{
		mOwner = owner;
	}

	@Override
	public void Add(String action, IntentReceiver receiver)
	{
		List<IntentReceiver> list = mReceivers.get(action);
		if (list == null)
		{
			list = new ArrayList<IntentReceiver>();
			mReceivers.put(action, list);
		}
		list.add(receiver);
	}

	public void RegisterReceivers()
	{
		IntentFilter filter = new IntentFilter();
		for (String action : mReceivers.keySet())
		{
			filter.addAction(action);
		}
		mOwner.registerReceiver(this, filter);
	}

	public void UnregisterReceivers()
	{
		mOwner.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		List<IntentReceiver> list = mReceivers.get(intent.getAction());
		if (list != null)
		{
			for (IntentReceiver receiver : new ArrayList<IntentReceiver>(list))
			{
				receiver.receive(intent);
			}
		}
	}
}
