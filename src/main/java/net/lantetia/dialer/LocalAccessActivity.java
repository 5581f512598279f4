/*
 * Sets up the local access wizard's form and, on Done, stores the own number and requests the
 * call. The form shows the own number and the SIM and call country names from the communication
 * control, plus the number passed as the "phonenumber" extra. Done stores the trimmed own number,
 * marks the wizard completed, starts the local access call for that extra and closes the screen.
 * An empty own number only shows a toast and keeps the screen open.
 */
package net.lantetia.dialer;

import GarleLin.CLock;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import shared.MobileVoip.MobileApplicationActivity;

/**
 * First-run wizard of local access: the user's own number and the SIM and call countries. Once
 * done, the local access number for "phonenumber" is requested; the engine's answer is dialled
 * by the communication control.
 */
public class LocalAccessActivity extends MobileApplicationActivity {

    EditText mEditTextOwnNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is inflated with the context of the activity returned by getParent(), not
        // with this activity.
        View viewToLoad = LayoutInflater.from(this.getParent()).inflate(R.layout.local_access, null);
        this.setContentView(viewToLoad);

        mEditTextOwnNumber = (EditText)findViewById(R.id.LocalAccessEditTextOwnNumber);

        // SetNewCallAndSimCountry runs before the getters, so the two country names read next
        // already reflect it; the finally releases the lock even if one of these calls throws.
        CLock.getInstance().myLock();
        try {
            // The countries are taken from the current SIM and network.
            getApp().mCommunicationControl.SetNewCallAndSimCountry();
            mEditTextOwnNumber.setText(getApp().mCommunicationControl.GetOwnNumber());
            ((TextView)findViewById(R.id.LocalAccessTextViewSimCountry)).setText(getApp().mCommunicationControl.GetSIMCountryName());
            ((TextView)findViewById(R.id.LocalAccessTextViewCallCountry)).setText(getApp().mCommunicationControl.GetCallIsoCountryName());
        } finally {
            CLock.getInstance().myUnlock();
        }
        ((TextView)findViewById(R.id.LocalAccessTextViewNumber)).setText(getIntent().getStringExtra("phonenumber"));

        findViewById(R.id.LocalAccessButtonDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed, so input made only of spaces counts as missing.
                String ownNumber = mEditTextOwnNumber.getText().toString().trim();
                if (ownNumber.length() == 0) {
                    getApp().mUserControl.PopupToast(getResources().getString(R.string.LocalAccessActivity_OwnNumberMissing), 3000);
                    // Nothing is stored here, so the wizard stays incomplete and no call is
                    // started.
                    return;
                }
                CLock.getInstance().myLock();
                try {
                    // All three steps run inside one myLock/myUnlock pair, not one pair per call,
                    // and the own number is stored before the call is started.
                    getApp().mCommunicationControl.SetOwnNumber(ownNumber);
                    getApp().mCommunicationControl.SetLocalAccessWizardCompleted();
                    getApp().mCommunicationControl.StartLocalAccessCall(getIntent().getStringExtra("phonenumber"));
                } finally {
                    CLock.getInstance().myUnlock();
                }
                // Closes the wizard right after the request; nothing here waits for the call.
                finish();
            }
        });
    }
}
