/*
 * Shows remote images in image views without blocking the main thread. DisplayImage records which
 * url each view last asked for, then either sets a cached bitmap at once or hands the download to
 * a two-thread pool. A finished download is cached by url and posted back to the main thread.
 * There it is set only if the view still wants that url.
 */
package fr.solrivo.AsyncLoadImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads remote images off the main thread into image views. Lists recycle their cells, so a view
 * only gets the image of the last url asked for it. Loaded images are kept in memory by url.
 */
public class ImageLoader {
	private static final String TAG = "ImageLoader";

	private final Map<String, Bitmap> mCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Weak keys let a view held nowhere else drop out. The value is the latest url asked for that
	 * view, so each call replaces the previous one.
	 */
	private final Map<ImageView, String> mViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		// Recorded before the cache lookup, so a download already running for an older url of this
		// view will see the mismatch and not be shown.
		mViews.put(imageView, url);
		Bitmap cached = mCache.get(url);
		// A recycled cell shows nothing until its own image is there.
		imageView.setImageBitmap(cached);
		if (cached != null)
			return;
		mExecutor.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = download(url);
				// A failed or undecodable download is neither cached nor shown. The view stays
				// empty, and a later DisplayImage for the url tries again.
				if (bitmap == null)
					return;
				mCache.put(url, bitmap);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// A recycled view asks for a, then b, and a finishes first: the check
						// fails for a, which stays cached, and only b's bitmap is set.
						if (url.equals(mViews.get(imageView)))
							imageView.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	private static Bitmap download(String url) {
		try {
			InputStream in = new URL(url).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Could not load " + url, e);
			return null;
		}
	}
}
