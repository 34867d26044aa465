package fr.solrivo.common.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class HelpersHardware {

	private Context mContext;
	private String platform;
	private int versionNumber;
	private String bundle;
	private int apiLevel;
	private String androidID;
	private int reachability;
	private String language;
	private float resolution;
	private String GUID;

	private Boolean isConnectedToServices;

	// Empty public constructor
	public HelpersHardware() {}

	/**
	 * All values are read once here and not refreshed, so reachability reflects the moment of
	 * construction. The empty constructor leaves every field null or zero.
	 */
	public HelpersHardware(Context context) {
		// Context
		mContext = context;

		// Platform + platform OS
		setPlatform();

		// Package name
		bundle = mContext.getPackageName();

		// versionNumber : the package android:versionCode (integer)
		setVersionNumber();

		// apiLevel : the Build.VERSION.SDK_INT (integer)
		apiLevel = Build.VERSION.SDK_INT;

		// Reachability : off, gsm/3g, wifi
		setReachability();

		// android ID
		androidID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

		// language
		language = mContext.getResources().getConfiguration().locale.getLanguage();

		// Display
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		// Scale factor, not pixels: 240 dpi gives 1.5.
		resolution = metrics.density;

		// GUID
		setGUID();
		
		// Is Connected To Services
		try {
			// If the Play services classes are absent at runtime, the flag is never set and
			// getIsConnectedToServices returns null, not false.
			setIsConnectedToServices(servicesConnected());
		} catch(NoClassDefFoundError e) {
			Log.e("HELPERSHARDWARE", "java.lang.NoClassDefFoundError: com.google.android.gms.common.GooglePlayServicesUtil");
		}
	}

	private void setPlatform() {
		// Model string straight from the manufacturer
		if (Build.MODEL.startsWith(Build.MANUFACTURER)) {
			platform = Build.MODEL;
		}
		// Concatenation of the two above
		else {
			platform = Build.MANUFACTURER + ";  " + Build.MODEL;
		}
	}
	public String getPlatform() {
		return platform;
	}

	private void setReachability() {
		// Get the reachability
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// Codes: 0 when there is no active network, 2 for wifi, 1 for any other type. A network
		// that is still connecting counts as reachable.
		reachability = 0;
		if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
			if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
				reachability = 2;
			}
			else {
				reachability = 1;
			}
		}
	}
	public int getReachability() {
		return reachability;
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void setGUID() {
		// Stays null below API level 9.
		GUID = null;
		
		// If Android >= 2.3 (level 9) you can use the android.os.Build.SERIAL as unique device ID. 
		if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) {
			GUID = Build.SERIAL;
		}
		
	}
	public String getGUID() {
		return GUID;
	}
	
	private void setVersionNumber() {
		// versionNumber : the package android:versionCode (integer)
		// Defaulted to 1
		versionNumber = 1;
		try {
			versionNumber = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	public int getVersionNumber() {
		return versionNumber;
	}

	public int getApiLevel() {
		return apiLevel;
	}

	public String getAndroidID() {
		return androidID;
	}

	public String getLanguage() {
		return language;
	}

	public String getBundle() {
		return bundle;
	}

	public float getResolution() {
		return resolution;
	}

	/**
	 * Only SUCCESS counts. Every other result code gives false.
	 */
	private boolean servicesConnected() {
		// Check that Google Play services is available
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);

		// If Google Play services is available
		if (ConnectionResult.SUCCESS == resultCode) {
			// Log the status
			Log.d("Geofence Detection", "Google Play services is available." );
			return true;

		} else {

			Log.d("Geofence Detection", "Google Play services is NOT available." );
			return false;
		}
	}
	
	public Boolean getIsConnectedToServices() {
		return isConnectedToServices;
	}

	public void setIsConnectedToServices(Boolean isConnectedToServices) {
		this.isConnectedToServices = isConnectedToServices;
	}
	
}
