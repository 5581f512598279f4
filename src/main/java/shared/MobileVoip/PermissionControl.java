/*
 * Lists the product features that can be switched on or off; isAllowed answers for one feature as
 * the implementer decides.
 */
package shared.MobileVoip;

/**
 * Per-product feature switches.
 */
public interface PermissionControl
{
	public enum Permission
	{
		blocked_till_signed_in,
		buy_credit,
		call_back,
		caller_id,
		change_titlebar_titletext,
		inapp_billing,
		local_access,
		location,
		show_Banner,
		show_customdialog,
		show_LargeContactAvatars,
		show_quickactionbar,
		show_SmallContactAvatars,
		sms
	}

	boolean isAllowed(Permission permission);
}
