package hostfix;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Host correction: TabHost runs its real code (Robolectric's own shadow fakes the tabs). */
@Implements(TabHost.class)
public class ShadowHostTabHost extends ShadowViewGroup
{
}
