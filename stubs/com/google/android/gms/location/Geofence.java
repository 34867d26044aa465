/*
 * Plain stand-in for Google Play services (served only as AARs): a geofence, a circle around a
 * place that the on-device location host watches.
 */
package com.google.android.gms.location;

import java.io.Serializable;

public interface Geofence {
	int GEOFENCE_TRANSITION_ENTER = 1;

	String getRequestId();

	double getLatitude();

	double getLongitude();

	float getRadius();

	class Builder {
		private final Circle mCircle = new Circle();

		public Builder setRequestId(String requestId) {
			mCircle.requestId = requestId;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			mCircle.latitude = latitude;
			mCircle.longitude = longitude;
			mCircle.radius = radius;
			return this;
		}

		public Builder setExpirationDuration(long durationMillis) {
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			return this;
		}

		/**
		 * Nothing is checked here, where Play services throws IllegalArgumentException when the
		 * request id, region, expiry or transition types are unset.
		 */
		public Geofence build() {
			return mCircle;
		}
	}

	/** What the builder makes; it travels in the transition's intent. */
	class Circle implements Geofence, Serializable {
		String requestId;
		double latitude;
		double longitude;
		float radius;

		public String getRequestId() {
			return requestId;
		}

		public double getLatitude() {
			return latitude;
		}

		public double getLongitude() {
			return longitude;
		}

		public float getRadius() {
			return radius;
		}
	}
}
