/*
 * Holds the UI state that the tab host and its screens share: title bar, tab selection and
 * enabling, soft keyboard and screen flags, pending redirections and saved Bundles per screen
 * class. Most setters change state under the object's lock and broadcast after releasing it, so
 * receivers reading back through the getters see the new value. Redirections are queued by action
 * and taken out one at a time by the screen handling that action. Tabs other than the settings
 * tabs follow one flag switched by EnableAllTabs and DisableAllServiceTabs.
 */
package shared.MobileVoip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The state shared by the tab host and its screens: title bar, tabs, pending redirections and
 * saved screen Bundles. Every change is announced with the broadcasts TabControl names.
 */
public class AppTabControl implements TabControl
{
	/**
	 * One queued navigation: the action a screen matches on and optional extras.
	 */
	private static class AppRedirection implements Redirection
	{
		private String mAction;
		private Bundle mExtras;

		AppRedirection(String action, Bundle extras)
		{
			mAction = action;
			mExtras = extras;
		}

		@Override
		public String GetAction()
		{
			return mAction;
		}

		@Override
		public Bundle GetExtras()
		{
			return mExtras;
		}
	}

	/**
	 * Entries pushed here reach the queue only when passed to RequestRedirection.
	 */
	private static class AppRedirectionRequest implements RedirectionRequest
	{
		private ArrayList<AppRedirection> mEntries = new ArrayList<AppRedirection>();

		@Override
		public void Push(String action, Bundle extras)
		{
			mEntries.add(new AppRedirection(action, extras));
		}
	}

	private Context mContext;
	private String mAppName;
	private int mIconId;
	private int mNumpadMenuId;
	private int mSettingsMenuOptionId;
	private int mExitMenuOptionId;
	private Class<?> mShortCutActivity;
	/**
	 * Drawable ids indexed by ETitleBarIcon id, then BarElementState id.
	 */
	private int[][] mTitleBarResources;

	private boolean mSoftKeyboardShown = false;
	private boolean mBackButtonSoftKeyboardShown = false;
	private boolean mTabsVisible = true;
	private boolean mScreenOff = false;
	/**
	 * One saved Bundle per screen class; saving again replaces it.
	 */
	private HashMap<Class<? extends Activity>, Bundle> mBundles = new HashMap<Class<? extends Activity>, Bundle>();
	/**
	 * Pending redirections in request order.
	 */
	private ArrayList<AppRedirection> mRedirections = new ArrayList<AppRedirection>();
	private TitleBar mTitleBar = null;
	private ETab mCurrentTab = ETab.MV_Call;
	/**
	 * The tabs other than the settings tabs, which are always enabled; off until a user is logged on.
	 */
	private boolean mServiceTabsEnabled = false;

	public AppTabControl(Context context, String appName, int iconId, int numpadMenuId, int settingsMenuOptionId, int exitMenuOptionId,
			Class<?> shortCutActivity, int[][] titleBarResources)
	{
		mContext = context;
		mAppName = appName;
		mIconId = iconId;
		mNumpadMenuId = numpadMenuId;
		mSettingsMenuOptionId = settingsMenuOptionId;
		mExitMenuOptionId = exitMenuOptionId;
		mShortCutActivity = shortCutActivity;
		mTitleBarResources = titleBarResources;
	}

	private void send(Intent intent)
	{
		mContext.sendBroadcast(intent);
	}

	// soft keyboard

	@Override
	public synchronized void onSoftKeyboardShown(boolean bShown)
	{
		mSoftKeyboardShown = bShown;
		Intent intent = new Intent(BROADCASTID_SOFTKEYBOARD);
		// Receivers read the shown flag from this extra; the getter returns the same value.
		intent.putExtra(VALUE_SOFTKEYBOARD_SHOWN, bShown);
		send(intent);
	}

	@Override
	public synchronized boolean isSoftKeyboardShown()
	{
		return mSoftKeyboardShown;
	}

	@Override
	public synchronized void onBackButtonSoftKeyboardShown(boolean bShown)
	{
		// Only stored; unlike onSoftKeyboardShown this sends no broadcast.
		mBackButtonSoftKeyboardShown = bShown;
	}

	@Override
	public synchronized boolean isBackButtonSoftKeyboardShown()
	{
		return mBackButtonSoftKeyboardShown;
	}

	// saved screen states

	@Override
	public synchronized void SaveBundle(Class<? extends Activity> clsScreen, Bundle bundle)
	{
		// A null bundle is stored as such, and GetBundle then returns null just as for an unsaved
		// screen.
		mBundles.put(clsScreen, bundle);
	}

	@Override
	public synchronized Bundle GetBundle(Class<? extends Activity> clsScreen)
	{
		return mBundles.get(clsScreen);
	}

	@Override
	public synchronized void ClearBundle(Class<? extends Activity> clsScreen)
	{
		mBundles.remove(clsScreen);
	}

	// redirection

	@Override
	public RedirectionRequest CreateRedirection(String action, Bundle extras)
	{
		AppRedirectionRequest request = new AppRedirectionRequest();
		// Each request starts with exactly one entry; more can be pushed before it is requested.
		request.Push(action, extras);
		return request;
	}

	@Override
	public void RequestRedirection(RedirectionRequest request)
	{
		synchronized (this)
		{
			// The cast means requests must come from CreateRedirection of this class.
			mRedirections.addAll(((AppRedirectionRequest) request).mEntries);
		}
		// One broadcast per request; screens then call GetRedirection with their own action.
		send(new Intent(BROADCASTID_REDIRECTION));
	}

	/**
	 * Takes the oldest pending redirection to key out of the queue.
	 */
	@Override
	public synchronized Redirection GetRedirection(String key)
	{
		// Linear scan from the front, so with two pending entries for the same action the earlier
		// one comes out first; null when none matches.
		for (int i = 0; i < mRedirections.size(); i++)
		{
			if (mRedirections.get(i).GetAction().equals(key))
			{
				return mRedirections.remove(i);
			}
		}
		return null;
	}

	@Override
	public void StartSearch()
	{
		send(new Intent(BROADCASTID_START_SEARCH));
	}

	// tabs

	@Override
	public synchronized boolean ShowTabs()
	{
		return mTabsVisible;
	}

	@Override
	public void SetTabsVisibility(boolean Visibility)
	{
		synchronized (this)
		{
			mTabsVisible = Visibility;
		}
		send(new Intent(BROADCASTID_TABS_VISIBLE));
	}

	@Override
	public synchronized TabState GetTabState()
	{
		boolean e = mServiceTabsEnabled;
		// Every flag except the fourth follows mServiceTabsEnabled; the fourth is always true.
		return new TabState(mCurrentTab, e, e, e, true, e);
	}

	@Override
	public boolean TryToSwitchToTab(ETab tab)
	{
		synchronized (this)
		{
			// A disabled tab leaves the current tab as it is and sends nothing.
			if (!isTabEnabled(tab))
			{
				return false;
			}
			mCurrentTab = tab;
		}
		// Broadcast after the lock is released, with the new tab's id as the tab to show.
		sendTabsState(tab.getId());
		return true;
	}

	@Override
	public boolean TryToSwitchToDailer()
	{
		return TryToSwitchToTab(ETab.MV_Call);
	}

	@Override
	public void EnableAllTabs()
	{
		synchronized (this)
		{
			mServiceTabsEnabled = true;
		}
		// Passes -1 so only the enabled flags change on screen.
		sendTabsState(-1);
	}

	/**
	 * Only the settings tabs stay usable without a logged-on user.
	 */
	@Override
	public void DisableAllServiceTabs()
	{
		synchronized (this)
		{
			mServiceTabsEnabled = false;
		}
		sendTabsState(-1);
	}

	private boolean isTabEnabled(ETab tab)
	{
		// Callers hold the lock while this reads mServiceTabsEnabled.
		return mServiceTabsEnabled || tab == ETab.Settings || tab == ETab.MV_Settings;
	}

	/**
	 * Extra CURRENT_TAB is the tab to show (-1: none), the boolean[] the enabled flags by ETab id.
	 */
	private void sendTabsState(int currentTab)
	{
		Intent intent = new Intent(BROADCASTID_TABS_STATE);
		intent.putExtra(VALUE_CURRENT_TAB, currentTab);
		// Indexed by getId, so ETab ids must run from 0 to values().length - 1.
		boolean[] abTabsEnabled = new boolean[ETab.values().length];
		synchronized (this)
		{
			for (ETab tab : ETab.values())
			{
				abTabsEnabled[tab.getId()] = isTabEnabled(tab);
			}
		}
		// The flags go under the action name used as extra key.
		intent.putExtra(BROADCASTID_TABS_STATE, abTabsEnabled);
		send(intent);
	}

	// screen

	@Override
	public void setScreen(boolean on)
	{
		synchronized (this)
		{
			// Stored inverted: on=false records the screen as off, and the broadcast asks to hide
			// it.
			mScreenOff = !on;
		}
		Intent intent = new Intent(BROADCASTID_HIDE_SCREEN);
		intent.putExtra(VALUE_HIDE_SCREEN, !on);
		send(intent);
	}

	@Override
	public synchronized boolean isScreenOff()
	{
		return mScreenOff;
	}

	// title bar

	public synchronized TitleBar GetTitleBar()
	{
		return mTitleBar;
	}

	private void titleBarChanged()
	{
		// Receivers re-read the bar through GetTitleBar after this.
		send(new Intent(BROADCASTID_TITLEBAR_UPDATE));
	}

	/**
	 * Keeps the current title text when a screen sets new buttons.
	 */
	private void setKeepingTitle(TitleBar titleBar)
	{
		// On the first bar there is no title to carry over.
		if (mTitleBar != null)
		{
			titleBar.Title = mTitleBar.Title;
		}
		mTitleBar = titleBar;
	}

	private TitleBar currentTitleBar()
	{
		if (mTitleBar == null)
		{
			// Created on demand so single-element setters work before any full bar is set.
			mTitleBar = new TitleBar();
		}
		return mTitleBar;
	}

	@Override
	public void SetTitleBar(TitleBar TitleBar)
	{
		synchronized (this)
		{
			// Replaces the whole bar, title included, unlike the other SetTitleBar overloads.
			mTitleBar = TitleBar;
		}
		titleBarChanged();
	}

	@Override
	public void SetTitleBar(ETitleBarIcon MainIconAndState, BarElementState MainState, TitleBarHandler MainHandler, String ExtraText, TitleBarHandler ExtraHandler)
	{
		synchronized (this)
		{
			setKeepingTitle(new TitleBar(MainIconAndState, MainState, MainHandler, ExtraText, ExtraHandler));
		}
		titleBarChanged();
	}

	@Override
	public void SetTitleBar(ETitleBarIcon MainIconAndState, BarElementState MainState, TitleBarHandler MainHandler, ETitleBarIcon ExtraIconAndState, BarElementState ExtraState, TitleBarHandler ExtraHandler)
	{
		synchronized (this)
		{
			setKeepingTitle(new TitleBar(MainIconAndState, MainState, MainHandler, ExtraIconAndState, ExtraState, ExtraHandler));
		}
		titleBarChanged();
	}

	@Override
	public void SetTitleBar(ETitleBarIcon MainIconAndState, BarElementState MainState, TitleBarHandler MainHandler, UserControl.UserBalance Balance)
	{
		// The balance handler is read once; a later change to Balance.OnClickHandler does not
		// reach this button.
		final UserControl.UserBalance.OnClickHandler balanceHandler = Balance.OnClickHandler;
		TitleBarHandler creditHandler = new TitleBarHandler()
		{
			@Override
			public boolean onClicked()
			{
				// With no balance handler a click reports false.
				return balanceHandler != null && balanceHandler.onClicked();
			}
		};
		synchronized (this)
		{
			// The formatted balance and BalanceTooLow fill the extra slot together with the
			// wrapping handler.
			setKeepingTitle(new TitleBar(MainIconAndState, MainState, MainHandler, Balance.FormatedUserBalance, Balance.BalanceTooLow, creditHandler));
		}
		titleBarChanged();
	}

	@Override
	public void SetTitleBarMainIcon(ETitleBarIcon Icon, BarElementState State, TitleBarHandler handler)
	{
		synchronized (this)
		{
			currentTitleBar().Main = new TitleBar.BarElement(Icon, State, handler);
		}
		titleBarChanged();
	}

	@Override
	public void SetTitleBarExtraIcon(ETitleBarIcon Icon, BarElementState State, TitleBarHandler handler)
	{
		synchronized (this)
		{
			currentTitleBar().Extra = new TitleBar.BarElement(Icon, State, handler);
		}
		titleBarChanged();
	}

	@Override
	public void SetTitleBarExtraText(String ExtraText, TitleBarHandler handler)
	{
		synchronized (this)
		{
			currentTitleBar().Extra = new TitleBar.BarElement(ExtraText, handler);
		}
		titleBarChanged();
	}

	@Override
	public void SetTitleBarTitle(String TitleText)
	{
		synchronized (this)
		{
			currentTitleBar().Title = new TitleBar.BarElement(TitleText);
		}
		titleBarChanged();
	}

	@Override
	public void SetMainState(BarElementState state)
	{
		synchronized (this)
		{
			// Without a bar or main element nothing changes and no broadcast is sent.
			if (mTitleBar == null || mTitleBar.Main == null)
			{
				return;
			}
			mTitleBar.Main.State = state;
		}
		titleBarChanged();
	}

	@Override
	public void SetExtraState(BarElementState state)
	{
		synchronized (this)
		{
			if (mTitleBar == null || mTitleBar.Extra == null)
			{
				return;
			}
			mTitleBar.Extra.State = state;
		}
		titleBarChanged();
	}

	/**
	 * The button whose handler finished goes from Active back to Enabled.
	 */
	@Override
	public void OnClickHandlerFinished(TitleBarHandler titleBarHandler)
	{
		synchronized (this)
		{
			if (mTitleBar == null)
			{
				return;
			}
			for (TitleBar.BarElement element : new TitleBar.BarElement[] { mTitleBar.Main, mTitleBar.Extra })
			{
				// Handlers are matched by identity; an element in any state other than Active
				// keeps it.
				if (element != null && element.Handler == titleBarHandler && element.State == BarElementState.Active)
				{
					element.State = BarElementState.Enabled;
				}
			}
		}
		// Broadcast whenever a bar exists, even if no element changed.
		titleBarChanged();
	}

	@Override
	public int GetTitleBarResource(ETitleBarIcon etIcon, BarElementState etState)
	{
		if (etIcon == null)
		{
			return 0;
		}
		// A null icon yields 0 and a null state uses the Enabled column, e.g. an icon with id 2
		// and no state reads mTitleBarResources[2][Enabled id].
		return mTitleBarResources[etIcon.getId()][etState == null ? BarElementState.Enabled.getId() : etState.getId()];
	}

	// application values

	@Override
	public String GetAppName()
	{
		return mAppName;
	}

	@Override
	public int GetIconId()
	{
		return mIconId;
	}

	@Override
	public int GetSettingsMenuOptionId()
	{
		return mSettingsMenuOptionId;
	}

	@Override
	public int GetExitMenuOptionId()
	{
		return mExitMenuOptionId;
	}

	@Override
	public int GetNumpadMenuId()
	{
		return mNumpadMenuId;
	}

	@Override
	public Class<?> GetShortCutActivity()
	{
		return mShortCutActivity;
	}
}
