/*
 * Edits one caller-id entry on a screen that runs inside a tab group, and whether it edits an
 * existing entry depends only on the "pos" extra. Saving an edit returns at once with "pos" echoed
 * back. A new number is handed to the verification-type screen as a child of the same group. This
 * screen finishes only when that screen reports back, and it copies the verification extras into
 * its own result.
 */
package net.lantetia.dialer;

import GarleLin.UserAccount.UserAccount.PhoneNumberType;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.TabGroupActivity;

/**
 * Creates (no extras) or updates ("nr", "type", "verified", "pos") one caller-id number. A new
 * number is verified first; its result goes back with "nr", "type" and "use".
 */
public class CruPhoneActivity extends MobileApplicationActivity {

    EditText mEditTextNumber;
    Spinner mSpinnerType;
    CheckBox mCheckBoxUse;
    /**
     * Spinner positions index this list, so the type from the intent is looked up with indexOf
     * rather than used as a position.
     */
    ArrayList<PhoneNumberType> mTypes = new ArrayList<PhoneNumberType>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated from the parent's context, like the other children of a TabGroupActivity.
        View viewToLoad = LayoutInflater.from(this.getParent()).inflate(R.layout.cru_phone, null);
        this.setContentView(viewToLoad);

        mEditTextNumber = (EditText)findViewById(R.id.CruPhoneEditTextNumber);
        mSpinnerType = (Spinner)findViewById(R.id.CruPhoneSpinnerType);
        mCheckBoxUse = (CheckBox)findViewById(R.id.CruPhoneCheckBoxUse);

        // VOIPIn numbers come from the account and are never entered here.
        for (PhoneNumberType type : PhoneNumberType.values()) {
            if (type != PhoneNumberType.VOIPIn)
                mTypes.add(type);
        }
        ArrayAdapter<PhoneNumberType> adapter = new ArrayAdapter<PhoneNumberType>(this.getParent(), android.R.layout.simple_spinner_item, mTypes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerType.setAdapter(adapter);

        if (isEditing()) {
            mEditTextNumber.setText(getIntent().getStringExtra("nr"));
            // A missing "type" reads as 0, Mobile. An id of 4 parses to VOIPIn, which is not in
            // the list, so indexOf gives -1 and the first entry stays selected. Any id outside 0
            // to 4 throws InvalidParameterException from parse.
            int pos = mTypes.indexOf(PhoneNumberType.parse(getIntent().getIntExtra("type", 0)));
            if (pos >= 0)
                mSpinnerType.setSelection(pos);
        }

        ((Button)findViewById(R.id.CruPhoneButtonSave)).setText(isEditing() ? R.string.CruPhoneActivity_ButtonSave : R.string.CruPhoneActivity_ButtonVerify);
        findViewById(R.id.CruPhoneButtonSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSave();
            }
        });
    }

    private boolean isEditing() {
        // Only the presence of "pos" counts, so an entry at position 0 is still an edit.
        return getIntent().hasExtra("pos");
    }

    private Intent resultData() {
        Intent data = new Intent();
        data.putExtra("nr", mEditTextNumber.getText().toString().trim());
        // The spinner's items are PhoneNumberType values, so the cast holds; the type travels as
        // its int id.
        data.putExtra("type", ((PhoneNumberType)mSpinnerType.getSelectedItem()).getId());
        data.putExtra("use", mCheckBoxUse.isChecked());
        return data;
    }

    private void onSave() {
        // A blank or whitespace-only number does nothing and shows no message.
        String nr = mEditTextNumber.getText().toString().trim();
        if (nr.length() == 0)
            return;
        if (isEditing()) {
            Intent data = resultData();
            // Echoes the caller's position so the result names the entry that was edited.
            data.putExtra("pos", getIntent().getIntExtra("pos", 0));
            setResult(Activity.RESULT_OK, data);
            finish();
        } else {
            // The trimmed number, not the raw text, is what gets verified.
            Intent intent = new Intent(this.getParent(), VerificationTypeSelectionActivity.class);
            intent.putExtra("phonenumber", nr);
            ((TabGroupActivity)this.getParent()).startChildActivityForResult("VerificationTypeSelectionActivity", intent, 1, this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Verified: the number goes back to the list. An error code is passed on unchanged.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, resultData());
            finish();
        } else if (resultCode == Activity.RESULT_CANCELED && data != null) {
            // The verification extras, such as a result code, are laid over the number, type and
            // use; a cancel that carries no data leaves this screen open.
            Intent result = resultData();
            result.putExtras(data);
            setResult(Activity.RESULT_CANCELED, result);
            finish();
        }
    }
}
