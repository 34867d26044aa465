/*
 * Describes a tour read from JSON: its texts, the map it uses, the indices of its POIs and the POI
 * objects themselves. mapPoints collects each POI's point on this tour's map.
 */
package fr.solrivo.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class Tour {
    public String title;
    public String summary;

    public String desc;

    public Media.Map map;

    @JsonProperty("map_idx")
    public int mapIdx;

    public int idx;

    public String extras;

    @JsonProperty("pois_idx")
    public List<Integer> poisIdx;

    public List<POI> POIs;

    public List<MapPoint> mapPoints() {
        List<MapPoint> mapPoints = new ArrayList<MapPoint>();

        // mapIdx 0 is taken as no map, so the result is an empty list.
        if (mapIdx == 0) {
            return mapPoints;
        }

        for (POI poi : POIs) {
            if (poi.mapPoints != null) {
                // A POI with no point on this map adds a null entry.
                MapPoint mapPoint = poi.mapPointForMapNumber(mapIdx);
                mapPoints.add(mapPoint);
            }
        }

        return mapPoints;
    }

    public List<POI> getPOIs() {
        return this.POIs;
    }

}
