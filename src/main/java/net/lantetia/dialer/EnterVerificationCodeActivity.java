/*
 * Waits for a verification code for one number and reports how it ended. For the SMS and call
 * types, the code request is already running. Its broadcast either switches the status to code
 * entry or ends the screen with the failure, and a request that failed before the screen opened is
 * caught at creation. Pressing OK starts a validate request, whose result ends the screen either
 * at once, when it finished on starting, or through the validation broadcast. Broadcasts for other
 * numbers are ignored, and every ending goes through onRequestFinished.
 */
package net.lantetia.dialer;

import GarleLin.CLock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver.IntentReceiver;
import shared.MobileVoip.UserControl.VerificationRequest;
import shared.MobileVoip.UserControl;

/**
 * Code entry of a phone-number verification ("phonenumber", "type": Text 0 and PhoneCall 1 after
 * their request was started, Validate 2 with a code at hand). Returns RESULT_OK when the code was
 * accepted, RESULT_CANCELED with "resultcodeid" when a request failed.
 */
public class EnterVerificationCodeActivity extends MobileApplicationActivity {

    String mPhoneNumber;
    EditText mEditTextCode;
    TextView mTextViewStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View viewToLoad = LayoutInflater.from(this.getParent()).inflate(R.layout.enter_verification_code, null);
        this.setContentView(viewToLoad);

        mPhoneNumber = getIntent().getStringExtra("phonenumber");
        // A missing type counts as Validate, which shows the enter-code text and skips the check
        // for an already failed request below.
        int type = getIntent().getIntExtra("type", VerificationRequest.Type.Validate.getId());

        ((TextView)findViewById(R.id.EnterVerificationCodeTextViewNumber)).setText(mPhoneNumber);
        mEditTextCode = (EditText)findViewById(R.id.EnterVerificationCodeEditTextCode);
        mTextViewStatus = (TextView)findViewById(R.id.EnterVerificationCodeTextViewStatus);
        // Text and PhoneCall show a waiting message until their request's broadcast arrives; any
        // other type asks for the code straight away.
        if (type == VerificationRequest.Type.Text.getId())
            mTextViewStatus.setText(R.string.EnterVerificationCodeActivity_WaitSms);
        else if (type == VerificationRequest.Type.PhoneCall.getId())
            mTextViewStatus.setText(R.string.EnterVerificationCodeActivity_WaitCall);
        else
            mTextViewStatus.setText(R.string.EnterVerificationCodeActivity_EnterCode);

        findViewById(R.id.EnterVerificationCodeButtonOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = mEditTextCode.getText().toString().trim();
                // An empty or blank code is ignored, and the status text is left as it was.
                if (code.length() == 0)
                    return;
                mTextViewStatus.setText(R.string.EnterVerificationCodeActivity_Validating);
                VerificationRequest request;
                // The request is started while holding CLock, which is released in finally even if
                // starting throws.
                CLock.getInstance().myLock();
                try {
                    request = getApp().mUserControl.StartValidateRequest(mPhoneNumber, code);
                } finally {
                    CLock.getInstance().myUnlock();
                }
                // A request that could not start is finished without a broadcast.
                if (request.isFinished())
                    onRequestFinished(request.getResultCode());
            }
        });

        // The SMS or call request may already have failed when it was started.
        if (type != VerificationRequest.Type.Validate.getId()) {
            CLock.getInstance().myLock();
            try {
                VerificationRequest request = getApp().mUserControl.GetLastVerificationRequest();
                // Only a finished failure ends the screen; a request still running or already
                // successful waits for the broadcasts.
                if (request != null && request.isFinished() && !request.isSuccess())
                    onRequestFinished(request.getResultCode());
            } finally {
                CLock.getInstance().myUnlock();
            }
        }
    }

    private void onRequestFinished(VerificationRequest.ResultCode resultCode) {
        // Success returns an empty intent; any other code returns RESULT_CANCELED with the code's
        // id under "resultcodeid".
        if (resultCode == VerificationRequest.ResultCode.rcSuccess) {
            setResult(Activity.RESULT_OK, new Intent());
        } else {
            Intent data = new Intent();
            data.putExtra("resultcodeid", resultCode.getId());
            setResult(Activity.RESULT_CANCELED, data);
        }
        finish();
    }

    private boolean isMine(Intent intent) {
        // Matches the number carried by the broadcast; when this screen was given no number,
        // nothing matches.
        return mPhoneNumber != null && mPhoneNumber.equals(intent.getStringExtra(UserControl.VALUE_VERIFICATION_PHONENR));
    }

    @Override
    protected void onSetupReceivers(BroadcastSubscription broadcastSubscription) {
        // SMS or call request finished: on success the code is awaited, a failure ends the screen.
        broadcastSubscription.Add(UserControl.BROADCASTID_VERIFICATION_REQUEST_UPDATE, new IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                if (!isMine(intent))
                    return;
                // The result code travels as a serialized enum and is compared by identity.
                VerificationRequest.ResultCode resultCode = (VerificationRequest.ResultCode)intent.getSerializableExtra(UserControl.VALUE_VERIFICATION_RESULT_CODE);
                if (resultCode != VerificationRequest.ResultCode.rcSuccess)
                    onRequestFinished(resultCode);
                else
                    mTextViewStatus.setText(R.string.EnterVerificationCodeActivity_EnterCode);
            }
        });
        // Code validated, typed here or taken from the received SMS.
        broadcastSubscription.Add(UserControl.BROADCASTID_VALIDATION_REQUEST_UPDATE, new IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                // Any result for this number, success or failure, ends the screen here.
                if (isMine(intent))
                    onRequestFinished((VerificationRequest.ResultCode)intent.getSerializableExtra(UserControl.VALUE_VERIFICATION_RESULT_CODE));
            }
        });
    }
}
