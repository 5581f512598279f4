package enginestub;

import GarleLin.Sms.ISms;
import GarleLin.Sms.Sms;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine libGarleLin: SMS. 0.05 per part; a destination with fewer than 3 digits
 * fails with InvalidNumber, a balance below the price with BalanceTooLow.
 */
@Implements(Sms.class)
public class ShadowSms
{
	static final long	PART_PRICE	=	50000;

	@Implementation
	protected int SendSms(int[] aiReference, final String sPhoneNumber, String sText)
	{
		final Engine e = Engine.get();
		e.record("SendSms", sPhoneNumber, sText);
		if(!e.loggedOn)
			return 1001;
		final int iRef = e.newRef(aiReference);
		final long lPrice = PART_PRICE * info(Engine.nz(sText))[1];
		e.post(0, () -> {
			ISms.SmsResult eResult = !Engine.valid(sPhoneNumber) ? ISms.SmsResult.InvalidNumber
					: e.balance() < lPrice ? ISms.SmsResult.BalanceTooLow : ISms.SmsResult.Success;
			Engine.cgl().SmsResult(iRef, eResult.getId(), "");
			if(eResult == ISms.SmsResult.Success)
				e.spend(lPrice);
		});
		return 0;
	}

	@Implementation
	protected void SmsInfo(String sText, int[] aiMaxCharacterCount, int[] aiCurrentPartCount, int[] aiCurrentCharacterCount, int[] aiVirtualCharacterCountForCurrentPartCount)
	{
		int[] ai = info(Engine.nz(sText));
		aiMaxCharacterCount[0] = ai[0];
		aiCurrentPartCount[0] = ai[1];
		aiCurrentCharacterCount[0] = sText == null ? 0 : sText.length();
		aiVirtualCharacterCountForCurrentPartCount[0] = ai[2];
	}

	@Implementation
	protected boolean IsSmsAllowed()
	{
		return true;
	}

	/** {characters in one part, parts, characters the parts hold}: 160/153 per part, 70/67 beyond 7-bit text. */
	static int[] info(String sText)
	{
		boolean bWide = false;
		for(char c : sText.toCharArray())
			bWide |= c > 0x7e;
		int iSingle = bWide ? 70 : 160, iMulti = bWide ? 67 : 153;
		int iParts = sText.length() <= iSingle ? 1 : (sText.length() + iMulti - 1) / iMulti;
		return new int[] { iSingle, iParts, iParts == 1 ? iSingle : iParts * iMulti };
	}
}
