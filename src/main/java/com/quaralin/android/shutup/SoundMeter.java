package com.quaralin.android.shutup;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

/**
 * Listens to the microphone and plays the clip when the input gets loud enough.
 */
public class SoundMeter extends Thread
{
	/** Message codes */
	public static final int MSG_TRIGGERED            = 1;
	public static final int MSG_ERROR_INITIALIZATION = 2;
	public static final int MSG_ERROR_READ           = 3;
	
	/** Sample properties */
	private static final int SAMPLE_MAX  = 32767;
	private static final int SAMPLE_RATE = 8000;
	
	/** Sample window and buffer size. */
	private static final int BUFFER_SAMPLES     = 800;
	/**
	 * 16000 bytes of 16-bit mono is 8000 samples, one second at 8000 Hz. Each 800-sample window is
	 * 100 ms.
	 */
	private static final int TOTAL_BUFFER_BYTES = 2 * SoundMeter.BUFFER_SAMPLES * 10;
	
	/**
	 * Counted in samples: 16000 samples, at 800 per window, skips 20 windows, two seconds.
	 */
	private static final int TRIGGER_COOLDOWN   = 2 * SoundMeter.BUFFER_SAMPLES * 10;
	
	/** Loudness (dBFS) above which clip gets triggered */
	private volatile double triggerThreshold = -24f;
	
	/** Trigger cooldown counter */
	private int triggerDelay = 0;
	
	/** Flag for determining if the engine is running */
	private volatile boolean isRunning = false;
	
	/** Activity handler and reference */
	private Handler      handler = null;
	private ShutUpActivity host    = null;
	
	/** Internal instance of the recorder object */
	private volatile AudioRecord recorder = null;
	
	public SoundMeter(Handler handler, ShutUpActivity host)
	{
		this.handler = handler;
		this.host    = host;
	}
	
	/** Start sound meter engine. */
	public void start_engine()
	{
		// Clearing the cooldown lets the first full window be checked.
		this.triggerDelay = 0;
		this.isRunning    = true;
		this.start();
	}
	
	/** Stop sound meter engine. */
	public synchronized void stop_engine()
	{
		// The run loop exits after its current read returns.
		this.isRunning = false;
		
		// After this, the recorder becomes invalid (stop -> release).
		if (this.recorder != null)
			this.recorder.stop();
	}
	
	/** Update the sensitivity level. */
	public void setTriggerThreshold(double threshold)
	{
		this.triggerThreshold = threshold;
	}
	
	/** Process a buffer of data. */
	private void processBuffer(short[] buffer)
	{
		// Check if the engine is in cooldown
		if (this.triggerDelay > 0)
		{
			this.triggerDelay -= SoundMeter.BUFFER_SAMPLES;
		}
		else
		{
			// Calculate RMS
			long sumsq = 0;
			
			for (int i = 0; i < SoundMeter.BUFFER_SAMPLES; i++)
				sumsq += buffer[i] * buffer[i];
			
			// Mean square over full-scale square gives a power ratio. A steady amplitude of 3277
			// gives about 0.01, or -20 dBFS. Silence gives log10(0) = -Infinity, which never
			// passes the threshold.
			double powerRatio = (sumsq / SoundMeter.BUFFER_SAMPLES) / (double)(SoundMeter.SAMPLE_MAX * SoundMeter.SAMPLE_MAX);
			double dbfs = 10f * Math.log10(powerRatio);
			
			// Check dbfs and current player state
			if (dbfs > this.triggerThreshold)
			{
				if (this.host.playSound())
					this.triggerDelay = SoundMeter.TRIGGER_COOLDOWN;
			}
		}
	}

	@Override
	public void run()
	{
		try
		{
			 // Increase the engine's thread priority for better sensitivity
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		
			// Start buffer
			short[] buffer = new short[SoundMeter.BUFFER_SAMPLES];
            
 			this.recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SoundMeter.SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO,
			                               AudioFormat.ENCODING_PCM_16BIT, SoundMeter.TOTAL_BUFFER_BYTES);
 			
			if (this.recorder.getState() != AudioRecord.STATE_INITIALIZED)
			{
				this.handler.sendMessage(this.handler.obtainMessage(SoundMeter.MSG_ERROR_INITIALIZATION));
				return;
			}
			
			int readInput, readTotal = 0;
			
			this.recorder.startRecording();
			
			while (this.isRunning)
			{
				// Short reads are stacked at readTotal until a full window is filled.
				readInput = this.recorder.read(buffer, readTotal, SoundMeter.BUFFER_SAMPLES - readTotal);
				
				if (readInput < 0)
				{
					// The negative read result goes to the activity as arg1.
					this.handler.sendMessage(this.handler.obtainMessage(SoundMeter.MSG_ERROR_READ, readInput, 0));
					this.recorder.stop();
					return;
				}

				readTotal += readInput;
				
				if (readTotal >= SoundMeter.BUFFER_SAMPLES)
				{
					this.processBuffer(buffer);
					readTotal = 0;
				}
			}
			
			this.recorder.stop();
		}
		
		catch (Exception e)
		{
			// No recorder yet means it could not be built; else the failure came while reading.
			this.handler.sendMessage(this.handler.obtainMessage(this.recorder == null ? SoundMeter.MSG_ERROR_INITIALIZATION : SoundMeter.MSG_ERROR_READ));
			return;
		}
		
		finally
		{
			// Runs on every exit path, including an early return or an exception.
			synchronized (this)
			{
				if (this.recorder != null)
				{
					this.recorder.release();
					this.recorder = null;
				}
			}
		}
	}
}
