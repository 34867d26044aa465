/*
 * Tests of the POI photo gallery and of the slideshow fragment. galleryOf opens a POI player
 * through PlayerTest, taps its photo button and opens the activity that tap started. touch builds
 * multi-pointer MotionEvents and dispatches them straight to a view, so gestures can be timed in
 * milliseconds. The zoom test reads and writes the gallery's private mImages and mZoom by
 * reflection. The HTML test swaps the CustomAssetManager singleton's expansion file and restores
 * it in a finally block.
 */
package fr.solrivo.mapguide.activity;

import static fr.solrivo.AppIntents.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import fr.solrivo.common.AssetManager.CustomAssetManager;
import fr.solrivo.data.Media;
import fr.solrivo.mapguide.Globals;
import fr.solrivo.mapguide.R;
import fr.solrivo.mapguide.fragment.SlideshowFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	static POIGalleryActivity galleryOf(int poi) {
		POIActivity player = PlayerTest.player(poi);
		player.findViewById(R.id.btn_photo).performClick();
		return open(shadowOf(player).getNextStartedActivity());
	}

	static String text(POIGalleryActivity gallery, int id) {
		return ((TextView) gallery.findViewById(id)).getText().toString();
	}

	@Test
	public void galleryShowsEachSlideshowPhotoWithItsLegend() {
		POIGalleryActivity gallery = galleryOf(2);
		// The counter reads current/total: POI 2 has two slideshow photos, and play advances to
		// the second once the looper has run.
		assertEquals("1/2", text(gallery, R.id.photo_count));
		assertEquals("The castle gate", text(gallery, R.id.legend));

		gallery.findViewById(R.id.btn_play).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2/2", text(gallery, R.id.photo_count));
		assertEquals("The seventeen towers", text(gallery, R.id.legend));
	}

	/** A touch event of the given pointers, each an {x, y} pair, at a time in ms. */
	static void touch(View view, int action, long time, int[]... pointers) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.length];
		for (int i = 0; i < pointers.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Pointer ids follow array order, so the second pair is pointer 1 in every event that
			// carries it.
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = pointers[i][0];
			coords[i].y = pointers[i][1];
		}
		// The arguments are down time 0, event time, action, pointer count, properties and
		// coordinates, then zero meta and button state, precision 1 on both axes, and zero device,
		// edge flags, source and flags.
		view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, pointers.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void aPinchAfterAQuickDragLeavesTheImageAndADragPastTheFirstKeepsItsZoom() {
		POIGalleryActivity gallery = galleryOf(2);
		View view = gallery.findViewById(R.id.gallery);
		int x = view.getWidth() / 2, y = view.getHeight() / 2;
		// A quick 50 px drag to the left, then a second finger down at 40 ms and up at 50 ms; the
		// pointer index 1 is packed into the action above ACTION_POINTER_INDEX_SHIFT.
		touch(view, MotionEvent.ACTION_DOWN, 0, new int[] { x, y });
		touch(view, MotionEvent.ACTION_MOVE, 30, new int[] { x - 50, y });
		touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40, new int[] { x - 50, y }, new int[] { x + 50, y });
		touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, new int[] { x - 50, y }, new int[] { x + 50, y });
		touch(view, MotionEvent.ACTION_UP, 60, new int[] { x - 50, y });
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// After that gesture the gallery must still show the first photo.
		assertEquals("1/2", text(gallery, R.id.photo_count));

		Object first = ((Object[]) ReflectionHelpers.getField(view, "mImages"))[0];
		// The first image is forced to zoom 2 so the next drag can show that the zoom survives.
		ReflectionHelpers.setField(first, "mZoom", 2f);
		touch(view, MotionEvent.ACTION_DOWN, 1000, new int[] { x, y });
		// Ten moves to the right, each a fifth of the width and 100 ms apart; step 10 reaches x +
		// 2 × width, past the first photo's edge.
		for (int step = 1; step <= 10; step++)
			touch(view, MotionEvent.ACTION_MOVE, 1000 + 100 * step, new int[] { x + step * view.getWidth() / 5, y });
		touch(view, MotionEvent.ACTION_UP, 2100, new int[] { x + 2 * view.getWidth(), y });
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals("1/2", text(gallery, R.id.photo_count));
		// The gallery stays on photo 1 and its zoom is exactly 2, with no tolerance.
		assertEquals(2f, (float) ReflectionHelpers.getField(first, "mZoom"), 0);
	}

	@Test
	public void slideshowFragmentShowsAnImagePage() {
		POIGalleryActivity host = galleryOf(2);
		// Photo 1 of POI 2's slideshow category is the second photo, so its legend is The
		// seventeen towers.
		Media photo = ((Globals) host.getApplication()).appContent.getPOIById(2)
				.photosOfCategory(Media.MediaCategory.MediaCategorySlideShow).get(1);
		SlideshowFragment page = SlideshowFragment.create(photo);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
		// Running the pending transactions makes the fragment's view exist before the assertions
		// read it.
		host.getSupportFragmentManager().executePendingTransactions();
		assertNotNull(((ImageView) page.getView().findViewById(R.id.slideshow_image)).getDrawable());
		assertEquals("The seventeen towers", ((TextView) page.getView().findViewById(R.id.legend)).getText().toString());
	}

	@Test
	public void htmlPageOnDiskOpensWhileAnExpansionFileIsSet() throws Exception {
		POIGalleryActivity host = galleryOf(2);
		CustomAssetManager assets = CustomAssetManager.getInstance();
		// The HTML page is written under the app's private folder, in HTML/ and with an .html
		// suffix.
		File page = new File(assets.getAppPrivateFolderPath(), "HTML/visit_notes.html");
		page.getParentFile().mkdirs();
		Files.write(page.toPath(), "<p>Notes</p>".getBytes());
		File expansion = File.createTempFile("main", ".obb");
		// The expansion file is a zip whose only entry is unrelated, so the page can only come
		// from disk.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(expansion));
		zip.putNextEntry(new ZipEntry("content/other.png"));
		zip.close();
		// The current expansion file is kept so the shared singleton can be restored afterwards.
		Object before = ReflectionHelpers.getField(assets, "expansionFile");
		assets.setExpansionFile(new ZipResourceFile(expansion.getPath()));
		try {
			Media.MediaAdditional html = new Media.MediaAdditional();
			html.mediaCategory = Media.MediaCategory.MediaCategoryHTML;
			html.filename = "visit_notes";
			SlideshowFragment fragment = SlideshowFragment.create(html);
			host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
			host.getSupportFragmentManager().executePendingTransactions();
			WebView web = (WebView) fragment.getView().findViewById(R.id.slideshow_html);
			assertEquals("file://" + page.getAbsolutePath(), shadowOf(web).getLastLoadedUrl());
		} finally {
			// Restored even on failure, since other tests use the same asset manager.
			assets.setExpansionFile((ZipResourceFile) before);
		}
	}
}
