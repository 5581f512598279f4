package shared.MobileVoip;

import android.content.Context;

import pushservice.PushServiceStandIn;

/**
 * The push registration id of this app on this device, which the engine asks for at logon. False
 * while there is none.
 */
public class AppPushControl implements PushControl
{
	private final Context mContext;

	public AppPushControl(Context context)
	{
		mContext = context;
	}

	@Override
	public boolean IWakeUpGetWakeUpId(WakeUpIdentifier cId)
	{
		cId.sRegistrationId = PushServiceStandIn.registrationId(mContext);
		Debug.Trace(this, "IWakeUpGetWakeUpId - id=%s", cId.sRegistrationId);
		return cId.sRegistrationId.length() > 0;
	}
}
