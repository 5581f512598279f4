/*
 * Shows the user's phone numbers as a list of caller ids and lets the user add, edit, verify,
 * remove and choose one. updateInformation rebuilds mPhoneNumbers from UserControl in a fixed
 * order: the incoming VoIP number, then the stored numbers, then two sentinel rows for "no caller
 * id" and "add". It binds that list to a PhoneAdapter, whose row clicks route back to the onClick
 * methods. Edits change mPhoneNumbers in memory, are persisted through savePhoneNumbers and are
 * followed by updateInformation, so the list shown is reread from UserControl. Adding, editing and
 * verifying run in child activities whose results arrive in onActivityResult, and work on shared
 * state runs between CLock's myLock and myUnlock.
 */
package net.lantetia.dialer;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount.PhoneInfo;
import GarleLin.UserAccount.UserAccount.PhoneNumberInfo;
import GarleLin.UserAccount.UserAccount.PhoneNumberType;
import GarleLin.UserAccount.UserAccount.PhoneVerifyInfo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.Debug;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver.IntentReceiver;
import shared.MobileVoip.PermissionControl;
import shared.MobileVoip.PermissionControl.Permission;
import shared.MobileVoip.TabControl;
import shared.MobileVoip.TabControl.BarElementState;
import shared.MobileVoip.TabControl.ETitleBarIcon;
import shared.MobileVoip.TabGroupActivity;
import shared.MobileVoip.UserControl;
import shared.MobileVoip.UserControl.VerificationRequest;
import shared.QuickAction.ActionItem;
import shared.QuickAction.QuickAction;

public class PhoneNumbersActivity extends MobileApplicationActivity {
	
	/**
	 * Sentinel rows for "no caller id" and "add caller id". Both have a null phoneInfo and are
	 * recognised by identity (==), not by contents, so they must stay single shared instances.
	 * savePhoneNumbers skips them because their phoneInfo is null.
	 */
	private static final PhoneVerifyInfo mNoCallerId  			= new PhoneVerifyInfo(null, false);
	private static final PhoneVerifyInfo mAddCallerId 			= new PhoneVerifyInfo(null, false);
	
	/**
	 * Edit mode, toggled by the wrench button. While it is true, real rows show the remove button
	 * instead of the verify controls.
	 */
	private Boolean mEditing = false;
	
	private ListView mListViewPhones;
	private ProgressDialog progressBarVerification;
	AlertDialog.Builder mCodePrompterBuilder = null;
	AlertDialog mCodePromptDialog = null;
	int mPromptedVerificationType = -1;

	PhoneAdapter mPhoneAdapter; 
	
	private ArrayList<PhoneVerifyInfo> mPhoneNumbers = new ArrayList<PhoneVerifyInfo>();
	/**
	 * The row whose number equals UserControl's current caller id, as found by updateInformation.
	 * Null means no row matched, which makes the "no caller id" row's radio active.
	 */
	private PhoneVerifyInfo mCallerId = null;
	
	/**
	 * Dismisses the verification progress dialog if it is on screen and drops the reference, so a
	 * second call does nothing.
	 */
	private void clearProgress() {
		if (progressBarVerification != null) {
			if (progressBarVerification.isShowing())
				progressBarVerification.dismiss();
			progressBarVerification = null;
		}
	}

	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        setContentView(R.layout.phonenumbers);
        
        mListViewPhones = (ListView)findViewById(R.id.pnListViewPhoneList);
        
        this.addRedirectionListener(TabControl.REDIRECT_TO_CALLER_ID,
        		new MobileApplicationActivity.OnRedirectListener() {
					@Override
					public void onRedirect() {
						Debug.Trace(this, "redirectionlistener - REDIRECT_TO_CALLER_ID");
						// mPhoneNumbers is read under the lock because updateInformation clears
						// and refills it from other callbacks.
						CLock.getInstance().myLock();
						try {
							// the "add" row is missing once the maximum number of caller ids is reached
							if (!mPhoneNumbers.contains(mAddCallerId) )
								getApp().mUserControl.ShowAlertDialog(
										getResources().getString(R.string.PhoneNumbersActivity_showCodePromptToManyCallerIdTitle),
										getResources().getString(R.string.PhoneNumbersActivity_showCodePromptToManyCallerIdMessage),
										new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextOk), null),
										null);
						} finally {
							CLock.getInstance().myUnlock();
						}
					}
				});
        
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Rebuilds the list each time the activity comes to the front, so changes made while it
    	// was hidden are shown.
    	updateInformation();
    	
    	if(getApp().mPermissionControl.isAllowed(PermissionControl.Permission.change_titlebar_titletext))
    		this.getApp().mTabControl.SetTitleBarTitle(getResources().getString(R.string.TitleBar_TitleText_CallerIdNumbers));
    }
    
	@Override
	protected void updateTitleBar(TabControl tabControl){
		// Splits the package name on dots and compares only the last segment, case-insensitively;
		// for example, a.b.c gives segment c. Only when it matches does the title bar get the
		// wrench button, shown Active while editing. Otherwise the button is disabled and edit
		// mode can't be entered.
		String[] packageName = getApplicationContext().getPackageName().split("\\.");
		if(packageName[packageName.length-1].equalsIgnoreCase("mobicalls")){
			getApp().mTabControl.SetTitleBar(ETitleBarIcon.Wrench, mEditing ? BarElementState.Active : BarElementState.Enabled, mWrenchHandler, "", null);
		}else{
			getApp().mTabControl.SetTitleBar(ETitleBarIcon.None, BarElementState.Disabled, null, "", null);
		}
	}
    
    private TabControl.TitleBarHandler mWrenchHandler = new TabControl.TitleBarHandler() {
		
		// toggles edit mode, which shows the remove buttons
		@Override
		public boolean onClicked() {
			// Entering edit mode returns true. Leaving it tells TabControl the click handling is
			// finished and returns false. Both paths redraw the list with the new mode.
			if (!mEditing) {
				mEditing = true;
				fillView(mPhoneNumbers, mEditing);
				return true;
			} else {
				mEditing = false;
			    getApp().mTabControl.OnClickHandlerFinished(this);
				fillView(mPhoneNumbers, mEditing);
				return false;
			}
		}
	};
    
    /**
     * Builds a fresh adapter so the rows are rebound with the editing flag. The adapter's getView
     * reads its rows from mPhoneNumbers by position.
     */
    private void fillView(ArrayList<PhoneVerifyInfo> PhoneNumbers, boolean editing) {
		PhoneAdapter cAdapter = new PhoneAdapter(this, R.layout.phonerow, PhoneNumbers, false, editing);
		mListViewPhones.setAdapter(cAdapter); 	
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    private void updateInformation() {
		CLock.getInstance().myLock();
		try {
			String callerId = getApp().mUserControl.GetCallerId();
			// The caller id and the list are reset before the refill, so no stale rows or
			// selection survive the rebuild.
			mCallerId = null;
            mPhoneNumbers.clear();
			PhoneNumberInfo phoneNumberInfo = getApp().mUserControl.GetPhoneNumberInfo();
			// The incoming VoIP number is shown first and marked verified. It does not come from
			// phoneVerifyInfoList, and savePhoneNumbers never sends it back.
			if (phoneNumberInfo.VoipInNr != null && phoneNumberInfo.VoipInNr.compareTo("") != 0) {
				PhoneVerifyInfo phoneVerifyInfo = new PhoneVerifyInfo(new PhoneInfo(PhoneNumberType.VOIPIn, phoneNumberInfo.VoipInNr), true);
				if (callerId != null && callerId.compareTo(phoneVerifyInfo.phoneInfo.phoneNr)==0)
					mCallerId = phoneVerifyInfo;
	            mPhoneNumbers.add(phoneVerifyInfo);
			}
			for (PhoneVerifyInfo phoneVerifyInfo : phoneNumberInfo.phoneVerifyInfoList) {
				if (callerId != null && callerId.compareTo(phoneVerifyInfo.phoneInfo.phoneNr)==0)
					mCallerId = phoneVerifyInfo;
				// Retries a caller id choice that failed earlier. Once the stored entry with the
				// same number reports verified, the pending request is cleared and setCallerId
				// runs again without a retry, so a second failure shows a toast.
				if (setCallerIdLater != null && setCallerIdLater.phoneInfo.phoneNr.compareTo(phoneVerifyInfo.phoneInfo.phoneNr)==0 && phoneVerifyInfo.verified ) {
					setCallerIdLater = null;
					setCallerId(phoneVerifyInfo);
				}
			}
			
            // Row order after this: the VoIP row if any, the stored numbers, "no caller id", then
            // "add" only while fewer than five numbers are stored. For example, a VoIP number plus
            // 4 stored numbers gives 7 rows. With 5 stored, the add row is left out, which is what
            // the redirect listener checks.
            mPhoneNumbers.addAll(phoneNumberInfo.phoneVerifyInfoList);
            mPhoneNumbers.add(mNoCallerId);
            if (phoneNumberInfo.phoneVerifyInfoList.size()<5)
            	mPhoneNumbers.add(mAddCallerId);
            
            // The list view is looked up again and a new adapter is bound, so the rows pick up the
            // fresh list, mCallerId and mEditing.
            mListViewPhones = (ListView)findViewById(R.id.pnListViewPhoneList);
            mPhoneAdapter = new PhoneAdapter(this, R.layout.phonerow, mPhoneNumbers, false, mEditing); 
            mListViewPhones.setAdapter(mPhoneAdapter);
		} finally {
			CLock.getInstance().myUnlock();
		}
    }

    @Override
    protected void onSetupReceivers(BroadcastSubscription broadcastSubscription) {
    	// A phone verification update broadcast rebuilds the list. This also applies any pending
    	// setCallerIdLater once that number is verified.
    	broadcastSubscription.Add(UserControl.BROADCASTID_PHONE_VERIFICATION_UPDATE, new IntentReceiver() {
    		@Override
    		public void receive(Intent intent) { 
				updateInformation(); 
    		}
    	});
    };
    
	@Override
	protected void saveVisibleState(Bundle b) {};
	
	@Override
	protected void restoreVisibleState(Bundle b) {};
	
	private void onAddCallerId() {
		// Opens the add screen inside the tab group with request code 1. On RESULT_OK,
		// onActivityResult treats the returned number as a verified new number.
		Intent myIntent = new Intent(getParent(), CruPhoneActivity.class);     
		((TabGroupActivity) getParent()).startChildActivityForResult("CruPhoneActivity", myIntent, 1, this);
	}
	
	private void onNoCallerId() {
		// Clears the selection locally and in UserControl by setting an empty caller id, then
		// rebuilds the list.
		mCallerId = null;
		getApp().mUserControl.SetCallerId("", true);
		updateInformation();
	
	}
	private void onClickRadio(View view, int position, final PhoneVerifyInfo phoneNumber) {
		// Rows are told apart from the two sentinels by identity, and any other row asks for its
		// number to become the caller id. The list is rebuilt afterwards in every case, so the
		// radio icons match the result.
		if (phoneNumber==mAddCallerId) {
			onAddCallerId();
		} else if (phoneNumber==mNoCallerId) {
			onNoCallerId();
		} else {
			setCallerId(phoneNumber);
		}
		updateInformation();
	}

	/**
	 * A verified number whose SetCallerId call failed while a retry was allowed. updateInformation
	 * tries it again the next time the list is rebuilt.
	 */
	private PhoneVerifyInfo setCallerIdLater = null;

	private void setCallerId(PhoneVerifyInfo phoneNumber) {
		setCallerId(phoneNumber, false);
	}

	private void setCallerId(PhoneVerifyInfo phoneNumber, boolean retryLater) {
		// Unverified numbers are ignored here, so tapping the radio of an unverified row changes
		// nothing. A result of 0 from SetCallerId means success. Any other value is either kept
		// for a retry or shown in a toast together with the code.
		if (phoneNumber.verified) {
			CLock.getInstance().myLock();
			try {
				int result = getApp().mUserControl.SetCallerId(phoneNumber.phoneInfo.phoneNr, false);
				if (result==0) {
					mCallerId = phoneNumber;
				} else {
					if (retryLater) {
						setCallerIdLater = phoneNumber;
					} else {
			            getApp().mUserControl.PopupToast(String.format(getResources().getString(R.string.PhoneNumbersActivity_SetCallerIdFailed), result), 3000);
					}
				}	
			} finally {
				CLock.getInstance().myUnlock();
			}		
		}
	}
	
	/**
	 * Only real rows that are not the VoIP number get the quick action bar with delete and edit.
	 * The VoIP row and null entries do nothing here.
	 */
	private void onClickNumberInfo(View view, final int position, final PhoneVerifyInfo phoneNumber) {
		if (phoneNumber==mAddCallerId) {
			onAddCallerId();
		} else if (phoneNumber==mNoCallerId) {
			onNoCallerId();
		} else if (phoneNumber !=null && phoneNumber.phoneInfo.phoneNrType!=PhoneNumberType.VOIPIn) {
		
			ActionItem mQDelete = new ActionItem();
			mQDelete.setIcon(getResources().getDrawable(R.drawable.android_extra_menu_icons_delete));
			mQDelete.setTitle(getResources().getString(R.string.PhoneNumbersActivity_CallerIdQuickBarDelete));
			
			ActionItem mQEdit = new ActionItem();
			mQEdit.setIcon(getResources().getDrawable(R.drawable.android_extra_menu_icons_edit));
			mQEdit.setTitle(getResources().getString(R.string.PhoneNumbersActivity_CallerIdQuickBarEdit));
			
			// create QuickAction.
			final QuickAction mQuickAction 	= new QuickAction(view);
			
			mQDelete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CLock.getInstance().myLock();
					try {
						if (phoneNumber==mCallerId)
							mCallerId = null;
						// Removes by adapter position, which matches mPhoneNumbers because getView
						// reads that same list. savePhoneNumbers then persists the shortened list
						// before the rebuild.
						mPhoneNumbers.remove(position);
						savePhoneNumbers();
					} finally {
						CLock.getInstance().myUnlock();
					}
					updateInformation();
					mQuickAction.dismiss();
				}
			});

			mQuickAction.addActionItem(mQDelete);
			
			mQEdit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent myIntent = new Intent(getParent(), CruPhoneActivity.class);
					// Passes the row's current values and its position. Request code 2 makes
					// onActivityResult update that row in place instead of adding a new one.
					myIntent.putExtra("type", phoneNumber.phoneInfo.phoneNrType.getId());
					myIntent.putExtra("nr", phoneNumber.phoneInfo.phoneNr);
					myIntent.putExtra("verified", phoneNumber.verified);
					myIntent.putExtra("pos", position);
					((TabGroupActivity) getParent()).startChildActivityForResult("CruPhoneActivity", myIntent, 2, PhoneNumbersActivity.this);
					mQuickAction.dismiss();
				}
			});

			mQuickAction.addActionItem(mQEdit);
			
            // The bar is built either way but is only shown when the show_quickactionbar
            // permission is allowed.
            if(getApp().mPermissionControl.isAllowed(Permission.show_quickactionbar)){mQuickAction.show();}	
		} 
	}
	
	private void onClickVerify(View view, final int position, final PhoneVerifyInfo phoneNumber)  {
		
        // Verification runs in a separate screen under request code 1, the same code as adding, so
        // a successful result is handled the same way.
        Intent cReqVerificationX = new Intent(getParent(), VerificationTypeSelectionActivity.class);     
        cReqVerificationX.putExtra("phonenumber", phoneNumber.phoneInfo.phoneNr);
        ((TabGroupActivity) getParent()).startChildActivityForResult("VerificationTypeSelectionActivity", cReqVerificationX, 1, this);
	}
	
	private void onClickRemove(View view, final int position, final PhoneVerifyInfo phoneNumber)  {
		CLock.getInstance().myLock();
		try {
			// If the removed row was the caller id, the local selection is dropped.
			// savePhoneNumbers also clears UserControl's caller id when it is no longer among the
			// saved numbers.
			if (phoneNumber==mCallerId)
				mCallerId = null;
			// The removal is in memory and then persisted. The list is then rebuilt from the
			// saved numbers.
			mPhoneNumbers.remove(position);
			savePhoneNumbers();
		} finally {
			CLock.getInstance().myUnlock();
		}
		updateInformation();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//Check result code ...
		if (data != null) {
			boolean verificationSucess = false;
			String nr;
			int resultcodeid = -1;
			// A cancelled child may carry a result code in resultcodeid. The code's enum name
			// selects the string resource PhoneNumbersActivity_Errorcode_<name>, which is shown in
			// a dialog. rcAlreadyVerified is shown this way too but also counts as success, so the
			// number is still saved and added below.
			if (resultCode == RESULT_CANCELED) {
				resultcodeid = data.getIntExtra("resultcodeid",-1); 
				if(resultcodeid != -1){
					if(VerificationRequest.ResultCode.parse(resultcodeid) == VerificationRequest.ResultCode.rcAlreadyVerified){
						verificationSucess = true;
					}
					
					String toStringVal = VerificationRequest.ResultCode.parse(resultcodeid).toString();
					
					int errorMessageId = getResources().getIdentifier("PhoneNumbersActivity_Errorcode_"+toStringVal, "string", getPackageName());
					
					getApp().mUserControl.ShowAlertDialog(
							getResources().getString(R.string.PhoneNumbersActivity_Errorcode_TitleMessage),
							getResources().getString(errorMessageId),
							new UserControl.Alert.Button(this.getResources().getString(R.string.Global_ButtonTextOk), null),
                            null);
				}
			} else if (resultCode == RESULT_OK) {
		
				switch(requestCode){
					// Request code 1 (add or verify) with RESULT_OK is a success, and it is
					// handled after the switch.
					case 1:
						verificationSucess = true;
					break;
						
					case 2:
						// Edit result: the row at the returned pos is updated only if the new
						// number is non-empty and no other row already holds it. A duplicate ends
						// the method without changes. The type is replaced, and changing the
						// number (compared case-insensitively) resets verified to false.
						if (data.hasExtra("pos") && data.getStringExtra("nr").compareToIgnoreCase("")!=0) {	
							
							
							PhoneVerifyInfo info = mPhoneNumbers.get(data.getIntExtra("pos", 0));
							nr = data.getStringExtra("nr");
							for (PhoneVerifyInfo inf : mPhoneNumbers) {
								if (inf.phoneInfo!=null && inf.phoneInfo.phoneNr!=null && inf.phoneInfo.phoneNr.compareTo(nr)==0 && inf!=info) {
									return;
								}
							}
							info.phoneInfo.phoneNrType = PhoneNumberType.parse(data.getIntExtra("type", 0));
							if (info.phoneInfo.phoneNr.compareToIgnoreCase(nr)!=0) {
								info.phoneInfo.phoneNr = nr;
								info.verified = false;
							}
							savePhoneNumbers();
							// When the user asked to use the number, the caller id is set with
							// retry allowed, so a failure is retried by updateInformation instead
							// of shown.
							if (data.getBooleanExtra("use", false)) {
								setCallerId(info, true);
							}
							updateInformation();
						}
					break;
						
					default:
						break;
				}			
			} 
			
			if(verificationSucess){
				savePhoneNumbers();
				
				// The success dialog is skipped for rcAlreadyVerified, since that case already
				// showed a dialog above.
				if(VerificationRequest.ResultCode.parse(resultcodeid) != VerificationRequest.ResultCode.rcAlreadyVerified){
					getApp().mUserControl.ShowAlertDialog(
							getResources().getString(R.string.PhoneNumbersActivity_ValidationSucces_TitleMessage),
							getResources().getString(R.string.PhoneNumbersActivity_ValidationSucces),
							new UserControl.Alert.Button(this.getResources().getString(R.string.Global_ButtonTextOk), null),
                            null);
				}
				
				// A new number is added only if no row already holds exactly that number, and it
				// is marked verified and saved. The list is rebuilt before setCallerId and again
				// after it, so the second rebuild shows the new selection.
				if (data.getStringExtra("nr")!=null && data.getStringExtra("nr").compareToIgnoreCase("")!=0) {	
					nr = data.getStringExtra("nr");
					for (PhoneVerifyInfo info : mPhoneNumbers) {
						if (info.phoneInfo!=null && info.phoneInfo.phoneNr!=null && info.phoneInfo.phoneNr.compareTo(nr)==0) {
							return;
						}
					}
					PhoneVerifyInfo phoneVerifyInfo = new PhoneVerifyInfo(new PhoneInfo(PhoneNumberType.parse(data.getIntExtra("type", 0)), nr), true);
					mPhoneNumbers.add(phoneVerifyInfo);
					savePhoneNumbers();
					updateInformation();
					if (data.getBooleanExtra("use", false)) {
						setCallerId(phoneVerifyInfo, true);
					}
					updateInformation();
				}
			}
		}
	}
	
	/**
	 * Persists the stored numbers. Sentinel rows (null phoneInfo) and the VoIP row are left out,
	 * and only PhoneInfo objects are sent, so verified flags are not passed to SetPhoneNumbers. If
	 * the current caller id is non-empty and matches none of the saved numbers case-insensitively,
	 * it is cleared in UserControl.
	 */
	private void savePhoneNumbers() {
		CLock.getInstance().myLock();
		try {
			String currentCallerId = getApp().mUserControl.GetCallerId();
			boolean currentCallerIdInPhoneNumbers = false;
			ArrayList<PhoneInfo> phoneInfosList = new ArrayList<PhoneInfo>();
			for (PhoneVerifyInfo verifyInfo: mPhoneNumbers) {
				if (verifyInfo.phoneInfo!=null && verifyInfo.phoneInfo.phoneNrType!=PhoneNumberType.VOIPIn) {
					phoneInfosList.add(verifyInfo.phoneInfo);
					if (currentCallerId!=null && currentCallerId.compareToIgnoreCase(verifyInfo.phoneInfo.phoneNr)==0)
						 currentCallerIdInPhoneNumbers = true;
				}
			}
			PhoneInfo[] phoneInfos = new PhoneInfo[phoneInfosList.size()]; 
			phoneInfosList.toArray(phoneInfos);
			getApp().mUserControl.SetPhoneNumbers(phoneInfos);
			if (currentCallerId!=null && currentCallerId.compareTo("")!=0 && !currentCallerIdInPhoneNumbers)
				getApp().mUserControl.SetCallerId("", false);
		} finally {
			CLock.getInstance().myUnlock();
		}
	}
	
	
	
	/**
	 * Row adapter for the caller id list. getView reuses recycled rows, so each branch sets the
	 * visibility, text size, background and icon it needs rather than relying on the inflated
	 * defaults.
	 */
	private class PhoneAdapter extends ArrayAdapter<PhoneVerifyInfo>{   
		Context m_cContext;
		/**
		 * mVerifying hides the verify button on every row when true. mEditing is this adapter's
		 * copy of the activity's edit flag, taken at construction.
		 */
		boolean mVerifying;
		boolean mEditing;
	  
		public PhoneAdapter(Context context, int textViewResourceId, ArrayList<PhoneVerifyInfo> items, boolean verifying, boolean editing) { 
			super(context, textViewResourceId, items);
			m_cContext = context;
			mVerifying = verifying;
			mEditing = editing;
		}
	  
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi;
				vi = (LayoutInflater)m_cContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
				v = vi.inflate(R.layout.phonerow, null); 
			}
			
			// The row is read from the activity's mPhoneNumbers by position, not from the items
			// given to the constructor.
			final PhoneVerifyInfo phoneVerifyInfo = mPhoneNumbers.get(position);
			if (phoneVerifyInfo != null) {
				TextView tvType = (TextView)v.findViewById(R.id.phone_type);    
				TextView tvNumber = (TextView)v.findViewById(R.id.phone_number);       
				TextView tvVerified = (TextView)v.findViewById(R.id.phone_verified);
				
				ImageView ivIcon = (ImageView)v.findViewById(R.id.pr_radio_icon);
				Button bVerify = (Button)v.findViewById(R.id.button_verify);
				// The remove view is looked up by resource name and may be absent, which is why
				// each use is null-checked.
				ImageView bRemove = (ImageView)v.findViewById(getResources().getIdentifier("callerid_row_imageview_remove", "id", getPackageName()));
				View vInfo = v.findViewById(R.id.pr_info);
				
				RelativeLayout rlRow = (RelativeLayout)v.findViewById(R.id.phonerowlayout);
								
				// Listeners are set anew on every bind, capturing this row's position and entry,
				// so a recycled view does not keep the previous row's handlers.
				OnClickListener onRadio = new OnClickListener() {
					public void onClick(View v) {
						onClickRadio(v, position, phoneVerifyInfo);
					}
				};
				ivIcon.setOnClickListener(onRadio);
				
				OnClickListener onNumberInfo = new OnClickListener() {
					public void onClick(View v) {
						onClickNumberInfo(v, position, phoneVerifyInfo);
					}
				};
				vInfo.setOnClickListener(onNumberInfo);

				OnClickListener onVerify = new OnClickListener() {
					public void onClick(View v) {
						onClickVerify(v, position, phoneVerifyInfo);
					}
				};
				bVerify.setOnClickListener(onVerify);

				OnClickListener onRemove = new OnClickListener() {
					public void onClick(View v) {
						onClickRemove(v, position, phoneVerifyInfo);
					}
				};
				if (bRemove != null)
					bRemove.setOnClickListener(onRemove);
				
				
				// Add row: only the label and the add icon are shown, in larger text on the
				// highlighted background.
				if (phoneVerifyInfo ==mAddCallerId) {
					tvNumber.setVisibility(View.GONE);
					tvVerified.setVisibility(View.GONE);
					bVerify.setVisibility(View.GONE);
					tvType.setText(getResources().getString(R.string.PhoneNumbersActivity_GetViewAddCallerId));
					tvType.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
					ivIcon.setImageResource(R.drawable.radio_add);
					rlRow.setBackgroundColor(getResources().getColor(R.color.caller_id_added_row));
					if (bRemove != null)
						bRemove.setVisibility(View.GONE);
					
				} else if (phoneVerifyInfo ==mNoCallerId) {
					tvNumber.setVisibility(View.GONE);
					tvVerified.setVisibility(View.GONE);
					bVerify.setVisibility(View.GONE);
					tvType.setText(getResources().getString(R.string.PhoneNumbersActivity_GetViewNoCallerId));
					tvType.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
					rlRow.setBackgroundColor(getResources().getColor(R.color.caller_id_added_row));
					// The no-caller-id radio is active exactly when no row matched the caller id
					// during the last rebuild.
					if (mCallerId== null) {
						ivIcon.setImageResource(R.drawable.radio_act);
					} else {
						ivIcon.setImageResource(R.drawable.radio_pas);
					}
					if (bRemove != null)
						bRemove.setVisibility(View.GONE);
				} else {
					rlRow.setBackgroundColor(Color.TRANSPARENT);
					tvType.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
					tvNumber.setVisibility(View.VISIBLE);
					tvType.setText(phoneVerifyInfo.phoneInfo.phoneNrType.toString());
					tvNumber.setText(phoneVerifyInfo.phoneInfo.phoneNr);
					// Verified rows show the label and an active or passive radio, depending on
					// whether they are the caller id. Unverified rows show the verify button and a
					// disabled radio.
					if (phoneVerifyInfo.verified) {
						bVerify.setVisibility(View.GONE);
						tvVerified.setVisibility(View.VISIBLE);
						if (phoneVerifyInfo ==mCallerId) {
							ivIcon.setImageResource(R.drawable.radio_act);
						} else {
							ivIcon.setImageResource(R.drawable.radio_pas);
						}
					} else {
						bVerify.setVisibility(View.VISIBLE);
						tvVerified.setVisibility(View.GONE);
						ivIcon.setImageResource(R.drawable.radio_dis);
					}
					
					// Edit mode overrides the settings above: the verify controls are hidden and
					// the remove button is shown.
					if (mEditing) {
						bVerify.setVisibility(View.GONE);
						tvVerified.setVisibility(View.GONE);
						if (bRemove != null)
							bRemove.setVisibility(View.VISIBLE);
					} else if (bRemove != null){
						bRemove.setVisibility(View.GONE);
					}
				}
				if (mVerifying)
					bVerify.setVisibility(View.GONE);
					
				
			}          
			return v;  
		}
	}
	
}
