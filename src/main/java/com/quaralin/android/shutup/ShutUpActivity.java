package com.quaralin.android.shutup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

/** Main and only Activity. */
public class ShutUpActivity extends Activity
                            implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
                                       MediaPlayer.OnCompletionListener, Handler.Callback
{
	/** Loudness window min/max for sensitivity slider */
	private static final double MIN_THRESHOLD = -42f;
	private static final double MAX_THRESHOLD = -6f;
	
	/** Sensitivity slider resolution */
	private static final int SLIDER_RANGE = 100;
	
	/** Sensitivity SeekBar */
	private SeekBar sensitivitySlider = null;
	
	/** Sensor object */
	private SoundMeter meter = null;
	
	/** Current player instance */
	private volatile MediaPlayer player = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Super
		super.onCreate(savedInstanceState);
		
		// Configure layout
		this.setContentView(R.layout.main);
        
		// Add Quaralin logo listener
		Button quaralinButton = (Button) this.findViewById(R.id.QuaralinButton);
		quaralinButton.setOnClickListener(this);
		
		// Initialize slider
		this.sensitivitySlider = (SeekBar) this.findViewById(R.id.SensitivitySlider);
		this.sensitivitySlider.setOnSeekBarChangeListener(this);
		this.sensitivitySlider.setMax(ShutUpActivity.SLIDER_RANGE);
		// Maximum is set before the saved position so the position is kept within 0..SLIDER_RANGE.
		// The default 50 maps to -24 dBFS, the same as the meter's initial threshold. The listener
		// fires here while the meter is still null, so the threshold is applied in onResume.
		this.sensitivitySlider.setProgress(this.getPreferences(Context.MODE_PRIVATE).getInt("sensitivity", ShutUpActivity.SLIDER_RANGE / 2));
	}
	
	@Override
	protected void onResume()
	{
		// Construct a sound meter and start it
		this.meter = new SoundMeter(new Handler(this), this);
		this.meter.start_engine();
		
		// Issue a sensitivity bump
		this.propagateSensitivitySetting();
		
		// Super
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		// Stop sound meter and release, if not null
		if (this.meter != null)
		{
			this.meter.stop_engine();
			// Dropping the reference makes later slider moves skip propagation until the next
			// resume.
			this.meter = null;
		}
		
		// Super
		super.onPause();
	}
	
	/** Explicitly update the sound meter's trigger threshold. */
	private void propagateSensitivitySetting()
	{
		// Check if meter is running and update
		if (this.meter != null)
			this.meter.setTriggerThreshold(ShutUpActivity.MAX_THRESHOLD - (this.sensitivitySlider.getProgress() * (ShutUpActivity.MAX_THRESHOLD - ShutUpActivity.MIN_THRESHOLD)) / ShutUpActivity.SLIDER_RANGE);
	}
	
	/** Method that starts playing the quaralin shutup clip. */
	public boolean playSound()
	{
		boolean result = false;
		
		// Check if the sound is being played
		if (this.player == null)
		{
			// Create the Media Player
			this.player = MediaPlayer.create(this, R.raw.shutup);
			this.player.setOnCompletionListener(this);
			this.player.start();
			
			// We started the player!
			result = true;
		}
		
		return result;
	}
	
	/** Activity liaison. Handle messages sent by the sound meter. */
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case SoundMeter.MSG_ERROR_INITIALIZATION:
			new AlertDialog.Builder(this).setTitle("Error").setMessage("Audio recorder failed to initialize.").setCancelable(false).setPositiveButton("OK", null).show();
			break;
		
		case SoundMeter.MSG_ERROR_READ:
			new AlertDialog.Builder(this).setTitle("Error").setMessage("Error while reading audio stream.").setCancelable(false).setPositiveButton("OK", null).show();
			break;
		
		default:
			// Codes not handled here are left to other callbacks.
			return false;
		}
		
		return true;
	}
	
	/** OnClickListener for Quaralin button logo click. */
	public void onClick(View v)
	{
		this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.comedy-site.example/")));
	}
	
	/** OnSeekBarChangeListener for sensitivity bar progress. */
	public void onProgressChanged(SeekBar sender, int progress, boolean fromTouch)
	{
		if (sender == this.sensitivitySlider)
		{
			// Update sound meter
			this.propagateSensitivitySetting();
			
			// Also save slider position
			this.getPreferences(Context.MODE_PRIVATE)
				.edit()
				.putInt("sensitivity", this.sensitivitySlider.getProgress())
				.commit();
		}
	}
	
	public void onStartTrackingTouch(SeekBar seekBar) {}
	public void onStopTrackingTouch(SeekBar seekBar) {}
	
	/** OnCompletionListener for media player. Release and nullify. */
	public void onCompletion(MediaPlayer sender)
	{
		// Clearing the field lets the next trigger create a new player.
		this.player.release();
		this.player = null;
	}
}
