/*
 * Static helpers for tour data. They convert between air pressure and altitude with the barometric
 * formula, smooth readings, count ascent and descent with hysteresis, and detect turns along a
 * recorded path. zaehlen keeps all its state in a four-element array owned by the caller, so each
 * track needs its own array, with slot 0 set to NaN so the first reading becomes the reference.
 * abzweige projects points onto a local metric plane, resamples them every ABTAST metres, compares
 * raw and smoothed angles from knick, and merges nearby hits into Abzweig records.
 */
package de.velvonix.werkzeug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rechenhilfen für Touren: Höhe aus dem Luftdruck, Höhenmeter zählen und
 * Abzweige auf einem Pfad finden.
 */
final class TourRechnen {

    /** Normdruck auf Meereshöhe in hPa. */
    static final double P0 = 1013.25;

    private TourRechnen() {}

    /** Barometrische Höhenformel: Höhe in m aus Druck und Bezugsdruck (beide in hPa). */
    static double hoehe(double druck, double ref) {
        // Raises the pressure ratio to 1/5.255 and scales by 44330 m, so druck equal to ref gives
        // 0 m and a lower druck gives a positive height; for example druck 900 with ref 1013.25
        // gives a ratio of about 0.888 and roughly 990 m.
        return 44330.0 * (1.0 - Math.pow(druck / ref, 1.0 / 5.255));
    }

    /** Umkehrung der Höhenformel: Druck auf Meereshöhe aus Druck (hPa) und bekannter Höhe (m). */
    static double p0(double druckHPa, double hoeheM) {
        // Solves the formula of hoehe for the reference pressure, so hoehe(druckHPa, p0(druckHPa,
        // hoeheM)) gives hoeheM back; heights above 44330 m make the base negative and the power
        // NaN.
        return druckHPa / Math.pow(1.0 - hoeheM / 44330.0, 5.255);
    }

    /** Exponentielle Glättung; der erste Wert wird unverändert übernommen. */
    static final class Glatt {
        private final double alpha;
        /**
         * NaN marks that no reading has arrived yet; the field is package-visible, so setting it
         * back to NaN restarts the smoothing.
         */
        double wert = Double.NaN;
        Glatt(double alpha) { this.alpha = alpha; }
        double neu(double roh) {
            // Moves the stored value the fraction alpha toward the new reading: wert 100, roh 110
            // and alpha 0.2 give 102. A NaN reading makes wert NaN, so the following reading is
            // again taken unchanged.
            wert = Double.isNaN(wert) ? roh : wert + alpha * (roh - wert);
            return wert;
        }
    }

    /**
     * Minimum absolute raw angle in degrees; the smoothed angle in abzweige only has to reach 32
     * degrees.
     */
    static final double MIN_GRAD = 40.0;       // Mindestknick für einen Abzweig
    /**
     * Distance along the path in metres below which a turn is folded into the previously kept one.
     */
    static final double ZUSAMMEN = 30.0;       // näher beieinander liegende Abzweige werden zusammengelegt
    /**
     * Converted to whole sample steps in abzweige: 25 / 10 rounds to 3 steps, so angles are
     * measured over 30 m on each side.
     */
    static final double FENSTER = 25.0;         // Abstand in m vor und nach der Stelle für den Knickwinkel

    /** Abtastschritt des Pfades in m. */
    static final double ABTAST = 10.0;

    /** Median der Werte, NaN bei leerer Liste. */
    static double median(List<Double> werte) {
        if (werte.isEmpty()) {
            return Double.NaN;
        }
        // Sorting a copy leaves the caller's list in its order.
        List<Double> kopie = new ArrayList<>(werte);
        Collections.sort(kopie);
        int n = kopie.size();
        int mitte = n / 2;
        // An odd size takes the middle element and an even size averages the two middle ones:
        // {3,1,2} gives 2 and {4,1,3,2} gives 2.5.
        return n % 2 == 1 ? kopie.get(mitte) : (kopie.get(mitte - 1) + kopie.get(mitte)) / 2.0;
    }

    /**
     * Zählt Höhenmeter mit Hysterese. stand: [0] letzte Bezugshöhe, [1] Richtung
     * (1 steigen, -1 fallen, 0 unbekannt), [2] Summe Anstieg, [3] Summe Abstieg.
     * Ein Richtungswechsel zählt erst ab der Schwelle.
     */
    static void zaehlen(double[] stand, double wert, double schwelle) {
        // A NaN reading leaves all four slots unchanged.
        if (Double.isNaN(wert)) {
            return;
        }
        // The first valid reading only becomes the reference: nothing is counted and the direction
        // stays unknown.
        if (Double.isNaN(stand[0])) {
            stand[0] = wert;
            stand[1] = 0.0;
            return;
        }
        double diff = wert - stand[0];
        double richtung = stand[1];
        // While climbing, each further rise counts at once and moves the reference up. Smaller
        // drops are ignored without moving it, and a drop of at least schwelle below the last peak
        // counts in full and switches to falling. Example with schwelle 5 and reference 100: 103
        // adds 3, 99 is ignored, and 97 adds 6 to the descent.
        if (richtung > 0.0) {
            if (diff > 0.0) {
                stand[2] += diff;
                stand[0] = wert;
            } else if (diff <= -schwelle) {
                stand[3] -= diff;
                stand[0] = wert;
                stand[1] = -1.0;
            }
        } else if (richtung < 0.0) {
            // Mirror of the climbing case: further drops count at once, and a rise of at least
            // schwelle above the last low counts and switches to climbing.
            if (diff < 0.0) {
                stand[3] -= diff;
                stand[0] = wert;
            } else if (diff >= schwelle) {
                stand[2] += diff;
                stand[0] = wert;
                stand[1] = 1.0;
            }
        } else if (diff >= schwelle) {
            // With the direction unknown, only a move of at least schwelle either way is counted
            // and fixes the direction, so small wobble around the start never counts.
            stand[2] += diff;
            stand[0] = wert;
            stand[1] = 1.0;
        } else if (diff <= -schwelle) {
            stand[3] -= diff;
            stand[0] = wert;
            stand[1] = -1.0;
        }
    }

    /**
     * Findet Abzweige auf einem Pfad aus Punkten {lat, lon[, weg in m]}.
     * Der Pfad wird gleichmäßig abgetastet; ein Abzweig zählt nur, wenn der
     * rohe und der geglättete Knick in dieselbe Richtung stark genug sind.
     */
    static List<Abzweig> abzweige(double[][] punkte) {
        List<Abzweig> ergebnis = new ArrayList<>();
        // Fewer than three points cannot form a turn; the same list later collects the merged
        // results.
        if (punkte == null || punkte.length < 3) {
            return ergebnis;
        }
        // Equirectangular projection around the first point: a degree of longitude is 111320 m
        // scaled by the cosine of the first latitude and a degree of latitude is 110540 m, with x
        // pointing east and y north.
        double mProLon = Math.cos(Math.toRadians(punkte[0][0])) * 111320.0;
        int n = punkte.length;
        double[] x = new double[n];
        double[] y = new double[n];
        double[] weg = new double[n];
        for (int i = 0; i < n; i++) {
            double[] punkt = punkte[i];
            x[i] = (punkt[1] - punkte[0][1]) * mProLon;
            y[i] = (punkt[0] - punkte[0][0]) * 110540.0;
            if (i > 0) {
                // A third coordinate is taken as the cumulative distance; without it the
                // straight-line distance to the previous point is added.
                weg[i] = punkt.length > 2 ? punkt[2]
                        : weg[i - 1] + Math.hypot(x[i] - x[i - 1], y[i] - y[i - 1]);
            }
        }
        double gesamt = weg[n - 1];
        // Paths shorter than 50 m yield no turns.
        if (gesamt < 50.0) {
            return ergebnis;
        }
        // Counts whole 10 m steps, so the samples cover 0 to schritte*10 m and a tail under 10 m
        // is dropped; 347 m gives 34 steps and 35 samples.
        int schritte = (int) Math.floor(gesamt / ABTAST);
        double[] ax = new double[schritte + 1];
        double[] ay = new double[schritte + 1];
        int seg = 0;
        for (int k = 0; k <= schritte; k++) {
            double ziel = k * ABTAST;
            // seg only moves forward because ziel grows, and it stops at n-2 so that seg+1 stays a
            // valid index.
            while (seg < n - 2 && weg[seg + 1] < ziel) {
                seg++;
            }
            double laenge = weg[seg + 1] - weg[seg];
            // Zero-length segments between duplicate points use t = 0, and the clamp keeps the
            // sample on its segment even when given distances do not increase.
            double t = laenge > 0.0 ? (ziel - weg[seg]) / laenge : 0.0;
            t = Math.max(0.0, Math.min(1.0, t));
            ax[k] = x[seg] + (x[seg + 1] - x[seg]) * t;
            ay[k] = y[seg] + t * (y[seg + 1] - y[seg]);
        }

        // gleitender Mittelwert über einen Nachbarn je Seite
        int radius = 1;
        // Three-sample moving average; at both ends the window is cut at the array bounds, so only
        // two samples are averaged there.
        double[] gx = new double[schritte + 1];
        double[] gy = new double[schritte + 1];
        for (int k = 0; k <= schritte; k++) {
            int von = Math.max(0, k - radius);
            int bis = Math.min(schritte, k + radius);
            for (int j = von; j <= bis; j++) {
                gx[k] += ax[j];
                gy[k] += ay[j];
            }
            double anzahl = bis - von + 1;
            gx[k] /= anzahl;
            gy[k] /= anzahl;
        }

        int fenster = (int) Math.round(FENSTER / ABTAST);
        List<Abzweig> roh = new ArrayList<>();
        int start = -1;
        Abzweig offen = null;
        // Only steps with fenster samples on both sides are scanned, so knick stays inside the
        // arrays; when schritte is below 2*fenster the loop does not run.
        int ende = schritte - fenster;
        for (int k = fenster; k <= ende; k++) {
            double knick = knick(ax, ay, k, fenster);
            double glattKnick = knick(gx, gy, k, fenster);
            // A step joins a turn when the smoothed angle reaches 32 degrees, the raw angle
            // reaches MIN_GRAD and both bend to the same side; consecutive qualifying steps form
            // one run beginning at start.
            if (Math.abs(glattKnick) >= 32.0 && Math.abs(knick) >= MIN_GRAD
                    && Math.signum(knick) == Math.signum(glattKnick)) {
                if (offen == null) {
                    start = k;
                }
                // Places the turn at the midpoint of the run in metres: a run from step 12 to step
                // 15 lands at 13.5 * 10 = 135 m.
                double m = (start + k) / 2.0 * ABTAST;
                // Within a run the largest raw angle by magnitude is kept, while the position
                // follows the growing midpoint.
                if (offen != null && !(Math.abs(knick) > Math.abs(offen.grad))) {
                    knick = offen.grad;
                }
                offen = new Abzweig(m, knick);
            } else if (offen != null) {
                // The run ended at the previous step; echt keeps it if it spans more than one step
                // or its angle is at least 50 degrees.
                if (echt(offen, start, k - 1)) {
                    roh.add(offen);
                }
                offen = null;
            }
        }
        // A run still open when the scan ends is closed at ende.
        if (offen != null && echt(offen, start, ende)) {
            roh.add(offen);
        }

        // nahe Abzweige zusammenlegen, der stärkere Knick gewinnt
        for (Abzweig abzweig : roh) {
            Abzweig letzter = ergebnis.isEmpty() ? null : ergebnis.get(ergebnis.size() - 1);
            // Entries in roh are in order of m, so each is compared only with the last kept turn;
            // closer than 30 m, the kept record keeps its earlier position and takes the angle of
            // larger magnitude.
            if (letzter != null && abzweig.m - letzter.m < ZUSAMMEN) {
                if (Math.abs(abzweig.grad) > Math.abs(letzter.grad)) {
                    ergebnis.set(ergebnis.size() - 1, new Abzweig(letzter.m, abzweig.grad));
                }
            } else {
                ergebnis.add(abzweig);
            }
        }
        return ergebnis;
    }

    /** Ein Knick über nur einen Abtastschritt zählt nur, wenn er sehr scharf ist. */
    private static boolean echt(Abzweig abzweig, int von, int bis) {
        return bis > von || Math.abs(abzweig.grad) >= 50.0;
    }

    /** Richtungsänderung in Grad (-180, 180] an Stelle i, gemessen über abstand Schritte. */
    private static double knick(double[] x, double[] y, int i, int abstand) {
        // atan2 with x first and y second gives a compass heading clockwise from north, so a
        // positive difference is a right turn and a negative one a left turn.
        double vorher = Math.atan2(x[i] - x[i - abstand], y[i] - y[i - abstand]);
        double grad = Math.toDegrees(Math.atan2(x[i + abstand] - x[i], y[i + abstand] - y[i]) - vorher);
        // The difference of two headings lies between -360 and 360 degrees; the loops fold it into
        // (-180, 180], so headings 170 then -170 give -340, which becomes a right turn of 20.
        while (grad > 180.0) {
            grad -= 360.0;
        }
        while (grad <= -180.0) {
            grad += 360.0;
        }
        return grad;
    }

    /** Beschreibt einen Knickwinkel als Abbiegehinweis. */
    static String richtung(double grad) {
        double betrag = Math.abs(grad);
        // Negative angles are left, and zero or positive ones are right, matching the sign of
        // knick.
        String seite = grad < 0.0 ? "links" : "rechts";
        // Example: 40 gives "leicht rechts", -100 gives "links" and 150 gives "scharf rechts".
        if (betrag < 70.0) {
            return "leicht " + seite;
        }
        if (betrag < 135.0) {
            return seite;
        }
        return "scharf " + seite;
    }

    /** Abzweig bei Wegmarke m (in m) mit Knickwinkel grad. */
    static final class Abzweig {
        final double m;
        final double grad;

        Abzweig(double m, double grad) {
            this.m = m;
            this.grad = grad;
        }
    }
}
