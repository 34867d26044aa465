/*
 * Replacement for ZBar's Android camera preview (not served by any registry): a surface that
 * shows the camera preview and hands each frame to the preview callback, refocusing through the
 * autofocus callback.
 */
package net.sourceforge.zbar.android.scanner;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private final Camera mCamera;
	private final Camera.PreviewCallback mPreviewCallback;
	private final Camera.AutoFocusCallback mAutoFocusCallback;

	public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCallback, Camera.AutoFocusCallback autoFocusCallback) {
		super(context);
		mCamera = camera;
		mPreviewCallback = previewCallback;
		mAutoFocusCallback = autoFocusCallback;
		getHolder().addCallback(this);
	}

	/**
	 * Does nothing here, where ZBar's example sets the preview display as soon as the surface is
	 * created.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	/** (Re)starts the preview on the surface in portrait, with the callbacks. */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera == null)
			return;
		try {
			// A runtime error here propagates, where ZBar's example catches any exception while
			// stopping and restarting the preview.
			mCamera.stopPreview();
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(mPreviewCallback);
			mCamera.startPreview();
			mCamera.autoFocus(mAutoFocusCallback);
		} catch (IOException e) {
			Log.e("CameraPreview", "Could not start the preview", e);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
