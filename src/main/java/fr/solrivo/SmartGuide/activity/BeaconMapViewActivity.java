/*
 * Shows a map on which a layer is swapped in as the device comes near a known beacon. onCreate
 * reads the beacon list from the beacon_region.json asset. If parsing succeeds, it builds a
 * BeaconManager whose ranging listener matches the first detected beacon's minor against that list
 * and hands each match to putLayerMap. onStart connects and starts ranging, while onStop and
 * onDestroy stop it. currentBeacon holds the beacon whose layer is showing, and it is reset on
 * resume, floor change and tab change so that the next match loads a layer again.
 */
package fr.solrivo.SmartGuide.activity;

import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.estimote.sdk.Utils;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import fr.solrivo.data.BeaconRegion;
import fr.solrivo.data.Media;
import fr.solrivo.mapguide.Application;
import fr.solrivo.mapguide.Globals;
import fr.solrivo.view.SegmentedControl;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BeaconMapViewActivity extends MapViewActivity {

    /**
     * Null UUID, major and minor leave the region unrestricted in the Estimote SDK, so ranging
     * reports every beacon in range.
     */
    private static final Region ALL_ESTIMOTE_BEACONS = new Region("regionId", null, null, null);

    /**
     * Static, so the manager is shared by every instance of this activity and outlives any single
     * one.
     */
    protected static BeaconManager beaconManager;
    protected BeaconRegion beaconRegion;
    /**
     * Beacon whose layer is currently loaded. Null means no layer is tied to a beacon yet, so the
     * next matching beacon always loads one.
     */
    protected BeaconRegion.Beacon currentBeacon;

    protected SegmentedControl floorButton;
    protected Globals globals;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        globals = (Globals)Application.getContext();
        floorButton = super.getSegmentedControl();


        ObjectMapper mapper = new ObjectMapper();
        // Unknown JSON fields are ignored, and a single object is accepted where a list is
        // expected, so small changes to the asset do not stop parsing.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);


        try {
            InputStream inputStreamJson = globals.getAssets().open("beacon_region.json");
            beaconRegion= mapper.readValue(inputStreamJson, new TypeReference<BeaconRegion>() {
            });
        }  catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If the asset is missing or fails to parse, beaconRegion stays null and no manager is
        // created here.
        if(beaconRegion!=null){
            Log.i("CustomMapView", beaconRegion.toString());
            startRangingBeacons();
        }

    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Without a beacon region there is no manager and nothing to range.
        if (beaconManager == null)
            return;
        beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady() {
                try {
                    beaconManager.startRanging(ALL_ESTIMOTE_BEACONS);
                } catch (Exception e) {
                    Log.e("CUSTOM_MAP_VIEW", "Exception", e);
                }
            }
        });

    }
    @Override
    public void onStop()
    {
        super.onStop();

        // Removes the beacon layer so it is not left on the map after the activity stops.
        mMapController.clearLayer();

        try {
            beaconManager.stopRanging(ALL_ESTIMOTE_BEACONS);
            beaconManager.disconnect();
        } catch (Exception e) {
            Log.e("CUSTOM_MAP_VIEW", "Exception", e);
        }



    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the inherited tour index list before ranging is torn down.
        tourIndexes=null;

        try {
            beaconManager.stopRanging(ALL_ESTIMOTE_BEACONS);
            beaconManager.disconnect();

        } catch (Exception e) {
            Log.e("CUSTOM_MAP_VIEW", "Exception", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forgetting the beacon makes the next ranging result reload its layer even if the same
        // beacon is still closest.
        currentBeacon= null;
    }


    public void changeFloor(int floorToChange) {

        mMapController.clearLayer();
        // The layer was just cleared, so the tracked beacon is dropped to let the next match load
        // a layer for the new floor.
        currentBeacon=null;

        if (floorButton != null) {
            floorButton.setSelectedButton(floorToChange);
            updateMap(getCurrentPOIList());

        }
    }

    @Override
    public void onTabChanged(SegmentedControl controller, int tabIndex, int oldIndex, Button button, Button oldButton){
        super.onTabChanged(controller, tabIndex, oldIndex, button, oldButton);
        currentBeacon = null;
        mMapController.clearLayer();
    }

    public void startRangingBeacons(){
        Log.i("CustomMapView", "Initialisation des beacons");
        beaconManager = new BeaconManager(globals);

        // Scan for 1s with no waiting time between scans.
        beaconManager.setBackgroundScanPeriod(TimeUnit.SECONDS.toMillis(1), 0);

        beaconManager.setRangingListener(new BeaconManager.RangingListener() {
            @Override
            public void onBeaconsDiscovered(Region region, final List<com.estimote.sdk.Beacon> beacons) {
                Log.i("CustomMapView", "Getting closer beacon");

                if (!beacons.isEmpty()) {
                    // Only the first beacon in the reported list is used; any others in the same
                    // scan are ignored.
                    com.estimote.sdk.Beacon estimoteBeacon = beacons.get(0);
                    Utils.Proximity proximity = computeProximity(estimoteBeacon);
                    Log.i("CustomMapView", "Minor : " + estimoteBeacon.getMinor());

                    // The proximity band only feeds the logs below and plays no part in choosing a
                    // layer.
                    if (proximity == Utils.Proximity.IMMEDIATE) {
                        Log.i("CustomMapView", "IMMEDIATE");
                    } else if (proximity == Utils.Proximity.NEAR) {
                        Log.i("CustomMapView", "NEAR");
                    } else if (proximity == Utils.Proximity.FAR) {
                        Log.i("CustomMapView", "FAR");
                    } else {
                        Log.i("CustomMapView", "UNKNOWN");
                    }

                    if(beaconRegion!=null){

                        for (BeaconRegion.Beacon beacon : beaconRegion.getBeacons()) {
                            // Beacons are matched on minor alone. Every entry with that minor is
                            // passed on, but putLayerMap reloads only when the minor differs from
                            // the current one.
                            if(beacon.getMinor()==estimoteBeacon.getMinor()){
                                putLayerMap(beacon);
                            }
                        }
                    }
                }
            }
        });
    }

    public void putLayerMap (BeaconRegion.Beacon beacon){
        // The beacon counts only when a tour is active and the beacon belongs to the map that the
        // tour shows.
        if(getCurrentTour()!=null && beacon.getMapIdx()==getCurrentTour().mapIdx){

            // Skips reloading when the same beacon is reported again, so repeated scans of one
            // beacon do not flicker the layer.
            if(currentBeacon==null || beacon.getMinor()!=currentBeacon.getMinor() ) {
                mMapController.clearLayer();
                currentBeacon = beacon;
                Log.i("BeaconMapView", "putLayer");

                Media.Map map = globals.appContent.getMapWithIdx(getIdMap());
                mMapController.loadLayer(currentBeacon.getMapLayerName(),map.imageFullSize());
            }
        }
    }

    /**
     * Estimates distance from signal strength. It returns -1.0 when the RSSI is 0, which
     * proximityFromAccuracy maps to UNKNOWN.
     */
    public static double computeAccuracy(com.estimote.sdk.Beacon beacon) {
        double accuracy = -1.0;

        if (beacon.getRssi() == 0) {
            return accuracy;
        }

        // Both values are normally negative dBm, so the ratio is positive. For example, RSSI -70
        // with measured power -59 gives a ratio of about 1.186.
        double ratio = beacon.getRssi() * 1.0 / beacon.getMeasuredPower();

        // % and / bind left to right, so this is 0.96 plus the last digit of |rssi|^3 over 150,
        // which falls between 0.96 and 1.02. For RSSI -70, 343000 % 10 is 0, giving 0.96.
        double rssiCorrection = 0.96 + Math.pow(Math.abs(beacon.getRssi()), 3.0) % 10.0 / 150.0;

        // For a ratio of 1.186, the second branch gives (0.103 + 0.89978 * 3.735) * 0.96, about
        // 3.3.
        if (ratio <= 1.0) {
            accuracy = Math.pow(ratio, 9.98) * rssiCorrection;
        } else {
            accuracy = (0.103 + 0.89978 * Math.pow(ratio, 7.71)) * rssiCorrection;
        }

        return accuracy;
    }

    /**
     * Bands by estimate: below 0 is UNKNOWN, below 0.5 is IMMEDIATE, up to 3.0 inclusive is NEAR,
     * and anything above is FAR. The estimate of about 3.3 above lands in FAR.
     */
    public static Utils.Proximity proximityFromAccuracy(double accuracy) {
        return
                accuracy < 0.0 ? Utils.Proximity.UNKNOWN :
                        accuracy < 0.5 ? Utils.Proximity.IMMEDIATE :
                                accuracy <= 3.0 ? Utils.Proximity.NEAR : Utils.Proximity.FAR;
    }

    public static Utils.Proximity computeProximity(com.estimote.sdk.Beacon beacon) {
        double accuracy = computeAccuracy(beacon);

        return proximityFromAccuracy(accuracy);
    }


}
