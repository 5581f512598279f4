package hostfix;

import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.MarketBillingServiceStandIn;

import net.lantetia.dialer.MobileVoipApplication;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * Host setup: the dialer's application on a phone where the market's billing service is installed (its
 * stand-in). The service is registered before the application binds it in onCreate.
 */
public class HostApplication extends MobileVoipApplication
{
	@Override
	public void onCreate()
	{
		Intent bind = new Intent("com.android.vending.billing.MarketBillingService.BIND");
		Shadows.shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", MarketBillingServiceStandIn.class.getName()),
				Robolectric.setupService(MarketBillingServiceStandIn.class).onBind(bind));
		super.onCreate();
	}
}
