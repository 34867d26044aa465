/*
 * Displays one point of interest. onCreate reads "poi_idx" and "tour_idx" from the launching
 * intent to resolve the POI and tour, fills in the title, photo, short text and transcript, and
 * hides action buttons whose media or targets the POI lacks. onStart builds up to two AudioPlayer
 * instances: one for the main audio and one for the second audio track, restoring any saved
 * position and output. onStop pauses them unless a navigation handler set
 * mPlayerShouldKeepRunningOnPause, and onDestroy releases them. The activity is the listener for
 * both players, so its player callbacks swap button icons, fade the player panel and toggle the
 * transcript button. onResume wires a gesture detector and a WebView into the transcript overlay,
 * which a single tap or the back key closes again.
 */
package fr.solrivo.mapguide.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import fr.solrivo.bitmap.BitmapProvider;
import fr.solrivo.data.Media;
import fr.solrivo.data.POI;
import fr.solrivo.gallery.GalleryView;
import fr.solrivo.geometry.Size;
import fr.solrivo.mapguide.Application;
import fr.solrivo.mapguide.Globals;
import fr.solrivo.mapguide.R;
import fr.solrivo.mapguide.media.AudioPlayer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Acts as the listener for both audio players and as the touch listener for the transcript
 * container and its WebView, so every event from these sources comes back into this one activity.
 */
public class POIActivity extends BaseActivity implements AudioPlayer.AudioPlayerListener, View.OnTouchListener
{
	/**
	 * Bundle key written by onSaveInstanceState and read in onCreate; a nonzero value makes
	 * onStart seek and resume playback automatically.
	 */
	private static final String INSTANCE_STATE_RESUME_AUDIO_POSITION = "_instance_state_resume_audio_position";
	private static final String INSTANCE_STATE_SPEAKER_ON = "_instance_state_speaker_on";
	
	/**
	 * Boolean intent extra; when true, the map button is hidden whatever map points the POI has.
	 */
	public static final String INTENT_EXTRA_HIDE_MAP_BUTTON = "hide_map_button";

	/**
	 * Resolved in onCreate from the "poi_idx" extra and set to null in onDestroy; almost every
	 * handler below reads it.
	 */
	protected POI mPOI;
	
	/**
	 * Set to true by the photo, map and more handlers just before they start another activity, so
	 * onStop leaves audio playing; onStart clears it again.
	 */
	boolean mPlayerShouldKeepRunningOnPause;
	
	/**
	 * Built lazily in onStart from the POI's main audio and kept across stop/start, because
	 * onStart only builds a player when this field is null.
	 */
	AudioPlayer mAudioPlayer;
	/**
	 * Plays the second entry of the POI's audio list; it is built only when that list has at least
	 * two items.
	 */
	AudioPlayer mAudioBisPlayer;
	
	MediaPlayer mMediaPlayer;
		
	/**
	 * Restored in onCreate from saved state; both audio click handlers reset it to 0 whenever the
	 * user switches from one track to the other.
	 */
	int mAudioPlayerSavedPosition;
	boolean mAudioPlayerSpeakerSavedState;

	/**
	 * Remembers that copyAssetInSdCardFolder reported success, so onClickVideo copies the main
	 * video at most once per activity instance and retries on the next click after a failure.
	 */
	boolean mVideoCopied = false;
	
	/**
	 * Created in onResume and set to null in onPause, so gestures are handled only while the
	 * activity is resumed; onTouchEvent returns false while it is null.
	 */
	GestureDetector mGestureDetector;
	View mTranscriptContainer;
	
	@Override
	protected int getMainLayout() {return R.layout.poi;}
	
	/**
	 * Drawable hooks used by the player callbacks; a subclass can override them to change icons
	 * without touching the playback logic.
	 */
	protected int getIconPauseRes() {return R.drawable.ic_pause;}
	protected int getIconSoundRes() {return R.drawable.ic_sound;}
	protected int getIconSoundBisRes() {return R.drawable.ic_sound;}
	
	protected int getIconSpeakerOnRes() {return R.drawable.ic_speaker_on;}
	protected int getIconSpeakerOffRes() {return R.drawable.ic_speaker_off;}
	protected int getIconFav() {return R.drawable.player2_favoris;}
	protected int getIconVideoRes() {return R.drawable.ic_video;}
	protected int getIconPhotoRes() {return R.drawable.ic_photo;}
	protected int getIconTranscriptRes() {return R.drawable.ic_transcript;}
	protected int getIconMapRes() {return R.drawable.ic_map;}
	protected int getIconMoreRes() {return R.drawable.ic_more;}

	/**
	 * The result may be a Spanned, another CharSequence or null; every caller checks the type
	 * before measuring or displaying it.
	 */
	protected Object getTranscript(POI poi)
	{
		return poi.getLongText();
	}
	
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		
		// The bundle is non-null only when the activity is being recreated; on a fresh start the
		// saved position stays 0, so onStart does not auto-resume.
		if (icicle != null)
		{
			mAudioPlayerSavedPosition = icicle.getInt(INSTANCE_STATE_RESUME_AUDIO_POSITION, 0);
			mAudioPlayerSpeakerSavedState = icicle.getBoolean(INSTANCE_STATE_SPEAKER_ON, false);
		}
	
		final Intent intent = getIntent();
		// A missing extra yields -1, and a missing tour index yields 0; the int is boxed here and
		// unboxed again for getPOIById.
		final Object poiIdx = intent.getIntExtra("poi_idx", -1);
		final Integer tourIdx = intent.getIntExtra("tour_idx", 0); 
		
		// The tour is resolved before the layout is filled so the map-button check further down
		// can ask whether the POI has a map point in this tour.
		currentTour = ((Globals)Application.getContext()).appContent.getTourWithIdx(tourIdx);
		mPOI = ((Globals)Application.getContext()).appContent.getPOIById((Integer) poiIdx);
		// For an unknown id the activity logs the error and finishes without inflating its layout.
		if (null == mPOI)
		{
			Log.e(TAG(), String.format("Unknown POI id %s", poiIdx == null ? "null" : poiIdx));
			finish();
		}
		else 
		{
			setContentView(getMainLayout());

			final TextView title = (TextView)findViewById(R.id.titlebar_title);
			if (null != title)
			{
				title.setText(mPOI.getTitle());
			}
			
			//Affichage mon image directement
			ImageView image = (ImageView)findViewById(R.id.image);
			
			// The layout decides the display mode: a plain ImageView gets the photo scaled to
			// screen width; otherwise a GalleryView, if present, shows the unscaled photo.
			if (null != image)
			{
				final DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				// This first decode reads only outWidth and outHeight, without allocating pixels,
				// so the target size can be computed before the real decode.
				options.inJustDecodeBounds = true;
				((Globals)Application.getContext()).getCustomAssetManager().getGenericBitmap(mPOI.getMediaAssetPath(mPOI.playerPhoto()),options);
				
				// The ratio fits the image to the screen width. For example, a 1080-pixel-wide
				// screen and a 540x400 image give a ratio of 2.0 and a target height of 800.
				final float ratio = metrics.widthPixels/(float)(options.outWidth);
				// With a 2160x1600 image on the same screen, the ratio is 0.5 and the target is
				// 1080x800; the image is wider than tall, so the sample size is round(1600/800) =
				// 2.
				final int sampleSize = calculateInSampleSize(options, metrics.widthPixels,(int)(options.outHeight*ratio));
				
				BitmapFactory.Options scaledOptions = new BitmapFactory.Options();
				scaledOptions.inScaled = true;
				// Declaring the source at the default density of 160 dpi and targeting the
				// screen's dpi makes the decoder scale by densityDpi/160, on top of the
				// subsampling.
				scaledOptions.inDensity=DisplayMetrics.DENSITY_DEFAULT;
				scaledOptions.inTargetDensity=metrics.densityDpi;
				scaledOptions.inSampleSize=sampleSize;

				Bitmap bitmap=((Globals)Application.getContext()).getCustomAssetManager().getGenericBitmap(mPOI.getMediaAssetPath(mPOI.playerPhoto()),scaledOptions);
				if (null != bitmap)
				{
					// Mise à l'échelle de l'image sur la largeur de l'écran
					bitmap =Bitmap.createScaledBitmap(bitmap, metrics.widthPixels, (int)(options.outHeight*ratio), false);
				
					image.setImageBitmap(bitmap);
				}
			}
			else
			{
				//Affichage avec GalleryView
				GalleryView gallery = (GalleryView)findViewById(R.id.gallery);
				if (gallery != null)
				{
					// Lets the user zoom the single image to at most twice its fitted size.
					gallery.setMaxZoom(2);
					final Bitmap header = ((Globals)Application.getContext()).getCustomAssetManager().getGenericBitmap(mPOI.getMediaAssetPath(mPOI.playerPhoto()));
					// A single-entry provider array that wraps the already decoded header bitmap
					// and reports that bitmap's own dimensions as its size.
					final BitmapProvider[] imageResources = new BitmapProvider[]
				    {
						new BitmapProvider()
				        {
				            @Override
				            protected Size getProvidedSize() { return new Size(header.getWidth(), header.getHeight()); }
				            @Override
				            protected Bitmap getProvidedBitmap() {return header;}
				        },
					};
					gallery.setImages(imageResources);
				}
			}
			
			final View fav_btn = findViewById(R.id.btn_fav);
			if (null != fav_btn)
			{
				// The favourite button is always hidden on this screen, and onClickFav does
				// nothing.
				fav_btn.setVisibility(View.GONE);
			}
						
			final TextView description = (TextView)findViewById(R.id.description);
			if (null != description)
			{
				description.setText(mPOI.getShortText());
			}
			
			// Without a main audio, onStart cannot build mAudioPlayer, so the play button is
			// hidden.
			if (mPOI.mainAudio()==null)
			{
				View btn = findViewById(R.id.btn_sound);
				if (null != btn)
				{
					btn.setVisibility(View.GONE);					
				}
			}
			

			// With fewer than two audios there is no second track, so the bis button is hidden.
			if (mPOI.getAudios()==null || mPOI.getAudios().size()<2)
			{
				View btn = findViewById(R.id.btn_soundbis);
				if (null != btn)
				{
					btn.setVisibility(View.GONE);					
				}
			}			
			
			final View videoButton = findViewById(R.id.btn_video);
			// The video button is hidden when the video list is null or empty; onClickVideo plays
			// only the main video.
			if ( (null != videoButton) && ((mPOI.getVideos() == null) || (mPOI.getVideos().size()==0)))			
			{
					videoButton.setVisibility(View.GONE);				
			}

			final View panoramaButton = findViewById(R.id.btn_panorama);
			// The panorama screen receives getExtras as its data, so without extras there is
			// nothing to open.
			if ((null != panoramaButton) && (null == mPOI.getExtras()))
			{
					panoramaButton.setVisibility(View.GONE);
			}
	
			// The photo button is hidden only when the POI has neither slideshow photos nor
			// additional media; otherwise a different view, main_btn_photo, is made visible.
			if ((mPOI.photosOfCategory(Media.MediaCategory.MediaCategorySlideShow).size() <= 0)
					&& (mPOI.getMediaAdditional().size() <= 0))
			{
				View btn = findViewById(R.id.btn_photo);
				if (null != btn)
				{
					btn.setVisibility(View.GONE);
				}
			}
			else
			{
				View btn = findViewById(R.id.main_btn_photo);
				if (null != btn)
				{
					btn.setVisibility(View.VISIBLE);
				}
			}
			
					
			final View mapBtn = findViewById(R.id.btn_map);
			if (null != mapBtn)
			{
				// The map button is hidden in three cases, checked in order: the caller asked for
				// it, the POI has no map points, or a tour is set and the POI has no map point in
				// it. With no tour set, any map point is enough to show the button.
				final boolean hideMap = intent.getBooleanExtra(INTENT_EXTRA_HIDE_MAP_BUTTON, false);
				if (hideMap)
				{
					mapBtn.setVisibility(View.GONE);
				}
				else if ((null == mPOI.getMapPoints()) || (0 == mPOI.getMapPoints().size()))
				{
					mapBtn.setVisibility(View.GONE);
				}
				else if ((currentTour != null) && (mPOI.getMapPointFromTour(currentTour) == null))
				{
					mapBtn.setVisibility(View.GONE);
				}
			}
			
			final View moreBtn = findViewById(R.id.btn_more);
			if (null != moreBtn)
			{
				// The button is hidden when there are no related POIs or when the caller passed
				// "disable_more" as true.
				if ((0 == mPOI.getRelatedPOIs().size()) || getIntent().getBooleanExtra("disable_more", false))
				{
					moreBtn.setVisibility(View.GONE);
				}
			}
			
			// Sets the transcript button's visibility from the transcript's length before the
			// transcript text itself is filled in.
			showTranscriptButton();
			
			final Object transcript = getTranscript(mPOI);
			
			int transcriptLength = 0;
			
            // A null transcript, or an object that is not a CharSequence, leaves the length at 0,
            // so the transcript view keeps the text from its layout.
            if (transcript instanceof Spanned) 
            {
            	transcriptLength = ( transcript != null ) ? ((Spanned) transcript).length():0;
            } 
            else if (transcript instanceof CharSequence) 
            {
            	transcriptLength = ( transcript != null ) ? ((CharSequence)transcript).length():0;
            }

            
            if ((null != transcript) && (transcriptLength > 0))
			{
				
				final TextView transcriptView = (TextView)findViewById(R.id.transcript_text);
				if (null != transcriptView)
				{
				                
                    // A Spanned is passed straight to the view so its styling spans are kept.
                    if (transcript instanceof Spanned) 
                    {
                    	transcriptView.setText((Spanned)transcript);                                        	
                    } 
                    else if (transcript instanceof CharSequence) 
                    {
                    	transcriptView.setText((String)transcript);
                    }                    
				}
			}
			
			// Type de player 0 : image principale carrée
			if (mPOI.getPlayerType() == 0)
			{
				FrameLayout layout = (FrameLayout)findViewById(R.id.mainImageLayout);
				if (null != layout)
				{
					// After each layout of the frame, its layout params height is set to the
					// frame's current width; the next layout pass then renders the main image area
					// as a square.
					layout.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
					{ 
						@Override 
						public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
						{
							FrameLayout layout = (FrameLayout)findViewById(R.id.mainImageLayout);
							
							ViewGroup.LayoutParams params = layout.getLayoutParams();
							params.height = layout.getWidth();
						}
					});
				}
			}
			
			
			// Type de player 3 : contenu HTML
			if (mPOI.getPlayerType() == 3)
			{
				// Loads the first additional media in the HTML category from the app's assets. For
				// a media named "intro", it loads HTML/intro.html if the assets list that file,
				// and otherwise falls back to HTML/intro/index.html.
				WebView playerWebview = (WebView) findViewById(R.id.webview);
				
				String filename = "";
				for (Media media : mPOI.getMediaAdditional())
				{
					if (media.mediaCategory == Media.MediaCategory.MediaCategoryHTML)
					{
						Log.i("POIActivity", "MediaCategory = "+media.filename);
						filename = media.filename; 
						break;
					}
				}
				
				String filepath = "file:///android_asset/HTML/" + filename +".html";
				AssetManager assetManager = getAssets();
				
				String[] files = null;
				try {
					files = assetManager.list("HTML/");
				} catch (IOException e) {
				}
				
				boolean fileExist = false;
				// The match is an exact comparison against the names listed under HTML/, so a
				// folder holding an index.html is found only through the fallback.
				for (int i = 0; i < files.length; i++) {
					
					if(files[i].equals(filename+".html"))
					{
						fileExist = true;
						break;
					}
				}
				
				if (!fileExist)
					filepath = "file:///android_asset/HTML/" + filename +"/index.html";
				
				playerWebview.loadUrl(filepath);
			}	
		}
	}
	/**
	 * Returns 1 unless the source exceeds the requested size on at least one side; it then divides
	 * the source's shorter side by the matching requested side and rounds. For example, 3000x2000
	 * against 1080x720 gives round(2000/720) = round(2.78) = 3.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	 
	    if (height > reqHeight || width > reqWidth) {
	         if (width > height) {
	             inSampleSize = Math.round((float)height / (float)reqHeight);
	         } else {
	             inSampleSize = Math.round((float)width / (float)reqWidth);
	         }
	    }
	    return inSampleSize;
	}

	@Override
	public void onBackPressed()
	{
		// The first back press only closes an open transcript overlay; the next one leaves the
		// screen.
		if ((null != mTranscriptContainer) && (mTranscriptContainer.getVisibility() == View.VISIBLE))
		{
			mTranscriptContainer.setVisibility(View.GONE);
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	@Override
	protected void	onDestroy()
	{
		super.onDestroy();
		// Each player is paused before cleanup and its field set to null; mPOI is cleared last.
		if (mAudioPlayer != null)	
		{
			mAudioPlayer.pause();
			mAudioPlayer.cleanup();
			mAudioPlayer = null;
		}
		if (mAudioBisPlayer != null)	
		{
			mAudioBisPlayer.pause();
			mAudioBisPlayer.cleanup();
			mAudioBisPlayer = null;
		}
		mPOI = null;
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		// The detector and touch listener are removed here and recreated in onResume, so no taps
		// are handled while the activity is paused.
		mGestureDetector = null;
		if (mTranscriptContainer != null)
		{
			mTranscriptContainer.setOnTouchListener(null);
		}
		mTranscriptContainer = null;
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
				
		if (mAudioPlayer != null)	
		{
			// Only a player that is currently playing is paused, and only when no navigation
			// handler asked for audio to keep running behind the next screen.
			if (mAudioPlayer.isPlaying())
			{
				if (!mPlayerShouldKeepRunningOnPause)
				{
					mAudioPlayer.pause();
				}
			}
		}
		if (mAudioBisPlayer != null)	
		{
			if (mAudioBisPlayer.isPlaying())
			{
				if (!mPlayerShouldKeepRunningOnPause)
				{
					mAudioBisPlayer.pause();
				}
			}
		}	
		
	}		
	@Override
	protected void onSaveInstanceState(Bundle icicle)
	{
		super.onSaveInstanceState(icicle);
		
		// The position is saved only while the main player is playing, so a paused player saves 0
		// and will not resume after recreation. For example, playing at 42000 ms saves 42000, and
		// onStart seeks there and resumes.
		icicle.putInt(INSTANCE_STATE_RESUME_AUDIO_POSITION, ((mAudioPlayer != null) && (mAudioPlayer.isPlaying())) ? mAudioPlayer.getCurrentPosition() : 0);		
		// The speaker flag comes only from the main player, yet onStart applies it to both
		// players.
		icicle.putBoolean(INSTANCE_STATE_SPEAKER_ON, (null != mAudioPlayer) && (mAudioPlayer.getPreferredOutput() == AudioPlayer.Output.SPEAKER));
	}
	@Override
	protected void	onStart()
	{
		super.onStart();
		
		// This resets the flag so that a later stop pauses audio again unless another navigation
		// handler sets it first.
		mPlayerShouldKeepRunningOnPause = false;
		
		// The null check keeps an existing player across stop/start, so it is built once per
		// activity instance, and a descriptor is opened only to build one.
		AssetFileDescriptor audioFileDescriptor = (null != mAudioPlayer) ? null : ((Globals)Application.getContext()).getCustomAssetManager().getGenericAssetDescriptor(mPOI.getMediaAssetPath(mPOI.mainAudio()));
		// A null descriptor, or an already built player, skips construction; any exception while
		// building is logged, and the screen stays without main audio.
		if ((null == mAudioPlayer) && (null != audioFileDescriptor))
		{
			SeekBar seekBar = (SeekBar)findViewById(R.id.seekbar);
			TextView timeRemaining = (TextView)findViewById(R.id.time_remaining);
		
			try
			{
				mAudioPlayer = new AudioPlayer(this, seekBar, timeRemaining, audioFileDescriptor);
				mAudioPlayer.setListener(this);
				//Set parameters
				if (mAudioPlayerSavedPosition != 0)
				{
					// A nonzero saved position is restored as position, output and playing state
					// together, so recreating the activity during playback continues where it left
					// off.
					mAudioPlayer.seekTo(mAudioPlayerSavedPosition);
					mAudioPlayer.setOutput(mAudioPlayerSpeakerSavedState ? AudioPlayer.Output.SPEAKER : AudioPlayer.Output.EAR);
					mAudioPlayer.resume();
					View transcriptButton = findViewById(R.id.btn_transcript);
					// As in onClickAudio, the transcript button is hidden while audio plays.
					if (mAudioPlayer.isPlaying() && (transcriptButton != null))
					{
						transcriptButton.setVisibility(View.GONE);	
					}
				}
				
			}
			catch (Exception e)
			{
				Log.e(TAG(), "Could not open audio file", e);
			}
		}
		// The second player gets the second audio track, when the POI has one.
		audioFileDescriptor = (null != mAudioBisPlayer || mPOI.getAudios() == null || mPOI.getAudios().size() < 2) ? null : ((Globals)Application.getContext()).getCustomAssetManager().getGenericAssetDescriptor(mPOI.getMediaAssetPath(mPOI.getAudios().get(1)));
		if ((null == mAudioBisPlayer) && (null != audioFileDescriptor))
		{
			// The second player has its own seek bar but shares the time_remaining view with the
			// main player.
			SeekBar seekBar = (SeekBar)findViewById(R.id.seekbar_bis);
			TextView timeRemaining = (TextView)findViewById(R.id.time_remaining);
			
			try
			{
				mAudioBisPlayer = new AudioPlayer(this, seekBar, timeRemaining, audioFileDescriptor);
				mAudioBisPlayer.setListener(this);
				//Set parameters
				if (mAudioPlayerSavedPosition != 0)
				{
					// The bis player is restored from the same saved position and output as the
					// main one, because only one position is saved.
					mAudioBisPlayer.seekTo(mAudioPlayerSavedPosition);
					mAudioBisPlayer.setOutput(mAudioPlayerSpeakerSavedState ? AudioPlayer.Output.SPEAKER : AudioPlayer.Output.EAR);
					mAudioBisPlayer.resume();
				}
				
			}
			catch (Exception e)
			{
				Log.e(TAG(), "Could not open audio file", e);
			}
		}
	}
	
	
	
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// A new detector is built on each resume, matching the one dropped in onPause.
		mGestureDetector = new GestureDetector(this, new POIActivityGestureDetector());
		
		mTranscriptContainer = findViewById(R.id.transcript_container);
		if (mTranscriptContainer != null)
		{
			mTranscriptContainer.setOnTouchListener(this);
			
			WebView wv= (WebView)findViewById(R.id.webview);
			if (wv != null)
			{			
			    try 
			    {
			    			    	
				    // The raw template is read in one call into a buffer sized by available() and
				    // decoded with the platform default charset, which is UTF-8 on Android.
				    InputStream inputStream = getResources().openRawResource(R.raw.cartel);
				    int size = inputStream.available();
				    
				    byte[] buffer = new byte[size];
				    inputStream.read(buffer);
				    
				    inputStream.close();			    
				    String htmlData = new String(buffer);
							
				    Object transcript = getTranscript(mPOI);
				    
				    // The template's "%1$@" placeholder takes the POI title and "%2$@" takes the
				    // transcript.
				    htmlData=htmlData.replace("%1$@",mPOI.getTitle());
					// A styled transcript goes in as its text, and a missing one as nothing.
					htmlData=htmlData.replace("%2$@",transcript == null ? "" : transcript.toString());
					
					// With a null base URL, the page loads under about:blank, so relative links in
					// the template are not resolved against the assets.
					wv.loadDataWithBaseURL(null, htmlData, "text/html", "utf-8", null);
					wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
					// The transparent background lets the container show through, and the
					// WebView's own touch listener sends its taps to the same gesture detector as
					// the container.
					wv.setBackgroundColor(Color.TRANSPARENT);
					wv.setOnTouchListener(this);				
					
					WebViewClient client = new WebViewClient()
			        {
						
						@Override
			        	public boolean shouldOverrideUrlLoading(WebView view, String url)
						{
							
		                	// Returning true keeps the WebView from loading the URL itself. The
		                	// "lookup" check runs first, so any URL containing that text, http
		                	// links included, goes to the lexicon screen.
		                	boolean result=true;
			                
		                	if (url.contains("lookup"))
			                {
			                    url=url.replaceAll("\u201a\u00c4\u00fa", "");
			                    final String[] word = url.split("//");
					                
					            //word[1] est le mot
			                	final String action =getResources().getString(R.string.config_Lexique_intent);
			        			final String category =getResources().getString(R.string.config_app_category);
			        			
			        			final Intent newIntent = new Intent(action);
			        	
			        			if (null != category)
			        				newIntent.addCategory(category);
			        	
			        			newIntent.putExtra("INTENT_EXTRA_LEXIQUE_REF", word[1]);
			        			
			        			startActivity(newIntent);
			                      
			                }
		                	else 
			                if (url.startsWith("http") || url.startsWith("mailto:") || url.startsWith("tel:"))   
			                {
			                	// Web, mail and phone links are handed to whatever app handles
			                	// ACTION_VIEW for that URI; "http" also matches https URLs.
			                	Intent intent = new Intent(Intent.ACTION_VIEW);
			                	
			                	intent.setData(Uri.parse(url));
			                	view.getContext().startActivity(intent);
			                }
			                else
			                {
			                	// Any other URL, such as a file or asset link, is left for the
			                	// WebView to load in place.
			                	result=false;
			                }
			                
			                return result;
			            }   
					};
					wv.setWebViewClient(client);
					
			    } 
			    catch (IOException e) 
			    {
					e.printStackTrace();
			    }
			}
		}	
	}
	
	/**
	 * Does nothing; the matching button is hidden in onCreate.
	 */
	public void onClickFav(final View v)
	{

	}
	
	/**
	 * Toggles between EAR and SPEAKER only; any other preferred output, such as HEADSET, is logged
	 * and left as it is. The icon change happens in onOutputChanged, not here.
	 */
	public void onClickEar(final View v)
	{
		if (mAudioPlayer != null)	
		{
			AudioPlayer.Output output = mAudioPlayer.getPreferredOutput();
			switch (output)
			{
				case EAR:
					mAudioPlayer.setOutput(AudioPlayer.Output.SPEAKER);
					break;
				case SPEAKER:
					mAudioPlayer.setOutput(AudioPlayer.Output.EAR);
					break;
				default:
					Log.e("POIActivity","Output audio player not supported");
					break;
			}			
		}
	}
	
	/**
	 * Opens the gallery through action and category strings from the resources and sends poi_idx
	 * as a String, whereas the map and more screens get an int. Audio keeps playing during the
	 * gallery.
	 */
	public void onClickPhotos(final View v)
	{
		final String action =getResources().getString(R.string.config_Gallery_intent);
		final String category =getResources().getString(R.string.config_app_category);
		
		final Intent newIntent = new Intent(action);

		if (null != category)
		{
			newIntent.addCategory(category);
		}
		
		forwardCategories(newIntent);
		
		newIntent.putExtra("poi_idx", Integer.toString(mPOI.getIdx())); 
		
		mPlayerShouldKeepRunningOnPause = true;
		startActivity(newIntent);
	}
	
	public void onClickTranscript(final View v)
	{
		
		if (null != mTranscriptContainer)
		{
			// The overlay stays open until a back press or a single confirmed tap hides it.
			mTranscriptContainer.setVisibility(View.VISIBLE);
			Log.i("POIACTIVITY","onClickTranscript");
		}
	}
	
	public void onClickPanorama(final View v)
	{
		ActivityInfo activityInfo = null;
		
		try
		{
		    activityInfo = getPackageManager().getActivityInfo(getComponentName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
		    e.printStackTrace();
		}
		
		// The panorama opens only when this activity's manifest entry enables hardware
		// acceleration and the SDK is above HONEYCOMB_MR2. If the package lookup fails,
		// activityInfo stays null and the toast is shown.
		boolean hardwareAccelerated = (activityInfo != null) && ((activityInfo.flags & ActivityInfo.FLAG_HARDWARE_ACCELERATED) != 0) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2);
		if (hardwareAccelerated)
		{
			final String category = getResources().getString(R.string.config_app_category);
			final Intent newIntent = new Intent("fr.solrivo.mapguide.intent.action.KRPANO");
			newIntent.addCategory(category);
			newIntent.putExtra("STRING_DATA", mPOI.getExtras());
			startActivity(newIntent);
		}
		else
		{
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_compatible), Toast.LENGTH_LONG).show();
		}
		
	}
	
	public void onClickVideo(final View v)
	{
		// Only the main player is paused before the video starts.
		if (mAudioPlayer != null)
		{
			mAudioPlayer.pause();
		}
		
		AssetFileDescriptor video = ((Globals)Application.getContext()).getCustomAssetManager().getGenericAssetDescriptor(mPOI.getMediaAssetPath(mPOI.mainVideo()));
		if (video != null)
		{			
			
			// The copy runs only until it succeeds once. If it fails, no video activity starts,
			// and the next click tries again.
			if (!mVideoCopied)
				mVideoCopied = copyAssetInSdCardFolder(video, mPOI.getMediaAssetPath(mPOI.mainVideo()));
			
    		if (mVideoCopied)
			{
				Intent newIntent = new Intent(getResources().getString(R.string.config_Video_intent));
				forwardCategories(newIntent);
				// The intent carries the asset path, the same path that was passed to the copy.
				newIntent.putExtra("EXTRA_VIDEO_PATH", mPOI.getMediaAssetPath(mPOI.mainVideo()));
				startActivity(newIntent);
				
			}
		}
	}
	
	public void onClickMap(final View v)
	{
		onClickMap(v, null);
	}
	
	/**
	 * The extras are merged last, so a caller can override poi_idx or tour_idx; for example, a
	 * bundle holding tour_idx=2 replaces the current tour's index.
	 */
	public void onClickMap(final View v, final Bundle extras)
	{
		final Intent newIntent = new Intent("fr.solrivo.mapguide.intent.action.POI_MAP");
		forwardCategories(newIntent);
		newIntent.putExtra("poi_idx", mPOI.getIdx());
		if (currentTour != null)
		{
			newIntent.putExtra("tour_idx", currentTour.idx);
		}
		if (extras != null)
		{
			newIntent.putExtras(extras);
		}

		mPlayerShouldKeepRunningOnPause = true;
		startActivity(newIntent);
	}
	
	public void onClickMore(final View v)
	{
		// Exactly one related POI is opened directly through onPOISelected; zero or several open
		// the more screen, and only that path keeps audio running.
		if ((null != mPOI.getRelatedPOIs()) && (1 == mPOI.getRelatedPOIs().size()))
		{
			onPOISelected(mPOI.getRelatedPOIs().get(0));
		}
		else
		{
			final Intent newIntent = new Intent("fr.solrivo.mapguide.intent.action.MORE");
			forwardCategories(newIntent);
			newIntent.putExtra("poi_idx", mPOI.getIdx());
			mPlayerShouldKeepRunningOnPause = true;
			startActivity(newIntent);
		}
	}
	
	@Override
	public boolean needsUserLocation()
	{
		// Tells the base activity that this screen does not need the user's location.
		return false;
	}
	
	public void onClickAudio(final View v)
	{
		View transcriptButton = findViewById(R.id.btn_transcript);
		
		Log.i("POIACtivity","onClickAudio");
		// Tapping while the main audio plays pauses it and re-checks the transcript button.
		// Tapping while it is idle pauses the second track, resets the saved position, shows the
		// main seek bar, resumes the main audio and hides the transcript button.
		if ((mAudioPlayer != null) && (mAudioPlayer.isPlaying()))
		{
			Log.i("POIACtivity","onClickAudio 1");
				mAudioPlayer.pause();
				showTranscriptButton();
			

		}
		else if (mAudioPlayer != null)
		{
			Log.i("POIACtivity","onClickAudio 2");
			if (mAudioBisPlayer != null)
			{
				mAudioBisPlayer.pause();
			
				mAudioPlayerSavedPosition = 0;	
			}
			
			findViewById(R.id.seekbar).setVisibility(View.VISIBLE);
			
			mAudioPlayer.resume();

			if (transcriptButton != null)
			{
				transcriptButton.setVisibility(View.GONE);	
			}		

		}
		Log.i("POIACtivity","onClickAudio 3");
		
	
	}


	public void onClickAudioBis(final View v)
	{
		View transcriptButton = findViewById(R.id.btn_transcript);
		
		
		// Mirrors onClickAudio for the second track, but it also hides the main seek bar before
		// showing seekbar_bis.
		if ((mAudioBisPlayer != null) && (mAudioBisPlayer.isPlaying()))
		{
				mAudioBisPlayer.pause();	
				showTranscriptButton();			
		}
		else if ( mAudioBisPlayer != null )
		{
			if (mAudioPlayer != null)
			{
				findViewById(R.id.seekbar).setVisibility(View.GONE);
				
				mAudioPlayer.pause();

				mAudioPlayerSavedPosition = 0;				
			}
			
			
			findViewById(R.id.seekbar_bis).setVisibility(View.VISIBLE);

			mAudioBisPlayer.resume();
			
			if (transcriptButton != null)
			{
				transcriptButton.setVisibility(View.GONE);	
			}
			
			
		}
	}
	
	@Override
	public void onResume(AudioPlayer player) 
	{
		ImageButton audioButton = null;
		// The main player is checked first, so its button gets the pause icon; the second button
		// gets it only when the main player is not playing.
		if (mAudioPlayer.isPlaying())
		{
			audioButton = (ImageButton)findViewById(R.id.btn_sound);
		}
		else if (mAudioBisPlayer.isPlaying())
		{
			audioButton =(ImageButton)findViewById(R.id.btn_soundbis);
		}
		if (audioButton != null)
		{
			audioButton.setImageResource(getIconPauseRes());
		}
		
		
		View audioplayer = findViewById(R.id.audioplayer);
		if (audioplayer != null)
		{
			// Fades the player panel in over 500 ms; the fill flags hold alpha at 0 before the
			// animation starts and at 1 after it ends.
			Animation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(500);
			anim.setFillAfter(true);
			anim.setFillBefore(true);
			audioplayer.setVisibility(View.VISIBLE);
			audioplayer.startAnimation(anim);
		}
	}

	@Override
	public void onPause(AudioPlayer player) 
	{
		// Both play buttons get their sound icons back, whichever player paused.
		ImageButton audioButton = ((ImageButton)findViewById(R.id.btn_sound));
		if (audioButton != null)
		{
			audioButton.setImageResource(getIconSoundRes());
		}
		audioButton = ((ImageButton)findViewById(R.id.btn_soundbis));
		if (audioButton != null)
		{
			audioButton.setImageResource(getIconSoundBisRes());
		}
		
		View audioplayer = findViewById(R.id.audioplayer);
		if (audioplayer != null)
		{
			// The panel fades to alpha 0 but keeps its VISIBLE state, because fill-after holds it
			// transparent rather than hiding it.
			Animation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(500);
			anim.setFillAfter(true);
			anim.setFillBefore(true);
			audioplayer.startAnimation(anim);
		}		
		showTranscriptButton();
		
	}
    
	@Override
	public void onOutputChanged(AudioPlayer player, AudioPlayer.Output oldOutput, AudioPlayer.Output newOutput) 
	{
		ImageButton earButton = (ImageButton)findViewById(R.id.btn_speaker);
		if (earButton != null)
		{
			// With EAR or SPEAKER the button stays enabled at full alpha with the matching icon.
			// With HEADSET it is disabled and dimmed to alpha 100 of 255, so the output cannot be
			// toggled.
			switch (newOutput)
			{
				case EAR:
					earButton.setImageResource(getIconSpeakerOffRes());
					earButton.setEnabled(true);
					earButton.setAlpha(255);
					break;
				case SPEAKER:
					earButton.setEnabled(true);
					earButton.setAlpha(255);
					earButton.setImageResource(getIconSpeakerOnRes());
					break;
				case HEADSET:
					earButton.setImageResource(getIconSpeakerOffRes());
					earButton.setEnabled(false);
					earButton.setAlpha(100);
					break;
			}
		}
	}
	
	/**
	 * Shows the button only for a non-null transcript with a positive length; an empty string, a
	 * null or a non-text object hides it.
	 */
	protected void showTranscriptButton()
	{
		View btn = findViewById(R.id.btn_transcript);
		if (null != btn)
		{
			Object transcript = getTranscript(mPOI);
			int transcriptLength = 0;
			
            if (transcript instanceof Spanned) 
            {
            	transcriptLength = ( transcript != null ) ? ((Spanned) transcript).length():0;
            } 
            else if (transcript instanceof CharSequence) 
            {
            	transcriptLength = ( transcript != null ) ? ((CharSequence)transcript).length():0;
            }
            
            btn.setVisibility(((null == transcript) || (transcriptLength <= 0)) ? View.GONE : View.VISIBLE);
		}
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		// Returns true only while resumed and only when the detector consumed the event.
		return (mGestureDetector != null && mGestureDetector.onTouchEvent(event));
	}
	
	@Override
	public boolean onTouch(final View v, final MotionEvent event)
	{
		// Touches on the transcript container and its WebView are routed to the same gesture
		// detector as the activity's own touches.
		return onTouchEvent(event);
	}
	
	/**
	 * Listener for the gesture detector; it handles only single taps.
	 */
	class POIActivityGestureDetector extends GestureDetector.SimpleOnGestureListener
	{		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			// This is called only once a tap is confirmed not to be part of a double tap. It hides
			// a visible transcript overlay and consumes the tap; otherwise it returns false so the
			// touch passes on.
			boolean consumed = false;

			if (POIActivity.this.mTranscriptContainer != null)
			{
				int visibility = POIActivity.this.mTranscriptContainer.getVisibility();
				if (visibility == View.VISIBLE)
				{
					POIActivity.this.mTranscriptContainer.setVisibility(View.GONE);
					consumed = true;
				}
			}
			return consumed;
	    }
	}
}
