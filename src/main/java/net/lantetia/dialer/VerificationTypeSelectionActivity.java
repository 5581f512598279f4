/*
 * Offers three ways to verify the phone number passed in the "phonenumber" extra: by text message,
 * by phone call, or by entering a code the user already has. The first two start the matching
 * request on the user control while holding the CLock lock. All three then open
 * EnterVerificationCodeActivity through the parent TabGroupActivity, passing the chosen type id.
 * When that child reports success, or a cancel that carries data, this screen passes the result up
 * and closes.
 */
package net.lantetia.dialer;

import GarleLin.CLock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.TabGroupActivity;
import shared.MobileVoip.UserControl;

public class VerificationTypeSelectionActivity  extends MobileApplicationActivity {

    RelativeLayout relLayoutVerificationTypeSelectionPhonecall;
    RelativeLayout relLayoutVerificationTypeSelectionText;
    RelativeLayout relLayoutVerificationTypeSelectionHavecode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated with the parent's LayoutInflater because this activity runs inside a parent;
        // getParent() is also used below for the intent and the child start.
        View viewToLoad = LayoutInflater.from(this.getParent()).inflate(R.layout.layout_verification_type_selection, null);

        this.setContentView(viewToLoad);

        relLayoutVerificationTypeSelectionText = (RelativeLayout)findViewById(R.id.RelLayoutVerificationTypeSelectionText);
        relLayoutVerificationTypeSelectionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without the extra, the click does nothing: no request is sent and no screen
                // opens.
                String phonenumber = getIntent().getStringExtra("phonenumber");
                if (phonenumber != null) {
                    CLock.getInstance().myLock();
                    try {
                        getApp().mUserControl.StartSmsRequest(phonenumber);
                    } finally {
                        CLock.getInstance().myUnlock();
                    }
                    // The request starts first and the lock is released before the next screen is
                    // opened, so navigation never happens while the lock is held.
                    startEnterVerificationCodeActivity(phonenumber, UserControl.VerificationRequest.Type.Text.getId());
                }
            }
        });

        relLayoutVerificationTypeSelectionPhonecall = (RelativeLayout)findViewById(R.id.RelLayoutVerificationTypeSelectionPhonecall);
        relLayoutVerificationTypeSelectionPhonecall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phonenumber = getIntent().getStringExtra("phonenumber");
                if (phonenumber != null) {
                    CLock.getInstance().myLock();
                    try {
                        getApp().mUserControl.StartNarratorRequest(phonenumber);
                    } finally {
                        CLock.getInstance().myUnlock();
                    }
                    startEnterVerificationCodeActivity(phonenumber, UserControl.VerificationRequest.Type.PhoneCall.getId());
                }
            }
        });

        relLayoutVerificationTypeSelectionHavecode = (RelativeLayout)findViewById(R.id.RelLayoutVerificationTypeSelectionHavecode);
        relLayoutVerificationTypeSelectionHavecode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phonenumber = getIntent().getStringExtra("phonenumber");
                if (phonenumber != null) {
                    // No request is sent on this path; only the Validate type id sets it apart
                    // from the other two.
                    startEnterVerificationCodeActivity(phonenumber, UserControl.VerificationRequest.Type.Validate.getId());
                }
            }
        });
    }

    /**
     * Puts the number and type id into extras and asks the parent to start the child under the
     * name "EnterVerificationCodeActivity" with request code -1. The parent must be a
     * TabGroupActivity, or the cast throws ClassCastException.
     */
    private void startEnterVerificationCodeActivity(String phoneNumber, int type) {
        Intent intent = new Intent(this.getParent(), EnterVerificationCodeActivity.class);
        intent.putExtra("phonenumber", phoneNumber);
        intent.putExtra("type", type);
        ((TabGroupActivity)this.getParent()).startChildActivityForResult("EnterVerificationCodeActivity", intent, -1);
    }

    /**
     * Success is passed up with an empty intent. A cancel is passed up only if it carries data,
     * and that data is forwarded. A cancel with null data keeps this screen open so that another
     * option can be chosen, and any other result code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent();
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
        if (resultCode == Activity.RESULT_CANCELED && data != null) {
            setResult(Activity.RESULT_CANCELED, data);
            finish();
        }
    }

    @Override
    protected void saveVisibleState(Bundle bundle) {
        // Do nothing -> no state to save
    }

    @Override
    protected void restoreVisibleState(Bundle bundle) {
        // Do nothing -> no state to restore
    }

    @Override
    protected void onSetupReceivers(BroadcastSubscription Subscription) {
        // Do nothing -> no receivers needed
    }

}
