/*
 * Models a point of interest read from JSON through Jackson annotations: its texts, cartel number,
 * viewer type, media lists and one map point per map. Media lookups pick among photos, videos and
 * audio by category or type and fall back to the first item of a list, and asset paths are built
 * from the chosen media's filename. The position comes from the map point on the current tour's
 * map, or from the first map point, and is cached as an Android Location the first time it is
 * read; the location comparator sorts POIs by distance from that cached position. Equality and
 * hashing rest on idx, natural order parses sortKey as an integer, and the pin drawable is found
 * by reflection and cached.
 */
package fr.solrivo.data;

import android.location.Location;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonProperty;

import fr.solrivo.data.Media.Audio;
import fr.solrivo.data.Media.MediaAdditional;
import fr.solrivo.data.Media.MediaCategory;
import fr.solrivo.data.Media.MediaType;
import fr.solrivo.data.Media.Photo;
import fr.solrivo.data.Media.Video;
import fr.solrivo.mapguide.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class POI implements Comparable<POI> {

    /**
     * Orders POIs by ascending cartel number, so numbers 3, 1, 2 sort to 1, 2, 3; equal numbers
     * compare as 0.
     */
    public static class CartelNumberComparator implements Comparator<POI> {
        @Override
        public int compare(POI lhs, POI rhs) {
            return lhs.getCartelNumber() > rhs.getCartelNumber() ? 1 :
                    lhs.getCartelNumber() < rhs.getCartelNumber() ? -1 : 0;
        }
    }

    /**
     * Orders POIs nearest first from the location given at construction, comparing distances in
     * meters; the first comparison that reaches a POI also builds and caches that POI's own
     * location.
     */
    public static class LocationComparator implements Comparator<POI> {
        Location mLocation;

        public LocationComparator(Location location) {
            mLocation = location;
        }

        @Override
        public int compare(POI poi1, POI poi2) {
            float distance1 = poi1.getDistanceFromLocation(mLocation);
            float distance2 = poi2.getDistanceFromLocation(mLocation);

            return distance1 == distance2 ? 0 :
                    (distance1 > distance2 ? 1 : -1);
        }
    }

    public String date;
    private String title = "";
    private String subtitle = "";

    @JsonProperty("short_text")
    private String shortText = "";

    @JsonProperty("long_text")
    private String longText = "";

    @JsonProperty("cartel_number")
    private int cartelNumber;

    @JsonProperty("player_type")
    private int playerType;

    private String sortKey = "";

    /**
     * For audios, photos and videos, the first element of each list is the main media of that
     * type.
     */
    List<Audio> audios = new ArrayList<Audio>();

    @JsonProperty("map_points")
    List<MapPoint> mapPoints = new ArrayList<MapPoint>();

    List<Photo> photos = new ArrayList<Photo>();
    List<Video> videos = new ArrayList<Video>();

    public String copyright;

    /**
     * Indices read from related_pois_idx; relatedPOIs holds POI objects and is returned as is by
     * getRelatedPOIs, and nothing in this class fills it from these indices.
     */
    @JsonProperty("related_pois_idx")
    List<Integer> relatedPoisIdx = new ArrayList<Integer>();
    List<POI> relatedPOIs = new ArrayList<POI>();

    @JsonProperty("medias_additional")
    List<MediaAdditional> mediasAdditional = new ArrayList<MediaAdditional>();

    public static final double NO_MAP = -1;

    /**
     * When set, getLocation uses the map point on this tour's map; it is read only when the
     * location is first built.
     */
    Tour currentTour = null;

    /**
     * The only key compared by equals and returned by hashCode.
     */
    private int idx;

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }
    /**
     * Joins date and subtitle with " - " when both are present, e.g. date "1850" and subtitle "Oil
     * on canvas" give "1850 - Oil on canvas"; a null subtitle leaves only the date, and a null
     * date leaves only the subtitle.
     */
    public String getFormattedSubtitle() {
        StringBuffer subtitleStr = new StringBuffer();

        if (date != null)
            if (getSubtitle() != null)
                subtitleStr.append(String.format("%s - ", this.date));
            else
                subtitleStr.append(this.date);

        if (getSubtitle() != null)
            subtitleStr.append(this.getSubtitle());

        return subtitleStr.toString();
    }

    /**
     * A non-zero cartel number is prefixed with a dot, e.g. 12 and "Portrait" give "12. Portrait",
     * and 12 with a null title gives "12."; cartel number 0 yields the title alone.
     */
    public String getFormattedTitle() {
        StringBuffer titleStr = new StringBuffer();

        if (getCartelNumber() != 0)
            if (getTitle() != null)
                titleStr.append(String.format("%d. %s", this.getCartelNumber(), this.getTitle()));
            else
                titleStr.append(String.format("%d.", this.getCartelNumber()));
        else
            titleStr.append(this.getTitle());

        return titleStr.toString();
    }

    public void setCurrentTour(Tour newCurrentTour) {
        currentTour = newCurrentTour;
    }

    public Tour getCurrentTour() {
        return currentTour;
    }

    public String getShortText() {
        return shortText;
    }

    public String getLongText() {
        return longText;
    }

    public int getCartelNumber() {
        return cartelNumber;
    }

    public int getPlayerType() {
        return playerType;
    }

    public List<MapPoint> getMapPoints() {
        return mapPoints;
    }

    public List<MediaAdditional> getMediaAdditional() { return mediasAdditional; }

    /**
     * Returns the first map point on the tour's map, matched on mapIdx; when none matches it logs
     * an error and returns null.
     */
    public MapPoint getMapPointFromTour(Tour tour) {
        for (MapPoint mapPoint : mapPoints) {
            if (tour.mapIdx == mapPoint.mapIdx)
                return mapPoint;
        }

        Log.e("POI", "There is no mapPoint for tour: " + tour.idx);

        return null;
    }

    /**
     * Same search as getMapPointFromTour, but by a bare map index.
     */
    public MapPoint mapPointForMapNumber(int mapNumber) {
        for (MapPoint mapPoint : this.mapPoints) {
            if (mapPoint.mapIdx == mapNumber)
                return mapPoint;
        }

        Log.e("POI", "There is no mapPoint for mapNumber: " + mapNumber);

        return null;
    }

    /**
     * Goes through mediaOfCategory, which ends on the photo fallback, so a category with no match
     * still yields a path whenever the POI has any photo.
     */
    public String getMediaAssetPath(MediaCategory mediaCategory) {
        if (mediaCategory == null)
            return null;

        return getMediaAssetPath(this.mediaOfCategory(mediaCategory));
    }

    /**
     * Uses the first element of the list for that type; the result is null when that list is empty
     * or the type is none of the three handled.
     */
    public String getMediaAssetPath(MediaType mediaType) {
        if (mediaType == null)
            return null;

        if (mediaType == MediaType.MediaTypeAudio) {
            return getMediaAssetPath(this.mainAudio());
        } else if (mediaType == MediaType.MediaTypeVideo) {
            return getMediaAssetPath(this.mainVideo());
        } else if (mediaType == MediaType.MediaTypePhoto) {
            // Without photos this is null, as for audio and video.
            return getMediaAssetPath(this.mainPhoto());
        }

        return null;
    }

    /**
     * The path is a folder, a slash and the filename, e.g. an audio media with filename
     * "track.mp3" gives "content/track.mp3".
     */
    public String getMediaAssetPath(Media media) {
        if (media == null)
            return null;

        String folder = "";
        if (media.mediaType == MediaType.MediaTypeAudio)
            folder = "content";
        else if (media.mediaType == MediaType.MediaTypeVideo)
            folder = "content";
        else if (media.mediaType == MediaType.MediaTypePhoto)
            folder = "content";

        return folder + "/" + media.filename;
    }
    

    public Photo mainPhoto() {
        if (photos == null || photos.size() == 0)
            return null;

        return photos.get(0);
    }

    /**
     * Priority is the first photo in any player category, then the photo found for the Image
     * category, then the first photo overall.
     */
    public Photo playerPhoto() {
        if (photos == null || photos.size() == 0)
            return null;

        // photoOfCategory falls back to the first photo, so the player photo is taken from the
        // matches alone.
        List<Photo> players = photosOfCategory(MediaCategory.MediaCategoryPlayer);
        Photo photo = players.isEmpty() ? null : players.get(0);

        if (photo == null) {
            photo = photoOfCategory(MediaCategory.MediaCategoryImage);

            if (photo == null) {
                photo = mainPhoto();
            }
        }
        return photo;
    }

    /**
     * Asking for MediaCategoryPlayer also matches Player_0, Player_1 and Player_2; when nothing
     * matches it returns mainPhoto, so the result is null only when there are no photos.
     */
    public Photo photoOfCategory(MediaCategory mediaCategory) {
        for (Photo photo : this.photos) {
            if (photo.mediaCategory == mediaCategory ||
                (mediaCategory == MediaCategory.MediaCategoryPlayer &&
                 (photo.mediaCategory == MediaCategory.MediaCategoryPlayer_0 ||
                  photo.mediaCategory == MediaCategory.MediaCategoryPlayer_1 ||
                  photo.mediaCategory == MediaCategory.MediaCategoryPlayer_2))) {
                return photo;
            }
        }

        return this.mainPhoto();
    }

    /**
     * Uses the same matching as photoOfCategory but gathers every match into a new list in list
     * order, with no fallback; the list is empty when nothing matches.
     */
    public List<Photo> photosOfCategory(MediaCategory mediaCategory) {
        List<Photo> photosTemp = new ArrayList<Media.Photo>();

        for (Photo photo : this.photos) {
            if (photo.mediaCategory == mediaCategory ||
                (mediaCategory == MediaCategory.MediaCategoryPlayer &&
                 (photo.mediaCategory == MediaCategory.MediaCategoryPlayer_0 ||
                  photo.mediaCategory == MediaCategory.MediaCategoryPlayer_1 ||
                  photo.mediaCategory == MediaCategory.MediaCategoryPlayer_2))) {
                photosTemp.add(photo);
            }
        }

        return photosTemp;
    }

    /**
     * Searches videos, then audios, then photos, and returns the first match; since the photo step
     * falls back, an unmatched category returns the first photo, e.g. asking for Coverflow on a
     * POI with one video and two Image photos gives the first Image photo.
     */
    public Media mediaOfCategory(MediaCategory mediaCategory) {
        for (Media media : this.videos) {
            if (media.mediaCategory == mediaCategory) {
                return media;
            }
        }

        for (Media media : this.audios) {
            if (media.mediaCategory == mediaCategory) {
                return media;
            }
        }

        return this.photoOfCategory(mediaCategory);
    }

    /**
     * Maps each type to the first media of its list, so the result is null when that list is
     * empty.
     */
    public Media mediaOfType(MediaType mediatype) {
        Media media = null;

        switch (mediatype) {
            case MediaTypePhoto:
                media = mainPhoto();
                break;
            case MediaTypeVideo:
                media = mainVideo();
                break;
            case MediaTypeAudio:
                media = mainAudio();
                break;
            default:
                media = null;
                break;
        }

        return media;
    }

    public Audio mainAudio() {
        if (audios == null || audios.size() == 0)
            return null;

        return audios.get(0);
    }

    public Video mainVideo() {
        if (videos == null || videos.size() == 0)
            return null;

        return videos.get(0);
    }

    /**
     * Filename of the first coverflow photo, or of the first photo when none has that category.
     */
    public String coverFlowImageName() {
        Photo photo = photoOfCategory(MediaCategory.MediaCategoryCoverflow);

        return photo.filename;
    }

    /**
     * Appends "_list" to the cover flow name, e.g. "hall" becomes "hall_list".
     */
    public String coverListImageName() {
        return coverFlowImageName() + "_list";
    }

    /**
     * Type 1 maps to PoiViewer3 and type 2 to PoiViewer4; every other value, 0 included, maps to
     * PoiViewer2.
     */
    public String playerClass() {
        switch (playerType) {
            case 1:
                return "PoiViewer3";
            case 2:
                return "PoiViewer4";
            default:
                return "PoiViewer2";
        }
    }

    /**
     * Compares sortKey as numbers, so "9" sorts before "10", where string order would put it
     * after; Integer.decode also reads 0x or # as hex and a leading 0 as octal, so "010" counts as
     * 8.
     */
    @Override
    public int compareTo(POI another) {
        return Integer.decode(sortKey) > Integer.decode(another.sortKey) ? 1 :
                Integer.decode(this.sortKey) < Integer.decode(another.sortKey) ? -1 : 0;
    }

    public List<Photo> getPhotos() { return this.photos; }
    public List<Video> getVideos() { return this.videos; }
    public List<Audio> getAudios() { return this.audios; }

    /**
     * Cached position built by getLocation; once set it is returned unchanged, even if the current
     * tour changes later.
     */
    Location mLocation;

    /**
     * Built once: it takes the map point for the current tour when one is set, else the first map
     * point; with no map point, the fresh Location keeps latitude and longitude 0.
     */
    public Location getLocation() {
        if (mLocation == null) {
            mLocation = new Location("");
            mLocation.setTime(0);

            MapPoint mapPoint = null;

            if (currentTour != null)
                mapPoint = getMapPointFromTour(currentTour);
            else if (getMapPoints().size() > 0)
                mapPoint = getMapPoints().get(0);

            if (mapPoint != null) {
                // The map point's y becomes latitude and its x becomes longitude.
                mLocation.setLatitude(mapPoint.getMapY());
                mLocation.setLongitude(mapPoint.getMapX());
            }
        }

        return mLocation;
    }

    /**
     * Distance in meters from the given location to this POI's cached position.
     */
    public float getDistanceFromLocation(Location location) {
        return location.distanceTo(getLocation());
    }


    public POI() {
    }

    /**
     * Two POIs are equal when their idx values match, whatever their other fields hold; any other
     * object falls back to Object identity.
     */
    @Override
    public boolean equals(Object item) {
        if (item instanceof POI) {
            return this.idx == ((POI) item).getIdx();
        }
        return super.equals(item);
    }

    /** Equal POIs share their idx, and so their hash. */
    @Override
    public int hashCode() {
        return this.idx;
    }

    public List<POI> getRelatedPOIs() {
        return this.relatedPOIs;
    }

    @Override
    public String toString() {
        return String.format("<POI idx=%d sortKey=%s cartelNumber=%d title=%s cartel=%s>", idx, sortKey, cartelNumber, title, shortText);
    }

    private String extras;

    public String getExtras() {
        return extras;
    }

    /**
     *
     * @return Filename of the pin image, looked up as a drawable resource name.
     */
    String getPinFilename() {
        return "";
    }

    /**
     *
     * @return Drawable resource id of the pin, 0 if it could not be resolved.
     */
    public int getPinResource() {
        // Returns 0 when getPinFilename gives null, and in that case the cache is left untouched.
        int resource = 0;

        String resourceName = getPinFilename();
        if (null != resourceName) {
            // -1 means no lookup yet; each failure stores 0, so the reflective lookup runs at most
            // once per POI.
            if (-1 == mPinResource) {
                try {
                    // Reads the static int field of R.drawable whose name is the pin filename;
                    // getInt takes null because the field is static.
                    Field field = R.drawable.class.getField(resourceName);
                    mPinResource = field.getInt(null);
                } catch (SecurityException e) {
                    Log.e(TAG, "Could not get resource", e);
                    mPinResource = 0;
                } catch (NoSuchFieldException e) {
                    // A missing field is not logged and leaves 0, the same as the other failures.
                    mPinResource = 0;
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Could not get resource", e);
                    mPinResource = 0;
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "Could not get resource", e);
                    mPinResource = 0;
                }
            }

            // If the cache still holds -1 after the lookup, the default map_pin drawable is used.
            if (-1 == mPinResource) {
                mPinResource = R.drawable.map_pin;
            }

            resource = mPinResource;
        }

        return resource;
    }

    private static final String TAG = POI.class.getCanonicalName();
    /**
     * Cached pin resource: -1 before the first lookup, 0 after a failed one, otherwise a drawable
     * id.
     */
    private int mPinResource = -1;
}
