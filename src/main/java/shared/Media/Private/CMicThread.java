package shared.Media.Private;

import GarleLin.CLock;
import GarleLin.Media.Media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Records the microphone through an AudioRecord and hands each 20 ms frame to Media under the
 * shared CLock. It reports through IMicThread_Stopped when done.
 */
public class CMicThread implements Runnable
{
	private int m_iMicrophoneSampleRateHz;
	private volatile boolean m_bKeepRunning;
	private IMicThread m_cItf;

	public CMicThread(int iMicrophoneSampleRateHz, Context context, IMicThread itf)
	{
		m_iMicrophoneSampleRateHz = iMicrophoneSampleRateHz;
		m_cItf = itf;
		m_bKeepRunning = true;
	}

	public void Stop()
	{
		m_bKeepRunning = false;
	}

	public void run()
	{
		try
		{
			Microphone();
		}
		catch (Throwable t)
		{
			Log.wtf("mobilevoip", t);
		}
		CLock.getInstance().myLock();
		if (m_cItf != null)
			m_cItf.IMicThread_Stopped();
		CLock.getInstance().myUnlock();
	}

	private void Microphone()
	{
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		int iSampleFreq = m_iMicrophoneSampleRateHz;
		// getMinBufferSize returns bytes, or a negative error code.
		int iBufferSize = AudioRecord.getMinBufferSize(iSampleFreq, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (iBufferSize < 320)
		{
			Log.wtf("MobileVoip", "Could not initialize recorder hardware");
			return;
		}
		iBufferSize >>= 1; // in samples

		// whole 20 ms frames, at least 120 ms, as the speaker does
		int iCodecMinimumFrameMs = 20;
		int iCodecSampleCount = iCodecMinimumFrameMs * iSampleFreq / 1000;
		iBufferSize = ((iBufferSize + iCodecSampleCount) / iCodecSampleCount) * iCodecSampleCount;
		if (iBufferSize < iSampleFreq * 120 / 1000)
			iBufferSize = iSampleFreq * 120 / 1000;

		AudioRecord cAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
												   iSampleFreq,
												   AudioFormat.CHANNEL_IN_MONO,
												   AudioFormat.ENCODING_PCM_16BIT,
												   iBufferSize << 1);	// size in bytes
		if (cAudioRecord.getState() != AudioRecord.STATE_INITIALIZED)
		{
			Log.wtf("MobileVoip", "Could not initialize recorder hardware");
			cAudioRecord.release();
			return;
		}
		cAudioRecord.startRecording();

		short[] asSamples = new short[iCodecSampleCount];
		long last_rx_time = 0;
		while (m_bKeepRunning)
		{
			// A short or failed read ends recording.
			if (cAudioRecord.read(asSamples, 0, iCodecSampleCount) != iCodecSampleCount)
				break;

			CLock.getInstance().myLock();
			if (m_bKeepRunning) // outside lock stop might be called
				Media.getInstance().PutSamplesFromMicrophone(iCodecSampleCount, asSamples);
			CLock.getInstance().myUnlock();

			// A read normally blocks for a frame; a recorder that returns at once is paced to one
			// frame period, as the speaker paces its writes.
			long time_now = System.currentTimeMillis();
			long next_rx_delay = iCodecMinimumFrameMs - (time_now - last_rx_time);
			last_rx_time = time_now;
			if (next_rx_delay > 0)
			{
				try {
					Thread.sleep(next_rx_delay);
				} catch (InterruptedException e) {
				}
				last_rx_time += next_rx_delay;
			}
		}

		cAudioRecord.stop();
		cAudioRecord.release();
	}
}
