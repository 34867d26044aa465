/*
 * Models one beacon region read from JSON: a proximity UUID and a major shared by the region, and
 * a list of beacons, each told apart by its minor and tied to a map index and a map layer name.
 */
package fr.solrivo.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class BeaconRegion {
	public Integer getMajor() {
		return major;
	}

	public List<Beacon> getBeacons() {
		return beacons;
	}

	public static class Beacon {

		public String getMapLayerName() {
			return mapLayerName;
		}

        public Integer getMapIdx() {
            return mapIdx;
        }


		public Integer getMinor() {
			return minor;
		}
		@JsonProperty("map_layer_name")
		private String mapLayerName;
        @JsonProperty("map_idx")
		private Integer mapIdx;
		private Integer minor;
	}

	public String getProximityUUID() {
		return proximityUUID;
	}

	@Override
	public String toString() {
		// With minors 3 and 7 this gives "Beacons minor: , 3, 7", because a comma goes before each
		// minor, the first included.
		String s = "Beacons minor: ";
		for (Beacon b : beacons) {
			s += ", " + b.getMinor();
		}
		return s;
	}

	@JsonProperty("proximity_uuid")
	private String proximityUUID;

	private Integer major;
	private List<Beacon> beacons = new ArrayList<Beacon>();

}
