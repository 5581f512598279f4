package GarleLin.CallControl;

/**
 * Call events from the engine (through CGarleLin). Charges are in millionths of the currency unit.
 */
public interface ICallControl
{
	void Ringing(int iSystemReference);
	void Connected(int iSystemReference);
	void End(int iSystemReference, int iEndCause);
	void TotalCharge(int iSystemReference, boolean bValidTotalCharge, long lTotalCharge, int iCallDuration);
	void Charge(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval);
}
