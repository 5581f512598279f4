package hostfix;

import android.app.AppComponentFactory;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host correction: Robolectric creates each manifest receiver once, before the application exists; Android
 * creates a new one for each broadcast it delivers. The receiver made here does the latter.
 */
@Implements(AppComponentFactory.class)
public class ShadowHostAppComponentFactory
{
	@Implementation
	protected BroadcastReceiver instantiateReceiver(ClassLoader classLoader, String className, Intent intent)
	{
		return new PerBroadcastReceiver(classLoader, className);
	}

	private static class PerBroadcastReceiver extends BroadcastReceiver
	{
		private final ClassLoader mClassLoader;
		private final String mClassName;

		PerBroadcastReceiver(ClassLoader classLoader, String className)
		{
			mClassLoader = classLoader;
			mClassName = className;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				BroadcastReceiver receiver = (BroadcastReceiver) mClassLoader.loadClass(mClassName).getDeclaredConstructor().newInstance();
				receiver.setPendingResult(getPendingResult());
				receiver.onReceive(context, intent);
			}
			catch (ReflectiveOperationException e)
			{
				throw new RuntimeException(e);
			}
		}
	}
}
