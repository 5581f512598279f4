package GarleLin.Test;

/**
 * Connection test results from the engine (through CGarleLin).
 */
public interface ITest
{
	void ITestResultOk(int iSystemReference);
	void ITestResultFailed(int iSystemReference, boolean bConnectionPossible, boolean bAudioPossible, String sEmailAddress, String sReportDataSubject, String sReportDataBody);
	void ITestTestDataEachStep(int iSystemReference, String sTest, String sResult);
}
