/*
 * Declares the control surface of a test run on top of ITest. It can start a run with an email
 * address, cancel it, and return failure details and a text description. It also defines broadcast
 * and extra keys for state notifications and an ETestState enum with a numeric code per state.
 */
package shared.MobileVoip;

import GarleLin.Test.ITest;

import java.security.InvalidParameterException;

public interface TestControl extends ITest
{
	//notifications
	final public static String BROADCASTID_TEST_CHANGED = "net.lantetia.dialer.BroadCastId.TEST_CHANGED";
	final public static String VALUE_TEST_STATE = "net.lantetia.dialer.Value.TEST_STATE";
	
	/**
	 * Holder for the outcome of a failed run: whether connection and audio were possible, plus the
	 * address, subject and body for a report. The constructor is package-private, so only
	 * shared.MobileVoip can create instances.
	 */
	public class FailedInfo
	{
		public boolean mConnectionPossible;
		public boolean mAudioPossible;
    	public String mEmailAddress;
    	public String mReportDataSubject;
    	public String mReportDataBody;
    	
		FailedInfo(boolean connectionPossible,
					boolean audioPossible,
					String emailAddress, 
					String reportDataSubject,
					String reportDataBody)
		{
			mConnectionPossible = connectionPossible;
			mAudioPossible = audioPossible;
	    	mEmailAddress = emailAddress;
	    	mReportDataSubject = reportDataSubject;
	    	mReportDataBody = reportDataBody; 
		}
	}
	
	public enum ETestState
	{	
		idle(0),inStep(1),finished_failed(2),finished_success(3);

	    private final int id;
	    ETestState(int id) { this.id = id; }
	    public int getId() { return id; }

	
		/**
		 * Inverse of getId. For example, 2 gives finished_failed, and any value outside 0 to 3
		 * throws InvalidParameterException.
		 */
		public static ETestState parse(int id)
		{
			ETestState testState;
			switch (id)
			{
				case 0:
					testState = idle;
					break;
				case 1:
					testState = inStep;
					break;
				case 2:
					testState = finished_failed;
					break;
				case 3:
					testState = finished_success;
					break;
				default:
					throw new InvalidParameterException();
			}
			return testState;
		}
	}
	
	//methods
	void StartTest(String emailAddress);
	
	void Cancel();
	
	FailedInfo getFailedInfo();
	
	String getTestInfo();
	
	
}
