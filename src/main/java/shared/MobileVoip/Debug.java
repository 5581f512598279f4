/*
 * Tracing helper whose output depends on compile-time switches: with DEBUG off, every public entry
 * point does nothing. Otherwise lines go to logcat or, with TO_SDCARD, to rotating trace files on
 * external storage. A lazily created shared instance holds the open writer, the line counter that
 * triggers size checks, and a flag that diverts all later output to logcat after a write failure.
 * A CPU mode samples /proc/stat on a timer and reports usage statistics when stopped. MailLoggings
 * dumps logcat into the trace folder, zips the trace files and offers them through a send chooser.
 */
package shared.MobileVoip;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Debug {
    /**
     * Master switch; the other three flags only take effect when this is true.
     */
    public static final boolean DEBUG = false;
    /**
     * With this on, traces bound for the SD card record a CPU sample instead of the formatted
     * text.
     */
    public static final boolean ONLY_CPU = false;
    public static final boolean TO_SDCARD = false;
    public static final boolean MONITOR_SIGNAL = false;
	
    private static Debug m_cInstance = null;
	private static final int BUFFER = 2048;
	/**
	 * Size in bytes (1 MiB) at which the newest trace file is abandoned for a new one.
	 */
	private final int MAX_FILE_SIZE = 1048576;
	private final int MAX_FILES = 10;
	/**
	 * Number of PrepareFile calls between reopenings of the writer, and therefore between size
	 * checks and file pruning.
	 */
	private final int CHECK_FOR_MAX_FILESIZE_LINES = 2000;
	/**
	 * CPU usage percentages collected since startCPUMonitoring.
	 */
	private List<Float> mCpuMonitoringValues = new ArrayList<Float>();
	private Timer mCpuMonitoringTimer = new Timer();
	private Date startTime = null;
	
    /**
     * Last /proc/stat reading; usage comes from the difference between it and the next reading.
     */
    CPULoadInfo mPreviousCPULoadInfo = null;
	BufferedWriter mWriter = null;
	int mCheckCount = 0;
	
	private final String mDirectory; 
	
	/**
	 * Once a failed open or write sets this, nothing in this class clears it, and all further
	 * lines go to logcat.
	 */
	boolean mNotPossibleToWriteToSDSoWriteToLogcatInstead = false;
	
	public static final void Trace(String line)
	{
		Trace(null, line);
	}
	
	/**
	 * Without the SD card, lines go to logcat tagged "mobilevoip", prefixed by the simple class
	 * name of context when one is given. With it, each line is prefixed by the time of day with
	 * milliseconds and the current thread name.
	 */
	public static final void Trace(Object context, String format, Object... args)
	{
		if (DEBUG)
		{
			if (TO_SDCARD) 
			{
			    if (ONLY_CPU) Instance().TraceCPULoadInfo();
			    else Instance().theTrace(String.format("%1$tX.%1$tL [%2$s] ", 
			            Calendar.getInstance(),
			            Thread.currentThread().getName()) + String.format(format, args));
			}
			else
			{
				if (context != null)
					Log.d("mobilevoip", context.getClass().getSimpleName() +">"+String.format(format, args));
				else
					Log.d("mobilevoip", String.format(format, args));
			}
		}
	}

	public static final boolean IsDebugging() {
		return DEBUG;
	}

	public static final void MailLoggings(Context context) {
		if (DEBUG && TO_SDCARD) Instance().Mail(context);
	}

	public static final void FlushAll() {
		// Closes the current file under the instance lock; the next trace reopens the newest file.
		if (DEBUG && TO_SDCARD) synchronized (Instance()) { Instance().PrepareFile(true); }
	}
    
    public static final void startCPUMonitoring(int iSnapShotTimeInSeconds)
    {
        if (DEBUG && ONLY_CPU)
        {
            Debug.Instance().mCpuMonitoringValues.clear();
            // The first sample runs after 1 ms, then once per period. That first sample only sets
            // the baseline, so values start with the second tick.
            Debug.Instance().mCpuMonitoringTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Debug.Instance().TraceCPULoadInfo();
                }
            }, 1, iSnapShotTimeInSeconds*1000);
            Debug.Instance().startTime = new Date();
        }
    }

    public static final void stopCPUMonitoring()
    {
        if (DEBUG && ONLY_CPU)
        {
            Debug.Instance().mCpuMonitoringTimer.cancel();
            Debug.Instance().mCpuMonitoringTimer = new Timer(); // a cancelled timer takes no new tasks
            Date stopTime = new Date();
            // Splits the elapsed time: 3725 seconds gives 1 hour, the remaining 125 seconds give 2
            // minutes, and 5 seconds are left.
            long seconds = (stopTime.getTime() - Debug.Instance().startTime.getTime()) / 1000;
            long hours = seconds / 3600;
            seconds -= hours * 3600;
            long minutes = seconds / 60;
            seconds -= minutes * 60;
            
            Float average = 0.0f;
            for (Float value : Debug.Instance().mCpuMonitoringValues)
            {
                average += value;
            }
            if (Debug.Instance().mCpuMonitoringValues.isEmpty()) return; // no two samples yet
            average /= Debug.Instance().mCpuMonitoringValues.size();
            // The average is passed as the context, so in logcat these lines carry the prefix
            // "Float>".
            Debug.Trace(average, "Abs start time = %s", Debug.Instance().startTime);
            Debug.Trace(average, "Abs stop time = %s", stopTime);
            Debug.Trace(average, "Session time = %dh %dm %ds", hours, minutes, seconds);
            Debug.Trace(average, "Max CPUUsage {%.1f%%}", Collections.max(Debug.Instance().mCpuMonitoringValues));
            Debug.Trace(average, "Min CPUUsage {%.1f%%}", Collections.min(Debug.Instance().mCpuMonitoringValues));
            Debug.Trace(average, "CPUUsage {%.1f%%}", average);
            
        }        
    }

    public Debug() {
		// The path is built here, so it is only resolved when the instance is first requested.
		mDirectory = Environment.getExternalStorageDirectory() + "/mobilevoiptrace/";
    }

    /**
     * Usage is the share of non-idle ticks in the tick delta: if cpu grew by 300 and idle by 700,
     * the denominator is 1000 and usage is 30.0%. A zero delta is skipped to avoid dividing by
     * zero. A failed read sets the baseline to null, so the next sample only sets a new baseline.
     */
    private void TraceCPULoadInfo()
    {
        CPULoadInfo currentCPULoadInfo = Instance().getCPULoadInfo();
        if(currentCPULoadInfo != null && Instance().mPreviousCPULoadInfo != null)
        {
            long numerator = currentCPULoadInfo.cpu - Instance().mPreviousCPULoadInfo.cpu;
            long denominator = (currentCPULoadInfo.cpu + currentCPULoadInfo.idle) - (Instance().mPreviousCPULoadInfo.cpu + Instance().mPreviousCPULoadInfo.idle);
            if (denominator > 0)
            {
                float cpuUsage = (float)numerator / (float)denominator * 100.0f;
                Instance().mCpuMonitoringValues.add(cpuUsage);
                Trace(this, "CPUUsage = {%.1f%%}", cpuUsage);
            }
        }
        Instance().mPreviousCPULoadInfo = currentCPULoadInfo;
    }
    
    class CPULoadInfo
    {
        long                cpu = 0;
        long                idle = 0;
    }
    
    CPULoadInfo getCPULoadInfo()
    {
        CPULoadInfo cpu;
        try
        {
            cpu = new CPULoadInfo();
            
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            // Reads the aggregate first line. Tokens 0 and 1 are skipped, token 5 is taken as
            // idle, and every other token from index 2 on is summed into cpu.
            String[] toks = reader.readLine().split(" ");
           
            for (int i = 0; i < toks.length; i++) {
                if (i == 5)
                {
                    // idle load
                    cpu.idle = Long.parseLong(toks[5]);
                }
                else if (i >= 2)
                {
                    // cpu load
                    cpu.cpu += Long.parseLong(toks[i]);
                }
            }
            reader.close();
        }
        catch (Exception ex)
        {
            // Any read or parse error yields null, which makes TraceCPULoadInfo skip the sample.
            cpu = null;
        }
        return cpu;
    }
    
	/**
	 * Created on first use; no lock guards the creation.
	 */
	private static Debug Instance() {
		if (m_cInstance == null)
			m_cInstance = new Debug();
		return m_cInstance;
	}
	
	/**
	 * Under the instance lock, appends the line to the current trace file, or logs it to logcat
	 * when no writer is open or output was already diverted. An I/O error drops the line and
	 * switches to logcat for good.
	 */
	private void theTrace(String line)
	{
		synchronized(this) {
			if (TO_SDCARD) {
				try {
					if (!mNotPossibleToWriteToSDSoWriteToLogcatInstead) {
						PrepareFile();
						if (mWriter != null) {
							mWriter.append(line).append('\n');
						} else {
							Log.d("mobilevoip", line);
						}
					} else {
						Log.d("mobilevoip", line);
					}
				} catch (IOException e) {
					mNotPossibleToWriteToSDSoWriteToLogcatInstead = true;
				}
			} else {
				System.out.println(line);
			}
		}
	}
	
	private void PrepareFile() {
		PrepareFile(false);
	}
	
	/**
	 * Counts calls and closes the writer on the first call, on every 2001st call, or on a forced
	 * flush. Unless only flushing, it then reopens the newest .trc file for appending, or a new
	 * timestamped file once the newest has reached 1 MiB. Files beyond the ten newest are deleted
	 * at each reopen, and any failure, including an unusable directory, switches output to logcat.
	 */
	private void PrepareFile(boolean flushAndCloseAll) {
		try {
			if (!mNotPossibleToWriteToSDSoWriteToLogcatInstead) {
				// every CHECK_FOR_MAX_FILESIZE_LINES lines we check the filesize
				mCheckCount++;
				
				if (mWriter == null || mCheckCount > CHECK_FOR_MAX_FILESIZE_LINES || flushAndCloseAll) {
					mCheckCount = 0;
					
					// flush and close
					if (mWriter != null) {
						mWriter.flush();
						mWriter.close();
						mWriter = null;
					}
					
					if (!flushAndCloseAll) {
						File directory = new File(mDirectory);
						// mkdirs also returns false when the folder already exists, so isDirectory
						// tells an existing folder apart from a failure.
						if (!directory.mkdirs() && !directory.isDirectory()) { 
							mNotPossibleToWriteToSDSoWriteToLogcatInstead = true;
						} else {
							// continue in the newest trace file, keeping at most MAX_FILES traces
							File[] filelist = directory.listFiles(new FilenameFilter() {
								public boolean accept(File dir, String name) {
									return name.endsWith(".trc");
								}
							});
							
							if (filelist != null && filelist.length > 0) {
								// Sorts newest first by modification time, so index 0 is the file
								// to continue and indices from MAX_FILES on are the oldest.
								Arrays.sort(filelist, new Comparator<File>() {
									public int compare(File object1, File object2) {
										return Long.valueOf(object2.lastModified()).compareTo(object1.lastModified());
									}
								});
								
								// remove old files
								for (int i = MAX_FILES; i < filelist.length; i++) {
									filelist[i].delete();
								}
								
								if (filelist[0].length() >= MAX_FILE_SIZE) {
									mWriter = new BufferedWriter(new FileWriter(GetNewTraceFileName(false)));
								} else {
									mWriter = new BufferedWriter(new FileWriter(filelist[0], true));
								}
							} else {
								mWriter = new BufferedWriter(new FileWriter(GetNewTraceFileName(false)));
							}
						}
					}
				}
			}
		} catch (IOException e) {
			mNotPossibleToWriteToSDSoWriteToLogcatInstead = true;
		}
	}
	
	private String GetNewTraceFileName(boolean logcat) {
		Calendar cal = new GregorianCalendar();
		
		// The name is the directory, "mobilevoip", an optional "_logcat_" marker, then year,
		// month, day, hour, minute and second as zero-padded digits. Calendar months start at
		// zero, hence the +1, and two names made in the same second are equal.
		return String.format("%smobilevoip%s%04d%02d%02d%02d%02d%02d.trc", 
				mDirectory,
				logcat ? "_logcat_" : "",
				cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH) + 1,
				cal.get(Calendar.DAY_OF_MONTH),
				cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE),
				cal.get(Calendar.SECOND));
	}
	
	/**
	 * Dumps logcat first so its file is included, then flushes and closes the current trace. It
	 * zips every .trc file in the folder into tracings.zip and opens a send chooser with the
	 * archive attached; toasts report when there is nothing to send or zipping failed.
	 */
	private void Mail(Context context) {
		// write logcat debugs to file
		dumpLogcat();
		
		synchronized(this) {
		    
		    // flush old writer
			PrepareFile(true);
			
			File directory = new File(mDirectory);
			
			if (!directory.mkdirs() && !directory.isDirectory()) {
				Toast.makeText(context, "No tracings found. Nothing to mail.", Toast.LENGTH_LONG).show();
			} else {
				String zipFile = mDirectory + "tracings.zip";
				// The old archive is deleted so the existence check below reflects only this run.
				new File(zipFile).delete();
				
				String[] filelistWithoutPath = directory.list(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return name.endsWith(".trc");
					}
				});
				
				if (filelistWithoutPath != null && filelistWithoutPath.length > 0) {
					String[] filelistWithPath = new String[filelistWithoutPath.length];
					
					for (int i = 0; i < filelistWithoutPath.length; i++) {
						filelistWithPath[i] = mDirectory + filelistWithoutPath[i];
					}
					
					doZip(filelistWithPath, zipFile);
					
					if (new File(zipFile).exists()) {
						Intent intent = new Intent(android.content.Intent.ACTION_SEND); 
						intent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Tracings MobileVoip");    
						intent.putExtra(android.content.Intent.EXTRA_TEXT,"See attachement");    
						intent.setType("application/zip");    
						intent.putExtra(android.content.Intent.EXTRA_STREAM,Uri.parse("file://"+zipFile));
						
						context.startActivity(Intent.createChooser(intent, "Send Email"));				
					} else {
						Toast.makeText(context, "Zip files failed. Nothing to mail.", Toast.LENGTH_LONG).show(); 
					}
				} else {
					Toast.makeText(context, "No tracings found. Nothing to mail.", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Deletes earlier logcat dumps (any name containing "logcat"), then runs logcat with -d so it
	 * writes the current buffer to a new _logcat_ .trc file and exits. exec does not wait for the
	 * process, so the three-second sleep gives it time to write before Mail zips the folder.
	 */
	private void dumpLogcat() {
		File directory = new File(mDirectory);
		if (directory.mkdirs() || directory.isDirectory()) {
			// delete old logcat logs
			String listOldLogcats[] = directory.list(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.contains("logcat");
                }
            });
			
			if (listOldLogcats != null && listOldLogcats.length > 0) {
				for (int i = 0; i < listOldLogcats.length; i++)
				{
					File todelete = new File(mDirectory, listOldLogcats[i]);
					todelete.delete();
				}
			}
			
			try {
			    // dump logcat 
				Runtime.getRuntime().exec("logcat -v time -d -f " + GetNewTraceFileName(true));
				Thread.sleep(3000);
			} catch (final IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Stores each file under its base name, the text after the last "/", copying in 2048-byte
	 * chunks. Any exception is printed and leaves a partial or missing archive, which Mail detects
	 * only by checking whether the file exists.
	 */
	private void doZip(String[] _files, String zipFileName){
		try {
			BufferedInputStream origin = null;
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFileName)));
			byte data[] = new byte[BUFFER];

			for (int i = 0; i < _files.length; i++) {
				FileInputStream fi = new FileInputStream(_files[i]);
				origin = new BufferedInputStream(fi, BUFFER);

				ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
				out.putNextEntry(entry);

				int count;
				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			}
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
