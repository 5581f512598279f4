/*
 * Answers permission checks against the set given at construction; any permission not passed in is
 * refused, and duplicates count once.
 */
package shared.MobileVoip;

import java.util.Arrays;
import java.util.EnumSet;

public class AppPermissionControl implements PermissionControl
{
	private final EnumSet<Permission> mAllowed = EnumSet.noneOf(Permission.class);

	public AppPermissionControl(Permission... allowed)
	{
		mAllowed.addAll(Arrays.asList(allowed));
	}

	@Override
	public boolean isAllowed(Permission permission)
	{
		return mAllowed.contains(permission);
	}
}
