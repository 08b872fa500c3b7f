/*
 * Robolectric tests drive the Main activity through its controller and check its three sound
 * triggers (microphone level, device motion, touch), its spinner, sensitivity bar, web views and
 * options menu. A shadowed MediaRecorder reports a level that the test sets, and every MediaPlayer
 * that is created is collected into players, so the last played sound can be read back. Static
 * recorder state and the shadow media settings are reset in setUp before the activity is built,
 * because they outlive single tests. Timer checks run on another thread, so awaitTimer waits in
 * real time while the main looper stays paused.
 */
package com.selvoro.soundmaker.account1.MyGirlfriendSoundMachineExtreme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainTest.LevelRecorder.class)
public class MainTest {

	/** The microphone: Robolectric's recorder with the level that getMaxAmplitude reports. */
	@Implements(MediaRecorder.class)
	public static class LevelRecorder extends ShadowMediaRecorder {
		/**
		 * Static so a test can set the level before Main creates its recorder; every instance
		 * reports the same value.
		 */
		static int level;
		static boolean busy;
		static LevelRecorder started;

		@Implementation
		protected int getMaxAmplitude() {
			return level;
		}

		@Override
		@Implementation
		protected void start() {
			// Set before the busy check, so a recorder whose start failed can still be checked for
			// release.
			started = this;
			if (busy)
				throw new RuntimeException("start failed");
			super.start();
		}
	}

	/**
	 * Filled by the create listener in creation order; its size counts how many sounds were
	 * started.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
	private ActivityController<Main> controller;
	private ShadowSensorManager sensors;

	@Before
	public void setUp() {
		LevelRecorder.level = 0;
		LevelRecorder.busy = false;
		LevelRecorder.started = null;
		// Every source gets a 300 ms duration with no preparation delay, so one second of idling
		// in finishSound always lets a sound complete.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE));
		// Added before setup so that Main finds an accelerometer when it is created.
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		controller = Robolectric.buildActivity(Main.class).setup();
	}

	@After
	public void closeMain() {
		// Skipped when a test has already destroyed the activity, so the lifecycle is never driven
		// twice.
		if (!main().isDestroyed())
			controller.pause().stop().destroy();
	}

	private Main main() {
		return controller.get();
	}

	private <T extends View> T view(int id) {
		return main().findViewById(id);
	}

	private int lastSound() {
		// Gives 0 when nothing has played, which never equals a sound resource id.
		return players.isEmpty() ? 0 : players.get(players.size() - 1).getSourceResId();
	}

	private void finishSound() {
		looper.idleFor(Duration.ofSeconds(1));
	}

	private void tapMain() {
		View area = view(R.id.LinearLayoutMain);
		// A down at time 0 and an up at time 10 on the same point make one short tap on the main
		// layout.
		area.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		area.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
		looper.idle();
	}

	/** Waits for the 3 s timer of the sound trigger to hand its check to the main thread. */
	private boolean awaitTimer() throws InterruptedException {
		// Draining first means any later non-idle state can only come from a newly posted task.
		looper.idle();
		long end = System.currentTimeMillis() + 4500;
		// Polls every 20 ms for up to 4.5 s, which is longer than the 3 s period, so a live timer
		// always posts within the window.
		while (looper.isIdle() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		boolean fired = !looper.isIdle();
		// Runs the posted check so its effect on players can be asserted; the result is false when
		// the timer is stopped.
		looper.idle();
		return fired;
	}

	private void moveDevice() {
		// One reading with values 5, -5, 0 is enough for the move trigger to play once.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0))
				.setValues(new float[] {5f, -5f, 0f}).build());
	}

	private void choose(int position) {
		Spinner spinner = view(R.id.SpinnerSound);
		spinner.setSelection(position);
		looper.idle();
	}

	@Test
	public void startShowsViewsAndLoadsLinks() {
		assertTrue(view(R.id.ToggleButtonSound) instanceof ToggleButton);
		assertTrue(view(R.id.ToggleButtonMove) instanceof ToggleButton);
		assertTrue(view(R.id.ToggleButtonTouch) instanceof ToggleButton);
		assertTrue(view(R.id.SpinnerSound) instanceof Spinner);
		assertTrue(view(R.id.SeekBarSensivity) instanceof SeekBar);
		assertEquals(0, ((ScrollView) view(R.id.ScrollViewMain)).getScrollY());

		String ad = shadowOf((WebView) view(R.id.WebViewMainAd)).getLastLoadedUrl();
		String footer = shadowOf((WebView) view(R.id.WebViewMainFooter)).getLastLoadedUrl();
		String site = "http://mygirlfriendsoundmachineextreme.android.apps.example/android/";
		String params = "app_name=MyGirlfriendSoundMachineExtreme&app_la=en&app_ver=1.0";
		assertTrue(ad, ad.startsWith(site + "ad_inside.pl?" + params));
		assertTrue(footer, footer.startsWith(site + "marketing/mygirlfriendsoundmachineextreme/default.pl?" + params));
		// The footer link must carry the SDK level and end with the display parameter.
		assertTrue(footer, footer.contains("&vers_sdk=35&") && footer.endsWith("&disp_ver=2"));
		// The ad query string must equal the footer query with "&ad_show=all" appended.
		assertEquals(footer.substring(footer.indexOf('?')) + "&ad_show=all", ad.substring(ad.indexOf('?')));
	}

	@Test
	public void webLinksOfTheSiteLoadInPlaceAndOthersOpenOutside() {
		WebView ad = view(R.id.WebViewMainAd);
		WebViewClient client = shadowOf(ad).getWebViewClient();
		String own = "http://mygirlfriendsoundmachineextreme.android.apps.example/next";
		// A link on the app's own site loads in the same view and starts no activity.
		assertTrue(client.shouldOverrideUrlLoading(ad, own));
		assertEquals(own, shadowOf(ad).getLastLoadedUrl());
		assertNull(shadowOf(main()).getNextStartedActivity());

		// Any other host is also consumed, but it opens through an ACTION_VIEW intent and leaves
		// the view's last URL unchanged.
		assertTrue(client.shouldOverrideUrlLoading(ad, "http://other.example/page"));
		Intent intent = shadowOf(main()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://other.example/page", intent.getDataString());
		assertEquals(own, shadowOf(ad).getLastLoadedUrl());
	}

	@Test
	public void loadErrorHidesAdAndFooterTellsNoConnection() {
		WebView ad = view(R.id.WebViewMainAd);
		WebView footer = view(R.id.WebViewMainFooter);
		shadowOf(ad).getWebViewClient().onReceivedError(ad, WebViewClient.ERROR_HOST_LOOKUP, "offline", "http://x");
		assertEquals(View.GONE, ad.getVisibility());
		// The ad error alone must not touch the footer; only the footer's own error loads the
		// no-connection text.
		assertNull(shadowOf(footer).getLastLoadData());

		shadowOf(footer).getWebViewClient().onReceivedError(footer, WebViewClient.ERROR_HOST_LOOKUP, "offline", "http://x");
		assertTrue(shadowOf(footer).getLastLoadData().data.contains(main().getString(R.string.no_conn)));
	}

	@Test
	public void soundTriggerPlaysLouderSoundsForLouderLevelsUntilToggledOff() throws Exception {
		view(R.id.ToggleButtonSound).performClick();
		LevelRecorder recorder = LevelRecorder.started;
		assertEquals("/dev/null", recorder.getOutputPath());
		assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());

		// The loudest level picks sound4 and a moderate level of 7000 picks sound1, each checked
		// on its own timer tick.
		LevelRecorder.level = 30000;
		assertTrue(awaitTimer());
		assertEquals(R.raw.sound4, lastSound());

		// The previous sound is finished first so that a new one can start.
		finishSound();
		LevelRecorder.level = 7000;
		assertTrue(awaitTimer());
		assertEquals(R.raw.sound1, lastSound());

		finishSound();
		LevelRecorder.level = 0;
		assertTrue(awaitTimer());
		// With level 0 the tick still fires but starts no player, so the count stays at two.
		assertEquals(2, players.size());

		view(R.id.ToggleButtonSound).performClick();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
	}

	@Test
	public void busyMicrophoneTurnsTheSoundToggleBackOff() throws Exception {
		LevelRecorder.busy = true;
		ToggleButton sound = view(R.id.ToggleButtonSound);
		sound.performClick();
		// A start that throws must still release the recorder, uncheck the toggle and leave no
		// timer running.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, LevelRecorder.started.getState());
		assertFalse(sound.isChecked());
		assertFalse(awaitTimer());
	}

	@Test
	public void sensitivityBecomesTheThresholdWhenReleased() throws Exception {
		choose(3);
		SeekBar bar = view(R.id.SeekBarSensivity);
		// The new value takes effect only in onStopTrackingTouch; setProgress alone is not enough.
		bar.setProgress(50);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		view(R.id.ToggleButtonSound).performClick();

		// With choice 3 and progress 50, a level of 14000 stays silent while 16000 plays sound2,
		// so the threshold lies between them.
		LevelRecorder.level = 14000;
		assertTrue(awaitTimer());
		assertTrue(players.isEmpty());

		LevelRecorder.level = 16000;
		assertTrue(awaitTimer());
		assertEquals(R.raw.sound2, lastSound());
	}

	@Test
	public void moveTriggerPlaysOnOrientationChangeWhileOn() {
		view(R.id.ToggleButtonMove).performClick();
		moveDevice();
		assertEquals(1, players.size());

		view(R.id.ToggleButtonMove).performClick();
		// Turning the toggle off must unregister every sensor listener.
		assertTrue(sensors.getListeners().isEmpty());
	}

	@Test
	public void backgroundStopsMicrophoneAndMoveUntilMainReturns() throws Exception {
		view(R.id.ToggleButtonSound).performClick();
		view(R.id.ToggleButtonMove).performClick();
		LevelRecorder first = LevelRecorder.started;

		// Going to the background releases the microphone, unregisters motion and stops the timer,
		// while both toggles stay on.
		controller.pause().stop();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, first.getState());
		assertTrue(sensors.getListeners().isEmpty());
		assertFalse(awaitTimer());

		controller.restart().resume();
		// On return a new recorder is started, because the released one cannot be reused.
		assertNotSame(first, LevelRecorder.started);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, LevelRecorder.started.getState());
		// The motion listener is registered again, since one motion plays one sound.
		moveDevice();
		assertEquals(1, players.size());
		view(R.id.ToggleButtonMove).performClick();
		assertTrue(sensors.getListeners().isEmpty());
	}

	@Test
	public void touchTriggerPlaysOnTapOnlyWhileOn() {
		// A tap while the touch toggle is off must play nothing.
		tapMain();
		assertTrue(players.isEmpty());

		view(R.id.ToggleButtonTouch).performClick();
		tapMain();
		assertEquals(1, players.size());

		// The sound is finished first so that a failed later tap is caused by the toggle, not by a
		// sound still playing.
		finishSound();
		view(R.id.ToggleButtonTouch).performClick();
		tapMain();
		assertEquals(1, players.size());
	}

	@Test
	public void spinnerChoiceDecidesTheSound() {
		Spinner spinner = view(R.id.SpinnerSound);
		assertEquals(6, spinner.getAdapter().getCount());
		// Six entries, with "Random" first; position 5 picks sound4 for any trigger.
		assertEquals("Random", spinner.getAdapter().getItem(0).toString());

		choose(5);
		view(R.id.ToggleButtonTouch).performClick();
		tapMain();
		assertEquals(R.raw.sound4, lastSound());
	}

	@Test
	public void optionsMenuOpensMoreAppsAndExits() {
		RoboMenu menu = new RoboMenu(main());
		assertTrue(main().onCreateOptionsMenu(menu));
		MenuItem more = menu.findItem(R.id.op_more);
		// The more-apps item sits in group01; selecting it opens a market search and leaves Main
		// running.
		assertEquals(R.id.group01, more.getGroupId());

		assertTrue(main().onOptionsItemSelected(more));
		Intent intent = shadowOf(main()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.getDataString().startsWith("market://search?q="));
		assertFalse(main().isFinishing());

		assertTrue(main().onOptionsItemSelected(menu.findItem(R.id.op_exit)));
		// Exit is the only menu item that finishes the activity.
		assertTrue(main().isFinishing());
	}

	@Test
	public void destroyReleasesRecorderPlayerListenerAndTimer() throws Exception {
		view(R.id.ToggleButtonSound).performClick();
		view(R.id.ToggleButtonMove).performClick();
		view(R.id.ToggleButtonTouch).performClick();
		// Every trigger is on and one sound is playing, so destroy has to release each kind of
		// resource.
		tapMain();

		controller.pause().stop().destroy();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, LevelRecorder.started.getState());
		// The player must be in the END state, which means it was released rather than only
		// stopped.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertTrue(sensors.getListeners().isEmpty());
		assertFalse(awaitTimer());
	}
}
