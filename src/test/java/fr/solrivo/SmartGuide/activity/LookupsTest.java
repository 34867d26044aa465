/*
 * Tests the QR scanner and the keypad, the two ways of looking up a POI. The scanner tests encode
 * text as a QR code, feed it to the camera as a preview frame, and check the intent the screen
 * then starts. The keypad tests press keys and check the feedback text and the started intent.
 * Screens are opened through AppIntents, as the app opens them.
 */
package fr.solrivo.SmartGuide.activity;

import static fr.solrivo.AppIntents.controller;
import static fr.solrivo.AppIntents.intent;
import static fr.solrivo.AppIntents.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import fr.solrivo.SmartGuide.R;
import fr.solrivo.mapguide.activity.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LookupsTest {

	/**
	 * Built but not started; the config extra names the screen's configuration.
	 */
	static ActivityController<QrCodeActivity> qrCode() {
		return controller(intent("fr.solrivo.mapguide.intent.action.QRCODE").putExtra(BaseActivity.INTENT_EXTRA_CONFIG, "config_tab_qrcode"));
	}

	/** Opens the QR screen and shows its camera a preview frame holding a code of text. */
	static Intent scan(String text) throws Exception {
		QrCodeActivity qr = qrCode().setup().get();
		assertEquals("QR code", ((TextView) qr.findViewById(R.id.titlebar_title)).getText().toString());
		return scan(qr, text);
	}

	/** Shows the camera of the screen's newest preview a frame holding a code of text. */
	static Intent scan(QrCodeActivity qr, String text) throws Exception {
		FrameLayout previews = (FrameLayout) qr.findViewById(R.id.cameraPreview);
		// The last child is the newest preview, as a pause and resume add another.
		SurfaceView preview = (SurfaceView) previews.getChildAt(previews.getChildCount() - 1);
		// Fires the surface callbacks as a real 480x640 surface would.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceChanged(preview.getHolder(), 0, 480, 640);

		// The screen's camera, read from its private field.
		Camera camera = ReflectionHelpers.getField(qr, "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The code is made the size of the preview, so each matrix cell maps to one frame pixel.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		// A YUV 4:2:0 frame holds width*height luminance bytes, then half as many chroma bytes,
		// here left at 0. A 640x480 preview needs 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
		shadowOf(camera).invokePreviewCallback(frame);
		// The intent the scan started, or null if it started none.
		return shadowOf(qr).getNextStartedActivity();
	}

	@Test
	public void codeOfAPoiIdOpensThatPoi() throws Exception {
		// A code holding just a number opens the POI player for that idx.
		Intent player = scan("2");
		assertEquals("fr.solrivo.mapguide.intent.action.POI_PLAYER", player.getAction());
		assertEquals(2, player.getIntExtra(BaseActivity.INTENT_EXTRA_POI_IDX, 0));
	}

	@Test
	public void codeNamingAnEmbeddedPageOpensItAndAnyOtherGoesToTheSystem() throws Exception {
		// A url naming a bundled page opens it in the asset web view. An unknown page goes to the
		// system with the url unchanged.
		Intent page = scan("http://localhost/qr/castle_towers.html");
		assertEquals("fr.solrivo.mapguide.intent.action.ASSET_WEB_VIEW", page.getAction());
		assertEquals("HTML/embedded/castle_towers.html", page.getStringExtra("url"));

		Intent other = scan("http://localhost/qr/unknown.html");
		assertEquals(Intent.ACTION_VIEW, other.getAction());
		assertEquals("http://localhost/qr/unknown.html", other.getDataString());
	}

	@Test
	public void scannerTakesANewCameraAfterAPauseAndOutlivesTextNoAppViews() throws Exception {
		ActivityController<QrCodeActivity> controller = qrCode().setup();
		Camera first = ReflectionHelpers.getField(controller.get(), "mCamera");
		// Pausing and resuming must give a new camera, and scanning must still work through the
		// newest preview.
		controller.pause().resume();
		assertNotSame(first, ReflectionHelpers.getField(controller.get(), "mCamera"));
		assertEquals(2, scan(controller.get(), "2").getIntExtra(BaseActivity.INTENT_EXTRA_POI_IDX, 0));

		// From here on, starting an intent that no activity resolves throws. Plain text must
		// therefore scan without starting anything.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertNull(scan("Opening hours: 10 to 18"));
	}

	@Test
	public void keypadOpensThePoiOfTheTypedNumberAndAnEmptiedFieldNothing() {
		KeypadActivity keypad = open(intent("fr.solrivo.mapguide.intent.action.KEYPAD"));
		// 7 names no artwork, and the feedback says so.
		keypad.findViewById(R.id.key_7).performClick();
		assertEquals(keypad.getString(R.string.no_artwork), ((TextView) keypad.findViewById(R.id.feedback)).getText().toString());
		keypad.findViewById(R.id.key_back).performClick();
		// Back empties the field, after which OK is not clickable and no screen has been started.
		assertFalse(keypad.findViewById(R.id.key_ok).isClickable());
		assertNull(shadowOf(keypad).getNextStartedActivity());

		keypad.findViewById(R.id.key_2).performClick();
		keypad.findViewById(R.id.key_0).performClick();
		// 20 names the POI shown as Castle, whose idx is 2. OK opens its player and finishes the
		// keypad.
		assertEquals("Castle", ((TextView) keypad.findViewById(R.id.feedback)).getText().toString());
		keypad.findViewById(R.id.key_ok).performClick();
		Intent player = shadowOf(keypad).getNextStartedActivity();
		assertEquals("fr.solrivo.mapguide.intent.action.POI_PLAYER", player.getAction());
		assertEquals(2, player.getIntExtra(BaseActivity.INTENT_EXTRA_POI_IDX, 0));
		assertTrue(keypad.isFinishing());
	}

	@Test
	public void keypadReadsANumberTooLargeForAnIntAsNoArtwork() {
		KeypadActivity keypad = open(intent("fr.solrivo.mapguide.intent.action.KEYPAD"));
		// Ten nines, 9999999999, exceed Integer.MAX_VALUE (2147483647) and must read as no artwork
		// rather than crash.
		for (int i = 0; i < 10; i++)
			keypad.findViewById(R.id.key_9).performClick();
		assertEquals(keypad.getString(R.string.no_artwork), ((TextView) keypad.findViewById(R.id.feedback)).getText().toString());
		assertFalse(keypad.findViewById(R.id.key_ok).isClickable());
	}
}
