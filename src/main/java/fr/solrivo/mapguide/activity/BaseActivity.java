/*
 * Base activity for the app's screens, which subclasses extend through abstract and overridable
 * hooks. It builds the shared options menu and routes menu taps to tab activities using the
 * config_home_links array. It reads and filters device location fixes, and it handles NFC tag
 * launches. It also manages the POI, loading and expansion-download dialogs. onCreate first starts
 * any needed expansion file download, then sets up the window, location, config_string and the
 * shared Globals content. onResume and onPause then connect and disconnect the downloader stub and
 * the location updates as a pair, so each resume's registrations are undone on the next pause.
 */
package fr.solrivo.mapguide.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import fr.solrivo.data.ExpansionFileDownloaderService;
import fr.solrivo.data.POI;
import fr.solrivo.data.Tour;
import fr.solrivo.mapguide.Application;
import fr.solrivo.mapguide.Globals;
import fr.solrivo.mapguide.R;
import fr.solrivo.mapguide.UserLocationProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Set;

public abstract class BaseActivity extends FragmentActivity implements UserLocationProvider, IDownloaderClient
{

    /**
     * Uses the runtime subclass's canonical name, so log lines name the concrete screen rather
     * than this base class.
     */
    protected String TAG()
    {
        return getClass().getCanonicalName();
    }
    //==========================================================================   
    //    menu : common to all activities
    // 
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The number of entries in config_home_links selects a menu resource built for 2 to 5
        // tabs; any other count falls back to the main menu.
        MenuInflater inflater = getMenuInflater();
        
        TypedArray linkConfig = getResources().obtainTypedArray(R.array.config_home_links);
        // Inflate the menu; this adds items to the action bar if it is present.
        if(linkConfig.length() == 5) {
            inflater.inflate(R.menu.menu_5tab, menu);
        }
        else if(linkConfig.length() == 4) {
            inflater.inflate(R.menu.menu_4tab, menu);
        }
        else if(linkConfig.length() == 3) {
            inflater.inflate(R.menu.menu_3tab, menu);
        } 
        else if(linkConfig.length() == 2) {
            inflater.inflate(R.menu.menu_2tab, menu);
        }
        else {
            inflater.inflate(R.menu.main, menu);
        }
        
        //Update menu items depending of Config_home_links in arrays
        for(int i = 0; i < linkConfig.length(); i++) {
            // getIdentifier returns 0 when no resource matches, so an item keeps its default title
            // when either the menu_tab_i item or the "<name>_tab_title" string is missing. For
            // example, an entry "map" at index 1 retitles menu_tab_1 from the map_tab_title
            // string.
            String stringConfigName = linkConfig.getString(i);
            int menuItemId = getResources().getIdentifier("menu_tab_" + i, "id", getPackageName());
            MenuItem item = menu.findItem(menuItemId);
            if(getResources().getIdentifier(stringConfigName + "_tab_title", "string", getPackageName()) != 0 && item != null) {
                item.setTitle((String) getResources().getText(getResources().getIdentifier(stringConfigName + "_tab_title", "string", getPackageName())));
            }
       }
        linkConfig.recycle();
        
        return true;
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing home activity in the task to the front and
     * finishes the activities above it, instead of stacking a new copy.
     */
    public void onClickHome(View view)
    {
        String action = getResources().getString(R.string.config_home_intent);
        String category = getResources().getString(R.string.config_app_category);
        Intent intent = new Intent(action);
        if (category != null) {
            intent.addCategory(category);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    /**
     * Menu ids menu_tab_0 through menu_tab_10 map to tab indexes 0 to 10; any other id falls
     * through to the framework. An index beyond the configured links is dropped silently in
     * startTabActivity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retValue = true;
        
        if(item.getItemId() == R.id.menu_home) {
            onClickHome(null);
            
        }
        else {
            int tabIndex = -1;
            int itemId = item.getItemId();
            if ( R.id.menu_tab_0 == itemId) {
                tabIndex = 0;
            } else if (R.id.menu_tab_1 == itemId) {
                tabIndex = 1;
            } else if (R.id.menu_tab_2 == itemId) {
                tabIndex = 2;
            } else if (R.id.menu_tab_3 == itemId) {
                tabIndex = 3;
            } else if (R.id.menu_tab_4 == itemId) {
                tabIndex = 4;
            } else if (R.id.menu_tab_5 == itemId) {
                tabIndex = 5;
            } else if (R.id.menu_tab_6 == itemId) {
                tabIndex = 6;
            } else if (R.id.menu_tab_7 == itemId) {
                tabIndex = 7;
            } else if (R.id.menu_tab_8 == itemId) {
                tabIndex = 8;
            } else if (R.id.menu_tab_9 == itemId) {
                tabIndex = 9;
            } else if (R.id.menu_tab_10 == itemId) {
                tabIndex = 10;
            }
            if (-1 != tabIndex) {
                startTabActivity(tabIndex);
            } else {
                retValue = super.onOptionsItemSelected(item);
            }
            
        }
        return retValue;
    }
    
    /**
     * Each configured link name needs a matching "<name>_action" string, which becomes the intent
     * action, and the link name is passed on under INTENT_EXTRA_CONFIG. Out-of-range indexes
     * return without starting anything.
     */
    protected void startTabActivity(int tabIndex) {
        TypedArray linkConfig = getResources().obtainTypedArray(R.array.config_home_links);
        if (tabIndex < 0 || tabIndex >= linkConfig.length()) {
            return;
        }
        
        String stringConfigName = linkConfig.getString(tabIndex);
        String action = (String) getResources().getText(getResources().getIdentifier(stringConfigName + "_action", "string", getPackageName()));
 
        Log.i("BaseActivity" , "action : " + action );
        String category = getResources().getString(R.string.config_app_category);
        Log.i("BaseActivity" , "launching " + category);
        
        // In beacon mode on API 18 (JELLY_BEAN_MR2) or later, the map action is swapped for its
        // beacon variant. The list action is swapped only for one specific category value; every
        // other action is left unchanged.
        boolean beaconEnabled = getResources().getBoolean(R.bool.config_beacon_mode);
        if(beaconEnabled) {
            Log.i("BaseActivity" , "beacon enabled");
            if(action.equals("fr.solrivo.mapguide.intent.action.MAP")){
                Log.i("BaseActivity" , "API Level : " + android.os.Build.VERSION.SDK_INT);
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    action="fr.solrivo.mapguide.intent.action.BEACONMAP";
                }
            }
            if(action.equals("fr.solrivo.mapguide.intent.action.LIST") && 
                    category.equals("fr.solrivo.SmartGuide.intent.category.lacroixFRHDAndroid")) {
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    action="fr.solrivo.mapguide.intent.action.BEACONLIST";
                }
            }
        }
        Intent intent = new Intent(action);
        intent.addCategory(category);
        intent.putExtra(INTENT_EXTRA_CONFIG, stringConfigName);
        startActivity(intent);
    }

    /**
     * Hands the returnValue field back to whichever activity started this one for a result, under
     * the "returnValue" key, then closes this screen.
     */
    public void onClickSwitchButton(View view)
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("returnValue", returnValue);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
    
    /**
     * Empty hook that layouts can bind to; subclasses override it to react.
     */
    public void onClickFavorites(View view)
    {
    }   

    //==========================================================================   
    //    loading Dialog : common for all activities
    //
    WeakReference<Dialog>   mLoadingDialog;

    /**
     * The dialog is held through a WeakReference, so get() may return null once it has been
     * collected. A new indeterminate, cancelable dialog is shown only when none is currently
     * showing, and a false argument cancels whichever one is still referenced.
     */
    public void setLoading(boolean loading)
    {
        Dialog dialog = null;
        if (mLoadingDialog != null) {
            dialog = mLoadingDialog.get();
        }

        if (loading) {
            if (dialog == null || !dialog.isShowing()) {
                mLoadingDialog = new WeakReference<Dialog>(ProgressDialog.show(this, "", "Chargement", true, true));
            }
        }
        else {
            if (dialog != null) {
                dialog.cancel();
            }
        }
    }

    //==========================================================================   
    //    Application lifecycle
    // 
    static private final int TWO_MINUTES = 1000 * 60 * 2;

    /**
     * Layout resource id that each subclass supplies.
     */
    protected abstract int getMainLayout();
    /**
     * Decides whether onCreate, onResume and onPause set up, register and remove location updates.
     * The answer should stay the same for the life of the activity, because pause and resume each
     * ask it again.
     */
    public abstract boolean needsUserLocation();

    /**
     * Intent extra keys shared by the activities that extend this class.
     */
    public static final String       INTENT_EXTRA_ACTIVITY_TITLE = "activity_title";
    public static final String       INTENT_EXTRA_URL = "url";


    /**
     * Read once in onCreate from config_no_portrait_mode; onConfigurationChanged acts on it.
     */
    boolean                 mDisablePortraitMode;
    /**
     * Set only by action_NFC when the launching tag's payload contains the configured protocol;
     * otherwise it stays null.
     */
    Uri                     mNfcUri;
    /**
     * Created only when needsUserLocation() is true, and detached and cleared in onDestroy.
     */
    BaseActivityLocationListener  mLocationListener;
    /**
     * Best fix seen so far, seeded from getLastKnownLocation and replaced only through
     * onLocationChanged.
     */
    Location        mUserLocation;

    public static final String INTENT_EXTRA_DISABLE_MORE = "disable_more";
    public static final String INTENT_EXTRA_NEWSFEED_ENTRY_ID = "newsfeed_entry_id";
    public static final String INTENT_EXTRA_NEWSFEED_ENTRY_CONTENT = "newsfeed_entry_content";
    public static final String INTENT_EXTRA_POI_IDX = "poi_idx";
    public static final String INTENT_EXTRA_TOUR_IDX = "tour_idx";
    public static final String INTENT_EXTRA_CONFIG = "config_string";
    public static final String INTENT_EXTRA_BACKGROUND_COLOR = "background_color";

    /**
     * Value returned to the caller by onClickSwitchButton; it defaults to 0 unless a subclass sets
     * it.
     */
    protected int returnValue;
    /**
     * When set, onPOISelected adds this tour's idx to the POI player intent.
     */
    protected Tour currentTour;

    /**
     * Name of the home link this screen was opened for. It comes from the launch extra on a fresh
     * start, and onSaveInstanceState keeps it across re-creation.
     */
    protected String config_string = null;

    /**
     * Static nested class holding an explicit activity reference. After onDestroy calls
     * setActivity(null), late callbacks from the LocationManager do nothing.
     */
    private static class BaseActivityLocationListener implements LocationListener
    {
        private BaseActivity mActivity;

        public BaseActivityLocationListener(BaseActivity activity) {
            mActivity = activity;
        }

        public void setActivity(BaseActivity activity) {
            mActivity = activity;
        }

        /**
         * Forwards a fix only when there is no current fix or isBetterLocation prefers it.
         * Subclasses overriding onLocationChanged therefore see only accepted fixes.
         */
        @Override
        public void onLocationChanged(Location location) {
            if (mActivity != null) {
                if (mActivity.mUserLocation == null ||
                    isBetterLocation(location, mActivity.mUserLocation)) {
                    mActivity.onLocationChanged(location);
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

    };

    /**
     * Subclasses that override this should call super, or getUserLocation will keep returning the
     * older fix.
     */
    public void onLocationChanged(Location location) {
        mUserLocation = location;
    }

    @Override
    public Location getUserLocation() {
        return(mUserLocation);
    }

    /**
     * Copies the launching intent's categories onto an outgoing intent, so the next implicit
     * intent resolves among activities declaring the same categories.
     */
    protected void forwardCategories(Intent intent) {
        Set<String> categories = getIntent().getCategories();
        if (categories != null) {
            for (String category : categories) {
                intent.addCategory(category);
            }
        }
    }

    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean retValue = false;
        if (currentBestLocation == null) {
            // A new location is always better than no location
            retValue = true;
        }
        else if (location == null) {
            // A new location is never better than no location
            retValue = false;
        }
        else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // TWO_MINUTES is 120000 ms, so a fix taken 150000 ms after the current one wins
            // outright, and one taken 150000 ms before it loses outright.
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location, use the new location
            // because the user has likely moved
            if (isSignificantlyNewer) {
                retValue = true;
                // If the new location is more than two minutes older, it must be worse
            }
            else if (isSignificantlyOlder) {
                retValue = false;
            }
            else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                // The float difference is truncated to int, so accuracies of 10.5 m and 10.0 m
                // give 0 and count as neither more nor less accurate.
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(),
                                                            currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    retValue = true;
                }
                else if (isNewer && !isLessAccurate) {
                    retValue = true;
                }
                else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    // For example, a fix 30 s newer whose accuracy is 50 m against 20 m gives
                    // accuracyDelta 30. That is less accurate but not beyond 200, so it wins only
                    // if both fixes come from the same provider.
                    retValue = true;
                }
            }
        }
        return(retValue);
    }

    /** Checks whether two providers are the same */
    private static boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same; one null provider and one non-null provider do
        // not.
        boolean retValue;
        if (provider1 == null) {
            retValue = provider2 == null;
        }
        else {
            retValue = provider1.equals(provider2);
        }
        return(retValue);
    }

    /**
     * Network is queried before GPS. The first result is taken as is, even when it is null, and
     * the GPS fix replaces it only if isBetterLocation prefers it. The result is null when either
     * location permission is missing.
     */
    public Location getLastKnownLocation() {
        Location retValue = null;
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            final String[] providers = new String[]{ LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER };

            for (int p = 0; p < providers.length; p++) {
                // Both fine and coarse permissions must be granted for any provider to be queried;
                // otherwise the loop runs without reading anything.
                if (getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, getPackageName()) ==
                        PackageManager.PERMISSION_GRANTED &&
                    getPackageManager().checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, getPackageName()) ==
                        PackageManager.PERMISSION_GRANTED) {
                    
                    Location loc = lm.getLastKnownLocation(providers[p]);

                    if (retValue == null) {
                        retValue = loc;
                    }
                    else if (loc != null) {
                        if (isBetterLocation(loc, retValue)) {
                            retValue = loc;
                        }
                    }
                }
            }
        }
        return(retValue);
    }

    /**
     * Window features must be requested before any content is added, so subclasses must call this
     * before setContentView.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The download check runs first, so the progress dialog and downloader stub exist before
        // onResume connects the stub.
        if (!expansionFilesDelivered()) {
            tryDownloadExpansionFiles();
        } else {
            Log.d(TAG(), "Expansion files delivered");
        }

        if(getResources().getBoolean(R.bool.config_no_statusbar)) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        mDisablePortraitMode = getResources().getBoolean(R.bool.config_no_portrait_mode);

        Application.initialize(this);

        if (needsUserLocation()) {
            mUserLocation = getLastKnownLocation();

            mLocationListener = new BaseActivityLocationListener(this);
        }

        // config_string is taken from the launch extras on a fresh start. When the activity is
        // re-created, it comes back from the saved state.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                config_string = extras.getString(INTENT_EXTRA_CONFIG);
            }
        } else {
            config_string = savedInstanceState.getString(INTENT_EXTRA_CONFIG);
        }

        // The application object is cast to Globals, so the manifest must declare Globals as the
        // application class. appContent is built only when it is still null, so later activities
        // in the same process reuse it.
        Globals globals = (Globals)getApplicationContext();
        globals.initHardwareInfo();
        globals.initTracker();
        globals.fireTracking();
        if (globals.appContent == null) {
            globals.initAssetManager();
            globals.initAppContent();
        }
        // NDEF tag intents need API 10 (GINGERBREAD_MR1), so action_NFC is skipped on older
        // versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
            action_NFC();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the savedInstanceState branch of onCreate, which reads the same key back.
        outState.putString(INTENT_EXTRA_CONFIG, config_string);
    }

    @TargetApi(android.os.Build.VERSION_CODES.GINGERBREAD_MR1)
    private void action_NFC() {

        Intent intent = getIntent();
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {

          Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

          // Reads only the first record of the cached NDEF message. The payload is decoded with
          // the platform default charset, and any bytes before the first match of
          // config_nfc_protocol are dropped before parsing the rest as a Uri.
          Ndef ndef = Ndef.get(tag);
          NdefMessage msg = ndef.getCachedNdefMessage();
          NdefRecord record = msg.getRecords()[0];
          byte[] payload = record.getPayload();
          String payloadStr = new String(payload);
          int startProto = payloadStr.indexOf(getString(R.string.config_nfc_protocol));
          if (-1 != startProto) {
              payloadStr = payloadStr.substring(startProto);
              mNfcUri = Uri.parse(payloadStr);
          }
        }
      
    }

    /**
     * Connecting the stub on each resume lets download progress reach this screen while it is
     * visible. The dialog check covers a download that finished while the screen was paused.
     */
    protected void onResume() {
        super.onResume();

        if (mExpansionFilesDownloaderClientStub != null) {
            mExpansionFilesDownloaderClientStub.connect(this);
        }
        if (mDownloadExpansionFilesDialog != null && mDownloadExpansionFilesDialog.isShowing() &&
            expansionFilesDelivered()) {
            dismissDialog(DIALOG_DOWNLOAD_EXPANSION_FILES);
        }

        if (needsUserLocation()) {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            final String[] providers = new String[]{ LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

            for (int i = 0; i < providers.length; i++) {
                if (lm.isProviderEnabled(providers[i])) {
                    // Minimum time and distance of 0 ask each enabled provider for every update.
                    // The listener then filters these updates through isBetterLocation.
                    lm.requestLocationUpdates(providers[i], 0, 0, mLocationListener);
                }
            }
        }
    }

    /**
     * Undoes onResume: the stub is disconnected and the location updates are removed, so nothing
     * reaches a paused screen.
     */
    protected void onPause() {
        super.onPause();

        if (mExpansionFilesDownloaderClientStub != null) {
            mExpansionFilesDownloaderClientStub.disconnect(this);
        }
        if (needsUserLocation()) {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            lm.removeUpdates(mLocationListener);
        }
    }
    protected void onStop() {
        super.onStop();
    }
    
    /**
     * Detaching the listener means any callback still queued after destruction does not touch this
     * activity.
     */
    protected void onDestroy() {
        super.onDestroy();

        if (mLocationListener != null) {
            mLocationListener.setActivity(null);
        }
        mLocationListener = null;
    }

    /**
     * When outWriteable is false and the destination already exists, the copy is skipped and true
     * is returned. Otherwise the copy always runs and overwrites the file.
     */
    public boolean copyAssetInSdCardFolder(AssetFileDescriptor asset, String destFile, boolean outWriteable) {
        boolean retValue;
        
        File f = new File(getSdcardFolderPath() + File.separator + destFile);
        if (!outWriteable && f.exists()) {
            retValue = true;
        }
        else {
            retValue = copyAssetInSdCardFolder(asset, destFile);
        }
        return(retValue);
    }
    public boolean copyAssetInSdCardFolder(AssetFileDescriptor asset, String destFile) {
        boolean retValue = false;
        try {
            InputStream in = asset.createInputStream();

            String outFileName = getSdcardFolderPath() + File.separator + destFile;
            File outFile = new File(outFileName);
            // Creates any missing directories under the configured folder, so destFile may contain
            // subpaths.
            outFile.getParentFile().mkdirs();
            
            OutputStream out = new FileOutputStream(outFileName);
    
            // Copies in 1024-byte chunks until read returns -1 at end of stream. Any exception is
            // caught below, and the method then returns false.
            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) != -1){
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
    
            retValue = true;

            Log.d(TAG(), String.format("Copied %s to %s", asset.toString(), outFileName));
        } catch(Exception e) {
            Log.e(TAG(), e.getMessage());
        }
        return(retValue);
    }

    /**
     * mkdir creates only the last path level, so this returns false if external storage's parent
     * directories are missing. It returns true when the folder already exists.
     */
    boolean createSdcardFolder() {
        boolean retValue = true;
        File f = new File(getSdcardFolderPath());
        if (!f.exists()) {
            retValue = f.mkdir();
        }
        return(retValue);
    }

    /**
     * Combines the external storage root with the folder name from config_sdcard_folder.
     */
    public String getSdcardFolderPath() {
        String sdPath = getResources().getString(R.string.config_sdcard_folder);

        return(Environment.getExternalStorageDirectory() + "/" + sdPath);
    }

    /**
     * Null passes through unchanged. For example, "abcdef" with maxSize 3 gives "abc...", so
     * results can be up to maxSize + 3 characters long.
     */
    String ellipsize(String s, final int maxSize) {
        String retValue = s;
        if (s != null && s.length() > maxSize) {
            retValue = s.substring(0, maxSize) + "...";
        }
        return(retValue);
    }

    /**
     * When mDisablePortraitMode is true, the orientation is requested as portrait on every
     * configuration change.
     */
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (mDisablePortraitMode) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Returns null and logs an error when no view has this id.
     */
    protected String getEditTextValue(int resourceId)
    {
        String retValue = null;
        EditText view = (EditText) findViewById(resourceId);
        if (view != null) {
            retValue = getEditTextValue(view);
        }
        else {
            Log.e(TAG(), String.format("Unknown resource %d", resourceId));
        }
        return(retValue);
    }

    /**
     * Returns null when the view or its Editable is null; otherwise it returns the current text.
     */
    protected String getEditTextValue(EditText view)
    {
        String retValue = null;
        if (view == null) {
            Log.e(TAG(), "null Edit Text");
        }
        else {
            Editable e = view.getText();
            if (e != null) {
                retValue = e.toString();
            }
            else {
                Log.d(TAG(), "Null text in field");
            }
        }
        return(retValue);
    }

    /**
     * Dialog ids 101, 102 and 103 share the framework's managed-dialog space. Subclasses adding
     * dialogs must avoid these ids and pass other ids to super.
     */
    protected final static int DIALOG_POI = 101;
    /**
     * Non-null only while the POI dialog is showing. onPrepareDialog sets it and the dismiss
     * listener clears it.
     */
    private POI mDialogPOI;
    protected static final String       DIALOG_ARG_POI_IDX = "poi_idx";

    /**
     * The framework calls this only the first time an id is shown. Later shows reuse the dialog
     * and go through onPrepareDialog alone, unless removeDialog discarded it.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args){
        Dialog dialog = null;

        switch (id) {
            case DIALOG_POI : {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                // Subclasses change the POI dialog's content by overriding getPOIDialogLayout. The
                // layout is expected to contain R.id.title and R.id.btn.
                View layout = inflater.inflate(getPOIDialogLayout(),null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(layout);
                dialog = builder.create();
                }
                break;
            case DIALOG_DOWNLOAD_EXPANSION_FILES: {
                // Kept in a field so onDownloadProgress, onDownloadStateChanged and onResume can
                // update or dismiss it. It is not cancelable, so the user cannot dismiss it while
                // the download runs.
                mDownloadExpansionFilesDialog = new ProgressDialog(this);
                mDownloadExpansionFilesDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mDownloadExpansionFilesDialog.setMessage(getString(R.string.loading));
                mDownloadExpansionFilesDialog.setCancelable(false);
                dialog = mDownloadExpansionFilesDialog;
                }
		        break;
            case DIALOG_DOWNLOAD_EXPANSION_FILES_ERROR: {
		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Requires a Bundle carrying DIALOG_ARG_DOWNLOADER_STATE; onDownloadStateChanged
                // always passes one.
                int dialogState = args.getInt(DIALOG_ARG_DOWNLOADER_STATE);
		        builder.setMessage(Helpers.getDownloaderStringResourceIDFromState(dialogState))
		            .setTitle(R.string.error_downloading_expansion_files)
		            .setCancelable(false)
		            .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int id) {
			                    dialog.dismiss();
			                    // Retry does nothing while the service proxy has not been obtained
			                    // in onServiceConnected.
			                    if (mExpansionFilesRemoteService != null) {
			                        mExpansionFilesRemoteService.requestContinueDownload();
			                    }
			                }
		            })
		            .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int id) {
			                    dialog.cancel();
			                    finish();
			                }
		            });
		        dialog = builder.create();
                }
                break;
                    
            default :
                dialog = super.onCreateDialog(id, args);
        }

        return( dialog );
    }

    /**
     * Runs on every show, so the POI lookup, the title and the button listener are refreshed from
     * each call's args.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_POI: {
            // The POI index arrives in args under DIALOG_ARG_POI_IDX, so showDialog(DIALOG_POI)
            // must be called with a Bundle.
            mDialogPOI = ((Globals)getApplicationContext()).appContent.getPOIById(args.getInt(DIALOG_ARG_POI_IDX));

            TextView title = (TextView) dialog.findViewById(R.id.title);

            if (title != null) {
                title.setText(mDialogPOI.getTitle());
            }

            View btn = dialog.findViewById(R.id.btn);
            
            if (btn != null) {
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        onPOISelected(mDialogPOI);
                    }
                });
            }

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {

                @Override
                public void onDismiss(DialogInterface d)
                {
                    onDismissDialogPOI(mDialogPOI);
                    mDialogPOI = null;
                    // Removing the dialog forces onCreateDialog to inflate a fresh one on the next
                    // show. The hook receives the POI before the field is cleared.
                    removeDialog(DIALOG_POI);
                }
            });
            break;
            }
        case DIALOG_DOWNLOAD_EXPANSION_FILES: {
                // An empty number format hides the count text beside the bar, and the bar restarts
                // at 0 for each show.
                mDownloadExpansionFilesDialog.setProgressNumberFormat("");
                mDownloadExpansionFilesDialog.setProgress(0);
                break;
            }
        case DIALOG_DOWNLOAD_EXPANSION_FILES_ERROR:
            // The dialog is kept between shows, so each show sets the message of its own state.
            ((AlertDialog) dialog).setMessage(getString(Helpers.getDownloaderStringResourceIDFromState(args.getInt(DIALOG_ARG_DOWNLOADER_STATE))));
            break;
        default:
            break;
        }
    }

    protected POI getCurrentDialogPOI() {
        return( mDialogPOI );
    }

    /**
     * Relies on the dismiss listener clearing mDialogPOI, so this turns false as soon as the
     * dialog closes.
     */
    protected boolean isShowingPOIDialog() {
        return( mDialogPOI != null );
    }

    /**
     * Empty hook called when the POI dialog is dismissed.
     */
    protected void onDismissDialogPOI(POI poi) {
    }

    /**
     * Default POI dialog layout; subclasses may override it.
     */
    protected int getPOIDialogLayout() {
        return( R.layout.poi_map_dialog );
    }

    /**
     * Each overload passes its arguments to the three-argument form, filling the missing ones with
     * null.
     */
    protected void onPOISelected(POI poi) {
        onPOISelected(poi, null, null);
    }

    protected void onPOISelected(POI poi, Tour tour) {
        onPOISelected(poi, tour, null);
    }

    protected void onPOISelected(POI poi, Bundle extras) {
        onPOISelected(poi, null, extras);
    }

    /**
     * Starts the POI player through an implicit action with the caller's categories forwarded. The
     * tour index comes from the currentTour field. Extras are added last, so any keys they share
     * with the POI or tour extras replace those values.
     */
    protected void onPOISelected(POI poi, Tour tour, Bundle extras) {
        Intent intent = new Intent("fr.solrivo.mapguide.intent.action.POI_PLAYER");
        forwardCategories(intent);
        intent.putExtra(INTENT_EXTRA_POI_IDX, poi.getIdx());
        if (currentTour != null) {
            intent.putExtra(INTENT_EXTRA_TOUR_IDX, currentTour.idx);
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
    }

    //======================================================================//
    //   Expansion files management
    //

    private IDownloaderService     mExpansionFilesRemoteService;
    /**
     * Created only when a download is required; it stays null otherwise, and onResume and onPause
     * then skip it.
     */
    private IStub                  mExpansionFilesDownloaderClientStub;

    /**
     * Non-null from the first showing of the download dialog until STATE_COMPLETED clears it.
     */
    ProgressDialog         mDownloadExpansionFilesDialog = null;

    /**
     * A main or patch file is checked only when its config flag requires it, with the file name
     * derived from the configured version number. When neither is required, this returns true.
     */
    boolean expansionFilesDelivered() {
        String expansionMainFilename = null;
        if (getResources().getBoolean(R.bool.config_expansion_file_needs_main)) {
            expansionMainFilename = Helpers.getExpansionAPKFileName(this,
                true,
                getResources().getInteger(R.integer.config_expansion_file_main_version));
        }

        String expansionPatchFilename = null;
        if (getResources().getBoolean(R.bool.config_expansion_file_needs_patch)) {
            expansionPatchFilename = Helpers.getExpansionAPKFileName(this,
                false,
                getResources().getInteger(R.integer.config_expansion_file_patch_version));
        }
    
        // Each required file must exist with exactly its configured size. Passing false for the
        // library's last parameter leaves a file whose size does not match in place.
        return((expansionMainFilename == null || Helpers.doesFileExist(this,
                                                                       expansionMainFilename,
                                                                       getResources().getInteger(R.integer.config_expansion_file_main_size),
                                                                       false)) &&
                ( expansionPatchFilename == null || Helpers.doesFileExist(this,
                                                                          expansionPatchFilename,
                                                                          getResources().getInteger(R.integer.config_expansion_file_patch_size),
                                                                          false)));
    }

    /**
     * Called once the stub is connected. Handing the stub's messenger to the service is what lets
     * later state and progress callbacks reach this activity.
     */
    @Override
    public void onServiceConnected(Messenger m)
    {
		mExpansionFilesRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mExpansionFilesRemoteService.onClientUpdated(mExpansionFilesDownloaderClientStub.getMessenger());
    }

    /**
     * STATE_COMPLETED closes the progress dialog. Codes 6 through 17 open the error dialog with
     * the code attached, and all other codes are ignored.
     */
    @Override
    public void onDownloadStateChanged(int newState) {
		switch (newState) {
            case IDownloaderClient.STATE_COMPLETED:
                if (mDownloadExpansionFilesDialog != null) {
                    dismissDialog(DIALOG_DOWNLOAD_EXPANSION_FILES);
                    mDownloadExpansionFilesDialog = null;
                }
                break;

            // paused and failed states: offer to retry or exit
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17: {
		        // The code travels in the dialog args, so onPrepareDialog can refresh the message
		        // when the cached error dialog is shown again.
		        Bundle dialogArgs = new Bundle();
                dialogArgs.putInt(DIALOG_ARG_DOWNLOADER_STATE, newState);
                showDialog( DIALOG_DOWNLOAD_EXPANSION_FILES_ERROR, dialogArgs);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Arrives through the stub only while it is connected, that is, between onResume and onPause.
     */
    @Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		if (mDownloadExpansionFilesDialog != null) {
            // Shifting right by 8 divides both byte counts by 256 so large files fit in the int
            // range. For example, 500000000 bytes becomes a maximum of 1953125.
            mDownloadExpansionFilesDialog.setMax((int)(progress.mOverallTotal >> 8));
            mDownloadExpansionFilesDialog.setProgress((int)(progress.mOverallProgress >> 8));
        }
	}

    /**
     * Keys and ids shared by showDialog calls, onCreateDialog and onPrepareDialog.
     */
    protected final static int DIALOG_DOWNLOAD_EXPANSION_FILES = 102;
    protected final static int DIALOG_DOWNLOAD_EXPANSION_FILES_ERROR = 103;
    protected static final String DIALOG_ARG_DOWNLOADER_STATE = "downloader_state";

    // Starts the expansion file download if one is required and shows its progress.
    private void tryDownloadExpansionFiles() {
        // Build an intent that we can use to return to this Activity
        Intent intentToLaunchThisActivityFromNotification;
        Intent launchIntent = getIntent();
        // A MAIN launch or one without an action reopens this exact class. Any other launch reuses
        // its action, so the notification returns through the same route.
        if ((Intent.ACTION_MAIN).equals(launchIntent.getAction())  || (launchIntent.getAction() == null) || (launchIntent.getAction().length() == 0))
        {
            intentToLaunchThisActivityFromNotification = new Intent(this, getClass());
        } 
        else {
            intentToLaunchThisActivityFromNotification = new Intent(launchIntent.getAction());
        }
        // NEW_TASK is needed because the notification starts the activity from outside an activity
        // context. CLEAR_TOP returns to an existing instance instead of stacking another.
        intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        forwardCategories(intentToLaunchThisActivityFromNotification);

        // Create a PendingIntent that we'll use to launch the request
        // UI activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);

        // Request to start the download
        int startResult;
        try
        {
            // The download service is started only when the library finds files missing. Its
            // result tells whether a download is now in progress.
            startResult = DownloaderService.startDownloadServiceIfRequired(this, pendingIntent, getPackageName(), ExpansionFileDownloaderService.class.getName());
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Without its own package info the download cannot be set up, so the screen is closed.
            Log.e(TAG(), "Cannot find our own package", e);
            finish();
            return;
        }

        if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
            // The progress dialog is shown only when none is already showing, so a re-created
            // activity does not open a second one.
            if (mDownloadExpansionFilesDialog == null || !mDownloadExpansionFilesDialog.isShowing())  {
                // The DownloaderService has started downloading the files, show progress
                showDialog(DIALOG_DOWNLOAD_EXPANSION_FILES);
            }

            // Stub that receives the download service's state and progress updates
            mExpansionFilesDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, ExpansionFileDownloaderService.class);
        } else {
            Log.d(TAG(), "No expansion file download required");
        }
    }

    public Uri getNfcUri() {
        return( mNfcUri );
    }

	public void setApplicationLanguage(String lang )
	{
		// Null or empty codes leave the locale unchanged. Otherwise both the JVM default locale
		// and this activity's resources switch, so strings loaded after this call use the new
		// language.
		if ((lang != null) && ! lang.equals("")) {
			Locale locale = new Locale(lang);
			Locale.setDefault(locale);
			Resources res = getResources();
			Configuration config = res.getConfiguration();
			config.locale = locale;
			// Passing null display metrics keeps the current metrics and updates only the
			// configuration.
			res.updateConfiguration(config, null);
		}
	}
}
