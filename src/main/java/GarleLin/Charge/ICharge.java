package GarleLin.Charge;

/**
 * Charge information from the engine (through CGarleLin).
 */
public interface ICharge
{
	void IChargeInfoSuccess(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval);
	void IChargeInfoFailed(int iSystemReference);
}
