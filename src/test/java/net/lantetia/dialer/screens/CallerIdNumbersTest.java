/*
 * Covers caller-id numbers on the Settings tab. The private add helper walks the add row, the
 * number screen and a verification-type choice to the code screen. Each test then enters a code,
 * receives an SMS or works on the rows. Results are read both from PhoneNumbersActivity's list,
 * laid out by Ui.row, and from the user control's PhoneNumberInfo and caller id. Engine.issuedCode
 * gives the right code for a number.
 */
package net.lantetia.dialer.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import enginestub.Engine;

import java.lang.reflect.Field;

import GarleLin.UserAccount.UserAccount.PhoneInfo;
import GarleLin.UserAccount.UserAccount.PhoneNumberInfo;
import GarleLin.UserAccount.UserAccount.PhoneNumberType;

import net.lantetia.dialer.EnterVerificationCodeActivity;
import net.lantetia.dialer.MainTabActivity;
import net.lantetia.dialer.PhoneNumbersActivity;
import net.lantetia.dialer.R;
import net.lantetia.dialer.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.TabControl;

/** Job 10: caller-id numbers: add and verify by SMS (right code) and by call (wrong code), choose, edit, remove. */
@RunWith(RobolectricTestRunner.class)
@Config(application = hostfix.HostApplication.class)
public class CallerIdNumbersTest
{
	/**
	 * NR is the number that gets verified. NR2 only gets a wrong code, or is set directly without
	 * verification.
	 */
	static final String NR = "+31612345678", NR2 = "+31687654321";

	@Test
	public void addVerifyChooseEditRemove()
	{
		MainTabActivity main = Ui.signedIn();
		MobileApplication app = (MobileApplication) main.getApplication();

		// Verification by text, then the issued code: this must show the success dialog and put NR
		// in row 0.
		Activity code = add(main, NR, R.id.RelLayoutVerificationTypeSelectionText);
		assertEquals(Ui.string(R.string.EnterVerificationCodeActivity_EnterCode), Ui.text(code, R.id.EnterVerificationCodeTextViewStatus));
		Ui.type(code, R.id.EnterVerificationCodeEditTextCode, Engine.issuedCode(NR));
		Ui.click(code, R.id.EnterVerificationCodeButtonOk);
		Ui.idle();
		assertEquals(Ui.string(R.string.PhoneNumbersActivity_ValidationSucces), Ui.dialogMessage());
		// The list screen is taken once here and reused; Ui.row lays the list out again on each
		// read.
		PhoneNumbersActivity numbers = (PhoneNumbersActivity) Ui.top(main, "Settings");
		assertEquals(NR, ((TextView) Ui.row(numbers, R.id.pnListViewPhoneList, 0).findViewById(R.id.phone_number)).getText().toString());

		// NR2 is verified by call with 0000. The invalid-code dialog must show, and the list must
		// still hold only NR.
		code = add(main, NR2, R.id.RelLayoutVerificationTypeSelectionPhonecall);
		assertEquals(Ui.string(R.string.EnterVerificationCodeActivity_EnterCode), Ui.text(code, R.id.EnterVerificationCodeTextViewStatus));
		Ui.type(code, R.id.EnterVerificationCodeEditTextCode, "0000");
		Ui.click(code, R.id.EnterVerificationCodeButtonOk);
		Ui.idle();
		assertEquals(Ui.string(R.string.PhoneNumbersActivity_Errorcode_rcValidateInvalidCode), Ui.dialogMessage());
		assertEquals(1, app.mUserControl.GetPhoneNumberInfo().phoneVerifyInfoList.size());

		// choose it as caller id
		Ui.row(numbers, R.id.pnListViewPhoneList, 0).findViewById(R.id.pr_radio_icon).performClick();
		Ui.idle();
		assertEquals(NR, app.mUserControl.GetCallerId());

		// edit its type
		Ui.row(numbers, R.id.pnListViewPhoneList, 0).findViewById(R.id.pr_info).performClick();
		Ui.quickAction(Ui.string(R.string.PhoneNumbersActivity_CallerIdQuickBarEdit));
		Activity cru = Ui.top(main, "Settings");
		assertEquals(NR, Ui.text(cru, R.id.CruPhoneEditTextNumber));
		Spinner type = (Spinner) cru.findViewById(R.id.CruPhoneSpinnerType);
		// The spinner items are PhoneNumberType values, compared by identity. If none is Work, the
		// selection stays unchanged.
		for (int i = 0; i < type.getCount(); i++)
			if (type.getItemAtPosition(i) == PhoneNumberType.Work)
				type.setSelection(i);
		Ui.click(cru, R.id.CruPhoneButtonSave);
		Ui.idle();
		PhoneNumberInfo info = app.mUserControl.GetPhoneNumberInfo();
		assertEquals(PhoneNumberType.Work, info.phoneVerifyInfoList.get(0).phoneInfo.phoneNrType);
		assertTrue(info.phoneVerifyInfoList.get(0).verified);

		// remove it: the caller id goes too
		Ui.row(numbers, R.id.pnListViewPhoneList, 0).findViewById(R.id.pr_info).performClick();
		Ui.quickAction(Ui.string(R.string.PhoneNumbersActivity_CallerIdQuickBarDelete));
		// This is checked without idling, so the removal must show in PhoneNumberInfo at once. The
		// caller id may be null or empty afterwards.
		assertEquals(0, app.mUserControl.GetPhoneNumberInfo().phoneVerifyInfoList.size());
		String callerId = app.mUserControl.GetCallerId();
		assertTrue(callerId == null || callerId.length() == 0);
	}

	@Test
	public void smsWithTheCodeVerifiesTheNumber()
	{
		MainTabActivity main = Ui.signedIn();
		add(main, NR, R.id.RelLayoutVerificationTypeSelectionText);
		// Ui.sms broadcasts the engine's message text for NR and idles, so the app can take the
		// code from the SMS itself.
		Ui.sms("+3197010", Engine.sms(NR));
		assertEquals(Ui.string(R.string.PhoneNumbersActivity_ValidationSucces), Ui.dialogMessage());
		assertTrue(((MobileApplication) main.getApplication()).mUserControl.GetPhoneNumberInfo().phoneVerifyInfoList.get(0).verified);
	}

	@Test
	public void newNumberKeepsItsTypeAndBecomesCallerId()
	{
		MainTabActivity main = Ui.signedIn();
		// Home type with "Use as caller id" ticked: after the right code, the row must show Home
		// and NR must be the caller id.
		Activity code = add(main, NR, PhoneNumberType.Home, R.id.RelLayoutVerificationTypeSelectionPhonecall);
		Ui.type(code, R.id.EnterVerificationCodeEditTextCode, Engine.issuedCode(NR));
		Ui.click(code, R.id.EnterVerificationCodeButtonOk);
		Ui.idle();
		assertEquals("Home", ((TextView) Ui.row(Ui.top(main, "Settings"), R.id.pnListViewPhoneList, 0).findViewById(R.id.phone_type)).getText().toString());
		assertEquals(NR, ((MobileApplication) main.getApplication()).mUserControl.GetCallerId());
	}

	@Test
	public void removeIconInEditModeRedrawsTheList() throws ReflectiveOperationException
	{
		MainTabActivity main = Ui.signedIn();
		MobileApplication app = (MobileApplication) main.getApplication();
		// Two numbers are set directly, unverified, so the list has two rows before edit mode.
		app.mUserControl.SetPhoneNumbers(new PhoneInfo[] { new PhoneInfo(PhoneNumberType.Mobile, NR), new PhoneInfo(PhoneNumberType.Home, NR2) });
		Activity numbers = Ui.tab(main, "Settings");
		// Reflection reads the private handler, and onClicked puts the screen into edit mode,
		// where rows show a remove icon.
		Field wrench = PhoneNumbersActivity.class.getDeclaredField("mWrenchHandler"); // the title bar's wrench, shown in one build only
		wrench.setAccessible(true);
		((TabControl.TitleBarHandler) wrench.get(numbers)).onClicked();

		// No idle follows the click, so the list must already be redrawn with NR2 in row 0.
		Ui.row(numbers, R.id.pnListViewPhoneList, 0).findViewById(R.id.callerid_row_imageview_remove).performClick();
		// redrawn at once, not only when the engine's list update comes in
		assertEquals(NR2, ((TextView) Ui.row(numbers, R.id.pnListViewPhoneList, 0).findViewById(R.id.phone_number)).getText().toString());
		assertEquals(1, app.mUserControl.GetPhoneNumberInfo().phoneVerifyInfoList.size());
	}

	/**
	 * Without a type, the number screen's checkbox stays unticked.
	 */
	private static Activity add(MainTabActivity main, String nr, int verificationType)
	{
		return add(main, nr, null, verificationType);
	}

	/**
	 * Adds a number through the "add" row, the number screen (with a type and "Use as caller id" ticked if type is
	 * given) and a verification type; returns the code screen.
	 */
	private static Activity add(MainTabActivity main, String nr, PhoneNumberType type, int verificationType)
	{
		Activity numbers = Ui.tab(main, "Settings");
		ListView list = (ListView) numbers.findViewById(R.id.pnListViewPhoneList);
		// The last row of the list is the add row, so its position is getCount() - 1.
		Ui.row(numbers, R.id.pnListViewPhoneList, list.getCount() - 1).findViewById(R.id.pr_info).performClick();
		Ui.idle();
		Activity cru = Ui.top(main, "Settings");
		Ui.type(cru, R.id.CruPhoneEditTextNumber, nr);
		if (type != null)
		{
			((Spinner) cru.findViewById(R.id.CruPhoneSpinnerType)).setSelection(type.ordinal());
			Ui.click(cru, R.id.CruPhoneCheckBoxUse);
		}
		Ui.click(cru, R.id.CruPhoneButtonSave);
		Ui.idle();
		// verificationType is the id of the view clicked on the verification-type screen.
		Ui.click(Ui.top(main, "Settings"), verificationType);
		Ui.idle();
		// The cast fails the test if the code screen is not on top of the Settings tab.
		return (EnterVerificationCodeActivity) Ui.top(main, "Settings");
	}
}
