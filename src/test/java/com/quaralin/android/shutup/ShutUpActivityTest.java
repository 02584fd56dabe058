/*
 * Drives the activity through its launcher intent under Robolectric, with a scripted microphone
 * and a shadowed media player. The setup hook installs a recorder source that serves a steady
 * level (or an error) and counts each full window per recorder. It also installs a player hook
 * that records every clip and shuts the microphone when one is created. Tests change the shared
 * level, error and open flags, then poll the main looper with await until counters or clips reach
 * an expected state. Every launched controller is paused afterwards so no meter thread outlives
 * its test.
 */
package com.quaralin.android.shutup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Looper;
import android.widget.SeekBar;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Runs the app as the launcher starts it, with Robolectric's shadows as microphone and speaker. */
@RunWith(RobolectricTestRunner.class)
public class ShutUpActivityTest
{
	/**
	 * Used both as the duration every clip reports and as the time the looper is advanced to
	 * finish one.
	 */
	private static final int CLIP_MS = 1000;
	
	/** Steady amplitude of about -30 dBFS: below -24 (slider at 50), above -42 (slider at 100). */
	private static final short QUIET = 1036;
	private static final short LOUD  = 16000;
	
	/** What every recorder reads: a steady level, or a failed read when readError is negative. */
	private volatile short level = 0;
	private volatile int readError = 0;
	
	/** The microphone stays shut from each clip's creation until a test opens it again. */
	private volatile boolean open = true;
	
	/** Full windows served, one counter a recorder, the newest recorder's, and its count when each clip was created. */
	private final Map<AudioRecord, AtomicInteger> windows = new ConcurrentHashMap<>();
	/**
	 * Volatile because recorder threads replace it while the test thread reads it; a test can
	 * compare it by identity to detect a new recorder.
	 */
	private volatile AtomicInteger newest = new AtomicInteger();
	private final List<Integer> windowsAtClip = new CopyOnWriteArrayList<>();
	private final List<ShadowMediaPlayer> clips = new CopyOnWriteArrayList<>();
	private final List<ActivityController<ShutUpActivity>> started = new CopyOnWriteArrayList<>();
	
	@Before
	public void connectMicrophoneAndSpeaker()
	{
		// Robolectric asks the provider again at every read.
		ShadowAudioRecord.setSourceProvider(record ->
		{
			// The provider runs at every read, so the map keeps one counter per recorder; only the
			// first read from a new recorder creates a counter, and that also makes it the newest.
			AtomicInteger served = this.windows.computeIfAbsent(record, r -> this.newest = new AtomicInteger());
			return new ShadowAudioRecord.AudioRecordSource()
			{
				@Override
				public int readInShortArray(short[] data, int offset, int size, boolean blocking)
				{
					// Each read takes about a millisecond, so window counts grow at a pace the
					// polling in await can observe.
					LockSupport.parkNanos(1_000_000);
					if (ShutUpActivityTest.this.readError < 0)
						return ShutUpActivityTest.this.readError;
					// A shut microphone yields zero samples and leaves the counter alone, so
					// counts freeze while a clip is pending.
					if (!ShutUpActivityTest.this.open)
						return 0;
					Arrays.fill(data, offset, offset + size, ShutUpActivityTest.this.level);
					served.incrementAndGet();
					return size;
				}
			};
		});
		// Every clip reports CLIP_MS of media, so advancing the looper by that much plays it to
		// completion.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) ->
		{
			// Because reads stop counting here, windowsAtClip holds the newest recorder's exact
			// count when each clip appeared.
			this.open = false;
			this.windowsAtClip.add(this.served());
			this.clips.add(shadow);
		});
	}
	
	@After
	public void stopMeters()
	{
		// Pausing stops each meter; without it, recorder threads could keep reading into the next
		// test's shared state.
		for (ActivityController<ShutUpActivity> controller : this.started)
			controller.pause();
	}
	
	@Test
	public void launcherIntentOpensTheScreen()
	{
		ShutUpActivity activity = this.launch().get();
		SeekBar slider = (SeekBar) activity.findViewById(R.id.SensitivitySlider);
		assertEquals(100, slider.getMax());
		assertEquals(50, slider.getProgress());
		assertNotNull(activity.findViewById(R.id.QuaralinButton));
	}
	
	@Test
	public void sensitivityMovesThresholdAndIsRestored()
	{
		this.level = QUIET;
		ShutUpActivity activity = this.launch().get();
		// Thirty quiet windows with no clip show that the default sensitivity of 50 stays silent
		// at this level.
		this.await(() -> this.served() >= 30);
		assertEquals(0, this.clips.size());
		
		((SeekBar) activity.findViewById(R.id.SensitivitySlider)).setProgress(100);
		this.await(() -> this.clips.size() == 1);
		assertEquals(100, activity.getPreferences(Context.MODE_PRIVATE).getInt("sensitivity", -1));
		
		// Clearing the list keeps stopMeters from pausing this controller a second time, and
		// reopening lets the new recorder read.
		this.started.get(0).pause();
		this.started.clear();
		this.open = true;
		SeekBar restored = (SeekBar) this.launch().get().findViewById(R.id.SensitivitySlider);
		assertEquals(100, restored.getProgress());
		this.await(() -> this.clips.size() == 2);
	}
	
	@Test
	public void loudInputPlaysClipAgainOnlyAfterCooldown()
	{
		this.launch();
		this.await(() -> this.served() >= 30);
		assertEquals(0, this.clips.size());
		
		this.level = LOUD;
		// Waits for the player to actually start, not just be created.
		this.await(() -> this.clips.size() == 1 && this.clips.get(0).getState() == ShadowMediaPlayer.State.STARTED);
		ShadowMediaPlayer first = this.clips.get(0);
		assertEquals(R.raw.shutup, first.getSourceResId());
		
		// Runs the completion; the END state expected next is what MediaPlayer enters after
		// release.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CLIP_MS));
		assertEquals(ShadowMediaPlayer.State.END, first.getState());
		this.open = true;
		this.await(() -> this.clips.size() == 2 && this.clips.get(1).getState() == ShadowMediaPlayer.State.STARTED);
		// Counts only windows read after reopening, since the shut microphone added none, so this
		// pins the cooldown length in windows.
		assertEquals(21, this.windowsAtClip.get(1) - this.windowsAtClip.get(0));
	}
	
	/** Stands in for a recorder that the system could not set up. */
	@Implements(AudioRecord.class)
	public static class UninitializedAudioRecord
	{
		/**
		 * Every AudioRecord reports it could not initialize, which the activity must surface as a
		 * dialog.
		 */
		@Implementation
		protected int getState()
		{
			return AudioRecord.STATE_UNINITIALIZED;
		}
	}
	
	@Test
	@Config(shadows = UninitializedAudioRecord.class)
	public void uninitializedRecorderShowsDialog()
	{
		this.launch();
		this.awaitDialog("Audio recorder failed to initialize.");
	}
	
	@Test
	public void failedReadShowsDialog()
	{
		// Every read then returns this negative code instead of samples.
		this.readError = AudioRecord.ERROR_INVALID_OPERATION;
		this.launch();
		this.awaitDialog("Error while reading audio stream.");
	}
	
	@Test
	public void logoButtonOpensWebPage()
	{
		ShutUpActivity activity = this.launch().get();
		activity.findViewById(R.id.QuaralinButton).performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://www.comedy-site.example/"), view.getData());
	}
	
	@Test
	public void pauseStopsMeterAndResumeRestartsIt()
	{
		// The framework's own lifecycle callbacks, without the pre and post ones.
		List<String> lifecycle = new CopyOnWriteArrayList<>();
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((ActivityLifecycleCallbacks) Proxy.newProxyInstance(
			ActivityLifecycleCallbacks.class.getClassLoader(), new Class<?>[] { ActivityLifecycleCallbacks.class }, (proxy, method, args) ->
			{
				// Pre and post callbacks appear only on newer API levels, so dropping them keeps
				// the expected list the same everywhere.
				if (!method.getName().matches("onActivity(Pre|Post).*"))
					lifecycle.add(method.getName());
				return null;
			}));
		ActivityController<ShutUpActivity> controller = this.launch();
		this.await(() -> this.served() >= 5);
		controller.pause();
		// Keeps the paused recorder's counter, because resume creates a recorder that replaces
		// newest.
		AtomicInteger paused = this.newest;
		int atPause = paused.get();
		
		controller.resume();
		this.await(() -> this.newest != paused && this.served() >= 50);
		// One read already in progress at pause may still finish, hence the allowance of one
		// window.
		assertTrue(paused.get() <= atPause + 1);
		// Pause is followed directly by resume, with no stop or second create between them.
		assertEquals(Arrays.asList("onActivityCreated", "onActivityStarted", "onActivityResumed", "onActivityPaused", "onActivityResumed"), lifecycle);
	}
	
	private ActivityController<ShutUpActivity> launch()
	{
		// Uses the manifest's launcher entry, so a missing launcher intent filter would fail every
		// test here.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.quaralin.android.shutup");
		ActivityController<ShutUpActivity> controller = Robolectric.buildActivity(ShutUpActivity.class, intent).setup();
		this.started.add(controller);
		return controller;
	}
	
	/** Windows served by the newest recorder. */
	private int served()
	{
		return this.newest.get();
	}
	
	/** Idles the main looper, where the meter's messages arrive, until the condition holds; fails after ten seconds. */
	private void await(BooleanSupplier condition)
	{
		// Ten seconds in nanoseconds.
		long deadline = System.nanoTime() + 10_000_000_000L;
		while (true)
		{
			// Messages from the meter are posted to the main looper, so they must run before the
			// condition can change.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// Fails the test once the deadline passes; until then it sleeps briefly and polls
			// again.
			assertTrue("timed out", System.nanoTime() < deadline);
			LockSupport.parkNanos(1_000_000);
		}
	}
	
	private void awaitDialog(String message)
	{
		this.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Checks the newest dialog's text, so an earlier dialog with another message cannot
		// satisfy this.
		assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
