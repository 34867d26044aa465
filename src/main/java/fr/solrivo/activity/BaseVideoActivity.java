/*
 * Plays a subclass-supplied video full screen with fading controls, a seek bar, a remaining-time
 * label and a speaker/earpiece switch. onCreate wires a MediaPlayer to the SurfaceView and starts
 * asynchronous preparation. onPrepared then sizes the view and starts playback if mShouldAutoplay
 * is set. While playing, a ProgressThread posts the position four times a second to mHandler,
 * which updates the seek bar and label on the main thread. The headset receiver is registered in
 * onStart and unregistered in onStop, and onDestroy releases the player and resets audio routing.
 */
package fr.solrivo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import fr.solrivo.commonlib.R;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Base video activity.
 * <p>
 * Should be extended to provide the video file.
 * <p>
 * Video controls are displayed over the video but removed after a time without user interaction.
 * <p>
 * Controls include play/pause feature, time left indicator, speaker switcher.
 * 
 */
@SuppressLint("DefaultLocale")
abstract public class BaseVideoActivity extends Activity implements SurfaceHolder.Callback {

	private static final String TAG = "BaseVideoActivity";

	/**
	 * Static, so it is shared by every instance and outlives the activity; setSpeakerState updates
	 * it.
	 */
	private static boolean sSpeakerOn = false;
	/**
	 * Holds the user's choice to play: pausing with the play button clears it and pressing play
	 * sets it. onPrepared, toggleSpeaker and the end of a seek drag resume playback only while it
	 * is true.
	 */
	private boolean mShouldAutoplay = true;

	private SurfaceHolder mHolder;

	private AudioManager mAudioManager;
	private MediaPlayer mMediaPlayer;
	private ProgressThread mProgressThread;
	private AssetFileDescriptor mVideoFileDescriptor;

	private SurfaceView mSurfaceView;
	private ViewGroup mControls;
	private ImageView mPlayButton;
	private TextView mRemainingTimeTextView;
	private SeekBar mSeekBar;

	private boolean mControlsVisible = true;
	/**
	 * Set when onPrepared runs. Until then startPlayback does nothing, because the player cannot
	 * start before preparation.
	 */
	private boolean mPrepared = false;

	/**
	 * Checked first, and returning null makes onCreate fall back to getVideoFileDescriptor.
	 */
	abstract protected AssetFileDescriptor getVideoAssetFileDescriptor() throws IOException;

	abstract protected FileDescriptor getVideoFileDescriptor() throws IOException;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_activity);

		mSurfaceView = (SurfaceView) findViewById(R.id.surface_view);
		mPlayButton = (ImageView) findViewById(R.id.btn_play_video);
		mSeekBar = (SeekBar) findViewById(R.id.seekbar_video);
		mControls = (ViewGroup) findViewById(R.id.controls_video);
		mRemainingTimeTextView = (TextView) findViewById(R.id.remaining_time_video);

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Pauses and rewinds only when playback stopped within one second of the end, e.g.
				// at 59 500 of 60 000 ms. A completion reported further from the end leaves the
				// player and controls as they are.
				if (mp == null || mp.getDuration() - mp.getCurrentPosition() < 1000) {
					setPlaybackPaused(true);
					if (mp != null) {
						mp.seekTo(0);
					}
				}
			}
		});

		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mPrepared = true;
				fitVideoToScreen();
				// The seek bar works in milliseconds, the same unit as getCurrentPosition, so
				// progress is set straight from the player.
				mSeekBar.setMax(mMediaPlayer.getDuration());

				if (mShouldAutoplay) {
					startPlayback();
					setPlaybackPlaying(true);
				}

			}
		});

		mSeekBar.setOnSeekBarChangeListener(new SeekBarListener());

		mHolder = mSurfaceView.getHolder();
		mHolder.addCallback(this);

		try {
			mVideoFileDescriptor = getVideoAssetFileDescriptor();
			
			if (mVideoFileDescriptor != null) {
				// An asset descriptor can point into a larger file such as the APK, so the offset
				// and declared length mark where the video lies.
				mMediaPlayer.setDataSource(mVideoFileDescriptor.getFileDescriptor(), mVideoFileDescriptor.getStartOffset(),
						mVideoFileDescriptor.getDeclaredLength());
			} else {
				mMediaPlayer.setDataSource(getVideoFileDescriptor());
			}

			// Preparation finishes later in onPrepared, and nothing may start the player before
			// then.
			mMediaPlayer.prepareAsync();
		} catch (IOException e) {
			Log.e(TAG, "Could not play audio", e);
			Toast.makeText(getApplicationContext(), R.string.video_file_error, Toast.LENGTH_SHORT).show();
			mPlayButton.setVisibility(View.INVISIBLE);
			finish();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();

		// Change speaker state when headset is (un)plugged
		IntentFilter headsetPluggedIntentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		// ACTION_HEADSET_PLUG is a sticky broadcast, so registering also delivers the current
		// headset state at once, which sets the initial speaker state and button.
		registerReceiver(mHeadsetBroadcastReceiver, headsetPluggedIntentFilter);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		pausePlayback();
		setPlaybackPaused(true);
	}

	@Override
	public void onStop() {
		super.onStop();
		unregisterReceiver(mHeadsetBroadcastReceiver);
		// The progress thread only exists once playback has been started
		if (mProgressThread != null) {
			mProgressThread.setDone();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The audio manager is reset here so the communication mode chosen by setSpeakerState does
		// not persist after the activity is gone.
		mMediaPlayer.release();
		mAudioManager.setMode(AudioManager.MODE_NORMAL);
		mAudioManager.setSpeakerphoneOn(false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		fitVideoToScreen();
	}

	/**
	 * Makes controls fade in/out
	 * 
	 * @param controlsVisible Controls final visibility
	 */
	private void animateControls(final boolean controlsVisible) {
		// Don't do anything if already displayed/hidden according to controlsVisible
		if (mControlsVisible == controlsVisible) {
			return;
		}

		// The flag flips at once so the next toggle reverses it, while the view's visibility
		// changes only when the animation ends.
		mControlsVisible = controlsVisible;
		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), mControlsVisible ? R.anim.fadein : R.anim.fadeout);
		anim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (!mControlsVisible) {
					mControls.setVisibility(View.INVISIBLE);
				}
				else{
					mControls.setVisibility(View.VISIBLE);
				}
			}
		});
		mControls.startAnimation(anim);
	}

	/**
	 * Sizes the video to fit screen
	 */
	public void fitVideoToScreen() {
		if (mMediaPlayer == null || mSurfaceView == null) {
			return;
		}

		int videoWidth = mMediaPlayer.getVideoWidth();
		int videoHeight = mMediaPlayer.getVideoHeight();

		// Letterboxing example: a 1920x1080 video (1.78) on a 1080x1920 screen (0.56) is wider, so
		// it gets width 1080 and height 1080/1.78 = 607. A narrower video keeps the full height
		// instead.
		float videoProportion = (float) videoWidth / videoHeight;

		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		float screenProportion = (float) screenWidth / screenHeight;

		ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();

		if (videoProportion > screenProportion) {
			lp.width = screenWidth;
			lp.height = (int) (screenWidth / videoProportion);
		} else {
			lp.width = (int) (screenHeight * videoProportion);
			lp.height = screenHeight;
		}

		mSurfaceView.setLayoutParams(lp);
	}

	public void onClickPlay(View v) {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mShouldAutoplay = false;
			pausePlayback();
			setPlaybackPaused(true);
		} else {
			mShouldAutoplay = true;
			startPlayback();
			setPlaybackPlaying(true);
		}
	}

	public void onClickSurface(View v) {
		Log.d(TAG, "Toggle");
		animateControls(!mControlsVisible);

	}

	private void startPlayback() {
		// Before preparation ends there is nothing to start: onPrepared plays if the user chose to.
		if (!mPrepared)
			return;
		// A new thread is made only when none exists or onStop has marked the last one done. A
		// running one is reused, so resuming after a pause does not start a second one.
		if (mProgressThread == null || mProgressThread.isDone()) {
			mProgressThread = new ProgressThread(mHandler, mMediaPlayer.getDuration());
			mProgressThread.start();
		}

		if (!mMediaPlayer.isPlaying()) {
			mMediaPlayer.start();
		}
	}

	private void pausePlayback() {
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
		}
	}

	/**
	 * Sets display so that the user knows the video is currently playing
	 */
	private void setPlaybackPlaying(boolean animated) {

		mPlayButton.setImageResource(R.drawable.btn_pause);
		if (mControlsVisible) {
			// Controls that are shown fade out three seconds after playback starts.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					animateControls(false);
				}
			}, 3000);

		}

	}

	/**
	 * Sets display so that the user knows the video is currently stopped
	 */
	private void setPlaybackPaused(boolean animated) {
		mPlayButton.setImageResource(R.drawable.btn_play);

		if (!mControlsVisible) {
			animateControls(true);
		}
	}

	public void onClickSpeaker(View v) {
		toggleSpeaker();
	}

	private void toggleSpeaker() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		pausePlayback();
		setSpeakerState(!audioManager.isSpeakerphoneOn());
		if(mShouldAutoplay){
			startPlayback();
		}
	}

	/**
	 * Disables speaker if headset is plugged. Enables otherwise.
	 */
	private void onHeadsetPlugged(boolean plugged) {
		ImageButton speakerButton = (ImageButton) findViewById(R.id.btn_speaker);
		speakerButton.setEnabled(!plugged);
		// setAlpha here takes 0 to 255, so 100 dims the disabled button to about 40 percent.
		speakerButton.setAlpha(plugged ? 100 : 255);
	}

	private void setSpeakerState(boolean speakerOn) {
		// Communication mode with speakerphone off uses the earpiece route. Normal mode with
		// speakerphone on uses the loudspeaker. onDestroy gives back the normal mode.
		mAudioManager.setMode(speakerOn ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION);
		mAudioManager.setSpeakerphoneOn(speakerOn);

		ImageButton speakerButton = (ImageButton) findViewById(R.id.btn_speaker);
		speakerButton.setImageResource(speakerOn ? R.drawable.btn_speaker_on : R.drawable.btn_speaker);

		sSpeakerOn = speakerOn;
	}

	private class ProgressThread extends Thread {
		int mDuration = 0;

		/**
		 * Volatile, so the loop sees the main thread's setDone without locking.
		 */
		private volatile boolean mDone = false;
		Handler mHandler;

		ProgressThread(Handler h, int duration) {
			mHandler = h;
			mDuration = duration;
		}

		public void setDone() {
			mDone = true;
		}

		public boolean isDone() {
			return mDone;
		}

		public void run() {

			while (!mDone) {
				try {
					// Sends the position and duration every 250 ms in a pooled Message's arg1 and
					// arg2, so no payload object is needed per tick.
					if (!mDone && mMediaPlayer != null) {
						int current = mMediaPlayer.getCurrentPosition();

						Message msg = mHandler.obtainMessage();

						msg.arg1 = current;
						msg.arg2 = mDuration;
						mHandler.sendMessage(msg);

					}
					Thread.sleep(250);
				} catch (InterruptedException ex) {
					// An interrupt ends the loop the same way setDone does.
					break;
				}
			}
		}
	}

	private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Resuming after a drag follows mShouldAutoplay, so a video paused with the play
			// button stays paused after seeking.
			if (mMediaPlayer != null) {
				if(mShouldAutoplay){
					mMediaPlayer.start();
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags seek. The setProgress calls from mHandler also reach this listener
			// with fromUser false and must not move the player.
			if (fromUser && mMediaPlayer != null) {
				mMediaPlayer.seekTo(progress);
			}
		}

	}

	/**
	 * Created on the main thread along with the activity, so handleMessage runs there and can
	 * update views from values posted by ProgressThread.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int current = msg.arg1;
			int duration = msg.arg2;
			mSeekBar.setProgress(current);

			// Example: a duration of 125 000 ms at position 5 000 ms gives 120 s, shown as
			// "-02:00". Integer division drops the leftover milliseconds.
			int remainingTime = (duration - current) / 1000;
			int minutes = remainingTime / 60;
			int seconds = remainingTime - minutes * 60;

			String time = String.format("-%02d:%02d", minutes, seconds);
			mRemainingTimeTextView.setText(time);
		}
	};

	private BroadcastReceiver mHeadsetBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A state of 1 means a headset is plugged in and 0 means unplugged. Either way the
			// speakerphone is switched off and communication mode is set.
			boolean plugged = (intent.getIntExtra("state", 0) == 1);
			setSpeakerState(false);
			onHeadsetPlugged(plugged);
		}
	};

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(TAG, "Width : " + mMediaPlayer.getVideoWidth());
		Log.d(TAG, "Width returned : " + width);

		Log.d(TAG, "Height : " + mMediaPlayer.getVideoHeight());
		Log.d(TAG, "Height returned : " + height);

		// The player draws onto whichever surface the holder reports, both when it is created and
		// after any size or format change.
		mMediaPlayer.setDisplay(holder);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "Width : " + mMediaPlayer.getVideoWidth());
		Log.d(TAG, "Height : " + mMediaPlayer.getVideoHeight());

		mMediaPlayer.setDisplay(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

}
