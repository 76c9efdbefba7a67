/*
 * Decides which shop pages stay inside the app and builds their addresses and JSON descriptions.
 * The tables LISTE, NEBEN, KONTO, BALD and ALT are the lookup data. Every check first strips a
 * language prefix with ohneSprache, so "/en/pages/x" and "/pages/x" are treated alike. seite
 * rebuilds a full address from a path using the current Einstellungen.sprache and the THEME query,
 * and json, konto and neben serialize the tables through it.
 */
package de.velvonix.werkzeug;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Welche Adressen zum Shop gehören und in der App bleiben.
 */
final class Werkzeuge {

    /**
     * The entry path of the account area; it also appears in KONTO.
     */
    static final String KONTO_START = "/account";

    static final String SHOP = "https://www.shop.example";

    /** Startseite der App, über den Asset-Loader der WebView geladen. */
    static final String START = "https://appassets.androidplatform.net/start/index.html";

    /** Vorschau-Thema des Shops, das an jede Seite gehängt wird. */
    static final String THEME = "182841639235";

    /** Pfad des Navigations-Werkzeugs. */
    static final String RUECKWEG = "/pages/navigation";

    /**
     * Alle Werkzeuge: Pfad, Name, Satz, "netz" wenn Netz nötig ist, Symbol,
     * "gross" oder "klein", optional "beta".
     */
    static final String[][] LISTE = {
        {"/pages/navigation",              "Navigation",                "Rückweg und Ziel, mit Karte", "", "rueckweg", "gross"},
        {"/pages/kompass",                 "Kompass",                   "Norden, Wind und Sonne", "", "kompass", "gross"},
        {"/pages/wie-lange-noch-hell",     "Wie lange noch hell?",      "Zeit bis Sonnenuntergang", "", "hell", "gross", "beta"},
        {"/pages/neigungsmesser",          "Gurtneigung",               "Winkel deiner Gurte", "", "neigung", "klein"},
        {"/pages/gewitter-abstand",        "Gewitter-Abstand",          "Vom Blitz bis zum Donner", "", "gewitter", "klein"},
        {"/pages/hang-kalkulator",         "Hängematte draußen",        "Höhe und Länge der Gurte", "", "kalk", "klein"},
        {"/pages/hang-kalkulator-drinnen", "Hängematte drinnen",        "Haken an Wand und Decke", "", "drinnen", "klein"},
        {"/pages/tarp-planer",             "Tarp-Planer",               "Passt dein Tarp zur Matte?", "", "tarp", "klein"},
        {"/pages/wetter-service",          "Wetter",                    "Regen, Wolken, Temperatur", "netz", "wetter", "klein"},
        {"/pages/notfall",                 "Notfall",                   "Standort, 112, Rettungspunkt", "", "notfall", "gross", "beta"},
        {"/pages/warnungen",               "Warnungen",                 "Unwetter, Waldbrand, Pegel", "netz", "warnung", "klein", "beta"},
    };

    /** Weitere Shop-Seiten, die in der App bleiben. */
    static final String[] NEBEN = {
        "/pages/kontakt",
        "/pages/impressum",
        "/pages/datenschutz",
        "/pages/gyao-platz",
        "/pages/tour-einsenden",
    };

    /** Konto-Seiten, die in der App bleiben. */
    static final String[] KONTO = {
        "/account",
        "/challenge",
        "/pages/werkstatt-talk",
        "/pages/meine-ausruestung",
    };

    /** Als „bald“ markierte Seiten. */
    static final String[] BALD = {
        "/pages/werkstatt-talk",
        "/pages/tour-einsenden",
    };

    /**
     * The private constructor prevents instances; only the static members are used.
     */
    private Werkzeuge() {}

    /** Entfernt ein Sprachpräfix wie /en oder /en-US vor /pages, /account oder /challenge. */
    static String ohneSprache(String pfad) {
        // Strips two lowercase letters, optionally followed by a hyphen and a 2–4 letter region,
        // only at the start and only when /pages, /account or /challenge follows as a whole
        // segment: "/en-US/pages/kompass" becomes "/pages/kompass", while "/en/blog" and
        // "/en/pagesx" stay unchanged.
        return pfad.replaceFirst("^/[a-z]{2}(-[a-zA-Z]{2,4})?(?=/(pages|account|challenge)(/|$))", "");
    }

    /** Gehört der Pfad zu einer Konto-Seite? */
    static boolean istKonto(String pfad) {
        if (pfad == null) return false;
        String ohne = ohneSprache(pfad);
        // A path matches exactly or as a sub-path, so "/account/orders" counts but "/accounts"
        // does not.
        for (String k : KONTO) if (ohne.equals(k) || ohne.startsWith(k + "/")) return true;
        return false;
    }

    /**
     * A null path gives false, because both checks reject null.
     */
    static boolean inApp(String pfad) {
        return istWerkzeug(pfad) || istKonto(pfad);
    }

    /** Links der Konto-Seiten als JSON. */
    static String konto() {
        JSONObject o = new JSONObject();
        try {
            o.put("konto",       seite("/account"));
            o.put("ausruestung", seite("/pages/meine-ausruestung"));
            o.put("talk",        seite("/pages/werkstatt-talk"));
        } catch (Exception ignore) {}
        return o.toString();
    }

    /** Pfade aller Werkzeuge und Nebenseiten. */
    static String[] pfade() {
        // The array is built anew on each call: tool paths first in LISTE order, then NEBEN.
        String[] pfade = new String[LISTE.length + NEBEN.length];
        for (int i = 0; i < LISTE.length; i++) pfade[i] = LISTE[i][0];
        System.arraycopy(NEBEN, 0, pfade, LISTE.length, NEBEN.length);
        return pfade;
    }

    /** Ist der Pfad ein Werkzeug, eine Nebenseite oder ein alter Pfad? */
    static boolean istWerkzeug(String pfad) {
        if (pfad == null) return false;
        String ohne = ohneSprache(pfad);
        // One trailing slash is dropped so "/pages/kompass/" matches; unlike istKonto, sub-paths
        // such as "/pages/kompass/x" do not match.
        if (ohne.endsWith("/")) ohne = ohne.substring(0, ohne.length() - 1);
        for (String p : pfade()) if (p.equals(ohne)) return true;
        // Old paths count as tools even though pfade() does not return them.
        for (String alt : ALT) if (alt.equals(ohne)) return true;
        return false;
    }

    static boolean istWerkzeug(Uri uri) {
        // A null host fails istShop and short-circuits the path check; a null path gives false in
        // istWerkzeug.
        return istShop(uri.getHost()) && istWerkzeug(uri.getPath());
    }

    /** Alte Pfade, die weiter als Werkzeug gelten. */
    static final String[] ALT = {
        "/pages/zurueck-zum-start",
    };

    /** Links der Nebenseiten als JSON, benannt nach dem letzten Pfadteil. */
    static String neben() {
        JSONObject o = new JSONObject();
        try {
            // The key is the last path segment, for example "gyao-platz"; two paths ending in the
            // same segment would overwrite each other.
            for (String pfad : NEBEN) o.put(pfad.substring(pfad.lastIndexOf('/') + 1),
                                            seite(pfad));
        } catch (Exception ignore) {}
        return o.toString();
    }

    /** Ist der Pfad als „bald“ markiert? */
    static boolean bald(String pfad) {
        if (pfad == null) return false;
        String ohne = ohneSprache(pfad);
        // The same exact-or-sub-path rule as istKonto.
        for (String b : BALD) if (ohne.equals(b) || ohne.startsWith(b + "/")) return true;
        return false;
    }

    static boolean istShop(String host) {
        // Only these two exact host names count; any other subdomain gives false.
        return host != null && (host.equals("www.shop.example")
                             || host.equals("shop.example"));
    }

    /** Shop-Adresse einer Seite, mit Sprachpräfix und Vorschau-Thema. */
    static String seite(String pfad) {
        // The language is read on each call, so addresses follow the current setting; null or "de"
        // adds no prefix.
        String sprache = Einstellungen.sprache;
        // Any language prefix already in pfad is replaced: with sprache "en", "/de/pages/kompass"
        // becomes SHOP + "/en/pages/kompass" plus the query.
        return SHOP + (sprache != null && !sprache.equals("de") ? "/" + sprache : "") + ohneSprache(pfad)
            + "?preview_theme_id=" + THEME + "&pb=0";
    }

    /** Alle Werkzeuge als JSON-Liste. */
    static String json() {
        JSONArray liste = new JSONArray();
        // The try encloses the whole loop, so an exception stops it and returns only the tools
        // added so far.
        try {
            for (String[] s : LISTE) {
                JSONObject o = new JSONObject();
                o.put("pfad",   s[0]);
                o.put("url",    seite(s[0]));
                o.put("name",   s[1]);
                o.put("satz",   s[2]);
                o.put("netz",   "netz".equals(s[3]));
                o.put("symbol", s[4]);
                o.put("gross",  "gross".equals(s[5]));
                // A row with only six columns has no beta flag and gives false.
                o.put("beta",   s.length > 6 && "beta".equals(s[6]));
                liste.put(o);
            }
        } catch (Exception ignore) {}
        return liste.toString();
    }
}
