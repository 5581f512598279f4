package hostfix;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host correction: Robolectric refuses every implicit service intent; Android refuses them only for apps
 * targeting Lollipop or later and warns otherwise (this app targets 17).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowHostContextImpl extends ShadowContextImpl
{
	@RealObject
	private Context mRealContext;

	@Override
	@Implementation
	protected void validateServiceIntent(Intent service)
	{
		if (service.getComponent() == null && service.getPackage() == null
				&& mRealContext.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.LOLLIPOP)
		{
			Log.w("ContextImpl", "Implicit intents with startService are not safe: " + service);
			return;
		}
		super.validateServiceIntent(service);
	}
}
