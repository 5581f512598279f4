/*
 * Sets up the shared mobile application for this dialer by overriding its factory and getter
 * methods. These give the permission set, the SipGo application type and the app name from the
 * hello string. They also build a tab control with MainTabActivity, the numpad menu and the title
 * bar icon table, and a communication control with CallActivity and the notification resources.
 * The product number returned is 1.
 */
package net.lantetia.dialer;

import GarleLin.ConfigurationStorage.IConfigurationStorage;

import shared.MobileVoip.AppCommunicationControl;
import shared.MobileVoip.AppPermissionControl;
import shared.MobileVoip.AppTabControl;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.PermissionControl;
import shared.MobileVoip.PermissionControl.Permission;

/**
 * The dialer's application: its name, product number, screens, resources and features.
 */
public class MobileVoipApplication extends MobileApplication
{
	private static final int WXX_PRODUCT_NUMBER = 1;

	/**
	 * Title-bar icons by ETitleBarIcon (Wrench, LogOut, MagnifyingGlass, Message, Add, None), each
	 * for the states Enabled, Active, Disabled.
	 */
	private static final int[][] TITLE_BAR_ICONS = {
		{ android.R.drawable.ic_menu_preferences, android.R.drawable.ic_menu_preferences, android.R.drawable.ic_menu_preferences },
		{ android.R.drawable.ic_lock_power_off, android.R.drawable.ic_lock_power_off, android.R.drawable.ic_lock_power_off },
		{ android.R.drawable.ic_menu_search, android.R.drawable.ic_menu_search, android.R.drawable.ic_menu_search },
		{ android.R.drawable.sym_action_email, android.R.drawable.sym_action_email, android.R.drawable.sym_action_email },
		{ android.R.drawable.ic_menu_add, android.R.drawable.ic_menu_add, android.R.drawable.ic_menu_add },
		{ android.R.color.transparent, android.R.color.transparent, android.R.color.transparent }
	};

	/**
	 * Everything but the sign-in block of the title bar and the custom dialog layout.
	 */
	@Override
	protected PermissionControl CreatePermissionControl()
	{
		// Twelve permissions are listed here, and a Permission left out of this call is not passed
		// to the control.
		return new AppPermissionControl(Permission.buy_credit, Permission.call_back, Permission.caller_id,
				Permission.change_titlebar_titletext, Permission.inapp_billing, Permission.local_access, Permission.location,
				Permission.show_Banner, Permission.show_LargeContactAvatars, Permission.show_quickactionbar,
				Permission.show_SmallContactAvatars, Permission.sms);
	}

	@Override
	protected IConfigurationStorage.ApplicationType GetApplicationType()
	{
		return IConfigurationStorage.ApplicationType.SipGo;
	}

	@Override
	protected String GetAppName()
	{
		// Both controls below get the name by calling this method, so changing the hello string
		// renames the app in all of them.
		return getString(R.string.hello);
	}

	@Override
	protected AppTabControl CreateTabControl()
	{
		// The rows of TITLE_BAR_ICONS must stay in the ETitleBarIcon order that the comment on the
		// table gives.
		return new AppTabControl(this, GetAppName(), R.drawable.ic_launcher, R.menu.numpad_menu, R.id.menu_settings, R.id.menu_exit,
				MainTabActivity.class, TITLE_BAR_ICONS);
	}

	@Override
	protected AppCommunicationControl CreateCommunicationControl()
	{
		// Passes CallActivity, the call icon, the custom notification layout together with the
		// text and image view ids, and the green dial icon.
		return new AppCommunicationControl(this, GetAppName(), CallActivity.class, R.drawable.sym_action_call, R.layout.custom_notification,
				R.drawable.ic_dial_phone_number_green, R.id.custom_content_text, R.id.custom_content_image);
	}

	@Override
	protected int GetWxxProductNumber()
	{
		return WXX_PRODUCT_NUMBER;
	}
}
