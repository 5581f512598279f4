package shared.MobileVoip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

/**
 * Receives incoming SMS (android.provider.Telephony.SMS_RECEIVED) and hands each message's text to
 * the user control, which reads a verification code from it.
 */
public class AppSmsReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Object[] aPdus = (Object[]) intent.getExtras().get("pdus");
		String sFormat = intent.getStringExtra("format");
		for (Object pdu : aPdus)
		{
			String sText = SmsMessage.createFromPdu((byte[]) pdu, sFormat).getMessageBody();
			Debug.Trace(this, "onReceive - text=%s", sText);
			((MobileApplication) context.getApplicationContext()).mUserControl.onSmsReceived(sText);
		}
	}
}
