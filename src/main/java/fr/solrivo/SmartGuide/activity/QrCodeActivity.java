/*
 * Scans QR codes from the live camera preview with the ZBar scanner and opens what they point to.
 * onResume opens the camera, builds the scanner and adds a CameraPreview that sends each frame to
 * previewCb and each focus result to autoFocusCB. onPause releases the camera and stops the
 * preview. A decoded number is looked up as a POI. Other text is matched by its last path segment
 * against bundled HTML assets, and anything still unmatched is handed to the system as a URI to
 * view.
 */
package fr.solrivo.SmartGuide.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;

import fr.solrivo.SmartGuide.R;
import fr.solrivo.data.POI;
import fr.solrivo.mapguide.Application;
import fr.solrivo.mapguide.Globals;
import fr.solrivo.mapguide.activity.BaseActivity;

import java.io.IOException;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;
import net.sourceforge.zbar.android.scanner.CameraPreview;

/**
 * QR Code scanner activity
 */
public class QrCodeActivity extends BaseActivity {
	private Camera mCamera;
	private CameraPreview mPreview;
	private Handler autoFocusHandler;

	/**
	 * Built in onResume before the CameraPreview that calls previewCb, so every frame finds it
	 * set.
	 */
	ImageScanner scanner;

	private boolean barcodeScanned = false;
	/**
	 * Cleared when a code is found or the camera is released, and doAutoFocus checks it so the
	 * focus loop stops with the preview.
	 */
	private boolean previewing = true;

	static {
		// Loaded once, when the class is initialized, so the native library is present before
		// onResume creates the first ImageScanner.
		System.loadLibrary("iconv");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getMainLayout());

		// Update activity title
		String titleText = (String) getResources().getText(getResources().getIdentifier(config_string+"_title", "string", getPackageName()));
		TextView titleBarTitle = (TextView) findViewById(R.id.titlebar_title);
		titleBarTitle.setText(titleText);
	}

	@Override
	protected int getMainLayout() {
		return R.layout.qr_code;
	}

	@Override
	public boolean needsUserLocation() {
		return false;
	}

	/**
	 * The camera is released on every pause so other apps can open it. onResume opens a new
	 * instance and a new preview.
	 */
	public void onPause() {
		super.onPause();
		releaseCamera();
	}

	public void onResume() {
		super.onResume();

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		autoFocusHandler = new Handler();
		// Returns null when the camera cannot be opened, and there is then no preview to show.
		mCamera = getCameraInstance();
		if (mCamera == null)
			return;
		previewing = true;

		/* Instance barcode scanner */
		scanner = new ImageScanner();
		// A density of 3 makes ZBar scan every third pixel row and column, which trades small-code
		// detection for speed.
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);

		mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
		FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
		preview.addView(mPreview);
	}

	public static Camera getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open();
		} catch (Exception e) {
			// Camera is not available (in use or does not exist)
		}
		return c;
	}

	private void releaseCamera() {
		if (mCamera != null) {
			previewing = false;
			mCamera.setPreviewCallback(null);
			mPreview.getHolder().removeCallback(mPreview);
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * Re-arms autofocus. Together with autoFocusCB this forms a loop that refocuses about once a
	 * second while previewing is true.
	 */
	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			if (previewing)
				mCamera.autoFocus(autoFocusCB);
		}
	};

	/**
	 * Runs on each preview frame until a code is found. It then detaches itself and stops the
	 * preview, so only the first successful frame acts.
	 */
	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			Parameters parameters = camera.getParameters();
			Size size = parameters.getPreviewSize();

			// Y800 is 8-bit grayscale, so ZBar reads width*height bytes, and the default NV21
			// preview frame begins with exactly that luminance plane.
			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);

			int result = scanner.scanImage(barcode);

			// scanImage returns the number of symbols found, so 0 means keep scanning and any
			// other value ends the preview.
			if (result != 0) {
				previewing = false;
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();

				SymbolSet syms = scanner.getResults();
				// Each decoded symbol is handled in turn, and each one starts its own activity.
				for (Symbol sym : syms) {
					barcodeScanned = true;
					String qrCodeString = sym.getData();

					// Test if QRcode is ID
					boolean isID = true;
					// Any text parseInt accepts counts as an ID, e.g. "42" or "-7". "12a", or a
					// number beyond the int range, falls through to the asset and URI handling.
					// The string, not the parsed value, goes to getPOIById.
					try {
						Integer.parseInt(qrCodeString);
					} catch (NumberFormatException e) {
						isID = false;
					}

					if (isID) {
						POI poi = ((Globals) Application.getContext()).appContent.getPOIById(qrCodeString);
						onPOISelected(poi);
					}
					else {
						// Test if QRcode is embedded asset in application
						String[] splitURL = qrCodeString.split("/");
						// Only the last path segment is matched: "a/b/page.html" gives
						// "page.html", and text with no slash is matched whole.
						String filename = splitURL[splitURL.length - 1];

						Log.i("Etape", "Lecture des fichiers");
						AssetManager assetManager = getAssets();
						String[] files = null;
						try {
							files = assetManager.list("HTML/embedded");
							Log.i("Files : ", Integer.toString(files.length));
						} catch (IOException e) {
						}
						boolean fileExist = false;
						for (int i = 0; i < files.length; i++) {
							Log.i("Filename : ", files[i]);
							if (files[i].equals(filename)) {
								Log.i("Filename : ", files[i]);
								fileExist = true;
								break;
							}
						}
						// When a bundled file of that name exists, it is shown from the assets
						// whatever folders or host the code named.
						if (fileExist) {

							String url = "HTML/embedded/" + filename;
							Intent intent = new Intent("fr.solrivo.mapguide.intent.action.ASSET_WEB_VIEW");
							forwardCategories(intent);
							intent.putExtra("activity_title", "Fiche");
							intent.putExtra("url", url);
							startActivity(intent);
						} else {
							// With no app to handle the URI the failure is only logged, and the
							// preview stays stopped until the next onResume.
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(qrCodeString));
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								Log.e("QrCodeActivity", "No app can view " + qrCodeString);
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Whatever the focus result, the next attempt is scheduled 1000 ms later through doAutoFocus.
	 */
	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};

}
