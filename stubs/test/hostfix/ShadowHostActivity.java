package hostfix;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host correction (Robolectric as Android): embedded activities see their real parent, keep their result in the
 * real Activity fields and finish through the parent, as Android does. Registered for Activity and, through the
 * subclasses below, for ActivityGroup and TabActivity.
 */
@Implements(Activity.class)
public class ShadowHostActivity extends ShadowActivity
{
	@Implementation
	protected Activity getParent()
	{
		return ReflectionHelpers.getField(realActivity, "mParent");
	}

	@Implementation
	protected void setResult(int resultCode)
	{
		setResult(resultCode, null);
	}

	@Implementation
	protected void setResult(int resultCode, Intent data)
	{
		super.setResult(resultCode, data);
		ReflectionHelpers.setField(realActivity, "mResultCode", resultCode);
		ReflectionHelpers.setField(realActivity, "mResultData", data);
	}

	@Implementation
	protected void finish()
	{
		Activity parent = getParent();
		if (parent != null)
		{
			parent.finishFromChild(realActivity);
		}
		else
		{
			super.finish();
		}
	}
}
