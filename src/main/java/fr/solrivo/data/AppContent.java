package fr.solrivo.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
 * Holds the content of the application
 * 
 * Instances of POI, tour (track/parcours) and maps are available from here
 * 
 */


public class AppContent {

    /**
     * Lists start empty, so lookups on content that was never loaded return null instead of
     * failing.
     */
    private List<POI>   pois    = new ArrayList<POI>();
    private List<Tour>  tours   = new ArrayList<Tour>();
    private List<Media.Map> maps   = new ArrayList<Media.Map>();


    // Getters and setter

    public POI getPOIById(String i){
        // Integer.parseInt throws NumberFormatException on a non-numeric string, including "".
        return this.getPOIById(Integer.parseInt(i));
    }

    public POI getPOIById(Integer i){
        for (POI poi : this.pois)
            if (poi.getIdx() == i)
                    return poi;
        return null;
    }

    /**
     * Null or "" gives null. Otherwise Integer.decode also reads "0x1F" and "#1F" as hex, and a
     * leading zero as octal, so "010" finds cartel 8. Text that does not decode to an int, such as
     * "09" or a number too large for an int, gives null.
     */
    public POI getPOIByCartelNumber(String i){
        if (i == null || i.equals(""))
            return null;
        try {
            return this.getPOIByCartelNumber(Integer.decode(i));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * i must be non-null. When several POIs share a cartel number, the first in list order wins.
     */
    public POI getPOIByCartelNumber(Integer i){
        for (POI poi : this.pois)
            if (i.intValue() == poi.getCartelNumber()) {
                Log.d("POI", "Match : " + poi.getCartelNumber());
                return poi;
            }
        return null;
    }

    public List<POI> getPOIs() {
        return this.pois;
    }

    public void setPOIs( List<POI> pois ) {
        this.pois = pois;
    }

    /**
     * The main tour is the first tour in list order, or null when there are no tours.
     */
    public Tour mainTour(){
        if (tours.size() == 0)
            return null;
        return this.tours.get(0);
    }

    /**
     * Requires at least one tour, since mainTour returns null otherwise.
     */
    public List<POI> mainTourPOIs(){
        return this.mainTour().POIs;
    }

    public List<Tour> getTours() {
        return tours;
    }

    // Returns null for idx 0, and the main tour when no tour matches
    public Tour getTourWithIdx(Integer idx){
        if (idx == 0)
            return null;
        else {
            if (tours.size() > 0)
                for (Tour tour : this.tours)
                    if (tour.idx == idx)
                        return tour;
            return this.mainTour();
        }
    }

    /**
     * Idx 0 is dropped and unknown idxs map to the main tour, so the result can hold the main tour
     * more than once.
     */
    public List<Tour> getToursWithIdxs(List<Integer> idxs){
        List<Tour> the_tours = new ArrayList<Tour>();
        Tour the_tour;
        for (Integer idx : idxs){
            the_tour = this.getTourWithIdx(idx);
            if (the_tour != null)
                the_tours.add(the_tour);
        }
        return the_tours;
    }
    public List<Media.Map> getMaps() {
        return maps;
    }




    public Media.Map getMapWithIdx(String idx){
        return this.getMapWithIdx(Integer.decode(idx));
    }

    public Media.Map getMapWithIdx(Integer idx){
        for (Media.Map map : this.maps)
            if (map.idx == idx)
                return map;
        return null;
    }


    public Media.Map getMapFromTour(Integer idx){
        // idx must be non-zero and at least one tour must exist, because tour is dereferenced
        // below.
        Tour tour = this.getTourWithIdx(idx);
        for (Media.Map map : this.maps)
            if (map.idx == tour.mapIdx)
                return map;
        return null;
    }




    // Creates the associations between structures
    public void dispatchContent(){
        POI rel_poi;
        Media.Map rel_map;

        // Map points are rebuilt from scratch on each call, so repeated dispatches do not pile up
        // points on a map.
        for (Media.Map map : this.maps){
            map.mapPoints = new ArrayList<MapPoint>();
        }

        for (POI poi : this.pois){

            // Related POIs
            for (Integer poi_idx : poi.relatedPoisIdx){
                // Related ids with no matching POI are skipped.
                rel_poi = this.getPOIById(poi_idx);
                if (rel_poi != null)
                    poi.relatedPOIs.add(rel_poi);
            }

            // Maps points
            if (poi.mapPoints != null){
                for (MapPoint mp : poi.mapPoints){
                    rel_map = this.getMapWithIdx(mp.mapIdx);
                    // Points naming an unknown map are dropped.
                    if (rel_map != null)
                        rel_map.mapPoints.add(mp);
                }
            }
        }

        // Tour points
        for (Tour tour : this.tours){
            tour.POIs = new ArrayList<POI>();
            if(tour.poisIdx != null) {
                for (Integer poi_idx : tour.poisIdx) {
                    // Unknown ids add null, so POIs keeps one slot per entry of poisIdx.
                    tour.POIs.add(this.getPOIById(poi_idx));
                }
            }
        }





    }


}
