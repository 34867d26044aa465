/*
 * Wraps a MediaPlayer that the constructor prepares synchronously for one audio source, and
 * mirrors its position onto an optional seek bar and remaining-time label. resume() applies the
 * preferred output route, starts playback and starts a background thread that posts the position
 * every 250 ms to a Handler, which then updates the views; pause() and cleanup() stop that thread.
 * Views, context and listener are held weakly, so every use checks for null. The constructor
 * registers a headset-plug receiver and cleanup() unregisters it, releases the player and resets
 * the audio mode, so cleanup() should be the last call.
 */
package fr.solrivo.mapguide.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class AudioPlayer
{
	private MediaPlayer mMediaPlayer;
	private ProgressThread mProgressThread;
	/**
	 * It is built with no Looper argument, so it binds to the constructing thread's looper; the
	 * constructor must run on a looper thread, normally the UI thread, for view updates to land
	 * there.
	 */
	final Handler mHandler;
	private WeakReference<TextView> mRemainingTimeTextView;
	private WeakReference<SeekBar> mSeekBar;
	private WeakReference<Context> mContext;
	private WeakReference<AudioPlayerListener> mListener;
	/**
	 * resume() reapplies this every time, so a choice made while paused takes effect on the next
	 * resume.
	 */
	private Output mPreferredOutput = Output.SPEAKER;

	public interface AudioPlayerListener
	{
		void onResume(AudioPlayer audioPlayer);
		void onPause(AudioPlayer audioPlayer);
		/**
		 * setOutput fires this only on a real change, while headset plug events fire it on every
		 * broadcast.
		 */
		void onOutputChanged(AudioPlayer audioPlayer,Output oldOutput,Output newOutput);
	}

	public enum Output
	{
		EAR,
		SPEAKER,
		HEADSET
	}

	/**
	 * Plays only the slice given by the start offset and declared length, which lets it read one
	 * entry packed inside a larger file. prepare() is synchronous and its failures propagate to
	 * the caller.
	 */
	public AudioPlayer(final Context context,SeekBar seekBar, TextView remainingTimeTextView, AssetFileDescriptor audioFileDescriptor) throws IllegalArgumentException, IllegalStateException, IOException
	{

		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				int currentPosition = msg.arg1;
				int duration = msg.arg2;

				TextView textView = null;
				if (mRemainingTimeTextView != null)
				{
					textView = mRemainingTimeTextView.get();
				}
				if (textView != null)
				{
					// Integer division truncates, for example duration 125400 and position 3000
					// give 122 s, which becomes 2 min 2 s and shows as "02:02".
					int remainingTimeInSeconds = (duration - currentPosition)/1000;
					int minutes = remainingTimeInSeconds / 60;
					int seconds = remainingTimeInSeconds - minutes*60;

					String time = String.format("%02d:%02d", minutes, seconds);

					textView.setText(time);
				}

				SeekBar seekBar = null;
				if (mSeekBar != null)
				{
					seekBar = mSeekBar.get();
				}
				if (seekBar != null)
				{
					// The seek bar max is the duration in ms, so the position in ms maps directly
					// onto progress.
					seekBar.setProgress(currentPosition);
				}
			}
		};

		mSeekBar = new WeakReference<SeekBar>(seekBar);
		if (seekBar != null)
		{
			// Dragging pauses playback and releasing resumes it; see SeekBarListener.
			seekBar.setOnSeekBarChangeListener(new SeekBarListener());
		}
		mRemainingTimeTextView = new WeakReference<TextView>(remainingTimeTextView);
		mContext = new WeakReference<Context>(context);
		
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				// Au cas où, on force le 0:00 si la lecture est arrivée à la fin
				if (mp != null && mp.getDuration()-mp.getCurrentPosition() < 1000)
				{
					mp.seekTo(0);
				}
				
				// Completion is reported as a pause; the progress thread keeps looping but posts
				// nothing while the player is not playing.
				if (mListener != null)
				{
					AudioPlayerListener audioPlayerListener = mListener.get();
					if (audioPlayerListener != null)
					{
						audioPlayerListener.onPause(AudioPlayer.this);
					}
				}
			}
		});
		mMediaPlayer.setDataSource(audioFileDescriptor.getFileDescriptor(),audioFileDescriptor.getStartOffset(),audioFileDescriptor.getDeclaredLength());
		mMediaPlayer.prepare();

		if (seekBar != null)
		{
			seekBar.setMax(mMediaPlayer.getDuration());
		}
		
		IntentFilter headsetPluggedIntentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		// The headset-plug broadcast is sticky, so the current state may be delivered soon after
		// registering.
		context.registerReceiver(mHeadsetBroadcastReceiver, headsetPluggedIntentFilter);
	}
	
	
	/**
	 * Same setup as the asset constructor, but the whole descriptor is played from its start.
	 */
	public AudioPlayer(final Context context,SeekBar seekBar, TextView remainingTimeTextView, FileDescriptor audioFileDescriptor) throws IllegalArgumentException, IllegalStateException, IOException
	{

		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				int currentPosition = msg.arg1;
				int duration = msg.arg2;

				TextView textView = null;
				if (mRemainingTimeTextView != null)
				{
					textView = mRemainingTimeTextView.get();
				}
				if (textView != null)
				{
					int remainingTimeInSeconds = (duration - currentPosition)/1000;
					int minutes = remainingTimeInSeconds / 60;
					int seconds = remainingTimeInSeconds - minutes*60;

					String time = String.format("%02d:%02d", minutes, seconds);

					textView.setText(time);
				}

				SeekBar seekBar = null;
				if (mSeekBar != null)
				{
					seekBar = mSeekBar.get();
				}
				if (seekBar != null)
				{
					seekBar.setProgress(currentPosition);
				}
			}
		};

		mSeekBar = new WeakReference<SeekBar>(seekBar);
		if (seekBar != null)
		{
			seekBar.setOnSeekBarChangeListener(new SeekBarListener());
		}
		mRemainingTimeTextView = new WeakReference<TextView>(remainingTimeTextView);
		mContext = new WeakReference<Context>(context);
		
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				// Au cas où, on force le 0:00 si la lecture est arrivée à la fin
				if (mp != null && mp.getDuration()-mp.getCurrentPosition() < 1000)
				{
					mp.seekTo(0);
				}
				
				if (mListener != null)
				{
					AudioPlayerListener audioPlayerListener = mListener.get();
					if (audioPlayerListener != null)
					{
						audioPlayerListener.onPause(AudioPlayer.this);
					}
				}
			}
		});
		mMediaPlayer.setDataSource(audioFileDescriptor);
		mMediaPlayer.prepare();

		if (seekBar != null)
		{
			seekBar.setMax(mMediaPlayer.getDuration());
		}
				

		IntentFilter headsetPluggedIntentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		context.registerReceiver(mHeadsetBroadcastReceiver, headsetPluggedIntentFilter);
	}
	

	
	/**
	 * Held weakly, so the caller must keep its own strong reference or callbacks silently stop.
	 */
	public void setListener(AudioPlayerListener listener)
	{
		mListener = new WeakReference<AudioPlayerListener>(listener);
	}

	public void resume()
	{
		// Routing is applied before start() so audio does not begin on the previous route.
		setOutput(mPreferredOutput);
		
		if (mMediaPlayer != null && !mMediaPlayer.isPlaying())
		{
			mMediaPlayer.start();
		}
		// Only one progress thread runs at a time; pause() and cleanup() null the field, so the
		// next resume creates a fresh thread, since a finished Thread cannot be restarted.
		if (mProgressThread == null && mMediaPlayer != null)
		{
			// The duration is read once here and sent with each tick as arg2.
			mProgressThread = new ProgressThread(mHandler, mMediaPlayer.getDuration());
			mProgressThread.start();
		}
		
		if (mListener != null)
		{
			AudioPlayerListener listener = mListener.get();
			if (listener != null)
			{
				listener.onResume(this);
			}
		}
	}

	public void pause()
	{
		if (mMediaPlayer != null && mMediaPlayer.isPlaying())
		{
			mMediaPlayer.pause();
		}
		
		if (mListener != null)
		{
			AudioPlayerListener listener = mListener.get();
			if (listener != null)
			{
				listener.onPause(this);
			}
		}
		
		
		// setDone only raises a flag; the thread exits at its next loop check, up to 250 ms later,
		// and may post one more update.
		if (mProgressThread != null)
		{
			mProgressThread.setDone();
			mProgressThread = null;
		}
	}
	
	/**
	 * The time is in milliseconds, the same unit as the seek bar progress.
	 */
	public void seekTo(int time)
	{		
		if(mMediaPlayer != null)
			mMediaPlayer.seekTo(time);

	}
	
	public boolean isPlaying()
	{
		return mMediaPlayer != null && mMediaPlayer.isPlaying();
	}

	/**
	 * If the context is gone it returns without recording the choice; otherwise it stores the new
	 * preference before trying to route.
	 */
	public void setOutput(Output output)
	{
		Context context = null;
		if (mContext != null)
		{
			context = mContext.get();
		}
		if (context == null)
		{
			Log.e(getClass().getName(), "Context is null");
			return;
		}
		
		Output oldOutput = mPreferredOutput;
		mPreferredOutput = output;

		
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager == null)
		{
			Log.e(getClass().getName(), "AudioManager is null");
			return;
		}
		switch(output)
		{
			case EAR:
				// EAR switches to communication mode with the speakerphone off. This changes the
				// device audio mode, not just this player's, until cleanup restores it.
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				audioManager.setSpeakerphoneOn(false);
				break;
			case SPEAKER:
			// HEADSET gets the same mode and speakerphone setting as SPEAKER.
			case HEADSET:
				audioManager.setMode(AudioManager.MODE_NORMAL);
				audioManager.setSpeakerphoneOn(true);
				break;
		}

		
		// The listener hears only real changes, so resume() reapplying the same output stays
		// silent.
		if (!output.equals(oldOutput))
		{
			AudioPlayerListener listener = null;
			if (mListener != null)
			{
				listener = mListener.get();
			}
			if (listener != null)
			{
				listener.onOutputChanged(this, oldOutput, output);
			}
		}
	}

	public Output getPreferredOutput()
	{
		return mPreferredOutput;
	}
	
	public int getCurrentPosition()
	{
		if (mMediaPlayer != null)
		{
			return mMediaPlayer.getCurrentPosition();
		}
		return 0;
	}
	
	/**
	 * Plug events never change mPreferredOutput. Plugging reports a change to HEADSET; unplugging
	 * reports a change back from HEADSET and reapplies the stored preference, which fires no
	 * second callback because the value is unchanged. With no listener set, nothing happens at
	 * all.
	 */
	private void onHeadsetPlugged(boolean plugged)
	{
		AudioPlayerListener listener = null;
		if (mListener != null)
		{
			listener = mListener.get();
		}
	
		if (listener != null)
		{
			if (plugged)
			{
				listener.onOutputChanged(this, mPreferredOutput, Output.HEADSET);
			}
			else
			{
				listener.onOutputChanged(this, Output.HEADSET, mPreferredOutput);
				
				setOutput(mPreferredOutput);
			}
		}
	}

	public void cleanup()
	{
		// The thread is stopped before the player is released and nulled; afterwards the playback
		// methods find a null player and do nothing.
		if (mProgressThread != null)
		{
			mProgressThread.setDone();
			mProgressThread = null;
		}
		if (mMediaPlayer != null)
		{
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		
		Context context = null;
		if (mContext != null)
		{
			context = mContext.get();
		}
		if (context != null)
		{
			context.unregisterReceiver(mHeadsetBroadcastReceiver);
			// The routing set for this player is given back to the device's normal audio.
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (audioManager != null)
			{
				audioManager.setMode(AudioManager.MODE_NORMAL);
				audioManager.setSpeakerphoneOn(false);
			}
		}		
	}

	private class SeekBarListener implements SeekBar.OnSeekBarChangeListener
	{
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			// Releasing always starts playback, even if it was paused before the drag. This
			// bypasses resume(), so the listener is not notified and no output routing is applied.
			if (mMediaPlayer != null && !mMediaPlayer.isPlaying())
			{
				mMediaPlayer.start();
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar)
		{
			// Pausing during the drag keeps position ticks from moving the bar under the finger.
			if (mMediaPlayer != null && mMediaPlayer.isPlaying())
			{
				mMediaPlayer.pause();
			}
		}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// Progress set by the handler also triggers this callback with fromUser false, and
			// that must not seek.
			if (fromUser)
			{
				seekTo(progress);
			}	
		}
	}

	private BroadcastReceiver mHeadsetBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The headset-plug broadcast carries state 1 when plugged and 0 when unplugged; a
			// missing extra counts as unplugged.
			boolean plugged = intent.getIntExtra("state", 0) == 1;
			onHeadsetPlugged(plugged);
		}
	};
	
	// Sends the playback position to the handler every 250 ms while playing
	private class ProgressThread extends Thread
	{
		/**
		 * Volatile so the flag set from another thread is seen by the loop.
		 */
		private volatile boolean mDone = false;
		Handler mHandler;
		int mDuration = 0;

		ProgressThread(Handler h,int duration)
		{
			mHandler = h;
			mDuration = duration;
		}

		public void setDone()
		{
			mDone = true;
		}

		public boolean isDone()
		{
			return mDone;
		}

		@Override
		public void run()
		{
			while(!isDone())
			{
				try
				{
					// The outer player field is read on each tick, and ticks are skipped while
					// paused, so the loop keeps sleeping until setDone.
					if (mMediaPlayer != null && mMediaPlayer.isPlaying())
					{
						int currentPosition = mMediaPlayer.getCurrentPosition();
						Message msg = mHandler.obtainMessage();
						msg.arg1 = currentPosition;
						msg.arg2 = mDuration;
						// Views may only be touched on the handler's thread, so the position goes
						// there as a message.
						mHandler.sendMessage(msg);
					}
					Thread.sleep(250);
				}
				catch (InterruptedException e)
				{
					// An interrupt ends the thread just as setDone does.
					return;
				}
			}
		}
	}

}
