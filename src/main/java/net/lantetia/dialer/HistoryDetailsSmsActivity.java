/*
 * Shows the conversation with one number and sends new texts to it. The message list is rebuilt
 * from SmsStorage for that number on resume, after each send and on every SMS update broadcast,
 * each time with a fresh adapter. Every edit of the text field asks CommunicationControl, under
 * CLock, for the character and part counts shown beside it. Sending goes through
 * CommunicationControl with the screen's name and number as the single recipient.
 */
package net.lantetia.dialer;

import GarleLin.CLock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.ContactNumber;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver.IntentReceiver;
import shared.MobileVoip.PhoneAddress;
import shared.MobileVoip.PhoneDataControl;
import shared.MobileVoip.SmsInfo;
import shared.MobileVoip.SmsStorage;
import shared.MobileVoip.VCCBError;

/**
 * The text messages to one number ("name", "number", optional "msg" as the text to send): the
 * stored messages with their results, and a text field with its character and part count.
 */
public class HistoryDetailsSmsActivity extends MobileApplicationActivity {

    String mName;
    String mNumber;
    EditText mEditTextMessage;
    TextView mTextViewCount;
    ListView mListViewMessages;
    SmsStorage mSmsStorage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View viewToLoad = LayoutInflater.from(this.getParent()).inflate(R.layout.history_details_sms, null);
        this.setContentView(viewToLoad);

        mName = getIntent().getStringExtra("name");
        mNumber = getIntent().getStringExtra("number");
        mSmsStorage = new SmsStorage(getApplicationContext());

        ((TextView)findViewById(R.id.HistoryDetailsSmsTextViewName)).setText(mName != null && mName.length() > 0 ? mName : mNumber);
        ((TextView)findViewById(R.id.HistoryDetailsSmsTextViewNumber)).setText(mNumber);
        mListViewMessages = (ListView)findViewById(R.id.HistoryDetailsSmsListViewMessages);
        mTextViewCount = (TextView)findViewById(R.id.HistoryDetailsSmsTextViewCount);
        mEditTextMessage = (EditText)findViewById(R.id.HistoryDetailsSmsEditTextMessage);
        mEditTextMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, including the preset text set below and the clearing after a
                // send.
                updateCount();
            }
        });
        // Setting "msg" triggers the watcher, which updates the count; the explicit updateCount
        // after it covers an absent "msg", where the field stays empty and the watcher never
        // fires.
        String msg = getIntent().getStringExtra("msg");
        if (msg != null)
            mEditTextMessage.setText(msg);
        updateCount();

        findViewById(R.id.HistoryDetailsSmsButtonSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSend();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateMessages();
    }

    private void updateCount() {
        // Filled in by the SmsInfo call below and read only after it returns.
        SmsInfo info = new SmsInfo();
        String text = mEditTextMessage.getText().toString();
        CLock.getInstance().myLock();
        try {
            // The text and its length in chars are both passed; the call runs under CLock, which
            // is released in finally even when it throws.
            getApp().mCommunicationControl.SmsInfo(text, text.length(), info);
        } finally {
            CLock.getInstance().myUnlock();
        }
        // The format string takes three values in this order: characters typed, characters
        // available for the current number of parts, and the number of parts; if SmsInfo reports
        // 10, 160 and 1, those fill the placeholders in that order.
        mTextViewCount.setText(String.format(getResources().getString(R.string.HistoryDetailsSmsActivity_Count),
                info.CurrentCharacterCount, info.VirtualCharacterCountForCurrentPartCount, info.CurrentPartCount));
    }

    private void onSend() {
        String text = mEditTextMessage.getText().toString();
        // The text is not trimmed, so only a truly empty field is ignored; whitespace is sent as
        // typed.
        if (text.length() == 0)
            return;
        ArrayList<ContactNumber> recipients = new ArrayList<ContactNumber>();
        // A single recipient built from this screen's name and number; the name may be null when
        // the extra was absent.
        recipients.add(new ContactNumber(mName, mNumber));
        // On a refused request the message is stored as failed; the text stays only when nothing
        // was sent (no permission, or the caller-id warning was shown instead).
        VCCBError error = getApp().mCommunicationControl.SendSms(recipients, text);
        if (error == VCCBError.eNoError)
            mEditTextMessage.setText("");
        // Refreshed whatever the result, so a message stored as failed shows at once.
        updateMessages();
    }

    private void updateMessages() {
        // A new adapter over a freshly read list each time, so removed and changed messages show
        // as well as new ones.
        mListViewMessages.setAdapter(new SmsAdapter(this, mSmsStorage.GetSms(new PhoneAddress(mNumber))));
    }

    /**
     * Request success shows as sending, response success as sent, and every other result as
     * failed.
     */
    private static int resultText(SmsStorage.Sms.Result result) {
        switch (result) {
            case sendRequestSuccess:
                return R.string.HistoryDetailsSmsActivity_ResultSending;
            case sendResponseSuccess:
                return R.string.HistoryDetailsSmsActivity_ResultSent;
            default:
                return R.string.HistoryDetailsSmsActivity_ResultFailed;
        }
    }

    private class SmsAdapter extends ArrayAdapter<SmsStorage.Sms> {
        public SmsAdapter(Context context, ArrayList<SmsStorage.Sms> items) {
            super(context, android.R.layout.simple_list_item_2, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses a recycled row when given one; otherwise inflates the same two-line layout
            // the adapter was built with.
            if (v == null)
                v = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, null);
            // Each row shows the message text above its short date and time, followed by two
            // spaces and the result text.
            SmsStorage.Sms sms = getItem(position);
            ((TextView)v.findViewById(android.R.id.text1)).setText(sms.mText);
            ((TextView)v.findViewById(android.R.id.text2)).setText(
                    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(sms.mDate) + "  " + getResources().getString(resultText(sms.mResult)));
            return v;
        }
    }

    @Override
    protected void onSetupReceivers(BroadcastSubscription broadcastSubscription) {
        // A stored message or its result changed.
        broadcastSubscription.Add(PhoneDataControl.BROADCASTID_SMS_UPDATE, new IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                // Reread from storage on any update, whatever number it concerns; the list still
                // shows only this screen's number.
                updateMessages();
            }
        });
    }
}
