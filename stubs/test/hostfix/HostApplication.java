package hostfix;

import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import com.android.vending.billing.MarketBillingServiceStandIn;

import java.util.Random;

import net.lantetia.dialer.MobileVoipApplication;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * Host setup: the dialer's application on a phone where the market's billing service is installed (its
 * stand-in) and which has its ANDROID_ID (random, as a phone makes it at first boot; the host has none). The
 * service is registered before the application binds it in onCreate.
 */
public class HostApplication extends MobileVoipApplication
{
	@Override
	public void onCreate()
	{
		Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, String.format("%016x", new Random().nextLong()));
		Intent bind = new Intent("com.android.vending.billing.MarketBillingService.BIND");
		Shadows.shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", MarketBillingServiceStandIn.class.getName()),
				Robolectric.setupService(MarketBillingServiceStandIn.class).onBind(bind));
		super.onCreate();
	}
}
