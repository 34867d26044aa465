/*
 * Android Application subclass that owns app-wide services and state. It points the
 * CustomAssetManager singleton at the APK expansion zip and the bundled assets, parses the app
 * content JSON into AppContent, and holds the tracking and hardware helpers, the favourites and
 * the current POI. Every init* method also records the application Context in the static context
 * field on first use, and getAppContext hands it to other code. The app must call the init methods
 * before the matching features: fireTracking needs initTracker, and initAppContent reads through
 * the asset manager that initAssetManager configures. Favourites persist in a private
 * SharedPreferences file as one comma-joined string.
 */
package fr.solrivo.mapguide;

import android.content.Context;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.introspect.AnnotatedField;
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod;

import fr.solrivo.common.AssetManager.CustomAssetManager;
import fr.solrivo.common.helpers.HelpersHardware;
import fr.solrivo.data.AppContent;
import fr.solrivo.tracking.Tracking;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class Globals extends android.app.Application
{
	/**
	 * Name of the private SharedPreferences file that holds the single "favoris" string.
	 */
	private        static final String FAV_PREFS = "FavorisPrefs";
	
	public		   CustomAssetManager customAssetManager;
	
	private 	   ZipResourceFile    expansionFile;
	private		   Tracking 		  tracking;
	public 		   HelpersHardware    helperHardware;
	public	AppContent 			      appContent;
	
	/**
	 * Index of the POI currently selected; starts at 0 until setCurrentPOI is called.
	 */
	private        Integer 			  currentPOI = 0;

	/**
	 * Static so getAppContext can serve it without an instance; whichever init* method runs first
	 * fills it, and later calls leave it unchanged.
	 */
	protected      static  Context	context;

	public void initAssetManager() {

		if (context == null)
			context = getApplicationContext();
		// Configures the shared singleton, so every holder of CustomAssetManager.getInstance()
		// sees the expansion file, the asset manager and the context set here.
		customAssetManager = CustomAssetManager.getInstance();
		customAssetManager.setExpansionFile(getExpansionFile());
		customAssetManager.setAssetManager(getApplicationContext().getAssets());
		customAssetManager.setContext(getApplicationContext());
	}

	public void initAppContent() {

		if (context == null)
			context = getApplicationContext();
		// Uses the singleton directly rather than getCustomAssetManager, so nothing sets it up
		// lazily here; the expansion-aware lookup depends on initAssetManager having run first.
		InputStream appContentStream = CustomAssetManager.getInstance().getInputStream("app_content.json"); 
		if(appContentStream == null) {
			// A null stream from the asset manager means the JSON was not found there, so the copy
			// compiled into res/raw is used instead.
			appContentStream = getApplicationContext().getResources().openRawResource(R.raw.app_content);
		}
		ObjectMapper mapper = new ObjectMapper();
		// Tolerates JSON keys that AppContent has no property for and lets a lone value fill a
		// list field, so content with extra or singular entries still parses.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
		mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

		// Any parse or read failure is only printed; appContent then keeps its previous value,
		// which is null on the first call.
		try {
			appContent =  mapper.readValue(appContentStream, AppContent.class);
			Log.i("MAPGUIDE GLOBALS", "poi: " + appContent.getPOIs().size());

			// Runs after a successful parse only, so the POI count is logged and the content
			// dispatched only when appContent holds the new data.
			appContent.dispatchContent();
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void initAppContext() {
	
		if (context == null)
			context = getApplicationContext();
	}

	public static Context getAppContext() {
		return context;
	}
	
	public ZipResourceFile getExpansionFile()
	{
		// Opened lazily and cached; if opening throws, the field stays null and the next call
		// tries again, reading the main and patch versions from integer resources.
		if ( expansionFile == null )
		{
			int expansionFileMainVersion  = getApplicationContext().getResources().getInteger(R.integer.config_expansion_file_main_version);
			int expansionFilePatchVersion = getApplicationContext().getResources().getInteger(R.integer.config_expansion_file_patch_version);
			
			try 
			{
				expansionFile = APKExpansionSupport.getAPKExpansionZipFile(getApplicationContext(),
						expansionFileMainVersion, expansionFilePatchVersion);
			} 
			catch (IOException e) 
			{
				Log.e("Globals", "Can't get expansion files");
				e.printStackTrace();
			}
		}
		
		return expansionFile;
	}
	
	public CustomAssetManager getCustomAssetManager()
	{
		// Lazy fallback so callers that skip initAssetManager still get a configured instance.
		if (customAssetManager == null) {
			initAssetManager();
		}
		return customAssetManager;
	}
	
	public void initTracker()
	{
		// Created at most once; fireTracking calls tracking directly, so calling it before
		// initTracker throws a NullPointerException.
		if (tracking == null)
			tracking = new Tracking(getApplicationContext());
	}

	public void fireTracking() {
		tracking.fireProxyTracker();
	}

	public void fireTracking(String event, String subEvent) {
		tracking.fireProxyTrackerWithEvent(event, subEvent);
	}

	public void initHardwareInfo() {
		helperHardware = new HelpersHardware(getApplicationContext());
	}
	
	public void setFavorisByIdx(String favoriteId) {
		Log.d("FAV", "Setting favoris");
		// Reads the stored list, returns early if the id is already present, and otherwise appends
		// it and saves, so ids never repeat.
		ArrayList<String> list = getFavoris();
		for (String fav : list)
			if (fav.equals(favoriteId))
				return;
		list.add(favoriteId);
		saveFavoris(list);
	}

	public void unsetFavorisByIdx(String favoriteId) {
		Log.d("FAV", "Unsetting favoris");
		ArrayList<String> list = getFavoris();
		// ArrayList.remove(Object) drops only the first matching entry; an id that is not stored
		// leaves the list unchanged, and it is saved as is.
		list.remove(favoriteId);
		saveFavoris(list);
	}

	private void saveFavoris(ArrayList<String> list) {
		String favorisList = "";
		if (!list.isEmpty()) {
			// Empty and null entries are dropped before joining, so stray commas do not come back
			// as blank ids on the next read.
			list.removeAll(Arrays.asList("", null));
			StringBuilder sb = new StringBuilder();
			// The first id is taken out with remove(0) and the rest get a comma before them; for
			// ["12", "", "7"] the result is "12,7".
			sb.append(list.remove(0));
			for (String s: list)
				sb.append(",").append(s);
			favorisList = sb.toString();
		}
		// commit() writes synchronously; an empty list is stored as the empty string.
		getSharedPreferences(FAV_PREFS, MODE_PRIVATE).edit().putString("favoris", favorisList).commit();
	}

	public ArrayList<String> getFavoris() {
		Log.d("FAV", "Retrieving favoris");
		String favorisString = getSharedPreferences(FAV_PREFS, MODE_PRIVATE).getString("favoris", "");
		Log.d("FAV", "fav: " + favorisString);
		// An empty string is handled separately because "".split(",") returns [""], which would
		// read as one blank favourite.
		if (favorisString.length() < 1) {
			return new ArrayList<String>();
		}
		// Wrapped in a new ArrayList because Arrays.asList is fixed-size and callers add and
		// remove entries; for "12,7" the list is ["12", "7"].
		return new ArrayList<String>(Arrays.asList(favorisString.split(",")));
	}

	public boolean isFavoris(String idPOI) {
		ArrayList<String> list = getFavoris();
		for (String fav : list)
			if (fav.equals(idPOI))
				return true;
		return false;
	}
	
	public AppContent getAppContent() {
		return appContent;
	}

	public Integer getCurrentPOI() {
		return currentPOI;
	}
	
	public void setCurrentPOI(String poi) {
		// Integer.decode also accepts hex ("0x1F" gives 31) and leading-zero octal ("010" gives
		// 8), and throws NumberFormatException on non-numeric text.
		setCurrentPOI(Integer.decode(poi));
	}
	
	public void setCurrentPOI(Integer poi) {
		currentPOI = poi;
	}
	
	/**
	 * Jackson naming strategy whose three hooks all pass the default property name through
	 * convert.
	 */
	public static class UnderscoreToCamelCase extends PropertyNamingStrategy {

		public static final long serialVersionUID = 1L;

		@Override
		public String nameForField(MapperConfig<?> config, AnnotatedField field, String defaultName) {
			return convert(defaultName);
		}

		@Override
		public String nameForGetterMethod(MapperConfig<?> config, AnnotatedMethod method, String defaultName) {
			return convert(defaultName);
		}

		@Override
		public String nameForSetterMethod(MapperConfig<?> config, AnnotatedMethod method, String defaultName) {
			return convert(defaultName);
		}

		/**
		 * Logs the name and returns it unchanged, so fields, getters and setters keep the names
		 * Jackson would use anyway.
		 */
		private String convert(String input) {
			Log.d("Globals", "UnderscoreToCamelCase: " + input);
			return input;
		}

		/**
		 * Splits on underscores, capitalises each part, then lowercases the first letter:
		 * "start_date" becomes "StartDate", then "startDate".
		 */
		private String toCamelCase(String s) {
			String[] parts = s.split("_");
			String camelCaseString = "";
			for (String part : parts)
				camelCaseString = camelCaseString + toProperCase(part);
			camelCaseString = camelCaseString.substring(0, 1).toLowerCase() + camelCaseString.substring(1);
			Log.d("Globals", s + " => " + camelCaseString);
			return camelCaseString;
		}

		private String toProperCase(String s) {
			// Uppercases the first character and lowercases the rest: "DATE" becomes "Date".
			return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
		}
	}
}
