package de.velvonix.werkzeug;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TourRechnenTest {

    @Test
    public void hoehenmeterMitHystereseUndBarometerformel() {
        double[] s = {Double.NaN, 0, 0, 0};
        // Kleines Wackeln am Anfang zählt nicht; danach zählt jeder Anstieg, ein Abstieg erst ab der Schwelle.
        for (double h : new double[]{100, 103, 99, 106, 110, 107, 104, Double.NaN, 103, 108})
            TourRechnen.zaehlen(s, h, 5);
        assertEquals(10 + 5, s[2], 1e-9);   // 100→110, dann 103→108
        assertEquals(7, s[3], 1e-9);        // 110→103
        assertEquals(108, s[0], 1e-9);
        // p0 und hoehe sind zueinander umgekehrt.
        double p0 = TourRechnen.p0(955, 500);
        assertEquals(500, TourRechnen.hoehe(955, p0), 0.01);
        assertEquals(0, TourRechnen.hoehe(1013.25, 1013.25), 1e-9);
    }
}
