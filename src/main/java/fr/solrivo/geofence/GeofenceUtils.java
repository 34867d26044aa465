/*
 * Names the kinds of geofence request; each enum has a single value.
 */
package fr.solrivo.geofence;

/**
 * Kinds of geofence requests.
 */
public class GeofenceUtils {
	public enum REQUEST_TYPE { ADD }

	public enum REMOVE_TYPE { INTENT }
}
