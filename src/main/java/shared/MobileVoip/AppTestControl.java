/*
 * Runs one connection test at a time through the engine's Test singleton and gathers its progress.
 * StartTest and Cancel run under the shared CLock; engine callbacks carry the reference returned
 * at start and are ignored unless it matches the running test. Each step appends a line to the
 * test info, and every state change is broadcast with TEST_CHANGED carrying the state id.
 */
package shared.MobileVoip;

import GarleLin.CLock;
import GarleLin.Test.Test;

import android.content.Context;
import android.content.Intent;

/**
 * Runs the engine's connection test; each state change is broadcast with TEST_CHANGED.
 */
public class AppTestControl implements TestControl
{
	private Context mContext;
	/**
	 * Null while no test is running; set by a successful start and cleared on cancel, success or
	 * failure.
	 */
	private Integer mTestReference = null;
	private StringBuilder mTestInfo = new StringBuilder();
	private FailedInfo mFailedInfo = null;

	public AppTestControl(Context context)
	{
		mContext = context;
	}

	private void setState(ETestState state)
	{
		Intent intent = new Intent(BROADCASTID_TEST_CHANGED);
		intent.putExtra(VALUE_TEST_STATE, state.getId());
		mContext.sendBroadcast(intent);
	}

	@Override
	public void StartTest(String emailAddress)
	{
		CLock.getInstance().myLock();
		try
		{
			// A test already running is left as it is, with its reference and info.
			if (mTestReference != null)
				return;
			mTestInfo.setLength(0);
			mFailedInfo = null;
			int[] aiReference = new int[1];
			int result = Test.getInstance().StartTest(aiReference, emailAddress);
			// A nonzero result means no test started; its code becomes the only line of the test
			// info.
			if (result == 0)
			{
				mTestReference = aiReference[0];
				setState(ETestState.inStep);
			}
			else
			{
				mTestReference = null;
				mTestInfo.append("StartTest: ").append(result).append('\n');
				setState(ETestState.finished_failed);
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	@Override
	public void Cancel()
	{
		CLock.getInstance().myLock();
		try
		{
			if (mTestReference != null)
			{
				Test.getInstance().Cancel(mTestReference);
				mTestReference = null;
			}
			// Idle is broadcast even when nothing was running.
			setState(ETestState.idle);
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	@Override
	public FailedInfo getFailedInfo()
	{
		return mFailedInfo;
	}

	@Override
	public String getTestInfo()
	{
		return mTestInfo.toString();
	}

	private boolean isCurrent(int iSystemReference)
	{
		// Unboxes the stored reference; a callback for an earlier or cancelled test does not
		// match.
		return mTestReference != null && mTestReference == iSystemReference;
	}

	@Override
	public void ITestTestDataEachStep(int iSystemReference, String sTest, String sResult)
	{
		if (isCurrent(iSystemReference))
		{
			mTestInfo.append(sTest).append(": ").append(sResult).append('\n');
			setState(ETestState.inStep);
		}
	}

	@Override
	public void ITestResultOk(int iSystemReference)
	{
		if (isCurrent(iSystemReference))
		{
			mTestReference = null;
			setState(ETestState.finished_success);
		}
	}

	@Override
	public void ITestResultFailed(int iSystemReference, boolean bConnectionPossible, boolean bAudioPossible, String sEmailAddress, String sReportDataSubject, String sReportDataBody)
	{
		if (isCurrent(iSystemReference))
		{
			mTestReference = null;
			// The failure details stay for getFailedInfo until the next StartTest clears them.
			mFailedInfo = new FailedInfo(bConnectionPossible, bAudioPossible, sEmailAddress, sReportDataSubject, sReportDataBody);
			setState(ETestState.finished_failed);
		}
	}
}
