/*
 * Contract for objects that report the user's current Location.
 */
package fr.solrivo.mapguide;

import android.location.Location;

public interface UserLocationProvider
{
	public Location getUserLocation();
}
