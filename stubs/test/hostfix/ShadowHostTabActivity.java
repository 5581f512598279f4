package hostfix;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/** Host correction: TabActivity runs its real code, so tab content activities are really started. */
@Implements(TabActivity.class)
public class ShadowHostTabActivity extends ShadowHostActivityGroup
{
}
