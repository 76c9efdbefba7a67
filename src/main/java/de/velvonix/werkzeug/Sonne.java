/*
 * Computes the sun's elevation above the horizon from latitude, longitude and a Unix time. It uses
 * a low-precision series for the sun's position, then converts from equatorial to horizontal
 * coordinates.
 */
package de.velvonix.werkzeug;

/**
 * Sonnenstand aus Ort und Zeit.
 */
final class Sonne {

    private Sonne() {}

    /** Sonnenhöhe in Grad für Breite und Länge in Grad und einen Zeitpunkt in Millisekunden. */
    static double hoehe(double lat, double lon, long ms) {
        // 2 440 587.5 is the Julian date of the Unix epoch; t counts Julian centuries from
        // J2000.0.
        double jd = ms / 86_400_000.0 + 2_440_587.5;
        double t = (jd - 2_451_545.0) / 36_525.0;
        double l0 = norm(280.46646 + t * (36000.76983 + t * 0.0003032));
        double m = Math.toRadians(357.52911 + t * (35999.05029 - 0.0001537 * t));
        double c = Math.sin(m) * (1.914602 - t * (0.004817 + 0.000014 * t))
                + Math.sin(2 * m) * (0.019993 - 0.000101 * t) + Math.sin(3 * m) * 0.000289;
        double wahr = l0 + c;
        double om = 125.04 - 1934.136 * t; // Länge des aufsteigenden Mondknotens
        double lam = wahr - 0.00569 - 0.00478 * Math.sin(Math.toRadians(om));
        double eps = 23 + (26 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60) / 60
                + 0.00256 * Math.cos(Math.toRadians(om));
        double dekl = Math.asin(Math.sin(Math.toRadians(eps)) * Math.sin(Math.toRadians(lam)));
        double ra = Math.toDegrees(Math.atan2(Math.cos(Math.toRadians(eps)) * Math.sin(Math.toRadians(lam)),
                Math.cos(Math.toRadians(lam))));
        double gmst = norm(280.46061837 + 360.98564736629 * (jd - 2_451_545.0) + 0.000387933 * t * t);
        // The hour angle is local sidereal time minus right ascension, with east longitudes
        // positive.
        double h = Math.toRadians(norm(gmst + lon - ra));
        double phi = Math.toRadians(lat);
        return Math.toDegrees(Math.asin(Math.sin(phi) * Math.sin(dekl)
                + Math.cos(phi) * Math.cos(dekl) * Math.cos(h)));
    }

    private static double norm(double a) {
        // Java's % keeps the sign of the dividend, so -30 becomes 330 here and 370 becomes 10.
        a %= 360;
        return a < 0 ? a + 360 : a;
    }
}
