/*
 * Computes the great-circle distance between two points on a sphere with the spherical law of
 * cosines. The GeoLocation overloads pull out degrees and funnel into the four-double form, which
 * always asks for kilometres and scales the result to meters.
 */
package com.ralrevio.common.datatypes;

class GeoDataSource {

    /**
     * Calculates the distance between two points on earth.
     */

    public static Distance distanceBetween(GeoLocation gls, GeoLocation gle) {
        double m = distanceBetweenM(gls, gle);
        return Distance.fromM(m);
    }

    public static double distanceBetweenM(GeoLocation gls, GeoLocation gle) {

        double lat1 = gls.getLat().asDegrees();
        double lon1 = gls.getLon().asDegrees();
        double lat2 = gle.getLat().asDegrees();
        double lon2 = gle.getLon().asDegrees();

        return GeoDataSource.distanceBetweenM(lat1, lon1, lat2, lon2);
    }

    public static double distanceBetweenM(double lat1, double lon1, double lat2, double lon2) {

        final char unit = 'K';
        final double distanceKm = GeoDataSource.distance(lat1, lon1, lat2, lon2, unit);

        return distanceKm * 1000.0;
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2, char unit) {

        double theta = lon1 - lon2;
        double dist = 0;

        // Identical coordinates return 0 at once and skip the acos.
        if (theta == 0.0 && (lat1 - lat2 == 0.0)) {
            return dist;
        }

        dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));

        // Rounding can push the cosine just outside [-1, 1], where acos would return NaN, so it is
        // clamped first.
        dist = Math.acos(Math.max(-1.0, Math.min(1.0, dist)));
        dist = rad2deg(dist);
        // Degrees of arc times 60 gives nautical miles, and times 1.1515 gives statute miles; one
        // degree of latitude comes to about 69.09 mi, which the factor below turns into about
        // 111.19 km.
        dist = dist * 60 * 1.1515; // statute miles

        if (unit == 'K') {
            dist = dist * 1.609344; // km
        } else if (unit == 'N') {
            dist = dist * 0.8684; // nautical miles 
        }
        return dist;
    }

    // This function converts decimal degrees to radians
    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    // This function converts radians to decimal degrees
    private static double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }

}
