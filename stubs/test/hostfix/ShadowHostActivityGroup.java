package hostfix;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/** Host correction: ActivityGroup runs its real code (Robolectric's own shadow fakes the child activities). */
@Implements(ActivityGroup.class)
public class ShadowHostActivityGroup extends ShadowHostActivity
{
}
