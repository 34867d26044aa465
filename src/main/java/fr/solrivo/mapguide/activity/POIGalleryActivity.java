/*
 * Shows the slideshow photos of one place in a zoomable gallery with previous and next buttons, a
 * position counter and a scrolling caption. onCreate looks the place up by the poi_idx extra and
 * builds the image list from one of two sources: the place's additional media when it has any, and
 * otherwise its slideshow-category photos. setCurrentIndex runs once at start and again whenever
 * the gallery's watcher reports a change. It repeats the same choice of source to size the
 * counter, enable the buttons and pick the caption, so the two choices must stay in step. A
 * confirmed single tap shows or hides the title bar and caption.
 */
package fr.solrivo.mapguide.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import fr.solrivo.bitmap.BitmapProvider;
import fr.solrivo.bitmap.PhotoBitmapProvider;
import fr.solrivo.data.Media;
import fr.solrivo.data.POI;
import fr.solrivo.gallery.GalleryView;
import fr.solrivo.mapguide.Application;
import fr.solrivo.mapguide.Globals;
import fr.solrivo.mapguide.R;

import java.util.ArrayList;
import java.util.List;

public class POIGalleryActivity extends BaseActivity
{
    protected POI mPOI;
    protected GalleryView mGallery;

    @Override
    protected int getMainLayout() {
        return R.layout.poi_gallery;
    }

    protected int getMaxZoom()
    {
        // Read from the config_gallery_max_zoom integer resource, so it can vary with resource
        // qualifiers.
        return getResources().getInteger(R.integer.config_gallery_max_zoom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getMainLayout());

        String idx = getIntent().getStringExtra("poi_idx");
        if (idx == null) {
            Log.e(TAG(), "No idx provided");
            finish();
            return;
        }
        // The idx is resolved through the app-wide content held on the Globals context, and an
        // unknown idx closes the screen.
        mPOI = ((Globals)Application.getContext()).appContent.getPOIById(idx);
        if (null == mPOI) {
            Log.e(TAG(), "Bad idx provided");
            finish();
            return;
        }

        mGallery = (GalleryView)findViewById(R.id.gallery);
        if (mGallery == null) {
            Log.e(TAG(), "Missing gallery widget");
            finish();
            return;
        }
        mGallery.setMaxZoom(getMaxZoom());
        final GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener()
            {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent me) {
                    toggleShowControls();
                    // The toggle runs on every confirmed single tap, whatever this method returns.
                    return false;
                }
            });

        final Rect bounds = new Rect(0, 0, 320, 480);
        // The delegate passes every touch to the gesture detector and returns false, so the
        // gallery still handles the same touch itself; the bounds rectangle is not consulted
        // because onTouchEvent is overridden.
        mGallery.setTouchDelegate(new TouchDelegate(bounds, mGallery) {
                @Override
                public boolean onTouchEvent(MotionEvent me) {
                    detector.onTouchEvent(me);
                    return false;
                }
            });
        if (mPOI.getMediaAdditional().size() > 0) {
            BitmapProvider[] imageResources = new BitmapProvider[mPOI.getMediaAdditional().size()];
            for (int i = 0; i < imageResources.length; ++i) {
                // Only slideshow items get a provider, cast to a photo; items of other categories
                // leave null slots.
                if (mPOI.getMediaAdditional().get(i).mediaCategory == Media.MediaCategory.MediaCategorySlideShow)   
                    imageResources[i] = new PhotoBitmapProvider(((Media.Photo)mPOI.getMediaAdditional().get(i)));
                else 
                    imageResources[i] = null;
            }
            // Null slots are dropped here: media of slideshow, other, slideshow give slots
            // provider, null, provider, and then a list and final array of two. The list is kept
            // in a field because setCurrentIndex and onClickPlay count photos from it.
            listMedia = new ArrayList<BitmapProvider>();
            for (int i = 0; i < imageResources.length; ++i) {
                if (imageResources[i] != null)
                    listMedia.add(imageResources[i]);
            }
            imageResources = new BitmapProvider[listMedia.size()];
            for (int i = 0; i < listMedia.size(); i++)
            {
                imageResources[i] = listMedia.get(i);
            }
            mGallery.setImages(imageResources);
        }
        else {
            // Without additional media, the place's slideshow photos are used as they are.
            BitmapProvider[] imageResources = new BitmapProvider[mPOI.photosOfCategory(Media.MediaCategory.MediaCategorySlideShow).size()];

            Log.i("GALLERY", "photo: " + mPOI.photosOfCategory(Media.MediaCategory.MediaCategorySlideShow).size());
            for (int i = 0; i < imageResources.length; ++i) {
                imageResources[i] = new PhotoBitmapProvider(mPOI.photosOfCategory(Media.MediaCategory.MediaCategorySlideShow).get(i));
            }
            mGallery.setImages(imageResources);
        }
        mGallery.setWatcher(new GalleryView.Watcher() {
                @Override
                public void onChangeIndex(int index) {
                    POIGalleryActivity.this.setCurrentIndex(index);
                }
            });
        // Called once directly so the counter, buttons and caption match the first image before
        // the watcher reports any change.
        setCurrentIndex(0);
        
        TextView legend = (TextView)findViewById(R.id.legend);
        if (legend != null)
            legend.setMovementMethod(new ScrollingMovementMethod());
    }

    public void setCurrentIndex(int current) {
        // onClickRewind and onClickPlay read this field for their bounds checks.
        mCurrentIndex = current;
        int numPhotos;
        if (mPOI.getMediaAdditional().size()> 0)
            numPhotos = listMedia.size();
        else
            numPhotos = mPOI.photosOfCategory(Media.MediaCategory.MediaCategorySlideShow).size();
        
        ImageButton play = (ImageButton)findViewById(R.id.btn_play);
        ImageButton rewind = (ImageButton)findViewById(R.id.btn_rewind);
        if (play != null && rewind != null) {
            // At the first image, rewind is disabled and dimmed to alpha 100 out of 255, and play
            // is handled the same way at the last image; with 5 photos and current 4, canAdvance
            // is 4 < 4, which is false.
            rewind.setEnabled(current != 0);
            rewind.setAlpha(current == 0 ? 100 : 255);
            final boolean canAdvance = current < numPhotos - 1;
            play.setEnabled(canAdvance);
            play.setAlpha(canAdvance ? 255 : 100);
        }

        TextView photoCount = (TextView)findViewById(R.id.photo_count);
        if (photoCount != null) {
            // Shows a one-based position, so index 2 of 5 photos reads 3/5.
            photoCount.setText(String.format("%d/%d", current + 1, numPhotos));
        }

        TextView legend = (TextView)findViewById(R.id.legend);
        String legendText = "";
        if (mPOI.getMediaAdditional().size() > 0)
        {
            // Filtering with the same slideshow check used to build listMedia means current points
            // to the same item the gallery shows.
            List<Media.MediaAdditional> photos = new ArrayList<Media.MediaAdditional>();
            for (Media.MediaAdditional media : mPOI.getMediaAdditional())
                if (media.mediaCategory == Media.MediaCategory.MediaCategorySlideShow)
                    photos.add(media);
            if (photos != null && current >= 0 && current < photos.size()) {
                legendText = photos.get(current).summary;
            }
        }
        else
        {
            List<Media.Photo> photos = mPOI.photosOfCategory(Media.MediaCategory.MediaCategorySlideShow);
            if (photos != null && current >= 0 && current < photos.size()) {
                legendText = photos.get(current).summary;
            }
        }
        if (legend != null) {
            legend.setText(legendText);
            // Each new image starts with its caption scrolled to the top.
            legend.scrollTo(0, 0);
        }

        // Run again because the caption may have switched between empty and non-empty.
        updateControlsVisibility();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean needsUserLocation() {
        return false;
    }

    public void onClickRewind(View v) {
        // Only moves the gallery; mCurrentIndex itself changes only in setCurrentIndex.
        if (mCurrentIndex > 0)
            mGallery.moveIndex(-1);
    }

    public void onClickPlay(View v) {
        int numPhotos;
        if (mPOI.getMediaAdditional().size() > 0)
            numPhotos = listMedia.size();
        else
            numPhotos = mPOI.photosOfCategory(Media.MediaCategory.MediaCategorySlideShow).size();
        // Moves forward only while there is a next photo, counting from the same source as
        // setCurrentIndex.
        if (mCurrentIndex < numPhotos - 1)
            mGallery.moveIndex(+1);
    }

    void toggleShowControls() {
        mShowControls = !mShowControls;
        updateControlsVisibility();
    }

    void updateControlsVisibility() {
        View topnav = findViewById(R.id.titlebar);
        if (topnav != null)
            topnav.setVisibility(mShowControls ? View.VISIBLE : View.GONE);

        TextView legend = (TextView)findViewById(R.id.legend);
        if (legend != null) {
            // An empty caption stays hidden even while the controls are shown; otherwise the
            // caption follows mShowControls, as the title bar does.
            if (legend.getText() == null || legend.getText().length() == 0)
                legend.setVisibility(View.GONE);
            else 
                legend.setVisibility(mShowControls ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Controls start visible, and each single tap flips this flag.
     */
    boolean mShowControls = true;
    int mCurrentIndex;
    ImageView[] mImageViews;
    /**
     * Holds the slideshow providers only when the place has additional media; otherwise it stays
     * null, and it is read only in that case.
     */
    List<BitmapProvider> listMedia = null;
}
