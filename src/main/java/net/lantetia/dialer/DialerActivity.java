/*
 * Starts calls through CommunicationControl, both for the number typed here and for call and text
 * requests queued by other apps. Those requests are picked up on resume, and on their broadcasts
 * while the screen is visible. The title bar shows a log-out icon with the user's balance and is
 * redrawn whenever the balance or user-state broadcasts arrive. The icon is disabled while the
 * blocked_till_signed_in permission holds.
 */
package net.lantetia.dialer;

import GarleLin.CLock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.CommunicationControl;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;
import shared.MobileVoip.PermissionControl.Permission;
import shared.MobileVoip.TabControl;
import shared.MobileVoip.TabControl.BarElementState;
import shared.MobileVoip.TabControl.ETitleBarIcon;
import shared.MobileVoip.UserControl;

/**
 * Root of the Call tab: a number field and a call button. It also takes the calls and texts requested by other
 * apps (CALL_REQUESTED, SMS_REQUESTED).
 */
public class DialerActivity extends MobileApplicationActivity
{
	private EditText mNumber;

	/**
	 * Returns false in every case; when the user lacks the log-out permission, the tap does
	 * nothing.
	 */
	private TabControl.TitleBarHandler mLogOutHandler = new TabControl.TitleBarHandler()
	{
		@Override
		public boolean onClicked()
		{
			if (getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.LogOut))
			{
				getApp().mUserControl.SignOut();
			}
			return false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialer);
		drawCallScreens();

		mNumber = (EditText) findViewById(R.id.DialerNumber);
		findViewById(R.id.DialerCall).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The field's text goes as typed, without trimming or an empty check here.
				getApp().mCommunicationControl.StartCall(mNumber.getText().toString(), DialerActivity.this);
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		checkRequests();
	}

	/**
	 * Each request is read once, so one that arrives while the dialer is covered waits until it shows again.
	 */
	private void checkRequests()
	{
		CommunicationControl communicationControl = getApp().mCommunicationControl;
		// The call and text checks are independent, so when both are pending, one pass handles the
		// call first and then the text.
		if (communicationControl.CheckRequestCall())
		{
			String sPhoneNumber = communicationControl.GetRequestCallPhoneNumber();
			// Also shown in the field, so the requested number stays visible on the dialer.
			mNumber.setText(sPhoneNumber);
			communicationControl.StartCall(sPhoneNumber, this);
		}
		if (communicationControl.CheckSMSRequested())
		{
			CommunicationControl.RequestedSMS sms = communicationControl.GetRequestedSMS();
			communicationControl.StartSMS(sms.phoneNumber, sms.fullName, sms.message, this);
		}
	}

	@Override
	protected void onSetupReceivers(BroadcastSubscription broadcastSubscription)
	{
		// Shared by both broadcasts because checkRequests looks at both queues; while the screen
		// is hidden the broadcast is ignored and onResume picks the request up.
		MobileApplicationBroadcastReceiver.IntentReceiver requestReceiver = new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive(Intent intent)
			{
				if (isVisible())
				{
					checkRequests();
				}
			}
		};
		broadcastSubscription.Add("net.lantetia.dialer.BroadcastId.CALL_REQUESTED", requestReceiver);
		broadcastSubscription.Add("net.lantetia.dialer.BroadcastId.SMS_REQUESTED", requestReceiver);

		MobileApplicationBroadcastReceiver.IntentReceiver titleBarReceiver = new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive(Intent intent)
			{
				if (isVisible())
				{
					updateTitleBar(getApp().mTabControl);
				}
			}
		};
		broadcastSubscription.Add(UserControl.BROADCASTID_USERBALANCE_INFORMATION, titleBarReceiver);
		broadcastSubscription.Add(UserControl.BROADCASTID_CURRENT_USER_STATE, titleBarReceiver);
	}

	@Override
	protected void updateTitleBar(TabControl tabControl)
	{
		// Released in finally, so an exception while setting the bar cannot leave the lock held.
		CLock.getInstance().myLock();
		try
		{
			// the tab's root shows the app name, not a title another screen left
			tabControl.SetTitleBarTitle(null);
			if (getApp().mPermissionControl.isAllowed(Permission.blocked_till_signed_in))
			{
				// Blocked: the icon is shown disabled, with no handler and an empty text instead
				// of the balance.
				tabControl.SetTitleBar(ETitleBarIcon.LogOut, BarElementState.Disabled, null, "", null);
			}
			else
			{
				tabControl.SetTitleBar(ETitleBarIcon.LogOut, BarElementState.Enabled, mLogOutHandler, getApp().mUserControl.GetUserBalance());
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}
}
