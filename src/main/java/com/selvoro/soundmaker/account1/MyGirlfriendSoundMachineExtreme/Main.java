/*
 * Plays one of five bundled sounds in response to microphone loudness, device orientation changes,
 * or taps on the main layout, while two web views load remote pages whose URLs carry device
 * parameters. onCreate builds those URLs and loads both views. onStart wires the toggles, spinner
 * and seek bar and creates the orientation listener, which onResume then enables, so onStart must
 * run first. On the microphone path, startMediaRecorder hands off to runTimer, which every three
 * seconds reads the peak amplitude and maps it to a sound through playSound. The fields mRecorder,
 * timer and mPlayer are shared by these paths and released in onPause and onDestroy.
 */
package com.selvoro.soundmaker.account1.MyGirlfriendSoundMachineExtreme;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class Main extends Activity{

	private Context context = this;

	//ondestroy losing objects
	private MediaRecorder mRecorder;
	/**
	 * Holds the last player made by playSound; it is kept after playback ends and is only released
	 * when the next sound replaces it or the activity is destroyed.
	 */
	private MediaPlayer mPlayer;
	/**
	 * Replaced on every runTimer call, so cancelling it stops the single pending check, which is
	 * always the most recently scheduled one.
	 */
	private Timer timer;
	private OrientationEventListener oEventListener;

	//Default Input
	private int sensitivityCurrent =  0;

	//default sound
	private int[] soundPool = {R.raw.sound0,
			R.raw.sound1,
			R.raw.sound2,
			R.raw.sound3,
			R.raw.sound4};

	// 99 means a random sound
	private int soundPoolChoosen = 99;

	private LinearLayout lLayoutMain;
	private WebView  webViewAd;
	private ToggleButton tButtonSound, tButtonMove,tButtonTouch;
	private SeekBar sBar;
	private Spinner sSound;
	private ScrollView sView;

	// propaganda
	private String appNameUrl,linkMoreApps,linkAd;
	/**
	 * Query string from createUserParams that both links below append.
	 */
	private StringBuilder paramUrl;


	// spinner 
	private int spinnerValue[] = {99,
			0,
			1,
			2,
			3,
			4};

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before the links are built, since both of them embed the parameters.
		paramUrl = createUserParams();

		// links propagandas

		appNameUrl = getString(R.string.app_name).toLowerCase().replaceAll("[^a-z0-9]", "");
		// appNameUrl keeps only lowercase letters and digits, e.g. "My App 2" becomes "myapp2", so
		// it can sit inside a host name.
		linkMoreApps = "http://" + appNameUrl + ".android.apps.example/android/marketing/" + appNameUrl + "/default.pl?" + paramUrl;
		linkAd = "http://" + appNameUrl + ".android.apps.example/android/ad_inside.pl?" + paramUrl + "&ad_show=all";

		// end links propagadas

		setContentView(R.layout.main);

		tButtonSound = findViewById(R.id.ToggleButtonSound);
		tButtonMove = findViewById(R.id.ToggleButtonMove);
		tButtonTouch = findViewById(R.id.ToggleButtonTouch);
		sSound = findViewById(R.id.SpinnerSound);
		sBar = findViewById(R.id.SeekBarSensivity);
		lLayoutMain = findViewById(R.id.LinearLayoutMain);
		sView = findViewById(R.id.ScrollViewMain);
		// Posting defers the scroll until after the first layout pass, so the screen opens at the
		// top.
		sView.post(new Runnable() { 
			public void run() { 
				sView.fullScroll(ScrollView.FOCUS_UP);
			} 
		});

		// webview ad
		webViewAd = findViewById(R.id.WebViewMainAd);
		webViewAd.setWebViewClient(new LinkWebViewClient());
		webViewAd.getSettings().setJavaScriptEnabled(true);
		webViewAd.setBackgroundColor(getResources().getColor(android.R.color.black));
		webViewAd.loadUrl(linkAd);

		// webview footer
		WebView webViewFooter = findViewById(R.id.WebViewMainFooter);
		webViewFooter.setWebViewClient(new LinkWebViewClient());
		webViewFooter.getSettings().setJavaScriptEnabled(true);
		webViewFooter.setBackgroundColor(getResources().getColor(android.R.color.black));
		webViewFooter.loadUrl(linkMoreApps);

	}

	/**
	 * Shared by both web views: links to the app's own host stay inside the view, and any other
	 * link is handed to the system.
	 */
	public class LinkWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if (!url.startsWith("http://" + appNameUrl + ".")) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
				}
			} else {
				view.loadUrl(url);
			}
			// Returning true tells the WebView the load has been handled here, whichever branch
			// ran.
			return true;
		}
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Hides the ad view whichever web view failed; only the footer gets replacement text.
			webViewAd.setVisibility(View.GONE);
			
			if (view.getId() == R.id.WebViewMainFooter){
				view.loadData("<html><body bgcolor='#000000'>"+
						"<div style=\"text-align:center;\"><br>" +
						"<font color='#FFFFFF'>"+getString(R.string.no_conn)+"</font></div>" +
						"</body></html>","text/html","utf-8");
				view.setVerticalScrollBarEnabled(false);
				view.setHorizontalScrollBarEnabled(false);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		tButtonSound.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (tButtonSound.isChecked())
					startMediaRecorder();
				else {
					// A check already queued by runTimer also tests the toggle and mRecorder, so
					// once this branch runs it plays nothing and does not reschedule.
					if (timer != null)
						timer.cancel();
					if (mRecorder != null){
						mRecorder.stop();
						mRecorder.release();
						mRecorder = null;
					}
				}
			}
		});

		tButtonMove.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (tButtonMove.isChecked())
					oEventListener.enable();
				else
					oEventListener.disable();
			}
		});

		tButtonTouch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (tButtonTouch.isChecked())
					lLayoutMain.setClickable(true);
				else
					lLayoutMain.setClickable(false);
			}
		});

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.spinner_sound_key, android.R.layout.simple_spinner_item);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		sSound.setAdapter(adapter);
		sSound.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent,
					View view, int position, long id) {

				// Spinner position 0 maps to 99 (random) and positions 1 to 5 map to sound indexes
				// 0 to 4.
				soundPoolChoosen = spinnerValue[position];

			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// seekbar de escolha de sensibilidade
		sBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Holds the value while dragging; it is copied to sensitivityCurrent only when the
			// touch ends, so the running checks never see intermediate positions.
			private int sensitivityTemp;
			public void onStopTrackingTouch(SeekBar seekBar) {
				sensitivityCurrent = sensitivityTemp;
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				sensitivityTemp = progress;
			}
		});

		lLayoutMain.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				playSound(soundPoolChoosen);
			}
		});
		// Brings clickability in line with the toggle's current state, because the click listener
		// above only reacts to later presses.
		lLayoutMain.setClickable(tButtonTouch.isChecked());

		// onResume and the move toggle call enable or disable on this listener, so it must exist
		// before they run. Creating it in onStart covers both.
		oEventListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_UI) {
			public void onOrientationChanged(int orientation) 
			{
				// OrientationEventListener reports degrees 0 to 359, or -1 when the device is
				// flat. The check therefore ignores flat positions and exactly 0, and every other
				// reading asks for a sound.
				if (orientation > 0)
					playSound(soundPoolChoosen);
			}
		};


	}

	public void startMediaRecorder(){
		//inicia e grava de forma que nunca pare de gravar
		try {
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			// The audio is written to /dev/null; the recorder exists only so getMaxAmplitude can
			// be read.
			mRecorder.setOutputFile("/dev/null");
			mRecorder.prepare();
			mRecorder.start();
		}catch (RuntimeException | IOException e) {
			mRecorder.release();
			mRecorder = null;
			// Unchecking the toggle makes the screen match the failure, and because mRecorder is
			// null runTimer is skipped.
			tButtonSound.setChecked(false);
		}


		if (mRecorder != null)
			runTimer();

	}

	public void runTimer(){

		// The Handler is tied to the calling thread's looper, the UI thread, so the TimerTask,
		// which runs on the Timer's own thread, posts the check back there.
		final Handler handler = new Handler();
		timer = new Timer();
		timer.schedule(new TimerTask(){ 
			@Override 
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() { 
						if (tButtonSound.isChecked() && mRecorder != null){
							int currentSoundLevel = mRecorder.getMaxAmplitude();
							int maxSoundLevel = 30000;
							// Example: sensitivity 50 gives a minimum of 50 * 300 = 15000 and a
							// step of (30000 - 15000) / 5 = 3000.
							int minSoundLevel = sensitivityCurrent*(maxSoundLevel/100); 
							int avgSoundLevel = (maxSoundLevel - minSoundLevel)/soundPool.length;

							// sound position: louder input picks a higher sound
							if (soundPoolChoosen == 99){
								// Using the example above, the thresholds are 27000, 24000, 21000,
								// 18000 and 15000, so an amplitude of 22000 plays sound 2. Zero
								// never plays, even at sensitivity 0.
								if (currentSoundLevel >= (minSoundLevel+(avgSoundLevel*4)))
									playSound(4);
								else if (currentSoundLevel >= (minSoundLevel+(avgSoundLevel*3)))
									playSound(3);
								else if (currentSoundLevel >= (minSoundLevel+(avgSoundLevel*2)))
									playSound(2);
								else if (currentSoundLevel >= (minSoundLevel+avgSoundLevel))
									playSound(1);
								else if (currentSoundLevel >= minSoundLevel && currentSoundLevel != 0)
									playSound(0);
							}else{
								// A fixed choice plays only when the amplitude reaches the
								// minimum.
								if (currentSoundLevel >= minSoundLevel && currentSoundLevel != 0)
									playSound(soundPoolChoosen);
							}

							// Each check schedules the next one, so the three-second loop lasts
							// only while the toggle is on and the recorder exists.
							runTimer();
						}
					}
				});
			}
		}, 3000L);     
	}


	public void playSound(int soundPoolPosition){
		// 99 picks an index from 0 to 4 at random.
		if (soundPoolPosition == 99){
			soundPoolPosition = new Random().nextInt(soundPool.length);
		}

		if (mPlayer != null){
			// While a sound is still playing, new triggers are dropped instead of queued or
			// restarted.
			if (mPlayer.isPlaying())
				return;
			else {
				mPlayer.stop();
				mPlayer.release();
			}

		}

		// create returns an already prepared player, so start can be called directly.
		mPlayer = MediaPlayer.create(context, soundPool[soundPoolPosition]) ;
		mPlayer.start(); 
	}

	/**
	 * Builds a query string from the app name, the locale language, the app version and the
	 * android.os.Build fields, URL-encoding each value and ending with a fixed disp_ver=2.
	 */
	private StringBuilder createUserParams (){
		StringBuilder paramUrlTemp = new StringBuilder();

		// Spaces are removed from the name before it is encoded.
		paramUrlTemp.append("app_name=" + URLEncoder.encode(getString(R.string.app_name).replace(" ", "")));
		paramUrlTemp.append("&app_la=" + URLEncoder.encode(Locale.getDefault().getLanguage()));
		paramUrlTemp.append("&app_ver=" + URLEncoder.encode(getString(R.string.app_version)));
		paramUrlTemp.append("&vers_incr=" + URLEncoder.encode(android.os.Build.VERSION.INCREMENTAL));
		paramUrlTemp.append("&vers_rel=" + URLEncoder.encode(android.os.Build.VERSION.RELEASE));
		paramUrlTemp.append("&vers_sdk=" + URLEncoder.encode(android.os.Build.VERSION.SDK));
		paramUrlTemp.append("&build_board=" + URLEncoder.encode(android.os.Build.BOARD));
		paramUrlTemp.append("&build_brand=" + URLEncoder.encode(android.os.Build.BRAND));
		paramUrlTemp.append("&build_dev=" + URLEncoder.encode(android.os.Build.DEVICE));
		paramUrlTemp.append("&build_display=" + URLEncoder.encode(android.os.Build.DISPLAY));
		paramUrlTemp.append("&build_fingerprint=" + URLEncoder.encode(android.os.Build.FINGERPRINT));
		paramUrlTemp.append("&build_host=" + URLEncoder.encode(android.os.Build.HOST));
		paramUrlTemp.append("&build_id=" + URLEncoder.encode(android.os.Build.ID));
		paramUrlTemp.append("&build_model=" + URLEncoder.encode(android.os.Build.MODEL));
		paramUrlTemp.append("&build_product=" + URLEncoder.encode(android.os.Build.PRODUCT));
		paramUrlTemp.append("&build_tags=" + URLEncoder.encode(android.os.Build.TAGS));
		paramUrlTemp.append("&build_time=" + URLEncoder.encode(String.valueOf(android.os.Build.TIME)));
		paramUrlTemp.append("&build_type=" + URLEncoder.encode(android.os.Build.TYPE));
		paramUrlTemp.append("&build_user=" + URLEncoder.encode(android.os.Build.USER));
		paramUrlTemp.append("&disp_ver=2");

		return paramUrlTemp;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;
		// Items with no matching case leave result false, so the system goes on handling them.
		switch (item.getItemId()) {
		case R.id.op_exit:
			finish();
			result = true;
			break;

		case R.id.op_more:
			try {
				// If no activity can open the link, the exception is swallowed and the item still
				// counts as handled.
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://search?q=pub:\"Sample Publisher\"")));
			} catch (ActivityNotFoundException e) {
			}
			result = true;
			break;
		} 

		return result;
	}


	@Override
	public void onResume() {
		super.onResume();

		// onPause released the recorder, so recording starts again here if the toggle stayed on.
		if (tButtonSound.isChecked())
			startMediaRecorder();

		if (tButtonMove.isChecked())
			oEventListener.enable();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The pending check is cancelled before the recorder is released, so no check can run
		// between the two steps.
		if (timer != null)
			timer.cancel();

		oEventListener.disable();

		if (mRecorder != null){
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (timer != null)
			timer.cancel();

		// Unlike onPause, these steps do not null the fields afterwards.
		oEventListener.disable();

		//Free the objects resource
		if (mRecorder != null){
			mRecorder.stop();
			mRecorder.release();
		}

		if (mPlayer != null){
			mPlayer.stop();
			mPlayer.release();
		}

	};

}
