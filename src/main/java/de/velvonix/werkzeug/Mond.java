/*
 * Approximates the moon's altitude and lit fraction. ekliptik sums periodic terms into ecliptic
 * longitude and latitude for time T in centuries. hoehe converts these to right ascension and
 * declination, then to altitude via sidereal time. anteil compares the moon's longitude with an
 * approximate solar longitude. All angles are in degrees.
 */
package de.velvonix.werkzeug;

/**
 * Mondhöhe und beleuchteter Anteil des Mondes, vereinfacht aus den Hauptgliedern der Mondbahn.
 */
final class Mond {

    private Mond() {}

    private static double sin(double deg) {return Math.sin(Math.toRadians(deg));}

    private static double cos(double deg) {return Math.cos(Math.toRadians(deg));}

    private static double norm(double deg) {
        // Wraps into [0, 360): -30 gives 330, 370 gives 10.
        deg %= 360d;
        return deg < 0 ? deg + 360d : deg;
    }

    /** Länge und Breite des Mondes in Ekliptikkoordinaten (Grad). */
    private static double[] ekliptik(double T) {
        double l = 481267.881 * T + 218.32
                + 6.29*sin(477198.87*T+135.0)
                - 1.27*sin(259.3-413335.36*T)
                + 0.66*sin(890534.22*T+235.7)
                + 0.21*sin(954397.74*T+269.9)
                - 0.19*sin(35999.05*T+357.5)
                - 0.11*sin(966404.03*T+186.5);
        double b = 5.13*sin(483202.02*T+93.3)
                + 0.28*sin(960400.89*T+228.2)
                - 0.28*sin(6003.15*T+318.3)
                - 0.17*sin(217.6-T*407332.21);
        return new double[]{norm(l), b};
    }

    /**
     * Mondhöhe in Grad über dem Horizont.
     *
     * @param b Breite (Grad, Nord positiv)
     * @param l Länge  (Grad, Ost positiv)
     * @param zeitMs Epochmillis
     */
    static double hoehe(double b, double l, long zeitMs) {
        // zeitMs 946728000000 gives 10957.5 + 2440587.5 - 2451545.0 = 0 days, so T = 0.
        double T = (zeitMs/86_400_000d + 2440587.5 - 2451545.0) / 36525d;
        double[] ek = ekliptik(T);

        // Ekliptik → Äquatorialkoordinaten
        double eps = 23.439 - 0.013 * T;
        double lm = ek[0], bm = ek[1];
        double x = cos(bm) * cos(lm);
        double y = cos(eps)*cos(bm)*sin(lm) - sin(eps)*sin(bm);
        double z = sin(eps)*cos(bm)*sin(lm) + cos(eps)*sin(bm);
        double ra = Math.toDegrees(Math.atan2(y, x));
        double dec = Math.toDegrees(Math.asin(z));

        // Sternzeit und Stundenwinkel
        double jd = zeitMs / 86_400_000d + 2440587.5;
        double tUt = jd - 2451545.0;
        double gmst = 280.46061837 + 360.98564736629 * tUt;
        // Sidereal angle plus east longitude minus right ascension, normalised to [0, 360).
        double h = norm(norm(gmst) + l - ra);

        double hoehe = Math.toDegrees(Math.asin(
                sin(b) * sin(dec) + cos(b) * cos(dec) * cos(h)));
        // Grobe Refraktion nahe dem Horizont.
        hoehe -= 0.95 * cos(hoehe);
        return hoehe;
    }

    /** Anteil der beleuchteten Mondscheibe (0..1). */
    static double anteil(long zeitMs) {
        double T = (zeitMs / 86_400_000d + 2440587.5 - 2451545.0) / 36525d;
        double[] ek = ekliptik(T);
        double lSonne = 280.46 + 36000.77 * T;
        double msSonne = 357.53 + 35999.05 * T;
        lSonne += 1.915 * sin(msSonne) + 0.020 * sin(2 * msSonne);
        double elong = ek[0] - lSonne;
        // An elongation of 180° with latitude 0 gives (1 + 1) / 2 = 1; an elongation of 0° gives
        // 0.
        return (1 - cos(ek[1]) * cos(elong)) / 2d;
    }
}
