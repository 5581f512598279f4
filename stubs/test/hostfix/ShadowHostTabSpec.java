package hostfix;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Host correction: TabHost.TabSpec runs its real code, so indicators and content are really built. */
@Implements(TabHost.TabSpec.class)
public class ShadowHostTabSpec
{
}
