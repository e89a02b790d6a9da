/*
 * Immutable point holding latitude and longitude in degrees plus an altitude in meters, built from
 * raw numbers or an Android Location. Every distance query delegates to GeoDataSource's spherical
 * formula, while bearing, destination, interpolation and nearest-point work is done here on degree
 * and radian values read from the stored Angle fields. Instance methods are thin wrappers that
 * pass this as the start point to the static versions.
 */
package com.ralrevio.common.datatypes;

import android.location.Location;
import android.util.Pair;

/**
 * A class to represent the geo location of an object on the surface of the earth. Immutable.
 */
public class GeoLocation {
    private final Angle lat;

    private final Angle lon;

    private final Distance alt_RefEllipsoid;

    /**
     * Values are taken as degrees and meters with no range check, so out-of-range latitudes are
     * stored as given.
     */
    private GeoLocation(double lat, double lon, double alt_RefEllipsoid) {
        this.lat = Angle.fromDegrees(lat);
        this.lon = Angle.fromDegrees(lon);
        this.alt_RefEllipsoid = Distance.fromMeters(alt_RefEllipsoid);
    }


    public Angle getLat() {
        return lat;
    }


    public Angle getLon() {
        return lon;
    }


    public Distance getAlt_RefEllipsoid() {
        return alt_RefEllipsoid;
    }

    public Distance distanceTo(GeoLocation gle) {
        return GeoLocation.distanceBetween(this, gle);
    }

    /**
     * Uses only the Location's latitude and longitude, not its altitude; the result is in meters.
     */
    public double distanceToM(Location gle) {
        return GeoLocation.distanceBetweenM(this.getLat().asDegrees(), this.getLon().asDegrees(), gle.getLatitude(), gle.getLongitude());
    }

    /**
     * Returns plain meters, while distanceTo(GeoLocation) returns a Distance.
     */
    public double distanceTo(double latDegrees, double lonDegrees) {
        return GeoLocation.distanceBetweenM(this.getLat().asDegrees(), this.getLon().asDegrees(), latDegrees, lonDegrees);
    }

    public Angle bearingTo(GeoLocation end) {
        return GeoLocation.bearingBetween(this, end);
    }

    public GeoLocation destinationFromLocation(Angle brng, Distance dist) {
        return GeoLocation.destinationFromLocation(this, brng, dist);
    }

    public GeoLocation destinationFromLocation(double degBrng, double meters) {
        return GeoLocation.destinationFromLocation(this, Angle.fromDegrees(degBrng), Distance.fromMeters(meters));
    }

    @Override
    public String toString() {
        return "GeoLocation [lat=" + lat + ", lon=" + lon + ", alt_RefEllipsoid=" + alt_RefEllipsoid + "]";
    }

    public static GeoLocation fromLatLon(double sl_Lat, double sl_Lon, double sl_Alt_RefEllipsoid) {
        return new GeoLocation(sl_Lat, sl_Lon, sl_Alt_RefEllipsoid);
    }

    public static GeoLocation fromAndroidLocation(Location agLocation) {
        // Altitude is whatever getAltitude reports, which is 0 when the Location has none.
        return new GeoLocation(agLocation.getLatitude(), agLocation.getLongitude(), agLocation.getAltitude());
    }

    public static Distance distanceBetween(GeoLocation gls, GeoLocation gle) {
        return GeoDataSource.distanceBetween(gls, gle);
    }

    public static double distanceBetweenM(GeoLocation gls, GeoLocation gle) {
        return GeoDataSource.distanceBetweenM(gls, gle);
    }

    public static double distanceBetweenM(double lat1, double lon1, double lat2, double lon2) {
        return GeoDataSource.distanceBetweenM(lat1, lon1, lat2, lon2);
    }

    /**
     * Note: This is a planar approximation of a nearest point calculation and will have some error.
     *
     * @param gls
     * @param gle
     * @param pnt
     * @return
     */
    public static Pair<GeoLocation, Distance> shortestDistance(GeoLocation gls, GeoLocation gle, GeoLocation pnt) {

        // Treats longitude as x and latitude as y on a flat plane and projects gls onto the
        // segment from gle to pnt; the Pair holds the projected point and its spherical distance
        // from gls.
        final double x = gls.getLon().asDegrees();
        final double y = gls.getLat().asDegrees();
        final double x1 = gle.getLon().asDegrees();
        final double y1 = gle.getLat().asDegrees();
        final double x2 = pnt.getLon().asDegrees();
        final double y2 = pnt.getLat().asDegrees();

        final double A = x - x1;
        final double B = y - y1;
        final double C = x2 - x1;
        final double D = y2 - y1;

        // dot / len_sq is the position along the segment: dot <= 0 means at or before gle, and dot
        // > len_sq means past pnt. Example: gle (0,0), pnt (lon 2, lat 0), gls (lon 1, lat 1)
        // gives A=1, B=1, C=2, D=0, dot=2, len_sq=4, param 0.5, point (lon 1, lat 0).
        final double dot = (A * C) + (B * D);
        final double len_sq = (C * C) + (D * D);

        GeoLocation final_pnt;

        if (dot <= 0) { // before gle in requested direction
            final_pnt = gle;
        } else {
            // A zero-length segment (gle equal to pnt) never reaches the division: dot is then 0,
            // so the first branch already took gle.
            if (len_sq < dot) { // after pnt
                final_pnt = pnt;
            } else {
                final double param = dot / len_sq;

                final double newX = x1 + (param * C);
                final double newY = y1 + (param * D);
                // Altitude is interpolated with the same param between gle and pnt.
                final double newZ = gle.getAlt_RefEllipsoid().asMeters() + (param * (pnt.getAlt_RefEllipsoid().asMeters() - gle.getAlt_RefEllipsoid().asMeters()));

                final_pnt = GeoLocation.fromLatLon(newY, newX, newZ);
            }
        }

        Distance dist = GeoLocation.distanceBetween(gls, final_pnt);

        return new Pair<GeoLocation, Distance>(final_pnt, dist);
    }

    public static Angle bearingBetween(GeoLocation gls, GeoLocation gle) {

        // Initial bearing (forward azimuth) formula
        double lat1 = gls.getLat().asRadians();
        double lat2 = gle.getLat().asRadians();
        double lon1 = gls.getLon().asRadians();
        double lon2 = gle.getLon().asRadians();
        double deltaLon = lon2 - lon1;

        // Forward-azimuth terms; atan2 returns -π..π, measured clockwise from north.
        double y = Math.sin(deltaLon) * Math.cos(lat2);
        double x = ((Math.cos(lat1)) * (Math.sin(lat2))) - ((Math.sin(lat1)) * (Math.cos(lat2)) * (Math.cos(deltaLon)));
        final double twoPi = 2.0 * Math.PI;
        double temp = Math.atan2(y, x) % twoPi;
        // Negative angles are lifted into 0..2π, so -π/2 (west) becomes 3π/2, which is 270°; the
        // final % turns a value that rounds to exactly 2π back into 0.
        temp = (temp < 0.0) ? (temp + twoPi) : temp;
        double bearingRadians = temp % twoPi;
        return Angle.fromRadians(bearingRadians);
    }

    public static GeoLocation geoLocationBetweenLoactions(GeoLocation from, GeoLocation to, double alphaFrom2To) {

        // alphaFrom2To is the fraction of the way from 'from' to 'to' (0 gives 'from', 1 gives 'to')

        double newLat = (alphaFrom2To * to.getLat().asDegrees()) + ((1 - alphaFrom2To) * from.getLat().asDegrees());
        // Linear blend of raw degrees rather than a great-circle path: alpha 0.25 from lon 10 to
        // lon 20 gives lon 12.5, and values outside 0..1 extrapolate past either end.
        double newLon = (alphaFrom2To * to.getLon().asDegrees()) + ((1 - alphaFrom2To) * from.getLon().asDegrees());
        double newAlt = (alphaFrom2To * to.getAlt_RefEllipsoid().asMeters()) + ((1.0 - alphaFrom2To) * from.getAlt_RefEllipsoid().asMeters());

        return GeoLocation.fromLatLon(newLat, newLon, newAlt);
    }

    public static GeoLocation destinationFromLocation(GeoLocation sl, Angle brng, Distance dist) {

        double R = 6371000; // Radius of the Earth
        // Distance divided by the 6371 km mean radius gives the arc angle; 6371 m is 0.001 rad.
        double d = dist.asMeters() / R;  // Angular distance in radians (angular distance == angle capped by radius of the sphere)  
        double brngRadians = brng.asRadians();
        double currentLatitude = sl.getLat().asRadians();
        double currentLongitude = sl.getLon().asRadians();

        // Destination on a sphere from start, bearing and arc angle: latitude comes from asin, and
        // longitude is an offset found with atan2.
        double latDestRadians = Math.asin(Math.sin(currentLatitude) * Math.cos(d) + Math.cos(currentLatitude) * Math.sin(d) * Math.cos(brngRadians));
        double temp = currentLongitude + Math.atan2(Math.sin(brngRadians) * Math.sin(d) * Math.cos(currentLatitude), Math.cos(d) - Math.sin(currentLatitude) * Math.sin(latDestRadians));

        // Normalise the longitude to -PI..+PI
        final double twoPi = 2.0 * Math.PI;
        // Adding 3π, taking % 2π and subtracting π wraps the longitude into -π..π: 3.5 rad becomes
        // 12.925, then 0.358 after % 6.283, then -2.783, the same meridian.
        temp = temp + (twoPi + Math.PI);
        temp = temp % twoPi;
        temp = temp - Math.PI;
        double longDestRadians = temp;

        // Altitude is set to 0 whatever the start point's altitude was.
        return GeoLocation.fromLatLon(Angle.convertRadiansToDegrees(latDestRadians), Angle.convertRadiansToDegrees(longDestRadians), 0.0);
    }


}
