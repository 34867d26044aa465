/*
 * Models the guide's media items as a serializable class tree read from JSON, with a type tag set
 * by each subclass constructor. Photo carries the full pixel size and tile size, and
 * MediaAdditional and Map extend it, so they carry those too. Map adds calibration points, from
 * which it lazily builds a GPS converter that turns coordinates into map positions. It also lazily
 * builds a pyramid of tile bitmap providers, one level per zoom step, named after the media file.
 * MediaCategory maps integer codes in the JSON to enum constants in both directions.
 */
package fr.solrivo.data;

import android.graphics.PointF;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import fr.solrivo.bitmap.BitmapProvider;
import fr.solrivo.bitmap.ZipResourceFileBitmapProvider;
import fr.solrivo.geometry.Size;
import fr.solrivo.gps.GpsConverter;
import fr.solrivo.gps.GpsPoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class Media implements Serializable {
	
	private static final long serialVersionUID = 880152962192020626L;
	
	/**
	 * Each subclass constructor sets this to its own constant.
	 */
	public MediaType mediaType;
	public int idx;
	public String filename;
	public String title;
	public String summary;
	
	/**
	 * Read and written as the integer code of MediaCategory, through its JsonValue and JsonCreator
	 * methods.
	 */
	@JsonProperty("media_category")
	public MediaCategory mediaCategory;
	
	public enum MediaType {
		MediaTypePhoto, MediaTypeVideo, MediaTypeAudio, MediaTypeAdditional
	}
	
	
	public static class Photo extends Media {
		
		private static final long serialVersionUID = -2805437702602962330L;

		@JsonProperty("full_width")
		public int fullWidth;
		
		@JsonProperty("full_height")
		public int fullHeight;
		
		/**
		 * Zero means unset, and Map.getTileSize then falls back to 1024.
		 */
		@JsonProperty("tile_size")
		public int tileSize;
		
		@JsonProperty("no_zoom")
		public boolean noZoom;
		
		public Photo() {
			mediaType = MediaType.MediaTypePhoto;
		}
		
		@Override
		public String toString() {
			return String.format("<Photo filename=%s>", this.filename);
		}
		
		/**
		 * Returns null only when both dimensions are zero, so a size with one zero side is still
		 * returned.
		 */
		public Size imageFullSize() {
			if(fullWidth==0&&fullHeight==0){
				Log.e("MEDIA", "There is no size of image");
				return null;
			} else {
				return new Size(this.fullWidth,this.fullHeight);
			}
		}
		
		public Boolean isTiled(){			
			return false;
		}
	}
	
	
	public static class Video extends Media {
		
		private static final long serialVersionUID = -5826736328498512026L;

		public Video() {
			mediaType = MediaType.MediaTypeVideo;
		}
		
		@Override
		public String toString() {
			return String.format("<Video filename=%s>", this.filename);
		}
		
	}
	
	
	public static class Audio extends Media {
		
		private static final long serialVersionUID = -7420794800262155568L;
		
		String transcript = "";
				
		public Audio() {
			mediaType = MediaType.MediaTypeAudio;
		}
		
		@Override
		public String toString() {
			return String.format("<Audio filename=%s>", this.filename);
		}
		
	}
	
	
	public static class MediaAdditional extends Photo {
		
		private static final long serialVersionUID = -5015940420727206009L;
		
		String transcript = "";
				
		/**
		 * Runs after Photo's constructor, so mediaType ends as MediaTypeAdditional rather than
		 * MediaTypePhoto.
		 */
		public MediaAdditional() {
			mediaType = MediaType.MediaTypeAdditional;
		}
		
		@Override
		public String toString() {
			return String.format("<Media additional filename=%s>", this.filename);
		}
		
	}
	
	/**
	 * Has no constructor of its own, so mediaType stays MediaTypePhoto as set by Photo.
	 */
	public static class Map extends Photo {
		
		private static final long serialVersionUID = -1510323455132956967L;
		
		@JsonProperty("geo_localized")
		public Boolean geoLocalized;
		@JsonProperty("calibration_points")
		public List<CalibrationPoint> calibrationPoints = new ArrayList<CalibrationPoint>();
		public List<MapPoint> mapPoints = new ArrayList<MapPoint>();
		public Boolean panorama360;
		
		/**
		 * A tileSize of 0 becomes 1024, the tile edge used by the zoom and tile code below.
		 */
		Integer getTileSize() {
			return this.tileSize==0?1024:this.tileSize;
		}
		
		public PointF convertPoint(PointF gpsPosition) {
			return convertPoint(gpsPosition.x, gpsPosition.y);
		}
		
		/**
		 * On a geolocalized map the converter takes (longitude, latitude), and the result is null
		 * when no converter can be built. Otherwise, and when geo_localized is absent, the two
		 * inputs are returned unchanged as map coordinates.
		 */
		public PointF convertPoint(float longitude, float latitude) {
			PointF mapPoint = null;
			if (Boolean.TRUE.equals(this.geoLocalized)) {
				GpsConverter conv = getGpsConverter();
				if (conv != null) {
					// GpsPoint takes latitude first, the reverse of this method's parameter order.
					mapPoint = conv.gpsToPosition(new GpsPoint(latitude, longitude));
				}
			} else {
				mapPoint = new PointF(longitude, latitude);
			}
			return mapPoint;
		}
		
		// Built again from the calibration points when needed, so it is not serialized.
		transient GpsConverter gpsConverter;

		/**
		 * Builds the converter once from exactly three calibration points and caches it, each
		 * point pairing a pixel position with its latitude and longitude. With any other count it
		 * logs and returns null, and because the field stays null it tries again on the next call.
		 */
		GpsConverter getGpsConverter() {
			if (gpsConverter == null) {
				if (3 == calibrationPoints.size()) {
					CalibrationPoint c0 = calibrationPoints.get(0);
					CalibrationPoint c1 = calibrationPoints.get(1);
					CalibrationPoint c2 = calibrationPoints.get(2);
					gpsConverter = new GpsConverter(new PointF(c0.x, c0.y), new GpsPoint(c0.lat, c0.lng), new PointF(c1.x, c1.y), new GpsPoint(c1.lat, c1.lng), new PointF(c2.x, c2.y), new GpsPoint(c2.lat, c2.lng));					
				} else {
					Log.e("MEDIA MAP", String.format("There must be exactly 3 calibration points on a geolocalized map. %s", toString()));
				}
			}		
			return gpsConverter;
		}
		
		/**
		 * Counts how many halvings of the longer side are needed to fit in one tile, plus one. For
		 * 5000x3000 with tile size 1024: 5000, 2500, 1250 and 625 give 4 levels.
		 */
		protected int getZoomLevels() {
			float biggest = Math.max(this.fullWidth, this.fullHeight);
			int zoom = 1;
			Integer ts = getTileSize();
			while (biggest > ts) {
				biggest = biggest / 2;
				zoom++;
			}
			return zoom;
		}
		
		public int getMapMaxZoom() {
			return getZoomLevels();
		}
		
		// A cache of providers, rebuilt on demand, so it is not serialized.
		transient BitmapProvider[][][] mMapTiles = null;
		
		/**
		 * Built once and cached. For 5000x3000 and tile size 1024 there are 4 levels: scale 1
		 * gives 5000x3000 in 3 rows of 5 columns, scale 0.5 gives 2500x1500 in 2 rows of 3, and
		 * scale 0.125 gives 625x375 in 1 tile.
		 */
		public BitmapProvider[][][] getMapTiles() {
			if (mMapTiles == null) {
				int zoomLevels = getZoomLevels();
				int tileSize = getTileSize();
				mMapTiles = new BitmapProvider[zoomLevels][][];
				// halved before use, so the first level is at full scale
				float scale = 2;
				for (int i = 0; i < zoomLevels; i++) {
					scale = scale / 2;
					Size size = new Size(Math.round(fullWidth * scale), Math.round(fullHeight * scale));
					int columns = (int) Math.ceil((1.0f * size.w) / tileSize);
					int rows = (int) Math.ceil((1.0f * size.h) / tileSize);
					// Levels are stored in reverse, so index 0 holds the smallest image and the
					// last index holds the full-size one.
					mMapTiles[zoomLevels - i - 1] = new BitmapProvider[rows][columns];
					for (int r = 0; r < rows; r++) {
						for (int c = 0; c < columns; c++) {
							// The name is the filename, the scale as a whole percent rounded down
							// (12 for 0.125), and a 1-based row-major tile number of at least two
							// digits. For example, row 0, column 2 of a 3-column level gives tile
							// 03.
							String fn = String.format("content/%s_%d_%02d", filename, (int) Math.floor(100.0f * scale), r * columns + c + 1);
							mMapTiles[zoomLevels - i - 1][r][c] = new ZipResourceFileBitmapProvider(fn);							
						}
					}
				}
			}
			return mMapTiles;
		}
		
		@Override
		public String toString() {
			return String.format("<Map filename=%s>", this.filename);
		}
		
	}
	
	public enum MediaCategory {
		
	    MediaCategoryList(14),
	    MediaCategorySlideShow(16),
	    MediaCategoryPlayer(1001),
	    MediaCategoryPlayer_0(15),
	    MediaCategoryPlayer_1(22),
	    MediaCategoryPlayer_2(23),
	    MediaCategoryCoverflow(10),
	    MediaCategoryImage(1),
	    MediaCategoryMap(18),
	    MediaCategoryAudio(5),
	    MediaCategoryVideo(6),	
	    MediaCategoryHTML(9);		

	    private final int value;

	    private MediaCategory(int value) {
	        this.value = value;
	    }

	    @JsonValue
	    public int value() {
	        return value;
	    }

	    /**
	     * Reverses value(). Any code not listed throws IllegalArgumentException, so an unknown
	     * code in the JSON cannot be read.
	     */
	    @JsonCreator
	    static public MediaCategory fromValue(int typeCode) {
	    	for (MediaCategory m : values()) {
	    		if (m.value == typeCode) {
	    			return m;
	    		}
	    	}
	        throw new IllegalArgumentException("Invalid Status type code: " + typeCode);
	    }
	    
	}
	
}
