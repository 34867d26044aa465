/*
 * Supplies the video for BaseVideoActivity from the asset path in the "EXTRA_VIDEO_PATH" intent
 * extra, opened through the app's custom asset manager. One method returns an AssetFileDescriptor
 * and the other a plain FileDescriptor. If the extra is missing, either method finishes the
 * activity and returns null.
 */
package fr.solrivo.mapguide.activity;

import android.content.res.AssetFileDescriptor;
import android.util.Log;

import fr.solrivo.activity.BaseVideoActivity;
import fr.solrivo.mapguide.Application;
import fr.solrivo.mapguide.Globals;

import java.io.FileDescriptor;
import java.io.IOException;

public class VideoActivity extends BaseVideoActivity {



	@Override
	protected AssetFileDescriptor getVideoAssetFileDescriptor() throws IOException{
		if (getIntent().hasExtra("EXTRA_VIDEO_PATH")) {
			String name = getIntent().getStringExtra("EXTRA_VIDEO_PATH");
			Log.i("VIDEOACTIVITY", "video path: " + name);
			return ((Globals) Application.getContext()).getCustomAssetManager().getGenericAssetDescriptor(name);
		}else{
			finish();
			return null;
		}
	}


	@Override
	protected FileDescriptor getVideoFileDescriptor() throws IOException {
		if (getIntent().hasExtra("EXTRA_VIDEO_PATH")) {
			String name = getIntent().getStringExtra("EXTRA_VIDEO_PATH");
			Log.i("VIDEOACTIVITY", "video path: " + name);
			return ((Globals) Application.getContext()).getCustomAssetManager().getGenericFileDescriptor(name);
		}else{
			finish();
			return null;
		}
	}


}
