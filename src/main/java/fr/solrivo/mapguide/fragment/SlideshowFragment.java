/*
 * Shows one media item as a page: by the item's category it inflates an audio, video, HTML or
 * image layout, fills it from the app's custom asset manager, and adds an optional legend text.
 * The media travels through the argument bundle written by create and read back in onCreate, so
 * instances must be built through create. An audio page owns an AudioPlayer that is built with the
 * view, paused when the fragment pauses or stops being visible to the user, and cleaned up with
 * the view. The fragment also listens to that player, swapping the play icon, fading the player
 * controls and updating the speaker button as playback and output change.
 */
package fr.solrivo.mapguide.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import fr.solrivo.common.AssetManager.CustomAssetManager;
import fr.solrivo.common.AssetManager.CustomAssetManager.LocationOfFile;
import fr.solrivo.data.Media;
import fr.solrivo.data.Media.MediaCategory;
import fr.solrivo.mapguide.Application;
import fr.solrivo.mapguide.Globals;
import fr.solrivo.mapguide.R;
import fr.solrivo.mapguide.activity.VideoActivity;
import fr.solrivo.mapguide.media.AudioPlayer;
import fr.solrivo.mapguide.media.AudioPlayer.AudioPlayerListener;
import fr.solrivo.mapguide.media.AudioPlayer.Output;
import fr.solrivo.view.TouchImageView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

public class SlideshowFragment extends Fragment implements OnClickListener, AudioPlayerListener {

	/**
	 * Bundle key shared by create and onCreate; changing it in only one place would leave mMedia
	 * unread.
	 */
	public static final String ARG_MEDIA = "media";
	private Media mMedia;
	/**
	 * Exists only on audio pages whose file could be opened, and is reset to null in
	 * onDestroyView.
	 */
	private AudioPlayer mAudioPlayer;
	/**
	 * Taken from the application-wide Globals object in onCreate and used for every file lookup
	 * below.
	 */
	private CustomAssetManager assetManager;

	/**
	 * Stores the media in the arguments bundle, which the framework keeps with the fragment, so
	 * the media is still there when the fragment is re-created; Media must therefore be
	 * Serializable.
	 */
	public static SlideshowFragment create(Media media) {
		SlideshowFragment fragment = new SlideshowFragment();
		// Supply the media as an argument.
		Bundle args = new Bundle();
		args.putSerializable(ARG_MEDIA, media);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the bundle written by create; a fragment built another way has no arguments to
        // read.
        mMedia = (Media) getArguments().getSerializable(ARG_MEDIA);
        Context context = Application.getContext();
        // The application context is cast to Globals, so the application object must be a Globals.
        assetManager = ((Globals)context).getCustomAssetManager();
        
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	ViewGroup rootView = null;
    	if (mMedia == null)
    		return null;
    	Log.i("SlideshowFragment", "onCreateView: " + mMedia.filename + " " + mMedia.mediaCategory + " " + mMedia.mediaType);
    	//=============================================================================
    	if (mMedia.mediaCategory == MediaCategory.MediaCategoryAudio)
    	{
    		Log.i("SlideshowFragment", "load audio: " + mMedia.filename);
            rootView = (ViewGroup) inflater.inflate(
                    R.layout.slideshow_fragment_audio, container, false);
            ImageView slideshow_audio = (ImageView) rootView.findViewById(R.id.slideshow_audio);
            slideshow_audio.setOnClickListener(this);
            ImageButton btnSpeaker = (ImageButton)rootView.findViewById(R.id.btn_speaker);
            btnSpeaker.setOnClickListener(this);
        	// The player is made only after inflation because it binds to the seek bar and time
        	// label inside this layout.
        	loadAudio(rootView);
    	}
    	//=============================================================================
    	else if (mMedia.mediaCategory == MediaCategory.MediaCategoryVideo)
    	{
        	Log.i("SlideshowFragment", "load video: " + mMedia.filename);
            rootView = (ViewGroup) inflater.inflate(
                    R.layout.slideshow_fragment_video, container, false);
            ImageView slideshow_video = (ImageView) rootView.findViewById(R.id.slideshow_video);
            slideshow_video.setOnClickListener(this);
        	// loadVideo only draws a still preview; playback happens in a separate activity when
        	// the preview is tapped.
        	loadVideo(rootView);
    	}
    	//=============================================================================
    	else if (mMedia.mediaCategory == MediaCategory.MediaCategoryHTML)
    	{
    		rootView = (ViewGroup) inflater.inflate(
                    R.layout.slideshow_fragment_html, container, false);
            WebView webView = (WebView) rootView.findViewById(R.id.slideshow_html); 
            // For the filename "intro" this looks up "HTML/intro.html", using the platform
            // separator.
            String relativePath = "HTML" + File.separator + mMedia.filename + ".html";
            LocationOfFile inWhichFile = assetManager.getGenericAssetLocation(relativePath);
            String strPath;
            switch (inWhichFile) 
            {
			case FileInAppPrivateFolder:
			case FileInExternalStorage:
				strPath = assetManager.getGenericAssetAbsolutePath(relativePath);
				webView.loadUrl("file://" + strPath);
    			break;
			case FileInAssetManager:
				 strPath = assetManager.getGenericAssetAbsolutePath(relativePath);
				 Log.i("SlideshowFragment", "HTML path:" + strPath);
				 webView.loadUrl(strPath);
				 break;
			// Expansion-file HTML and any other location only log an error and leave the WebView
			// empty.
			case FileInExpansionFile:
				 Log.e("SlideshowFragment", "HTML in expansion files NOT handle yet: " + mMedia.filename );
				 break;
			default:
				Log.e("SlideshowFragment", "HTML NOT handled: " + mMedia.filename);
			}
    	}
    	//=============================================================================
    	else if (mMedia.mediaCategory == MediaCategory.MediaCategoryMap)
    	{
    		// rootView stays null here, so the method ends at the null check below.
    		Log.e("SlideshowFragment", "Tiled images (Map) NOT handle yet" );
    	}
    	//=============================================================================
    	else if (mMedia.mediaCategory == MediaCategory.MediaCategorySlideShow
    		 ||  mMedia.mediaCategory == MediaCategory.MediaCategoryPlayer
    		 ||  mMedia.mediaCategory == MediaCategory.MediaCategoryPlayer_0
    		 ||  mMedia.mediaCategory == MediaCategory.MediaCategoryPlayer_1
    		 ||  mMedia.mediaCategory == MediaCategory.MediaCategoryPlayer_2)
    	{
            rootView = (ViewGroup) inflater.inflate(
                    R.layout.slideshow_fragment_image, container, false);
            TouchImageView imageView = (TouchImageView)rootView.findViewById(R.id.slideshow_image); 
            
            // Images sit under "content" like audio and video, e.g. "content/photo.jpg" for the
            // filename "photo.jpg".
            String relativePath = "content" + File.separator + mMedia.filename;
            Bitmap src = assetManager.getGenericBitmap(relativePath);
            // If the bitmap cannot be loaded the empty image layout is returned early, which also
            // skips the legend setup.
            if (src == null){
            	return rootView;
            }
            imageView.setImageBitmap(src);
            imageView.setOnClickListener(this);
    	}
    	else
    	{
    		// Any other category returns the still-null rootView, so the page has no view.
    		return rootView;
    	}
    	
    	// nothing was inflated (e.g. map media)
    	if (rootView == null)
    		return null;
    	
    	//=============================================================================
    	// add legend
    	final TextView txt = (TextView)rootView.findViewById(R.id.legend);
		final String strLegend = mMedia.summary;
		// A summary fills the legend and scrolls it back to the top; with no summary the legend is
		// set to GONE so it takes no space.
		if (txt != null && strLegend != null)
		{
			txt.setText(strLegend);
			txt.scrollTo(0, 0);
		}
		else if (txt != null && strLegend == null)
		{
			txt.setVisibility(View.GONE);
		}
    	//=============================================================================
        return rootView;
    }
    
    /**
     * Only pauses, keeping the player so a later tap in onClickAudio can resume it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mAudioPlayer != null) {
            mAudioPlayer.pause();
        }
    }

    /**
     * The player is bound to this view's seek bar and time label, so it is released with the view;
     * nulling it lets loadAudio build a fresh one for the next view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mAudioPlayer != null) {
            mAudioPlayer.pause();
            mAudioPlayer.cleanup();
            mAudioPlayer = null;
        }
    }

    /**
     * Acts only when a page that has a view stops being visible to the user; isVisible() makes
     * sure getView() below returns a view.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Pause audio when this fragment is not visible.
        if (isVisible() && !isVisibleToUser) {
            if (mAudioPlayer != null) {
                mAudioPlayer.pause();
            }
            
            //reset zoom on image
            TouchImageView imageView = (TouchImageView)getView().findViewById(R.id.slideshow_image); 
            // Only the image layout has this view, so other pages get null and skip the reset; the
            // image comes back unzoomed next time.
            if (imageView != null)
            {
            	imageView.resetZoom();
            }
            // show legend again, when there is one
            TextView txt = (TextView)getView().findViewById(R.id.legend);
    		// Undoes a legend hidden by tapping the image; pages without a summary keep the GONE
    		// set in onCreateView.
    		if (txt != null && mMedia.summary != null)
    		{
    			txt.setVisibility(View.VISIBLE);
    		}
        }
    }
	//=================================================================================================
	// AUDIO HANDLING
	//=================================================================================================
	private void loadAudio(View v) {
		// Stops a second call from making another player while one already exists.
		if (mAudioPlayer == null) {
			String filePath = "content" + File.separator + mMedia.filename;
			// try assetmanager
			AssetFileDescriptor audioAssetDescriptor = assetManager.getGenericAssetDescriptor(filePath);
			// try file descriptor
			FileDescriptor audioFileDescriptor = null;
			// The asset descriptor is preferred; a plain file descriptor is fetched only when no
			// asset descriptor is found.
			if (audioAssetDescriptor == null)
				audioFileDescriptor = assetManager.getGenericFileDescriptor(filePath);
			
			SeekBar seekbar = (SeekBar) v.findViewById(R.id.seekbar);
			TextView timeRemaining = (TextView) v.findViewById(R.id.time_remaining);
			// A failure from either constructor is logged and leaves mAudioPlayer null, so the
			// play and speaker taps then do nothing.
			try {
				if (audioAssetDescriptor != null)
					mAudioPlayer = new AudioPlayer(getActivity(), seekbar, timeRemaining, audioAssetDescriptor);
				else
					mAudioPlayer = new AudioPlayer(getActivity(), seekbar, timeRemaining, audioFileDescriptor);
				// Registers this fragment for the onResume, onPause and onOutputChanged callbacks
				// below.
				mAudioPlayer.setListener(this);
			} catch (Exception e) {
				Log.e("SlideshowFragment", "Could not open audio file", e);
			}
		}
	}
	//=================================================================================================
	// VIDEO HANDLING
	//=================================================================================================
    private void loadVideo(View v) {
    	Log.i("SlideshowFragment", "loadVideo : " + mMedia.filename);
    	ImageView imageViewBkg = (ImageView)v.findViewById(R.id.slideshow_video_bkg);
    	Bitmap bitmap = null;
    	// try asset manager
    	AssetFileDescriptor videoAssetDescriptor = assetManager.getGenericAssetDescriptor("content"+File.separator+mMedia.filename);
    	// extract bitmap from video
    	MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
    	// An asset descriptor can point into a larger file, so its start offset and length limit
    	// reading to this media; a plain file descriptor is read from the start.
    	if (videoAssetDescriptor == null){
	    	// file descriptor
    		FileDescriptor fileDescriptor = assetManager.getGenericFileDescriptor("content"+File.separator+mMedia.filename);
    		mediaMetadataRetriever.setDataSource(fileDescriptor);
	    } 
    	else{
    		videoAssetDescriptor.getFileDescriptor();
    		mediaMetadataRetriever.setDataSource(videoAssetDescriptor.getFileDescriptor(), 							videoAssetDescriptor.getStartOffset(), 
										    		videoAssetDescriptor.getLength());
    	}
    	// With no time given, the retriever picks the frame, which becomes the still preview
    	// behind the video button.
    	bitmap = mediaMetadataRetriever.getFrameAtTime();
    	imageViewBkg.setImageBitmap(bitmap);
    	// The frame is taken, so the retriever and the asset descriptor are let go.
    	try {
    		mediaMetadataRetriever.release();
    		if (videoAssetDescriptor != null)
    			videoAssetDescriptor.close();
    	} catch (IOException e) {
    		Log.e("SlideshowFragment", "Could not release " + mMedia.filename, e);
    	}
    }
	//=================================================================================================
    @Override
    public void onClick(View v) {
        // Each id belongs to one layout, so only the branches for the inflated page can match.
        if (v.getId() == R.id.slideshow_audio) {
            onClickAudio(v);
        } else if (v.getId() == R.id.slideshow_video) {
        	onClickVideo(v);
        } else if (v.getId() == R.id.btn_speaker) {
        	onClickEar(v);
        } else if (v.getId() == R.id.slideshow_image) {
        	// show legend
        	TextView txt = (TextView)getView().findViewById(R.id.legend);
    		if (txt != null && mMedia.summary != null)
    		{
    			// A tap on the image switches the legend between shown and hidden. Media without a
    			// summary keeps it hidden.
    			if (txt.getVisibility() == View.VISIBLE)
    				txt.setVisibility(View.GONE);
    			else
    				txt.setVisibility(View.VISIBLE);
    		}
        }
    }
    public void onClickVideo(View v) {
    	Log.d("SlideshowFragment", "onClickVideo");
        Intent intent = new Intent(getActivity(), VideoActivity.class);
        // VideoActivity gets the same relative path loadVideo used, e.g. "content/clip.mp4", and
        // must resolve it itself.
        intent.putExtra("EXTRA_VIDEO_PATH", "content" + File.separator + mMedia.filename);
        startActivity(intent);
       
    }
    /**
     * Toggles playback: a playing player is paused, an existing idle one is resumed, and with no
     * player the tap is ignored.
     */
    public void onClickAudio(View v) {
    	Log.i("SlideshowFragment", "onClickAudio" );
    	if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
            mAudioPlayer.pause();
        } else if (mAudioPlayer != null) {
            mAudioPlayer.resume();
        } 
    }
    /**
     * Swaps between ear and speaker based on the player's preferred output; any other value, such
     * as HEADSET, only logs an error.
     */
    public void onClickEar(View v) {
    	if (mAudioPlayer != null)
    	{
	    	Output output = mAudioPlayer.getPreferredOutput();
	    	switch (output)
			{
			case EAR:
				mAudioPlayer.setOutput(Output.SPEAKER);
				break;
			case SPEAKER:
				mAudioPlayer.setOutput(Output.EAR);
				break;
			default:
				Log.e("SlideshowFragment", "Output audio player not supported");
			}
    	}
    }
    
	public void pauseOtherAudio(){
		
	}
	/**
	 * Player callback for playback starting: lights the play icon only while the player reports
	 * playing, then fades the player controls in over 500 ms.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onResume(AudioPlayer player) {
       	// indicate playing
 	   ImageView imagePlayerButton = null;
 	   if (mAudioPlayer.isPlaying()) 
 	   {
 	       imagePlayerButton = (ImageView) getView().findViewById((R.id.slideshow_audio));
 	   }
        if (imagePlayerButton != null) {
     	   imagePlayerButton.setImageResource(R.drawable.play_on);
        }
        
		// show player
		View playerList = getView().findViewById(R.id.audioplayer);
		if (playerList != null) 
		{
			// Fade in
			Animation fadeIn = new AlphaAnimation(0, 1); 
			fadeIn.setDuration(500);
			// Fill before and after keep the start and end alpha applied outside the 500 ms run,
			// so the controls stay shown once faded in.
			fadeIn.setFillAfter(true);
			fadeIn.setFillBefore(true);
	        // The view's own alpha is set to 1 so that only the animation controls its
	        // transparency during the fade.
	        playerList.setAlpha(1);
			playerList.setVisibility(View.VISIBLE);
			playerList.startAnimation(fadeIn);
		}
	}

	/**
	 * Sets the idle icon and fades the controls out; the view stays VISIBLE, and only the kept end
	 * state of the animation hides it.
	 */
	@Override
	public void onPause(AudioPlayer player) {
		// indicate paused
		ImageView imagePlayerButton = (ImageView) getView().findViewById((R.id.slideshow_audio));
        if (imagePlayerButton != null) {
     	   imagePlayerButton.setImageResource(R.drawable.play_off);
        }
		// hide player
		View playerList = getView().findViewById(R.id.audioplayer);
		if (playerList != null)
		{
			// Fade out
			Animation fadeOut = new AlphaAnimation(1, 0); 
			fadeOut.setDuration(500);
			fadeOut.setFillAfter(true);
			fadeOut.setFillBefore(true);
			playerList.startAnimation(fadeOut);
		}
	}

	/**
	 * Ear and speaker swap the icon and keep the button usable, while a headset dims and disables
	 * it, so onClickEar cannot fire while one is plugged in.
	 */
	@Override
	public void onOutputChanged(AudioPlayer player, Output oldOutput, Output newOutput)
	{
		ImageButton speakerButton = (ImageButton)getView().findViewById(R.id.btn_speaker);
		if (speakerButton != null)
		{
			switch (newOutput)
			{
			case EAR:
				// tel tale ear
				speakerButton.setImageResource(R.drawable.player_hp_off);
				//=====================================
				speakerButton.setEnabled(true);
				// On the 0 to 255 scale of this setAlpha(int), 255 is fully opaque.
				speakerButton.setAlpha(255);
				break;
			case HEADSET:
				// tel tale ear
				speakerButton.setImageResource(R.drawable.player_hp_off);
				//=====================================
				speakerButton.setEnabled(false);
				// 100 of 255 leaves the disabled button at about 39 percent opacity.
				speakerButton.setAlpha(100);
				break;
			case SPEAKER:
				// enable if not headset is plugged
				speakerButton.setEnabled(true);
				speakerButton.setAlpha(255);
				// tel tale ear
				speakerButton.setImageResource(R.drawable.player_hp_on);
				break;
			default:
				break;
			}
		}
		
	}
}
