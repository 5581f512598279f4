/*
 * Builds a popup of call options for one phone number, anchored to a given view, and runs the
 * chosen option through the application's communication control. The constructor only stores the
 * activity, number, name and anchor view, and drawQuickAction does the rest. The VoIP call item is
 * always added, while the call-back, local-access and SMS items are each added only when the
 * permission control allows them. If none of those three is allowed, no popup appears and a VoIP
 * call starts at once. PhoneAdapter renders ContactPhone entries as rows showing their numbers.
 */
package shared.MobileVoip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.lantetia.dialer.HistoryDetailsSmsActivity;
import net.lantetia.dialer.R;

import shared.QuickAction.ActionItem;
import shared.QuickAction.QuickAction;

public class QuickContactAction
{
	private MobileApplicationActivity mMobileApplicationActivity;
	AlertDialog               mCallBackNumber;
	/**
	 * The number that every action in the popup dials or messages; it is set once in the
	 * constructor.
	 */
	String                    mSelectedBPhoneNumber;

	String                    mFullName;
	
	public QuickContactAction( MobileApplicationActivity mobileApplicationActivity, String phoneNumber, String fullName, View attachView )
	{
		mMobileApplicationActivity = mobileApplicationActivity;
		mSelectedBPhoneNumber = phoneNumber;
		mQuickActionAttachView = attachView;

		mFullName = fullName;
		
	}

	/**
	 * The view the QuickAction is attached to. Java fields can be declared after the constructor
	 * that assigns them, so the order here has no effect.
	 */
	private View mQuickActionAttachView;


	/**
	 * Renders each ContactPhone as a phone_row layout, with its number written into
	 * phone_row_text.
	 */
	private static class PhoneAdapter extends ArrayAdapter<ContactPhone>
	{
		private ArrayList<ContactPhone> mItems;
		Context m_cContext;

		public PhoneAdapter( Context context, int textViewResourceId, ArrayList<ContactPhone> items )
		{
			super( context, textViewResourceId, items );
			mItems = items;

			m_cContext = context;
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			View v = convertView;
			// A recycled row is reused as it is, and a new one is inflated only when none is
			// passed in.
			if ( v == null )
			{
				LayoutInflater vi = (LayoutInflater) m_cContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				v = vi.inflate( R.layout.phone_row, null );
			}

			ContactPhone o = mItems.get( position );
			// For a null entry the row is returned unchanged, so a recycled row keeps the number
			// it showed before.
			if ( o != null )
			{
				TextView tvPhone = (TextView) v.findViewById( R.id.phone_row_text );
				if ( tvPhone != null )
				{
					tvPhone.setText( o.mPhoneNumber );
				}
			}
			return v;
		}
	}

	private static class ContactPhone
	{
		public ContactPhone( String phone )
		{
			mPhoneNumber = phone;
		}

		public String mPhoneNumber;
	}

	PhoneAdapter                         mPhoneAdapter;

	/**
	 * Shows the quick action bar for the contact, or starts a VoIP call right away if that is the only option.
	 */
	public void drawQuickAction()
	{
		// Starts as true, and each optional item that gets added sets it to false; it stays true
		// only when the call_back, local_access and sms permissions are all denied.
		boolean bVoipCallIsTheOneAndOnlyOptionInThisQuickbarSoDontShowQuickbarButStartVoipCallImmediately = true;
		
		// instantiate quick action object
		final QuickAction quickAction = new QuickAction( mQuickActionAttachView );

		// create action list
		ActionItem voipCallAction = new ActionItem();
		voipCallAction.setTitle(mMobileApplicationActivity.getResources().getString(R.string.QuickContactAction_ButtonTextVoipCall));

		voipCallAction.setIcon( mMobileApplicationActivity.getResources().getDrawable( R.drawable.btn_contact_popup_call )  );
		
		voipCallAction.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				// The VoIP call receives the activity itself, while the call-back and local-access
				// calls below receive its parent activity.
				mMobileApplicationActivity.getApp().mCommunicationControl.StartCall( mSelectedBPhoneNumber, mMobileApplicationActivity );
				quickAction.dismiss();
			}
		} );
		quickAction.addActionItem( voipCallAction );

		// create action list
		if ( mMobileApplicationActivity.getApp().mPermissionControl.isAllowed( PermissionControl.Permission.call_back ) )
		{
			// Adding any item besides VoIP means the user must choose, so the popup has to be
			// shown.
			bVoipCallIsTheOneAndOnlyOptionInThisQuickbarSoDontShowQuickbarButStartVoipCallImmediately = false;
			
			ActionItem callBackAction = new ActionItem();
			callBackAction.setTitle(mMobileApplicationActivity.getResources().getString(R.string.QuickContactAction_ButtonTextCallBack));

			callBackAction.setIcon( mMobileApplicationActivity.getResources().getDrawable( R.drawable.btn_contact_popup_callback ) );
			
			callBackAction.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					mMobileApplicationActivity.getApp().mCommunicationControl.StartPhone2PhoneCall( mMobileApplicationActivity.getParent(),
							mSelectedBPhoneNumber );
					quickAction.dismiss();
				}
			} );
			quickAction.addActionItem( callBackAction );
		}

		// create action list
		if ( mMobileApplicationActivity.getApp().mPermissionControl.isAllowed( PermissionControl.Permission.local_access ) )
		{
			bVoipCallIsTheOneAndOnlyOptionInThisQuickbarSoDontShowQuickbarButStartVoipCallImmediately = false;

			ActionItem localAccessAction = new ActionItem();
			localAccessAction.setTitle(mMobileApplicationActivity.getResources().getString(R.string.QuickContactAction_ButtonTextLocalAccess));
			
			localAccessAction.setIcon( mMobileApplicationActivity.getResources().getDrawable( R.drawable.btn_contact_popup_local ) );
			localAccessAction.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					mMobileApplicationActivity.getApp().mCommunicationControl.StartLocalAccessCall( mMobileApplicationActivity.getParent(), mSelectedBPhoneNumber );
					quickAction.dismiss();
				}
			} );
			quickAction.addActionItem( localAccessAction );
		}
		
		// create action list
		if ( mMobileApplicationActivity.getApp().mPermissionControl.isAllowed( PermissionControl.Permission.sms ) )
		{
			bVoipCallIsTheOneAndOnlyOptionInThisQuickbarSoDontShowQuickbarButStartVoipCallImmediately = false;

			ActionItem sendSMSAction = new ActionItem();
			sendSMSAction.setTitle(mMobileApplicationActivity.getResources().getString(R.string.QuickContactAction_ButtonTextTextMessage));

			sendSMSAction.setIcon( mMobileApplicationActivity.getResources().getDrawable( R.drawable.btn_contact_popup_text ) );
			sendSMSAction.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					// If the user may not send messages, the click does nothing and the popup
					// stays open.
					if ( mMobileApplicationActivity.getApp().mUserControl.IsUserPermittedTo( UserControl.EPermission.SendMessage ) )
					{
						Intent i = new Intent( mMobileApplicationActivity.getParent(), HistoryDetailsSmsActivity.class );
						i.putExtra( "name", mFullName);
						// The SMS screen gets the contact's name and number as the extras "name"
						// and "number".
						i.putExtra( "number", mSelectedBPhoneNumber );
						((TabGroupActivity)mMobileApplicationActivity.getParent()).startChildActivity( "HistoryDetailsSmsActivity", i );
						quickAction.dismiss();
					}
				}
			} );
			quickAction.addActionItem( sendSMSAction );
		}
		
		
		// Example: with only sms allowed, the flag is false and the popup shows two items; with no
		// permissions, StartCall runs directly and the QuickAction built above is never shown.
		if ( bVoipCallIsTheOneAndOnlyOptionInThisQuickbarSoDontShowQuickbarButStartVoipCallImmediately )
		{
			// Runs the same call as the VoIP item's click handler but skips dismiss, since nothing
			// was shown.
			mMobileApplicationActivity.getApp().mCommunicationControl.StartCall( mSelectedBPhoneNumber, mMobileApplicationActivity );
		}
		else
		{
			quickAction.show();
		}
	}

}
