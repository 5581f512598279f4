package net.lantetia.dialer;

import GarleLin.CLock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import shared.MobileVoip.AppUserControl;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;
import shared.MobileVoip.TabGroupActivity;
import shared.MobileVoip.UserControl;

/**
 * Content of the Settings tab: a group whose root child is PhoneNumbersActivity. It also shows the
 * purchase flow the title bar's credit starts: the product list, a failure, the buy-credit dialog.
 */
public class SettingsTabGroupActivity extends TabGroupActivity
{
	private MobileApplicationBroadcastReceiver mBroadcastReceiver = new MobileApplicationBroadcastReceiver(this);

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startChildActivity("PhoneNumbersActivity", new Intent(this, PhoneNumbersActivity.class));
		mBroadcastReceiver.Add(UserControl.BROADCASTID_BUY_CREDIT_UPDATE, new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive(Intent intent)
			{
				checkBuyCredit();
			}
		});
		mBroadcastReceiver.RegisterReceivers();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		checkBuyCredit();
	}

	@Override
	protected void onDestroy()
	{
		mBroadcastReceiver.UnregisterReceivers();
		super.onDestroy();
	}

	/**
	 * Each state of the purchase flow is shown once: the products to choose from; a failure, then
	 * the buy-credit dialog (the website) as the other way; the dialog alone when in-app buying is not possible.
	 */
	private void checkBuyCredit()
	{
		final AppUserControl userControl = ((MobileApplication) getApplication()).mUserControl;
		CLock.getInstance().myLock();
		try
		{
			final UserControl.BuyCreditRequest request = userControl.GetBuyCredit();
			if (request == null || request.WasUserNotified())
				return;
			request.SetUserNotified();

			if (request.ShouldSelectInAppProduct())
			{
				String sCurrencySymbol = userControl.GetCurrencySymbol();
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
				for (UserControl.InAppProduct product : request.AllowedProducts())
					adapter.add(getString(R.string.SettingsTabGroupActivity_BuyCreditProduct, sCurrencySymbol, product.GetAmountInCents() / 100.0));
				userControl.ShowListViewDialog(getString(R.string.SettingsTabGroupActivity_BuyCreditTitle), adapter, new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						CLock.getInstance().myLock();
						try
						{
							request.SelectProduct(position);
						}
						finally
						{
							CLock.getInstance().myUnlock();
						}
					}
				});
			}
			else if (request.GetState() == UserControl.BuyCreditRequest.State.PurchaseFailed
					|| request.GetState() == UserControl.BuyCreditRequest.State.Error)
			{
				userControl.PopupToast(request.GetReason(), 3000);
				userControl.ShowBuyCreditDialog();
			}
			else if (request.ShouldOpenWebsite())
				userControl.ShowBuyCreditDialog();
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}
}
