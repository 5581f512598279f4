/*
 * Starts and stops microphone and speaker workers as two independent state machines that accept a
 * restart while a stop is still in progress. From idle, Start launches a worker. From stopping,
 * Start saves the sample rate and context and moves to stoppingStarting. Stop asks a running
 * worker to end, or cancels a pending restart. When a worker reports that it stopped, the matching
 * callback returns to idle or, for a pending restart, launches a new worker with the saved
 * settings.
 */
package shared.Media;

import android.content.Context;

import shared.Media.Private.CMicThread;
import shared.Media.Private.CSpeakerThread;
import shared.Media.Private.IMicThread;
import shared.Media.Private.ISpeakerThread;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.UserControl;

public class CMicSpeaker implements IMicThread, ISpeakerThread
{
	private static CMicSpeaker				m_cInstance = null;
	/**
	 * Each side keeps its own state, so the microphone can be restarting while the speaker is
	 * idle.
	 */
	EMyState								m_eMyMicState = EMyState.stateIdle;
	EMyState								m_eMySpkState = EMyState.stateIdle;
	CMicThread								m_cMicThread;
	CSpeakerThread							m_cSpeakerThread;
	/**
	 * Saved context for a delayed restart, shared by both sides.
	 */
	Context									m_cContext = null;
	int										m_iMicSampleRateHz;
	/**
	 * These sample rates are read only when a delayed restart launches a new worker.
	 */
	int										m_iSpkSampleRateHz;
	
	enum EMyState {
		stateIdle,
		stateRunning,
		stateStopping,
		/**
		 * A stop is still finishing and a Start arrived meanwhile; the saved settings take effect
		 * once the old worker reports that it stopped.
		 */
		stateStoppingStarting
	};

	private CMicSpeaker()
	{
	}

	public static CMicSpeaker Instance()
	{
		if (m_cInstance == null) {
			m_cInstance = new CMicSpeaker();
		}
		return m_cInstance;
	}
	
	/**
	 * A side that is running or already restarting ignores the call, so an active worker keeps its
	 * settings. Example: Start(8000, 16000, ctx) with the microphone stopping and the speaker idle
	 * saves 8000 for later and starts the speaker at 16000 at once.
	 */
	public void Start(int iMicrophoneSampleRateHz, int iSpeakerSampleRateHz, Context cContext)
	{
		switch (m_eMyMicState) {
			case stateIdle:
				m_cMicThread = new CMicThread(iMicrophoneSampleRateHz, cContext, this);
				Thread cThread = new Thread(m_cMicThread);
				cThread.start();
				m_eMyMicState = EMyState.stateRunning;
				break;
			case stateStopping:
				m_iMicSampleRateHz = iMicrophoneSampleRateHz;
				m_cContext = cContext;
				m_eMyMicState = EMyState.stateStoppingStarting;
				break;
			default:
				break;
		}
		switch (m_eMySpkState) {
			case stateIdle:
				m_cSpeakerThread = new CSpeakerThread(iSpeakerSampleRateHz, cContext, this);
				Thread cThread = new Thread(m_cSpeakerThread);
				cThread.start();
				m_eMySpkState = EMyState.stateRunning;
				break;
			case stateStopping:
				m_iSpkSampleRateHz = iSpeakerSampleRateHz;
				m_cContext = cContext;
				m_eMySpkState = EMyState.stateStoppingStarting;
				break;
			default:
				break;
		}
	}
	
	/**
	 * From stoppingStarting only the pending restart is dropped, since the old worker was already
	 * told to stop.
	 */
	public void Stop()
	{		
		switch (m_eMyMicState) {
			case stateRunning:
				m_cMicThread.Stop();
				m_eMyMicState = EMyState.stateStopping;
				break;
			case stateStoppingStarting:
				m_eMyMicState = EMyState.stateStopping;
				break;
			default:
				break;
		}
		switch (m_eMySpkState) {
			case stateRunning:
				m_cSpeakerThread.Stop();
				m_eMySpkState = EMyState.stateStopping;
				break;
			case stateStoppingStarting:
				m_eMySpkState = EMyState.stateStopping;
				break;
			default:
				break;
		}
	}
	
	@Override
	public void IMicThread_Stopped()
	{		
		switch (m_eMyMicState) {
			// Running to idle covers a microphone worker that ended without Stop being called.
			case stateRunning:
				m_eMyMicState = EMyState.stateIdle;
				break;
			case stateStopping:
				m_eMyMicState = EMyState.stateIdle;
				break;
			case stateStoppingStarting:
				m_cMicThread = new CMicThread(m_iMicSampleRateHz, m_cContext, this);
				Thread cThread = new Thread(m_cMicThread);
				cThread.start();
				m_eMyMicState = EMyState.stateRunning;
				break;
			default:
				break;
		}
	}

	@Override
	public void ISpeakerThread_Stopped(boolean errorOccured)
	{		
		switch (m_eMySpkState) {
			case stateRunning:
				// Only an error while running alerts the user; an error reported during a
				// requested stop or restart is not shown.
				if (errorOccured) {
					speakerErrorOccuredWhileRunning();
				}
				m_eMySpkState = EMyState.stateIdle;
				break;
			case stateStopping:
				m_eMySpkState = EMyState.stateIdle;
				break;
			case stateStoppingStarting:
				// The saved rate and context from Start are used here, after the old speaker
				// worker has fully stopped.
				m_cSpeakerThread = new CSpeakerThread(m_iSpkSampleRateHz, m_cContext, this);
				Thread cThread = new Thread(m_cSpeakerThread);
				cThread.start();
				m_eMySpkState = EMyState.stateRunning;
				break;
			default:
				break;
		}		
	}

	private void speakerErrorOccuredWhileRunning()
	{
		// The alert has a single button with no action attached.
		MobileApplication.instance.mUserControl.ShowAlertDialog("Audio failure", "Failed to initialize audiotrack. You can not hear the other party.", new UserControl.Alert.Button("Ok", null), null);
	}
}
