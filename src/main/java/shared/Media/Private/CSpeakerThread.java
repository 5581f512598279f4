/*
 * Plays 16-bit mono PCM audio in real time on a background thread, pulling one 20 ms frame at a
 * time from Media.GetSamplesForPlayer and writing it to a streaming AudioTrack. run drives
 * Speaker, which opens the track (voice-call stream first, music stream as fallback), primes it
 * with five frames and then loops. The loop paces writes to the frame period and uses the playback
 * head position to keep between five and seven frames queued. Each fetch from Media happens under
 * the shared CLock, and m_bKeepRunning is rechecked inside the lock because Stop or Cancel can
 * clear it from another thread. When playback ends, run reports through ISpeakerThread_Stopped
 * whether an error occurred.
 */
package shared.Media.Private;

import GarleLin.CLock;
import GarleLin.Media.Media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.FloatMath;
import android.util.Log;

public class CSpeakerThread implements Runnable
  {  	
	/**
	 * Output rate in Hz; it sets both the AudioTrack rate and the 20 ms frame size in samples.
	 */
	private int m_iSpeakerSampleRateHz;  	
  	/**
  	 * Cleared by Stop or Cancel; the playback loop exits at its next check, and fetches made under
  	 * the lock are skipped once it is false.
  	 */
  	private boolean m_bKeepRunning;
  	/**
  	 * Receives the stopped callback; Cancel sets it to null so run makes no callback.
  	 */
  	private ISpeakerThread m_cItf;

  	private int m_iFrameCount;
  	/**
  	 * Running sample index for fillBuffer, kept across calls so the generated sine continues
  	 * between buffers without a phase jump.
  	 */
  	private int _iSampleCount;

	public CSpeakerThread(int iSpeakerSampleRateHz, Context context, ISpeakerThread itf) 
	{
		m_iSpeakerSampleRateHz = iSpeakerSampleRateHz;
		m_cItf = itf;
		m_bKeepRunning = true;
		m_iFrameCount = 0;
		_iSampleCount = 0;
	}

	public void Stop() 
	{
		m_bKeepRunning = false;
	}
	
	public void Cancel()
	{
		m_bKeepRunning = false;
		m_cItf = null;
	}
	
	public void run() 
	{
		boolean errorOccured;
		// Any Throwable, including one thrown during track setup, is logged and reported to the
		// listener as an error.
		try
		{
			errorOccured = Speaker();
		}
		catch (Throwable t) 
		{
			Log.wtf("mobilevoip", t);
			errorOccured = true;
		}
		// The callback runs under the shared CLock, the same lock Speaker holds when it calls into
		// Media.
		CLock.getInstance().myLock();
		if(m_cItf != null)
			m_cItf.ISpeakerThread_Stopped(errorOccured);
		CLock.getInstance().myUnlock();
	}
	
	
	/**
	 * Returns true when the audio output could not be set up, and false after a normal stop.
	 */
	private boolean Speaker()
	{
		int iBufferSize;

		/* we will do a little realtime audio handling */
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		int iSampleFreq = m_iSpeakerSampleRateHz;
		
		iBufferSize = AudioTrack.getMinBufferSize(iSampleFreq, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT); // sizes in bytes
	    // getMinBufferSize returns a negative error code when the rate or format is unsupported,
	    // so anything below 320 bytes is treated as no usable output.
	    if(iBufferSize < 320)
	    {
	    	// can't access output stream
	    	return true;
	    }
	    
	    iBufferSize >>= 1; // in samples
	    // keep at least 120 ms of samples queued in the audio player
		int iMinimumBufferTimeMs = 120;
	    int iMinimumSamplesSpaceSpeaker = iSampleFreq*iMinimumBufferTimeMs/1000;	    		    
		
		
		// keep multiple of 20 ms samples
		int iCodecMinimumFrameMs = 20;
		int iCodecSampleCount = iCodecMinimumFrameMs * iSampleFreq / 1000;
		// Rounds up to the next whole frame and adds a frame even when the size is already a
		// multiple. At 8000 Hz a frame is 160 samples and the floor is 960 samples, so a 1600-byte
		// minimum (800 samples) becomes 960 samples, which is 1920 bytes passed to the track.
		iBufferSize = ((iBufferSize + iCodecSampleCount)/iCodecSampleCount)*iCodecSampleCount;
		if(iBufferSize < iMinimumSamplesSpaceSpeaker)
			iBufferSize = iMinimumSamplesSpaceSpeaker;

	    System.out.println("<<+++ Speakerbuffersize @" + iSampleFreq + " Hz = " + iBufferSize + " bytes " + (iBufferSize*1000)/iSampleFreq + " ms +++>>");

	    AudioTrack cAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
				    								  iSampleFreq,
				    								  AudioFormat.CHANNEL_CONFIGURATION_MONO,
				    								  AudioFormat.ENCODING_PCM_16BIT,
				    								  iBufferSize<<1, 				// size in bytes
				    								  AudioTrack.MODE_STREAM); 
	    if (cAudioTrack.getState() != AudioTrack.STATE_INITIALIZED)
	    {
	    	// some phones do not allow voicecall, try music then
	    	cAudioTrack.release();
	    	cAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
	 			  							 iSampleFreq,
	 			  							 AudioFormat.CHANNEL_CONFIGURATION_MONO,
	 			  							 AudioFormat.ENCODING_PCM_16BIT,
	 			  							 iBufferSize<<1, 				// size in bytes
	 			  							 AudioTrack.MODE_STREAM); 
			 if (cAudioTrack.getState() != AudioTrack.STATE_INITIALIZED)
			 {
			 	System.out.println("Could not initialize player hardware");
        		android.util.Log.wtf("MobileVoip", "Could not initialize player hardware");
			 	cAudioTrack.release();
		    	return true;
			 }
	    }
	    
        // play throws IllegalStateException if the track is not usable; that case is handled the
        // same as a failed init.
        try {
			cAudioTrack.setStereoVolume(1.0f, 1.0f);  
			cAudioTrack.play();
		} catch (IllegalStateException e) {
			System.out.println("Could not initialize player hardware");
    		android.util.Log.wtf("MobileVoip", "Could not initialize player hardware");
	    	cAudioTrack.release();
	    	return true;
		}
	    
	    System.gc();
	    
	    short [] asSamples; 
	    asSamples = new short[iCodecSampleCount];
		
	    int iPrevPlay = 0; 
	    long i64SamplesWritten = 0;
	    long i64SamplesPlayed = 0;

	    int iMinimumFrameReady = 5; // min 5 frames
	    int iMaximumFrameReady = 7; // max 7 frames

		long last_tx_time = 0;
		long next_tx_delay;
		int  sync_adj = 0;
		int	 frame_period = iCodecMinimumFrameMs;
		
		// prime the buffers
        CLock.getInstance().myLock();
		// Queues five frames up front so playback does not start on an empty buffer.
		for(int i=0;i<iMinimumFrameReady;i++)
		{
			if(m_bKeepRunning) // outside lock cancel might be called
			{
				Media.getInstance().GetSamplesForPlayer(iCodecSampleCount, asSamples);
				if(cAudioTrack.write(asSamples, 0, iCodecSampleCount) != iCodecSampleCount)
					break;
				i64SamplesWritten += iCodecSampleCount;
			}
		}
        CLock.getInstance().myUnlock();

	   	while (m_bKeepRunning) 
	   	{
	        CLock.getInstance().myLock();
			if(m_bKeepRunning) // outside lock cancel might be called
				Media.getInstance().GetSamplesForPlayer(iCodecSampleCount, asSamples); 
	        CLock.getInstance().myUnlock();
		
			if(cAudioTrack.write(asSamples, 0, iCodecSampleCount) != iCodecSampleCount)
				break;
			i64SamplesWritten += iCodecSampleCount;	
			
			// pace the writes to one frame period

			long time_now = System.currentTimeMillis();
			// The delay is the frame period minus the time since the previous write. On the first
			// pass last_tx_time is 0, so the delay is hugely negative and there is no sleep.
			// sync_adj is 0, so after a sleep last_tx_time lands on the intended wake time.
			next_tx_delay = (frame_period - (time_now - last_tx_time));
			last_tx_time = time_now;

			if (next_tx_delay > 0) {
				try {
					Thread.sleep(next_tx_delay);
				} catch (InterruptedException e) {
					
				}
				last_tx_time += next_tx_delay - sync_adj;
			}
				

			// The playback head counts frames, which for mono 16-bit audio equal samples, so the
			// difference adds directly to the played total.
			int iPlayPos = cAudioTrack.getPlaybackHeadPosition();
			if(iPlayPos != iPrevPlay)
			{
				i64SamplesPlayed += (iPlayPos - iPrevPlay);  
				iPrevPlay = iPlayPos;
				long lBufSize = (i64SamplesWritten - i64SamplesPlayed);
				
			// For example, at 8000 Hz 480 queued samples is 3 frames, so 2 more are fetched to get
			// back to 5. A queue of exactly 0 is also reported to Media as an underrun.
			if(lBufSize/iCodecSampleCount < iMinimumFrameReady)
				{	// refill the buffer up to the minimum number of frames
					int iFramesToFetch = iMinimumFrameReady - (int)(lBufSize/iCodecSampleCount);
			        CLock.getInstance().myLock();
					if(m_bKeepRunning) // outside lock cancel might be called
					{
						if(lBufSize==0)
						{
							System.out.println("<* Speaker played empty detected *>" + (float)lBufSize/iCodecSampleCount +" frames ahead PlayPos =" + iPlayPos);
							Media.getInstance().SpeakerBufferPlayedEmptyDetected();
						}
						
						for(int i=0;i<iFramesToFetch;i++)
						{
							Media.getInstance().GetSamplesForPlayer(iCodecSampleCount, asSamples);
				
							if(cAudioTrack.write(asSamples, 0, iCodecSampleCount) != iCodecSampleCount)
								break;
							i64SamplesWritten += iCodecSampleCount;	
						}
					}
			        CLock.getInstance().myUnlock();
				}
				
				
				// Above seven frames (1120 samples at 8000 Hz) the thread sleeps one more frame
				// period to let the queue drain.
				if(lBufSize > iCodecSampleCount * iMaximumFrameReady)
				{
					// too much buffered, wait another frame period
					time_now = System.currentTimeMillis();
					next_tx_delay = (frame_period - (time_now - last_tx_time));
					last_tx_time = time_now;

					if (next_tx_delay > 0) {
						try {
							Thread.sleep(next_tx_delay);
						} catch (InterruptedException e) {
							
						}
						last_tx_time += next_tx_delay - sync_adj;
					}
				}
			}
		}

		// flush drops any samples still queued before stop, so playback ends promptly; the 5 ms
		// poll waits for the play state to leave PLAYING before the track is released.
		cAudioTrack.flush();
	    cAudioTrack.stop();

		// wait until playback has stopped
	    while(cAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
	    {
	        SystemClock.sleep(5);
	    }
	    
		cAudioTrack.release();

		return false;
	}

	/**
	 *  fills the buffer with a computed 1 kHz sine tone
	 *
	 * @param: iNrOfSamplesNeeded, number of samples that shall be filled
	 * @param: pTarget, pointer to buffer
	 */  
	private void fillBuffer( int iNrOfSamplesNeeded, short[]pTarget) 
	{
		short samples;
		for (int i = 0; i < iNrOfSamplesNeeded; i++) 
		{		 
			// The phase is the sample index times 2π·1000/rate. At 8000 Hz that gives 8 samples
			// per cycle, scaled to a peak of 30000 within the short range.
			samples = (short) (30000.0 * FloatMath.sin((float)(_iSampleCount * 6.28318530717958 * 1000.0 / m_iSpeakerSampleRateHz)));
			pTarget[i] = samples;
			_iSampleCount++;
		}
	}
	
	
	
}
