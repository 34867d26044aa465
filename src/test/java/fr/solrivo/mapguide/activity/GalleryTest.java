package fr.solrivo.mapguide.activity;

import static fr.solrivo.AppIntents.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import fr.solrivo.data.Media;
import fr.solrivo.mapguide.Globals;
import fr.solrivo.mapguide.R;
import fr.solrivo.mapguide.fragment.SlideshowFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		assertEquals("1/2", text(gallery, R.id.photo_count));
		assertEquals("The castle gate", text(gallery, R.id.legend));

		gallery.findViewById(R.id.btn_play).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2/2", text(gallery, R.id.photo_count));
		assertEquals("The seventeen towers", text(gallery, R.id.legend));
	}

	@Test
	public void slideshowFragmentShowsAnImagePage() {
		POIGalleryActivity host = galleryOf(2);
		Media photo = ((Globals) host.getApplication()).appContent.getPOIById(2)
				.photosOfCategory(Media.MediaCategory.MediaCategorySlideShow).get(1);
		SlideshowFragment page = SlideshowFragment.create(photo);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		assertNotNull(((ImageView) page.getView().findViewById(R.id.slideshow_image)).getDrawable());
		assertEquals("The seventeen towers", ((TextView) page.getView().findViewById(R.id.legend)).getText().toString());
	}
}
