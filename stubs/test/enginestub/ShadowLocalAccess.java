package enginestub;

import GarleLin.LocalAccess.ILocalAccess.ELocalAccessResult;
import GarleLin.LocalAccess.LocalAccess;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine libGarleLin: local access numbers, computed from the mobile country code
 * (a number in that country derived from the destination), and the wizard values.
 */
@Implements(LocalAccess.class)
public class ShadowLocalAccess
{
	/** Mobile country code, ISO country, calling code. */
	static final String[][]	COUNTRIES	=	{ { "204", "NL", "31" }, { "206", "BE", "32" }, { "208", "FR", "33" }, { "214", "ES", "34" },
			{ "222", "IT", "39" }, { "228", "CH", "41" }, { "234", "GB", "44" }, { "235", "GB", "44" }, { "262", "DE", "49" }, { "310", "US", "1" } };

	static String[] country(int iMcc)
	{
		for(String[] as : COUNTRIES)
			if(Integer.parseInt(as[0]) == iMcc)
				return as;
		return null;
	}

	@Implementation
	protected int RequestLocalAccessNumber(int[] aiReference, final String sToNumber, final int iMobileCountryCode, int iSimOperatorCode)
	{
		final Engine e = Engine.get();
		e.record("RequestLocalAccessNumber", sToNumber, iMobileCountryCode, iSimOperatorCode);
		if(!e.loggedOn)
			return 9000;
		if(Engine.clean(sToNumber).replace("+", "").length() == 0)
			return 9001;
		final int iRef = e.newRef(aiReference);
		e.answer(iRef, () -> {
			String[] asCountry = country(iMobileCountryCode);
			if(!Engine.valid(sToNumber))
				Engine.cgl().LocalAccessResultError(iRef, ELocalAccessResult.InvalidNumber.getId(), "Invalid number " + sToNumber);
			else if(asCountry == null)
				Engine.cgl().LocalAccessResultError(iRef, ELocalAccessResult.NoGeoNumberForThisArea.getId(), "No local access number for country code " + iMobileCountryCode);
			else if(e.balance() <= 0)
				Engine.cgl().LocalAccessResultError(iRef, ELocalAccessResult.LowBalance.getId(), "Balance too low");
			else
				Engine.cgl().LocalAccessResultOk(iRef, String.format("+%s20%07d", asCountry[2], (Engine.clean(sToNumber).hashCode() & 0x7fffffff) % 10000000));
		});
		return 0;
	}

	@Implementation
	protected void CancelRequest(int iReference)
	{
		Engine.get().cancelled.add(iReference);
	}

	@Implementation
	protected String GetOwnNumber()
	{
		return Engine.get().ownNumber;
	}

	@Implementation
	protected void SetOwnNumber(String sNumber)
	{
		Engine.get().ownNumber = Engine.nz(sNumber);
	}

	@Implementation
	protected boolean GetWizardCompleted()
	{
		return Engine.get().wizardCompleted;
	}

	@Implementation
	protected void SetWizardCompleted()
	{
		Engine.get().wizardCompleted = true;
	}

	@Implementation
	protected String GetSIMIsoCountryCode()
	{
		String[] as = country(Engine.get().simMcc);
		return as == null ? "" : as[1];
	}

	@Implementation
	protected String GetCallIsoCountryCode()
	{
		String[] as = country(Engine.get().callMcc);
		return as == null ? "" : as[1];
	}

	@Implementation
	protected void SetCallImsiCountryCode(int iCountryCode)
	{
		Engine.get().callMcc = iCountryCode;
	}

	@Implementation
	protected void SetSIMImsiCountryCode(int iCountryCode)
	{
		Engine.get().simMcc = iCountryCode;
	}

	@Implementation
	protected void SetSIMImsiOperatorCode(int iOperatorCode)
	{
		Engine.get().simMnc = iOperatorCode;
	}

	@Implementation
	protected boolean IsLocalAccessAllowed()
	{
		return true;
	}
}
