/*
 * Base tab activity shared by the app's tabbed screens: it binds the activity lifecycle to
 * controllers held by MobileApplication and drives the UI from broadcasts those controllers send.
 * onCreate subscribes callbacks to broadcast IDs through onSetupReceivers and then registers them;
 * each callback updates tabs, the title bar, settings hints, toasts, dialogs or pending work.
 * Incoming tel, sms, search and contact-view intents become calls, SMS requests or search queries.
 * A call or SMS that arrives before logon is parked behind one shared progress dialog until a
 * user-state broadcast reports LoggedOn. The current tab is saved per concrete class on stop and
 * restored on start, and subclasses supply the tab building, enabling, selection and restoration.
 */
package shared.MobileVoip;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.lantetia.dialer.R;

/**
 * Subclasses must implement enableTabs, buildTabs, setCurrentTab, UIStateChanged and the
 * two-argument restoreTabState. They may override setTabsVisibility, onHintSettingsTabs and
 * onHideScreen, which do nothing here. Several methods take the CLock singleton around reads of
 * controller state and release it in a finally block.
 */
public abstract class MobileApplicationTabActivity extends TabActivity
{

	/**
	 * Receives this activity at construction. onCreate fills it through onSetupReceivers before
	 * calling RegisterReceivers, so every subscription must be added before registration.
	 */
	protected MobileApplicationBroadcastReceiver mBroadcastReceiver = new MobileApplicationBroadcastReceiver(this);

	/**
	 * Title bar views are looked up once, on the first onUpdateTitleBar call. A null
	 * mTitleBarLayout marks that this lookup has not happened yet.
	 */
	private TextView mTitleBarTitleText;
	private TextView mTitleBarExtraText;
	private ImageView mTitleBarExtraIcon;
	private ImageView mTitleBarMainIcon;
	private RelativeLayout mTitleBarLayout;
	private HorizontalScrollView mTitleBarTitleScrollView;

	protected MobileApplication mApplication;

	/**
	 * Hint level handed to onHintSettingsTabs. updateSettingsHint picks it from the current user
	 * state.
	 */
	public enum EHint {
		none,
		userActionNeeded,
		processBusy
	}

	/**
	 * Starts at none, so a first update that finds the user LoggedOn does not call the hook.
	 */
	private EHint mCurrentHint = EHint.none;
	/**
	 * True while mBroadcastReceiver's registrations are in effect. onResume, checkVCCBState and
	 * onDestroy consult it so they never register twice or unregister when nothing is registered.
	 */
	private boolean mReceiversRegistered = false;
	/**
	 * No-op listener set on title bar elements that have no handler. It replaces any listener left
	 * on the reused view by an earlier update, so a stale handler cannot fire.
	 */
	private View.OnClickListener mDummyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        }
	};


	private View.OnClickListener mCurrentMainListener = null;

	private View.OnClickListener mCurrentExtraListener = null;

	/**
	 * Number of a call waiting for logon; non-null means a call is pending. It is cleared by
	 * continuePostponedAnyTypeCall or by cancelling the progress dialog.
	 */
	private String mPostponedCall = null;
	/**
	 * SMS waiting for logon; non-null means pending. It is cleared the same way as mPostponedCall.
	 */
	private CommunicationControl.RequestedSMS postponedSMS = null;
	/**
	 * One progress dialog shared by the postponed call and the postponed SMS; null when none has
	 * been created or after it was cleared or cancelled.
	 */
	private ProgressDialog progressBarVerification;
	/**
	 * The custom dialog most recently shown. The button and list-item listeners of the custom
	 * dialogs dismiss whatever this field holds at click time.
	 */
	private AlertDialog mAlertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Debug.Trace(this, "onCreated - savedInstanceState=%s", savedInstanceState);
		super.onCreate(savedInstanceState);

		// mApplication must be set before onSetupReceivers runs, because the callbacks read the
		// controllers through it.
		mApplication = (MobileApplication) getApplication();
		mApplication.Start();
		onSetupReceivers(mBroadcastReceiver);
		mBroadcastReceiver.RegisterReceivers();
		mReceiversRegistered = true;

        // Creates the desktop shortcut once per install state. The "hasshortcut" flag is set only
        // after the shortcut broadcast and the toast succeed. Any Throwable is logged rather than
        // thrown, so onCreate still goes on to process the launch intent.
        try {
            if ( ! mApplication.mConfigurationControl.GetGeneralSetting("hasshortcut", false)) {
                createShortcutOnDesktop();
                mApplication.mUserControl.PopupToast(
                        String.format(getResources().getString(R.string.MobileApplicationTabActivity_ShortcutCreation),
                                mApplication.mConfigurationControl.GetHelloName()),
                        5000);
                mApplication.mConfigurationControl.SetGeneralSetting("hasshortcut", true);
            }
        }
        catch (Throwable t) {
            Log.e("MobileVoip", "", t);
        }
		// The launch intent is checked for a call, then an SMS, then a contact-view request;
		// search is handled only in onNewIntent.
		checkStartCallIntent(getIntent());
		checkSMSIntent(getIntent());
        checkAccountIntent(getIntent());
	}

    /**
     * Handles ACTION_VIEW intents whose data URI points at a row. It reads only the first row,
     * taking DATA3 as the number and DATA2 as the account name. A call starts only when the
     * account equals the app_name string and the number is present and not "-1".
     */
    private void checkAccountIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.contentEquals(Intent.ACTION_VIEW)) {
                if (intent.getData() != null ) {
                    Cursor c = managedQuery(intent.getData(), null, null, null, null);
                    if (c != null && c.moveToNext()) {
                        String number = c.getString(c.getColumnIndex("DATA3"));
                        String account = c.getString(c.getColumnIndex("DATA2"));
                        if (number != null && !number.equals("-1") && getResources().getString(R.string.app_name).equals(account)) {
                            Debug.Trace(this, "CallIntent with number%s", number);
                            startIntendedAnyTypeCall(number);
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the user whether to create the shortcut. Yes calls createShortcutOnDesktop, and No does
     * nothing. The dialog is not cancelable, so one of the two buttons must be chosen.
     */
    private void askShortCutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setTitle(getResources().getString(R.string.MobileApplicationTabActivity_ShortcutAskDialogTitle))
            .setMessage(String.format(
                            getResources().getString(R.string.MobileApplicationTabActivity_ShortcutAskDialogMessage),
                            mApplication.mTabControl.GetAppName()
                        )
                       )
           .setCancelable(false)
           .setPositiveButton(getResources().getString(R.string.Global_ButtonTextYes),
                              new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int id) {
                                      MobileApplicationTabActivity.this.createShortcutOnDesktop();
                                  }
                              }
                             )
           .setNegativeButton(getResources().getString(R.string.Global_ButtonTextNo),
                              new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog, int id) {
                                   }
                              }
                             );
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sends the launcher's install-shortcut broadcast with the target intent, the hello name as
     * label and the tab control's icon resource. The "duplicate" extra set to false asks the
     * launcher not to add a second copy.
     */
    private void createShortcutOnDesktop() {
        // Shortcut set on Android Desktop
        Intent shortcutIntent = new Intent();
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, getIntentShortcut());
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                mApplication.mConfigurationControl.GetHelloName());
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(this, mApplication.mTabControl.GetIconId()));
        shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcutIntent.putExtra("duplicate", false);
        sendBroadcast(shortcutIntent);
    }

    /**
     * Builds an explicit ACTION_MAIN intent naming the class given by the tab control, so the
     * shortcut opens that activity directly.
     */
    public Intent getIntentShortcut(){
        //the way of shortcut going into an activity
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.setClassName(this, mApplication.mTabControl.GetShortCutActivity().getName());
        return i;
    }

	@Override
	protected void onStart()
	{
		Debug.Trace(this, "onStart");

		super.onStart();

		// checkVCCBState may already have called finish(). Saved state is restored only when it
		// returns true. The bundle is keyed by the concrete class, so each subclass gets back its
		// own saved tab.
		if (checkVCCBState())
		{
			Bundle bundle = mApplication.mTabControl.GetBundle(getClass());

			if (bundle != null)
			{
				restoreVisibleState(bundle);
			}
		}
	}

	@Override
	protected void onRestart()
	{
		Debug.Trace(this, "onRestart");

		super.onRestart();
	}

	@Override
	protected void onResume()
	{
		Debug.Trace(this, "onResume");

		super.onResume();

		// When the VCCB state is stopping or stopped, nothing below runs and the activity is
		// finishing.
		if (checkVCCBState())
		{
			// Registers again if an earlier unregister left the flag false.
			if (!mReceiversRegistered)
			{
				mBroadcastReceiver.RegisterReceivers();
				mReceiversRegistered = true;
			}

			// Refreshes everything that may have changed while the activity was not visible, in
			// this order: hidden screen, title bar, settings hint, pending redirections, tab
			// visibility.
			onHideScreen(mApplication.mTabControl.isScreenOff());
			onUpdateTitleBar();
            updateSettingsHint();
			checkRedirection();
			updateTabsVisibility();
		}
	}

	/**
	 * Applies the tab control's ShowTabs flag through the setTabsVisibility hook. It runs on
	 * resume and on the TABS_VISIBLE broadcast.
	 */
	private void updateTabsVisibility() {
		if (mApplication.mTabControl.ShowTabs()) {
			setTabsVisibility(true);
		}
		else {
			setTabsVisibility(false);
		}
	}

	/**
	 * Hook for subclasses; the base class ignores the flag.
	 */
	protected void setTabsVisibility(boolean visibility) {
	}

	@Override
	protected void onPause()
	{
		Debug.Trace(this, "onPause");
		super.onPause();

	}

	@Override
	protected void onStop()
	{
		Debug.Trace(this, "onStop");
		super.onStop();

		// A fresh bundle is filled on every stop and handed to the tab control keyed by class.
		// onStart later reads it back with GetBundle.
		Bundle saveState = new Bundle();
		saveVisibleState(saveState);
		mApplication.mTabControl.SaveBundle(getClass(), saveState);
	}

	@Override
	protected void onDestroy()
	{
		Debug.Trace(this, "onDestroy");
		super.onDestroy();

		if (mReceiversRegistered)
		{
			mBroadcastReceiver.UnregisterReceivers();
			mReceiversRegistered = false;
		}
	}

	/**
	 * Stores the current tab index under "currentTab". Overrides can add more keys to the same
	 * bundle.
	 */
	protected void saveVisibleState(Bundle saveState)
	{
		saveState.putInt("currentTab", getTabHost().getCurrentTab());
	}

	protected void restoreVisibleState(Bundle saveState)
	{
		// When the bundle lacks "currentTab", tab index 2 is used.
		int savedCurrentTab = saveState.getInt("currentTab", 2);
		restoreTabState(savedCurrentTab);
	}

	/**
	 * Fetches the tab state from the tab control and hands both values to the abstract
	 * two-argument overload.
	 */
	protected void restoreTabState(int savedCurrentTab)
	{
		TabControl.TabState tabState = mApplication.mTabControl.GetTabState();
		restoreTabState(savedCurrentTab, tabState);
	}

	/**
	 * Returns true only when the hint actually changes, and calls the hook only then. For example,
	 * two LoggedOff reports in a row call onHintSettingsTabs once.
	 */
	private boolean checkHint(EHint newHint)
	{
		boolean changed = false;
		if (mCurrentHint != newHint)
		{
			mCurrentHint = newHint;
			onHintSettingsTabs(newHint);
			changed = true;
		}
		return changed;
	}

	/**
	 * Hook for subclasses to mark the settings tab; the base class does nothing.
	 */
	protected void onHintSettingsTabs(EHint newHint)
    {

    }

	/**
	 * Maps user state to a hint: LoggedOn gives none, LoggedOff, LoggedOnFailed and NoInternet
	 * give userActionNeeded, and any other state gives processBusy. The lock is held across both
	 * the read and the hook call.
	 */
	private void updateSettingsHint()
	{
		CLock.getInstance().myLock();
		try
		{
			IUserAccount.UserState userState = mApplication.mUserControl.GetCurrentUserState();

			switch (userState)
			{
			case LoggedOn:
				checkHint(EHint.none);

				break;
			case LoggedOff:
			case LoggedOnFailed:
			case NoInternet:
				checkHint(EHint.userActionNeeded);
				break;
			default:
				checkHint(EHint.processBusy);
				break;
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	protected abstract void enableTabs(boolean[] tabsStates);

	protected abstract void buildTabs();

	protected abstract void setCurrentTab(TabControl.ETab newTab);

	public abstract void UIStateChanged();

	/**
	 * Binds each broadcast ID to a callback on the given subscription. It is protected so
	 * subclasses can add their own IDs; an override that skips super loses all of these.
	 */
	protected void onSetupReceivers(BroadcastSubscription broadcastSubscription)
	{
		broadcastSubscription.Add(TabControl.BROADCASTID_START_SEARCH, new MobileApplicationBroadcastReceiver.IntentReceiver()
		{

			@Override
			public void receive(Intent intent)
			{
				onSearchRequested();
			}
		});

		broadcastSubscription.Add(TabControl.BROADCASTID_TABS_VISIBLE, new MobileApplicationBroadcastReceiver.IntentReceiver()
		{

			@Override
			public void receive(Intent intent) {
				updateTabsVisibility();
			}
		});

		broadcastSubscription.Add(TabControl.BROADCASTID_TABS_STATE, new MobileApplicationBroadcastReceiver.IntentReceiver()
		{

			@Override
			public void receive(Intent intent)
			{
				// A missing index gives -1, which leaves the current tab unchanged.
				int iCurrent = intent.getIntExtra(TabControl.VALUE_CURRENT_TAB, -1);
				Debug.Trace(this, "VALUE_CURRENT_TAB=%d", iCurrent);
				if (iCurrent > -1)
				{
					TabControl.ETab currentTab = TabControl.ETab.parse(iCurrent);
					setCurrentTab(currentTab);
				}

				// The flags are read under the broadcast ID itself as the extra key. They are
				// passed on as read, which is null when the extra is absent.
				boolean[] enableds = intent.getBooleanArrayExtra(TabControl.BROADCASTID_TABS_STATE);
				Debug.Trace(this, "BROADCASTID_TABS_STATE=%s", enableds);
				enableTabs(enableds);
			}
		});

		broadcastSubscription.Add(UserControl.BROADCASTID_CURRENT_USER_STATE, new MobileApplicationBroadcastReceiver.IntentReceiver()
		{

			@Override
			public void receive(Intent intent)
			{
				// A missing extra gives 0 before parsing. On LoggedOn the postponed call runs
				// before the postponed SMS, and each continue step dismisses the shared progress
				// dialog. The settings hint is refreshed for every state.
				IUserAccount.UserState userState = IUserAccount.UserState.parse(intent.getIntExtra(UserControl.VALUE_CURRENT_USER_STATE, 0));
				if (userState == IUserAccount.UserState.LoggedOn)
				{
					if (isPostponendCallWaiting())
					{
						Debug.Trace(this, "receive - Starting postponed call after user logged on");
						continuePostponedAnyTypeCall();
					}
					if (isPostponedSMSWaiting())
					{
						Debug.Trace(this, "receive - Starting postponed SMS after user logged on");
						continuePostponedSMS();
					}
				}
				updateSettingsHint();
			}
		});

		broadcastSubscription.Add(UserControl.BROADCASTID_POPUP_TOAST, new MobileApplicationBroadcastReceiver.IntentReceiver()
		{

			@Override
			public void receive(Intent intent)
			{
				final String sText = intent.getStringExtra(UserControl.VALUE_POPUP_TOAST_TEXT);
				// A missing duration gives 0. For example, 5000 ms gives a timer of 3000 ms that
				// re-shows the short toast about every 1000 ms and once more at the end.
				final int iDuration = intent.getIntExtra(UserControl.VALUE_POPUP_TOAST_DURATION, 0);
				Debug.Trace(this, "RECEIVING BROADCASTID_POPUP_TOAST sText{%s} iDuration{%d}", sText, iDuration);

				// The toast is centred both horizontally and vertically.
				final Toast toast = Toast.makeText(MobileApplicationTabActivity.this, sText, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();

				// Re-show the short toast every second to keep it visible for the requested duration
				new CountDownTimer(iDuration - 2000, 1000)
				{
					@Override
					public void onTick(long millisUntilFinished)
					{
						toast.show();
					}

					@Override
					public void onFinish()
					{
						toast.show();
					}
				}.start();
			}
		});

        broadcastSubscription.Add(UserControl.BROADCASTID_ALERTDIALOG, new MobileApplicationBroadcastReceiver.IntentReceiver()
        {

            @Override
            public void receive(Intent intent)
            {
                // The alert is looked up by ID under the lock. A non-null builder then serves as
                // the flag that the alert was found, so dialog building happens after the lock is
                // released.
                int alertId = intent.getIntExtra(UserControl.VALUE_ALERTDIALOG_ID, 0);
                AlertDialog.Builder adb = null;
                final UserControl.Alert alert;
                CLock.getInstance().myLock();
                try {
                    alert = mApplication.mUserControl.GetAlert(alertId);
                    if (alert != null) {
                        adb = new AlertDialog.Builder(MobileApplicationTabActivity.this);
                    }
                }
                finally {
                    CLock.getInstance().myUnlock();
                }
                if (adb != null)
                {
                    // With the show_customdialog permission, the alert is drawn in the custom
                    // layout. A button is set up and made visible only when the alert defines it.
                    // A click calls the alert's DialogInterface listener with a null dialog and
                    // index 0, then dismisses mAlertDialog. The builder created under the lock is
                    // replaced by a new one before use.
                    if(mApplication.mPermissionControl.isAllowed(PermissionControl.Permission.show_customdialog)) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View layout = inflater.inflate(R.layout.alertdialog,
                                null);

                        TextView cdTitle = (TextView) layout.findViewById(R.id.CustomDialog_Title);
                        cdTitle.setText(alert.Title);

                        TextView cdMessage = (TextView) layout.findViewById(R.id.CustomDialog_Message);
                        cdMessage.setText(alert.Message);

                        Button cdPositiveButton = (Button) layout.findViewById(R.id.CustomDialog_PositiveButton);
                        Button cdNegativeButton = (Button) layout.findViewById(R.id.CustomDialog_NegativeButton);


                        if (alert.PositiveButton != null) {
                            cdPositiveButton.setText(alert.PositiveButton.Title);
                            cdPositiveButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (alert.PositiveButton.Listener != null) {
                                        alert.PositiveButton.Listener.onClick(null, 0);
                                    }
                                    mAlertDialog.dismiss();
                                }
                            });
                            cdPositiveButton.setVisibility(View.VISIBLE);
                        }
                        if (alert.NegativeButton != null) {
                            cdNegativeButton.setText(alert.NegativeButton.Title);
                            cdNegativeButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (alert.NegativeButton.Listener != null) {
                                        alert.NegativeButton.Listener.onClick(null, 0);
                                    }
                                    mAlertDialog.dismiss();
                                }
                            });
                            cdNegativeButton.setVisibility(View.VISIBLE);
                        }
                        // Themed builder constructor is missing on older platforms
                        try {
                            adb = new AlertDialog.Builder(MobileApplicationTabActivity.this, R.style.Theme_CustomDialog);
                        }
                        catch (NoSuchMethodError e) {
                            adb = new AlertDialog.Builder(MobileApplicationTabActivity.this);
                        }
                        mAlertDialog = adb.setView(layout).create();
                        mAlertDialog.show();
                    }
                    else {
                        // Without the permission, the standard dialog is used and the alert's
                        // listeners are passed straight to the builder's buttons.
                        adb.setTitle(alert.Title);
                        adb.setMessage(alert.Message);
                        if (alert.NegativeButton != null) {
                            adb.setNegativeButton(alert.NegativeButton.Title, alert.NegativeButton.Listener);
                        }
                        if (alert.PositiveButton != null) {
                            adb.setPositiveButton(alert.PositiveButton.Title, alert.PositiveButton.Listener);
                        }
                        adb.show();
                    }
                }
            }
        });

        broadcastSubscription.Add(UserControl.BROADCASTID_LISTVIEWDIALOG, new MobileApplicationBroadcastReceiver.IntentReceiver()
        {

            @Override
            public void receive(Intent intent)
            {
                // Uses the same ID extra key as the plain alert dialog, but looks the ID up in the
                // separate list-view alert store. It follows the same lock-then-build pattern.
                int alertId = intent.getIntExtra(UserControl.VALUE_ALERTDIALOG_ID, 0);
                AlertDialog.Builder adb = null;
                final UserControl.Alert_ListView alert;
                CLock.getInstance().myLock();
                try {
                    alert = mApplication.mUserControl.GetAlert_ListView(alertId);
                    if (alert != null) {
                        adb = new AlertDialog.Builder(MobileApplicationTabActivity.this);
                    }
                }
                finally {
                    CLock.getInstance().myUnlock();
                }
                if (adb != null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.alertdialog_listview,
                            null);

                    TextView cdTitle = (TextView) layout.findViewById(R.id.CustomDialog_Title);
                    cdTitle.setText(alert.Title);

                    ListView cdListView = (ListView) layout.findViewById(R.id.CustomDialog_Listview);
                    cdListView.setAdapter(alert.Adapter);
                    // A chosen item is forwarded to the alert's Listner with all four arguments
                    // unchanged, and the dialog is then dismissed.
                    cdListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1,
                                                int arg2, long arg3) {
                            alert.Listner.onItemClick(arg0, arg1, arg2, arg3);
                            mAlertDialog.dismiss();
                        }
                    });
                    try {
                        adb = new AlertDialog.Builder(MobileApplicationTabActivity.this, R.style.Theme_CustomDialog);
                    }
                    catch (NoSuchMethodError e) {
                        adb = new AlertDialog.Builder(MobileApplicationTabActivity.this);
                    }
                    mAlertDialog = adb.setView(layout).create();
                    mAlertDialog.show();
                }
            }
        });

		broadcastSubscription.Add(TabControl.BROADCASTID_TITLEBAR_UPDATE, new MobileApplicationBroadcastReceiver.IntentReceiver()
		{

			@Override
			public void receive(Intent intent)
			{
				onUpdateTitleBar();
			}
		});

		broadcastSubscription.Add(TabControl.BROADCASTID_HIDE_SCREEN, new MobileApplicationBroadcastReceiver.IntentReceiver()
		{

			@Override
			public void receive(Intent intent)
			{
				// Passes the tab control's current screen-off flag to the hook; the broadcast
				// itself carries no value that is read here.
				onHideScreen(mApplication.mTabControl.isScreenOff());
			}
		});

		broadcastSubscription.Add(VCCBControl.BROADCASTID_VCCB_STATE, new MobileApplicationBroadcastReceiver.IntentReceiver()
		{

			@Override
			public void receive(Intent intent)
			{
				// May unregister every receiver and finish the activity when the VCCB state is
				// stopping or stopped.
				checkVCCBState();
			}
		});

		// Both the call request and the SMS request switch to the MV_Call tab.
		broadcastSubscription.Add("net.lantetia.dialer.BroadcastId.CALL_REQUESTED", new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive(Intent intent)
			{
				setCurrentTab(TabControl.ETab.MV_Call);
			}
		});

		broadcastSubscription.Add("net.lantetia.dialer.BroadcastId.SMS_REQUESTED", new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive(Intent intent)
			{
				setCurrentTab(TabControl.ETab.MV_Call);
			}
		});

		broadcastSubscription.Add(TabControl.BROADCASTID_REDIRECTION, new MobileApplicationBroadcastReceiver.IntentReceiver()
		{

			@Override
			public void receive(Intent intent)
			{
				checkRedirection();
			}
		});

		// Delegates to the subclass, with no extras read.
		broadcastSubscription.Add("net.lantetia.dialer.BroadCastId.UI_STATE", new MobileApplicationBroadcastReceiver.IntentReceiver()
		{

			@Override
			public void receive(Intent intent)
			{
				UIStateChanged();
			}
		});
	}

	/**
	 * Each pass queries all five redirection kinds in the order call, history, contacts, settings,
	 * SMS, and calls setCurrentTab for each non-null result. The loop ends on the first pass where
	 * the SMS redirection is null, so a pass that finds only a call redirection runs once.
	 */
	private void checkRedirection()
	{
		TabControl.Redirection smsRedirection;
		// Keep switching tabs while SMS redirections are pending
		do
		{
			TabControl.Redirection callRedirection = mApplication.mTabControl.GetRedirection(TabControl.REDIRECT_TO_CALL);
			if (callRedirection != null)
			{
				setCurrentTab(TabControl.ETab.MV_Call);
			}

			TabControl.Redirection historyRedirection = mApplication.mTabControl.GetRedirection(TabControl.REDIRECT_TO_HISTORY);
			if (historyRedirection != null)
			{
				setCurrentTab(TabControl.ETab.MV_History);

			}

			TabControl.Redirection contactsRedirection = mApplication.mTabControl.GetRedirection(TabControl.REDIRECT_TO_CONTACTS);
			if (contactsRedirection != null)
			{
				setCurrentTab(TabControl.ETab.MV_Contacts);
			}

			TabControl.Redirection settingsRedirection = mApplication.mTabControl.GetRedirection(TabControl.REDIRECT_TO_SETTINGS);
			if (settingsRedirection != null)
			{
				setCurrentTab(TabControl.ETab.MV_Settings);
			}
            smsRedirection = mApplication.mTabControl.GetRedirection(TabControl.REDIRECT_TO_SMS);
            if (smsRedirection != null)
            {
                setCurrentTab(TabControl.ETab.MV_SMS);
            }
		} while (smsRedirection != null);
	}

	/**
	 * Returns false and finishes the activity when the VCCB state is Stopped or Stopping, after
	 * unregistering receivers if they are registered. Every other state returns true, and callers
	 * then go on with their UI work. The finally block releases the lock on both return paths.
	 */
	private boolean checkVCCBState()
	{
		CLock.getInstance().myLock();
		try
		{
			VCCBControl.EVCCBState vccbState = mApplication.mVCCBControl.GetVCCBState();

			switch (vccbState)
			{
			case Stopped:
			case Stopping:
				if (mReceiversRegistered)
				{
					mBroadcastReceiver.UnregisterReceivers();
					mReceiversRegistered = false;
				}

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

	private void onUpdateTitleBar()
	{
		// Views are cached on the first call. After that, each update only rewrites their content,
		// visibility and listeners.
		if (mTitleBarLayout == null)
		{
			mTitleBarTitleScrollView = (HorizontalScrollView) findViewById(R.id.TitleBarTitleScrollView);
			mTitleBarLayout = (RelativeLayout) findViewById(R.id.TitleBar);
			mTitleBarTitleText = (TextView) findViewById(R.id.TitleBarTitleText);
			mTitleBarTitleText.addTextChangedListener(new TextWatcher()
			{

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Keep the end of a long title visible
					mTitleBarTitleScrollView.postDelayed(new Runnable() {
						@Override
						public void run() {
							mTitleBarTitleScrollView.fullScroll(View.FOCUS_RIGHT);
						}
					}, 100L);
				}
			});
			mTitleBarExtraText = (TextView) findViewById(R.id.TitleBarExtraText);
			mTitleBarExtraIcon = (ImageView) findViewById(R.id.TitleBarExtraIcon);
			mTitleBarMainIcon = (ImageView) findViewById(R.id.TitleBarMainIcon);
		}
		try
		{
			CLock.getInstance().myLock();

			TabControl.TitleBar titleBar = mApplication.mTabControl.GetTitleBar();
			// When no title text is provided, the hello string is shown instead.
			if (titleBar != null && titleBar.Title != null && titleBar.Title.TitleText != null)
			{
				mTitleBarTitleText.setText(titleBar.Title.TitleText);
			}
			else
			{
				mTitleBarTitleText.setText(getResources().getString(R.string.hello));
			}

			// Without a Main element the whole bar is hidden and an error is logged. Extra and
			// Credit are then not examined.
			if (titleBar != null && titleBar.Main != null)
			{
				final TabControl.TitleBarHandler mainHandler = titleBar.Main.Handler;
				mTitleBarLayout.setVisibility(View.VISIBLE);

				mTitleBarMainIcon.setImageResource(mApplication.mTabControl.GetTitleBarResource(titleBar.Main.Icon, titleBar.Main.State));

				// An icon of None makes the main icon INVISIBLE, so it keeps its space. A non-null
				// handler below makes it visible again anyway.
				if (titleBar.Main.Icon == TabControl.ETitleBarIcon.None)
				{
					mTitleBarMainIcon.setVisibility(View.INVISIBLE);
				}
				else
				{
					mTitleBarMainIcon.setVisibility(View.VISIBLE);
				}

				if (mainHandler != null)
				{
					Debug.Trace(this, "MobileApplicationTabActivity - mainHandler=%s", mainHandler);
					mTitleBarMainIcon.setVisibility(View.VISIBLE);
					mTitleBarMainIcon.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							// The element is switched to Active only when the handler's onClicked
							// returns true.
							if (mainHandler.onClicked()) {
								mApplication.mTabControl.SetMainState(TabControl.BarElementState.Active);
							}

						}
					});
				}
				else
				{
					Debug.Trace(this, "MobileApplicationTabActivity - mainHandler=mDummyClickListener=%s", mDummyClickListener);
					mTitleBarMainIcon.setOnClickListener(mDummyClickListener);
				}

				// Extra takes precedence over Credit, and Credit is shown only when Extra is null.
				// When both are null, the extra views keep whatever the previous update set.
				if (titleBar.Extra != null)
				{
					final TabControl.TitleBarHandler extraHandler = titleBar.Extra.Handler;
					// An Extra with icon None is shown as text with the icon GONE; otherwise the
					// icon is shown and the text is GONE. In both cases the click listener goes on
					// the visible view.
					if (titleBar.Extra.Icon == TabControl.ETitleBarIcon.None)
					{
						mTitleBarExtraIcon.setVisibility(View.GONE);

						mTitleBarExtraText.setVisibility(View.VISIBLE);
						mTitleBarExtraText.setText(titleBar.Extra.ExtraText);

						if (extraHandler != null)
						{
							Debug.Trace(this, "MobileApplicationTabActivity - extraHandler=%s", extraHandler);
							mTitleBarExtraText.setOnClickListener(new View.OnClickListener()
							{

								@Override
								public void onClick(View v)
								{
									if (extraHandler.onClicked()) {
										mApplication.mTabControl.SetExtraState(TabControl.BarElementState.Active);
									}
								}
							});
						}
						else
						{
							Debug.Trace(this, "MobileApplicationTabActivity - extraHandler=mDummyClickListener=%s", mDummyClickListener);
							mTitleBarExtraText.setOnClickListener(mDummyClickListener);
						}

					}
					else
					{
						mTitleBarExtraText.setVisibility(View.GONE);

						mTitleBarExtraIcon.setVisibility(View.VISIBLE);
						mTitleBarExtraIcon.setImageResource(mApplication.mTabControl.GetTitleBarResource(titleBar.Extra.Icon, titleBar.Extra.State));

						if (extraHandler != null)
						{
							Debug.Trace(this, "MobileApplicationTabActivity - extraHandler=%s", extraHandler);
							mTitleBarExtraIcon.setOnClickListener(new View.OnClickListener()
							{

								@Override
								public void onClick(View v)
								{
									if (extraHandler.onClicked()) {
										mApplication.mTabControl.SetExtraState(TabControl.BarElementState.Active);
									}
								}
							});
						}
						else
						{
							Debug.Trace(this, "MobileApplicationTabActivity - extraHandler=mDummyClickListener=%s", mDummyClickListener);
							mTitleBarExtraIcon.setOnClickListener(mDummyClickListener);
						}
					}
				}
				else if (titleBar.Credit != null)
				{
					final TabControl.TitleBarHandler CreditHandler = titleBar.Credit.Handler;
					mTitleBarExtraIcon.setVisibility(View.GONE);
					mTitleBarExtraText.setVisibility(View.VISIBLE);
					mTitleBarExtraText.setText(titleBar.Credit.FormattedCredit);
					mTitleBarExtraText.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							CreditHandler.onClicked();
						}
					});
					// The credit text is drawn red when BalanceTooLow is set and white otherwise.
					// It is reset on every update, so a recovered balance returns to white.
					if (titleBar.Credit.BalanceTooLow)
					{
						mTitleBarExtraText.setTextColor(Color.RED);
					}
					else
					{
						mTitleBarExtraText.setTextColor(Color.WHITE);
					}
				}
			}
			else
			{
				mTitleBarLayout.setVisibility(View.GONE);
				Log.e("MobileVoip", "Missing info to draw titleBar");
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		Debug.Trace(this, "onNewIntent - intent=%s", intent);
		super.onNewIntent(intent);
		// Checks run in the order SMS, call, search, contact view. Search is handled only here and
		// not in onCreate.
		checkSMSIntent(intent);
		checkStartCallIntent(intent);
		checkSearchIntent(intent);
        checkAccountIntent(intent);
	}

	private void checkSMSIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (action != null && action.contentEquals(Intent.ACTION_SENDTO))
			{
				// The string is rebuilt from scheme and scheme-specific part. For example,
				// "smsto:12345" gives the number "12345" and "sms:12345" gives the same. Any other
				// scheme that starts with "sms" is kept whole as the number.
				String sData = intent.getScheme() + ":" + intent.getData().getSchemeSpecificPart();
				Debug.Trace(this, "sData=%s", sData);
				if (sData != null && sData.startsWith("sms"))
				{
					String sPhoneNumber = null;
					if (sData.startsWith("sms:"))
					{
						sPhoneNumber = sData.substring("sms:".length());
					}
					else if (sData.startsWith("smsto:"))
					{
						sPhoneNumber = sData.substring("smsto:".length());
					}
					else
					{
						sPhoneNumber = sData;
					}
					// The number doubles as the display name. The body comes from the "sms_body"
					// extra and may be null.
					CommunicationControl.RequestedSMS sms = new CommunicationControl.RequestedSMS();
					sms.phoneNumber = sPhoneNumber;
					sms.fullName = sPhoneNumber;
					sms.message = intent.getStringExtra("sms_body");

					// The SMS is sent at once when the user is logged on; otherwise it is parked
					// until the LoggedOn broadcast arrives.
					if (mApplication.mUserControl.GetCurrentUserState() == IUserAccount.UserState.LoggedOn)
					{
						sendSMS(sms);
					}
					else
					{
						postponeSMS(sms);
					}
				}
			}
		}
	}

	private void checkSearchIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (action != null && action.contentEquals(Intent.ACTION_SEARCH))
			{
				// A null query is ignored, so any earlier search query stays in place.
				String str = intent.getStringExtra(SearchManager.QUERY);
				if (str != null)
				{
					mApplication.mPhoneDataControl.SetSearchQuery(str);
				}
			}
		}
	}

	private void checkStartCallIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			String scheme = intent.getScheme();
			// CALL_PRIVILEGED, DIAL and VIEW are accepted only with the tel scheme. For example,
			// "tel:0123" starts a call to "0123". A bare CALL_BUTTON action only switches to the
			// dialer tab.
			if (	action != null &&
					(	action.contentEquals("android.intent.action.CALL_PRIVILEGED") ||
						action.contentEquals(Intent.ACTION_DIAL) ||
						action.contentEquals(Intent.ACTION_VIEW)
					) &&
					scheme != null && scheme.contentEquals("tel"))
			{
				String sData = intent.getScheme() + ":" + intent.getData().getSchemeSpecificPart();
				Debug.Trace(this, "sData=%s", sData);

				if (sData != null && sData.startsWith("tel:"))
				{
					String sPhoneNumber = sData.substring("tel:".length());
					startIntendedAnyTypeCall(sPhoneNumber);
				}
			}
			else if (action != null && action.contentEquals(Intent.ACTION_CALL_BUTTON))
			{
				mApplication.mTabControl.TryToSwitchToDailer();
			}
		}
	}

	private boolean isPostponendCallWaiting()
	{
		return mPostponedCall != null;
	}

	/**
	 * LoggedOn calls at once. LoggedOff and LoggedOnFailed postpone the call if CallVoip is
	 * permitted and otherwise show the cancel toast. NoInternet postpones if permitted and
	 * otherwise does nothing. Any other state always postpones.
	 */
	private void startIntendedAnyTypeCall(String sPhoneNumber)
	{
		switch (mApplication.mUserControl.GetCurrentUserState())
		{
		case LoggedOn:
			startAnyTypeCall(sPhoneNumber);
			break;
		case LoggedOff:
		case LoggedOnFailed:
			if (mApplication.mUserControl.IsUserPermittedTo(UserControl.EPermission.CallVoip))
			{
				startPostponedAnyTypeCall(sPhoneNumber);
			}
			else
			{
				mApplication.mUserControl.PopupToast(getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageCall), 0);
			}
			break;
		case NoInternet:
			if (mApplication.mUserControl.IsUserPermittedTo(UserControl.EPermission.CallVoip))
				startPostponedAnyTypeCall(sPhoneNumber);
			break;
		default:
			startPostponedAnyTypeCall(sPhoneNumber);
			break;
		}
	}

	/**
	 * A second postpone before logon replaces the stored number and updates the message of the
	 * dialog already showing.
	 */
	private void startPostponedAnyTypeCall(String sPhoneNumber)
	{
		Debug.Trace(this, "startPostponedAnyTypeCall - phoneNumber='%s'", sPhoneNumber);
		String sTitle = getResources().getString(R.string.MobileApplicationTabActivity_PostPoneCallTitle);
		String sMessage = String.format(getResources().getString(R.string.MobileApplicationTabActivity_PostPoneCallMessage),
				getResources().getString(R.string.hello),
				sPhoneNumber);

		showProgress(sTitle, sMessage);

		mPostponedCall = sPhoneNumber;
	}

	/**
	 * Dismisses the dialog before dialing and clears the stored number afterwards, so a later
	 * LoggedOn broadcast does not dial again.
	 */
	private void continuePostponedAnyTypeCall()
	{
		clearProgress();
		startAnyTypeCall(mPostponedCall);
		mPostponedCall = null;
	}

	private void startAnyTypeCall(String sPhoneNumber)
	{
		mApplication.mCommunicationControl.StartAnyTypeCall(sPhoneNumber);
	}

	private void sendSMS(CommunicationControl.RequestedSMS sms)
	{
		mApplication.mCommunicationControl.RequestSMS(sms);
	}

	/**
	 * Works like startPostponedAnyTypeCall; a newer SMS replaces the one already waiting.
	 */
	private void postponeSMS(CommunicationControl.RequestedSMS sms)
	{
		String sTitle = getResources().getString(R.string.MobileApplicationTabActivity_PostPoneSMSTitle);
		String sMessage = String.format(getResources().getString(R.string.MobileApplicationTabActivity_PostPoneSMSMessage),
				getResources().getString(R.string.hello),
				sms.phoneNumber);

		showProgress(sTitle, sMessage);

		postponedSMS = sms;
	}

	private boolean isPostponedSMSWaiting()
	{
		return postponedSMS != null;
	}

	private void continuePostponedSMS()
	{
		clearProgress();
		sendSMS(postponedSMS);
		postponedSMS = null;
	}

	/**
	 * Dismisses the dialog only if it is showing, then drops the reference so the next
	 * showProgress creates a new one.
	 */
	private void clearProgress()
	{
		if (progressBarVerification != null)
		{
			if (progressBarVerification.isShowing())
			{
				progressBarVerification.dismiss();
			}
			progressBarVerification = null;
		}
	}

	/**
	 * Creates the dialog once as indeterminate and cancelable, with the cancel listener below.
	 * Later calls reuse it, show it again if hidden and replace only the message. The title stays
	 * the one given at creation: a call postponed before an SMS keeps the call title with the SMS
	 * message.
	 */
	private void showProgress(String sTitle, String sMessage)
	{
		if (progressBarVerification == null)
		{
			progressBarVerification = ProgressDialog.show(this,
											sTitle,
											sMessage,
											true,
											true,
											new DialogInterface.OnCancelListener()
												{
	                									@Override
	                									public void onCancel(DialogInterface dialog)
	                									{
	                										// Cancelling drops whatever call or SMS was waiting for logon
	                										if (postponedSMS != null && mPostponedCall != null)
	                										{
	                											// The toast names both when both are pending, only
	                											// the SMS when just the SMS is pending, and the call
	                											// in every other case. Both pending items and the
	                											// dialog reference are then cleared.
	                											mApplication.mUserControl.PopupToast(getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageSMSAndCall), 1);
	                										}
	                										else if (postponedSMS != null && mPostponedCall == null)
	            	                                        {
	                											mApplication.mUserControl.PopupToast(getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageSMS), 1);
	            	                                        }
	                										else
	            	                                        {
	            	                                        	mApplication.mUserControl.PopupToast(getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageCall), 1);
	            	                                        }
	                										postponedSMS = null;
	                										mPostponedCall = null;
	                										progressBarVerification = null;
	                									}
	            								    }
											);
		}

		if (!progressBarVerification.isShowing())
		{
			progressBarVerification.show();
		}

		progressBarVerification.setMessage(sMessage);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		// The menu resource ID comes from the tab control rather than a fixed resource.
		inflater.inflate(mApplication.mTabControl.GetNumpadMenuId(), menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		// Settings opens the Settings tab and Exit asks the user control to exit. Any other item
		// returns false so the framework's default handling continues.
		if (item.getItemId() == mApplication.mTabControl.GetSettingsMenuOptionId())
		{
			mApplication.mTabControl.TryToSwitchToTab(TabControl.ETab.Settings);
		}
		else if (item.getItemId() == mApplication.mTabControl.GetExitMenuOptionId())
		{
			mApplication.mUserControl.RequestExit();
		}
		else
		{
			result = false;
		}

		return result;
	}

	/**
	 * Hook receiving the tab control's screen-off flag on resume and on the HIDE_SCREEN broadcast;
	 * the base class ignores it.
	 */
	protected void onHideScreen(boolean bHidden)
	{
	}

	/**
	 * Receives the saved tab index, or 2 by default, together with the tab control's current tab
	 * state.
	 */
	protected abstract void restoreTabState(int savedCurrentTab, TabControl.TabState tabState);
}
