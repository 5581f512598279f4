/*
 * Switches the launcher between a login form and three tabs (Call, Contacts, Settings) in
 * UIStateChanged, which reads the user control's UI state under CLock. In the LoginScreen state
 * the form is shown and the tab host hidden. The notification bar, the login fields and the login
 * button are updated from that state, and any blocking notification is shown as a dialog after the
 * lock is released. The tab control callbacks map ETab values to the three tab positions through
 * tabIndex. login() passes the form's values to SIPUserLogin.
 */
package net.lantetia.dialer;

import GarleLin.CLock;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import shared.MobileVoip.MobileApplicationTabActivity;
import shared.MobileVoip.TabControl;
import shared.MobileVoip.UserControl;

/**
 * The launcher: the title bar, the login form while the user interface state is LoginScreen, and otherwise the
 * Call, Contacts and Settings tabs.
 */
public class MainTabActivity extends MobileApplicationTabActivity
{
	/**
	 * These positions follow the order in which buildTabs adds the tabs, so changing that order
	 * means changing these constants.
	 */
	private static final int TAB_CALL = 0;
	private static final int TAB_CONTACTS = 1;
	private static final int TAB_SETTINGS = 2;

	private View mLoginForm;
	private EditText mLoginUsername;
	private EditText mLoginPassword;
	private EditText mLoginProvider;
	private EditText mLoginSipServer;
	private EditText mLoginProxy;
	private EditText mLoginPort;
	private Button mLoginButton;
	private TextView mNotificationBar;
	/** The login fields' text as last filled from the stored account: other text is the user's typing. */
	private String mLoginFilled;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		mNotificationBar = (TextView) findViewById(R.id.MainNotificationBar);
		mLoginForm = findViewById(R.id.LoginForm);
		mLoginUsername = (EditText) findViewById(R.id.LoginUsername);
		mLoginPassword = (EditText) findViewById(R.id.LoginPassword);
		mLoginProvider = (EditText) findViewById(R.id.LoginProvider);
		mLoginSipServer = (EditText) findViewById(R.id.LoginSipServer);
		mLoginProxy = (EditText) findViewById(R.id.LoginProxy);
		mLoginPort = (EditText) findViewById(R.id.LoginPort);
		mLoginButton = (Button) findViewById(R.id.LoginButton);
		mLoginButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				login();
			}
		});

		buildTabs();
		// Recorded after the views exist and before the first UIStateChanged, so on that first
		// call the fields still match the record and are filled from the stored account.
		mLoginFilled = loginText();
		UIStateChanged();
	}

	@Override
	protected void buildTabs()
	{
		TabHost tabHost = getTabHost();
		addTab(tabHost, "Call", R.string.MainTab_Call, CallTabGroupActivity.class);
		addTab(tabHost, "Contacts", R.string.MainTab_Contacts, ContactsTabGroupActivity.class);
		addTab(tabHost, "Settings", R.string.MainTab_Settings, SettingsTabGroupActivity.class);
	}

	private void addTab(TabHost tabHost, String tag, int labelId, Class<?> content)
	{
		TextView indicator = new TextView(this);
		indicator.setText(labelId);
		indicator.setGravity(Gravity.CENTER);
		// setPadding takes pixels, so this is 16 pixels above and below the label.
		indicator.setPadding(0, 16, 0, 16);
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(indicator).setContent(new Intent(this, content)));
	}

	private static int tabIndex(TabControl.ETab tab)
	{
		// Both the MV_ value and the plain value of each tab map to one position. Any other ETab
		// gives -1, which setCurrentTab ignores.
		switch (tab)
		{
		case MV_Call:
		case Numpad:
			return TAB_CALL;
		case MV_Contacts:
		case Contacts:
			return TAB_CONTACTS;
		case MV_Settings:
		case Settings:
			return TAB_SETTINGS;
		default:
			return -1;
		}
	}

	@Override
	protected void setCurrentTab(TabControl.ETab newTab)
	{
		int index = tabIndex(newTab);
		if (index >= 0)
		{
			getTabHost().setCurrentTab(index);
		}
	}

	private void setTabEnabled(int index, boolean enabled)
	{
		getTabHost().getTabWidget().getChildTabViewAt(index).setEnabled(enabled);
	}

	@Override
	protected void enableTabs(boolean[] tabsStates)
	{
		if (tabsStates == null)
		{
			return;
		}
		// Only the MV_ values index tabsStates, by their getId(). An id past the end of the array
		// leaves that tab as it is. Each of these values maps to a position from 0 to 2, so -1
		// never reaches setTabEnabled.
		for (TabControl.ETab tab : new TabControl.ETab[] { TabControl.ETab.MV_Call, TabControl.ETab.MV_Contacts, TabControl.ETab.MV_Settings })
		{
			if (tab.getId() < tabsStates.length)
			{
				setTabEnabled(tabIndex(tab), tabsStates[tab.getId()]);
			}
		}
	}

	@Override
	protected void restoreTabState(int savedCurrentTab, TabControl.TabState tabState)
	{
		// A saved index outside 0 to the tab count minus 1 (for example -1) keeps the current tab.
		if (savedCurrentTab >= 0 && savedCurrentTab < getTabHost().getTabWidget().getTabCount())
		{
			getTabHost().setCurrentTab(savedCurrentTab);
		}
		if (tabState != null)
		{
			setTabEnabled(TAB_CALL, tabState.NumpadEnabled);
			setTabEnabled(TAB_CONTACTS, tabState.ContactsEnabled);
			setTabEnabled(TAB_SETTINGS, tabState.SettingsEnabled);
		}
	}

	@Override
	protected void setTabsVisibility(boolean visibility)
	{
		// GONE rather than INVISIBLE, so the hidden tab strip takes up no space.
		getTabWidget().setVisibility(visibility ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onHideScreen(boolean bHidden)
	{
		findViewById(R.id.MainRoot).setVisibility(bHidden ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	public void UIStateChanged()
	{
		String blockingNotification;
		CLock.getInstance().myLock();
		try
		{
			UserControl.UserInterfaceState uiState = mApplication.mUserControl.getUIState();
			boolean bLoginScreen = uiState.getUIState() == UserControl.UserInterfaceState.UIState.LoginScreen;

			mLoginForm.setVisibility(bLoginScreen ? View.VISIBLE : View.GONE);
			getTabHost().setVisibility(bLoginScreen ? View.GONE : View.VISIBLE);

			String notification = uiState.getNotificationBar();
			mNotificationBar.setText(notification);
			// The bar is hidden for null text as well as for empty text.
			mNotificationBar.setVisibility(notification == null || notification.length() == 0 ? View.GONE : View.VISIBLE);

			if (bLoginScreen)
			{
				// the fields follow the stored account until the user types in them (then only when allowed)
				if (uiState.allowedToRedraw() | loginText().equals(mLoginFilled))
				{
					// The single | evaluates both sides, so loginText() is built even when
					// redrawing is allowed.
					mLoginUsername.setText(uiState.getUsername());
					mLoginPassword.setText(uiState.getPassword());
					mLoginProvider.setText(uiState.getProvider());
					mLoginSipServer.setText(uiState.getSipServer());
					mLoginProxy.setText(uiState.getProxy());
					// The port is shown as decimal text; for example 5060 becomes "5060".
					mLoginPort.setText(Integer.toString(uiState.getPort()));
					// Recorded again after the fill, so the next state change can tell the user's
					// later typing apart from this fill.
					mLoginFilled = loginText();
				}
				mLoginButton.setEnabled(uiState.isLoginButtonEnabled());
				// the login form shows the app name, not the title a tab's screen set behind it
				mApplication.mTabControl.SetTitleBarTitle(null);
			}
			// Read while the lock is held but shown only after unlocking, so the dialog is not
			// built under the lock.
			blockingNotification = uiState.getBlockingNotification();
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}

		if (blockingNotification != null && blockingNotification.length() > 0)
		{
			new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.app_name))
				.setMessage(blockingNotification)
				.setPositiveButton(getResources().getString(R.string.Global_ButtonTextOk), null)
				.show();
		}
	}

	private String loginText()
	{
		// Joins the six fields with newlines into one string that is only compared with or stored
		// in mLoginFilled.
		return mLoginUsername.getText() + "\n" + mLoginPassword.getText() + "\n" + mLoginProvider.getText() + "\n"
				+ mLoginSipServer.getText() + "\n" + mLoginProxy.getText() + "\n" + mLoginPort.getText();
	}

	private void login()
	{
		CLock.getInstance().myLock();
		try
		{
			int port;
			try
			{
				// Text that is not a whole number, including empty text, falls back to the port
				// from the current UI state. For example " 5061 " gives 5061 and "abc" gives the
				// stored port.
				port = Integer.parseInt(mLoginPort.getText().toString().trim());
			}
			catch (NumberFormatException e)
			{
				port = mApplication.mUserControl.getUIState().getPort();
			}
			// Unlike the port, these fields are passed untrimmed.
			mApplication.mUserControl.SIPUserLogin(mLoginUsername.getText().toString(),
					mLoginPassword.getText().toString(),
					mLoginProvider.getText().toString(),
					mLoginSipServer.getText().toString(),
					mLoginProxy.getText().toString(),
					port);
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}
}
