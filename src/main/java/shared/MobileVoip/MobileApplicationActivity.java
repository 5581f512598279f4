/*
 * Ties each screen's lifecycle to the engine state and the tab control. onCreate registers two
 * built-in receivers plus those a subclass adds in onSetupReceivers. Each engine-state broadcast,
 * start and resume runs checkVCCBState, which unregisters the receivers and finishes the screen
 * once the engine is Stopping or Stopped. While the engine runs, onStart restores the bundle the
 * tab control keeps for this class and onStop saves a new one there. onResume redraws the title
 * bar and fires the redirection listeners whose key the tab control holds.
 */
package shared.MobileVoip;

import GarleLin.CLock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the screens hosted in a TabGroupActivity, the sibling of MobileApplicationTabActivity:
 * receivers, the saved visible state, the title bar and redirections to the screen.
 */
public abstract class MobileApplicationActivity extends Activity
{
	public interface OnRedirectListener
	{
		void onRedirect();
	}

	protected MobileApplicationBroadcastReceiver mBroadcastReceiver = new MobileApplicationBroadcastReceiver(this);

	/**
	 * True between RegisterReceivers and UnregisterReceivers; every register and unregister checks
	 * it first, so neither happens twice.
	 */
	private boolean mReceiversRegistered = false;
	private boolean mVisible = false;
	/**
	 * Insertion-ordered, so checkRedirection calls listeners in the order they were added; a
	 * repeated key replaces the earlier listener.
	 */
	private LinkedHashMap<String, OnRedirectListener> mRedirectionListeners = new LinkedHashMap<String, OnRedirectListener>();

	public MobileApplication getApp()
	{
		return (MobileApplication) getApplication();
	}

	/**
	 * The application with its engine running: an engine that never started is started here (a
	 * stopped one stays stopped).
	 */
	public MobileApplication getRunningApp()
	{
		MobileApplication app = getApp();
		if (app.mVCCBControl.GetVCCBState() == VCCBControl.EVCCBState.Unstarted)
		{
			app.Start();
		}
		return app;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Debug.Trace(this, "onCreate");
		super.onCreate(savedInstanceState);

		mBroadcastReceiver.Add(VCCBControl.BROADCASTID_VCCB_STATE, new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive(Intent intent)
			{
				checkVCCBState();
			}
		});
		mBroadcastReceiver.Add(TabControl.BROADCASTID_REDIRECTION, new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive(Intent intent)
			{
				checkRedirection();
			}
		});
		// Subclass receivers must be added before RegisterReceivers builds its filter; actions
		// added after this call are left out of the registered filter.
		onSetupReceivers(mBroadcastReceiver);
		mBroadcastReceiver.RegisterReceivers();
		mReceiversRegistered = true;
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// A stopped engine finishes the screen here, so no saved state is restored into it.
		if (checkVCCBState())
		{
			Bundle bundle = getApp().mTabControl.GetBundle(getClass());
			if (bundle != null)
			{
				restoreVisibleState(bundle);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mVisible = true;

		if (checkVCCBState())
		{
			// Re-registers when an earlier check dropped the receivers but the engine runs again.
			if (!mReceiversRegistered)
			{
				mBroadcastReceiver.RegisterReceivers();
				mReceiversRegistered = true;
			}
			updateTitleBar(getApp().mTabControl);
			checkRedirection();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mVisible = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saved even when the engine has stopped; the bundle is keyed by the concrete class, so
		// all instances of one screen share one slot.
		Bundle saveState = new Bundle();
		saveVisibleState(saveState);
		getApp().mTabControl.SaveBundle(getClass(), saveState);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (mReceiversRegistered)
		{
			mBroadcastReceiver.UnregisterReceivers();
			mReceiversRegistered = false;
		}
	}

	protected void onSetupReceivers(BroadcastSubscription broadcastSubscription)
	{
	}

	protected void saveVisibleState(Bundle saveState)
	{
	}

	protected void restoreVisibleState(Bundle saveState)
	{
	}

	/**
	 * Screens set their own title bar; the default is a bar without buttons showing the app name.
	 */
	protected void updateTitleBar(TabControl tabControl)
	{
		tabControl.SetTitleBar(new TabControl.TitleBar(TabControl.ETitleBarIcon.None, TabControl.BarElementState.Disabled, null, "", null));
	}

	/**
	 * Until the next StartCall, call screens (incoming and P2P sessions) open in this screen's tab group.
	 */
	protected void drawCallScreens()
	{
		getApp().mCommunicationControl.mMobileApplicationActivityForDrawingCallActivity = this;
	}

	protected void hideScreen(boolean bHide)
	{
		// The tab control's flag is the inverse, so hiding passes false.
		getApp().mTabControl.setScreen(!bHide);
	}

	protected boolean isVisible()
	{
		return mVisible;
	}

	/**
	 * @return true when the screen handled the back key itself
	 */
	public boolean onBackKeyPressed()
	{
		return false;
	}

	public boolean onVolumeUp()
	{
		return false;
	}

	public boolean onVolumeDown()
	{
		return false;
	}

	protected void addRedirectionListener(String key, OnRedirectListener listener)
	{
		mRedirectionListeners.put(key, listener);
	}

	private void checkRedirection()
	{
		for (Map.Entry<String, OnRedirectListener> entry : mRedirectionListeners.entrySet())
		{
			// A listener fires only when the tab control holds a redirection for that listener's
			// key.
			if (getApp().mTabControl.GetRedirection(entry.getKey()) != null)
			{
				entry.getValue().onRedirect();
			}
		}
	}

	private boolean checkVCCBState()
	{
		// Runs under the engine's CLock, the lock MobileApplication.Start holds while starting the
		// engine, so this check does not run in the middle of that start.
		CLock.getInstance().myLock();
		try
		{
			switch (getApp().mVCCBControl.GetVCCBState())
			{
			case Stopped:
			case Stopping:
				if (mReceiversRegistered)
				{
					mBroadcastReceiver.UnregisterReceivers();
					mReceiversRegistered = false;
				}
				// finish() does not stop the caller running, so onStart and onResume skip the rest
				// of their work on false.
				finish();
				return false;
			default:
				return true;
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}
}
