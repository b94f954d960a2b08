package com.lanvaria.gpskai.util;

/**
 * Coordinate types of the map screen (RxMapView).
 */
public class ScreenUtil {

    /** A position in WGS-84, the datum the drone's GPS uses. */
    public static class GeoPoint {
        private final double latitude;
        private final double longitude;

        public GeoPoint(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }

    /** A position in the map's own datum (GCJ-02, as the map draws it). */
    public static class LatLng {
        private final double latitude;
        private final double longitude;

        public LatLng(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }
}
