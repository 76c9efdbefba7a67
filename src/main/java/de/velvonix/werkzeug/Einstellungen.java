/*
 * Keeps the app's settings in one private SharedPreferences file, offers them as a single JSON
 * string, and writes them only after each key's value has passed its own check. The language code
 * is also held in the volatile field sprache: laden fills it from the file, and setzen updates it
 * whenever a listed language is saved. After a successful write, setzen asks Empfang or Himmel to
 * plan their background work again when their switches change. ort supplies a rounded location
 * from the freshest last-known fix and stores it, so json and the weather fetch still get
 * coordinates when no new fix is available.
 */
package de.velvonix.werkzeug;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Die Einstellungen der APP: gespeichert in einer SharedPreferences-Datei namens "einstellungen". */
final class Einstellungen {

    /** Die wählbaren Sprachen: Kürzel und Name in der Sprache selbst. */
    static final String[][] SPRACHEN = {
        {"de", "Deutsch"}, {"en", "English"}, {"fr", "Français"}, {"nl", "Nederlands"},
        {"sv", "Svenska"}, {"da", "Dansk"},  {"nb", "Norsk"},     {"fi", "Suomi"},
        {"es", "Español"}, {"it", "Italiano"},{"pt-pt", "Português"},{"pl", "Polski"},
        {"cs", "Čeština"}, {"sk", "Slovenčina"}, {"hu", "Magyar"}, {"ro", "Română"},
        {"hr", "Hrvatski"},{"sl", "Slovenščina"}, {"el", "Ελληνικά"}
    };
    /** Die aktuell gewählte Sprache, im Speicher gehalten. */
    static volatile String sprache = "de";

    private Einstellungen() {}

    /**
     * Every read and write in this class goes through this one file, and ort stores lat and lon in
     * it too, so a new setting key must not reuse those names.
     */
    static SharedPreferences p(Context context) {
        return context.getSharedPreferences("einstellungen", Context.MODE_PRIVATE);
    }

    /** Liest die gespeicherte Sprache aus den Einstellungen in den schnellen Speicher. */
    static void laden(Context context) {
        // Only the language is cached; every other setting is read from the file each time. Until
        // laden runs, sprache keeps its default de.
        sprache = p(context).getString("sprache", "de");
    }

    /** Alle Einstellungen als JSON-Objekt. */
    static String json(Context context) {
        SharedPreferences preferences = p(context);
        JSONObject objekt = new JSONObject();
        // Each key is read with a default that setzen would also accept, so a never-set key still
        // reports a valid choice, e.g. groesse 0, which setzen lets through outside the 100–230
        // range.
        try {
            objekt.put("einheit", preferences.getString("einheit", "m"));
            objekt.put("groesse", preferences.getInt("groesse", 0));
            objekt.put("gewicht", preferences.getInt("gewicht", 0));
            objekt.put("spitzname", preferences.getString("spitzname", ""));
            objekt.put("sprache", preferences.getString("sprache", "de"));
            // Read through design() instead of the raw key, so an unexpected stored value is
            // reported as motiv.
            objekt.put("design", Einstellungen.design(context));
            objekt.put("namen", preferences.getString("namen", "an"));
            objekt.put("ordnen", preferences.getString("ordnen", "an"));
            objekt.put("spalten", preferences.getString("spalten", "4"));
            objekt.put("diffus", preferences.getInt("diffus", 85));
            objekt.put("beta", preferences.getString("beta", "aus"));
            objekt.put("zeit", preferences.getString("zeit", "aus"));
            objekt.put("kacheln", preferences.getString("kacheln", ""));
            objekt.put("nacht", preferences.getString("nacht", "aus"));
            objekt.put("nachtFarbe", preferences.getString("nachtFarbe", "rot"));
            objekt.put("nachtSensor", preferences.getString("nachtSensor", "aus"));
            objekt.put("sparen", preferences.getString("sparen", "auto"));
            objekt.put("nurWlan", preferences.getString("nurWlan", "an"));
            objekt.put("sturm", preferences.getString("sturm", "an"));
            objekt.put("ansage", preferences.getString("ansage", "vibration"));
            objekt.put("sperre", preferences.getString("sperre", "aus"));
            objekt.put("empfang", preferences.getString("empfang", "an"));
            objekt.put("statistik", preferences.getString("statistik", ""));
            objekt.put("internet", preferences.getString("internet", "an"));
            objekt.put("standort", preferences.getString("standort", "an"));
            objekt.put("begruesst", preferences.getString("begruesst", "aus"));
            objekt.put("gruppenAus", preferences.getString("gruppenAus", ""));
            objekt.put("gruppenFolge", preferences.getString("gruppenFolge", ""));
            objekt.put("schwerpunkt", preferences.getString("schwerpunkt", ""));
            objekt.put("schwerpunktGefragt", preferences.getString("schwerpunktGefragt", "aus"));
            objekt.put("himmelKlar", preferences.getString("himmelKlar", "an"));
            objekt.put("himmelIss", preferences.getString("himmelIss", "an"));
            objekt.put("himmelPolar", preferences.getString("himmelPolar", "an"));
            // Unlike the stored keys, this is a property of the device reported by Licht, and
            // setzen has no case for it.
            objekt.put("lichtsensor", Licht.da(context));
            JSONArray sprachen = new JSONArray();
            // The languages go out as pairs of code and name, e.g. ["de","Deutsch"], in SPRACHEN
            // order.
            for (String[] p : SPRACHEN)
                sprachen.put(new JSONArray().put(p[0]).put(p[1]));
            objekt.put("sprachen", sprachen);
            // lat and lon are added only when ort has a fresh fix or a stored one; otherwise both
            // keys are absent rather than zero.
            double[] ort = ort(context);
            if (ort != null) {
                objekt.put("lat", ort[0]);
                objekt.put("lon", ort[1]);
            }
        } catch (Exception ignored) {}
        // If a put throws, filling stops at that key, and the returned string holds only the keys
        // added before it.
        return objekt.toString();
    }

    /** Das gewählte Design: dunkel, hell oder motiv. */
    static String design(Context context) {
        String wert = p(context).getString("design", "motiv");
        // Anything but hell or dunkel, a damaged value included, comes back as motiv, the same as
        // the default.
        return "hell".equals(wert) || "dunkel".equals(wert) ? wert : "motiv";
    }

    /** Ist die Sperre eingeschaltet? Voreinstellung: aus. */
    static boolean sperre(Context context) {
        // Only the exact string an counts as on; any other stored value reads as off.
        return "an".equals(p(context).getString("sperre", "aus"));
    }

    /** Eine Einstellung setzen. Gibt zurück, ob Schlüssel und Wert gültig waren;
        nur wohlgeformte Werte landen in den Einstellungen. */
    static boolean setzen(Context context, String schluessel, String wert) {
        // Changes reach the file only through apply below; every rejection returns before that, so
        // a failed call leaves the settings unchanged.
        SharedPreferences.Editor editor = p(context).edit();
        try {
            switch (schluessel) {
                case "groesse":
                    int groesse = Integer.parseInt(wert);
                    // Zero passes as the unset value; otherwise 100 to 230 inclusive, so 0 and 180
                    // are stored as ints, while 99 and 231 are rejected.
                    if (groesse != 0 && (groesse < 100 || groesse > 230)) return false;
                    editor.putInt(schluessel, groesse); break;
                case "gewicht":
                    int gewicht = Integer.parseInt(wert);
                    // Same pattern as groesse: 0, or 30 to 200 inclusive.
                    if (gewicht != 0 && (gewicht < 30 || gewicht > 200)) return false;
                    editor.putInt(schluessel, gewicht); break;
                case "spitzname":
                    // Trimmed before the length check, so surrounding spaces are neither stored
                    // nor counted toward the 30 characters.
                    wert = wert.trim();
                    if (wert.length() > 30) return false;
                    editor.putString(schluessel, wert); break;
                case "einheit":
                    if (!wert.equals("m") && !wert.equals("ft")) return false;
                    editor.putString(schluessel, wert); break;
                case "design":
                    if (!wert.equals("dunkel") && !wert.equals("hell") && !wert.equals("motiv")) return false;
                    editor.putString(schluessel, wert); break;
                case "sparen":
                    if (!wert.equals("an") && !wert.equals("aus") && !wert.equals("auto")) return false;
                    editor.putString(schluessel, wert); break;
                case "ansage":
                    if (!wert.equals("stimme") && !wert.equals("vibration") && !wert.equals("aus")) return false;
                    editor.putString(schluessel, wert); break;
                // These switches share one rule: only an or aus, stored as strings, which matches
                // how readers such as sperre and nachtJetzt compare against an.
                case "namen": case "ordnen": case "nacht": case "nachtSensor": case "beta": case "zeit":
                case "nurWlan": case "sturm": case "sperre": case "empfang": case "statistik":
                case "internet": case "standort": case "begruesst": case "schwerpunktGefragt":
                case "himmelKlar": case "himmelIss": case "himmelPolar":
                    if (!wert.equals("an") && !wert.equals("aus")) return false;
                    editor.putString(schluessel, wert); break;
                case "spalten":
                    if (!wert.equals("4") && !wert.equals("5")) return false;
                    editor.putString(schluessel, wert); break;
                case "diffus":
                    // Stored as an int with 0 and 100 both allowed; a value that is not a number
                    // ends in the NumberFormatException handler and returns false.
                    int prozent = Integer.parseInt(wert);
                    if (prozent < 0 || prozent > 100) return false;
                    editor.putInt(schluessel, prozent); break;
                case "nachtFarbe":
                    if (!wert.equals("rot") && !wert.equals("orange") && !wert.equals("gruen")) return false;
                    editor.putString(schluessel, wert); break;
                case "kacheln":
                    // At most 8000 characters, and it must parse as a JSON array unless it is
                    // empty; the empty string is stored as is and matches the default that json
                    // reports.
                    if (wert.length() > 8000) return false;
                    if (!wert.isEmpty()) try { new JSONArray(wert); } catch (JSONException e) { return false; }
                    editor.putString(schluessel, wert); break;
                case "gruppenFolge":
                    // Only lowercase a to z and commas, at most 120 characters; the empty string
                    // also matches.
                    if (wert.matches("[a-z,]{0,120}")) editor.putString(schluessel, wert);
                    else return false; break;
                case "gruppenAus":
                    if (wert.matches("[a-z,]{0,120}")) editor.putString(schluessel, wert);
                    else return false; break;
                case "schwerpunkt":
                    if (wert.matches("[a-z,]{0,120}")) editor.putString(schluessel, wert);
                    else return false; break;
                case "sprache":
                    boolean gelistet = false;
                    // Only exact codes from SPRACHEN pass, so pt-pt is accepted but pt is not.
                    for (String[] sprache : SPRACHEN) if (sprache[0].equals(wert)) gelistet = true;
                    if (!gelistet) return false;
                    editor.putString(schluessel, wert);
                    // The cached copy changes at once, so readers of sprache see the new code
                    // without calling laden again.
                    Einstellungen.sprache = wert; break;
                default:
                    return false;
            }
        } catch (NumberFormatException e) {
            // Only the three parseInt cases can throw this.
            return false;
        }
        // apply writes to disk in the background, but the in-memory values change at once, so the
        // planning calls below, which read through p, already see the new value.
        editor.apply();
        // Only these keys trigger planning again: empfang enqueues or cancels the fetch, and any
        // key that starts with himmel goes to Himmel.planen.
        if ("empfang".equals(schluessel)) Empfang.planen(context);
        if (schluessel.startsWith("himmel")) Himmel.planen(context);
        return true;
    }

    /** Die Farbe der Nachtsicht, wenn sie eingeschaltet ist — sonst "aus". */
    static String nachtJetzt(Context context) {
        SharedPreferences preferences = p(context);
        // The colour is returned only while nacht is an, e.g. rot, orange or gruen; nachtSensor
        // plays no part here.
        return "an".equals(preferences.getString("nacht", "aus"))
            ? preferences.getString("nachtFarbe", "rot") : "aus";
    }

    /** Ergibt einen Breitengrad und einen Längengrad, auf 0,05 Grad gerundet: genau genug fürs Wetter.
        Der letzte bekannte Ort wird gespeichert und ohne neuen Standort wieder geliefert. */
    static double[] ort(Context context) {
        SharedPreferences preferences = p(context);
        Location best = null;
        // Either permission is enough; without both, no provider is queried and only the stored
        // coordinates can be returned.
        if (context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            || context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            try {
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // getProviders(false) also lists disabled providers; the fix with the newest
                // timestamp wins, whatever its accuracy.
                for (String provider : manager.getProviders(false)) {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime()))
                        best = location;
                }
            } catch (Exception ignored) {}
        }
        if (best != null) {
            // Multiplying by 20, rounding and dividing by 20 snaps to a 0.05-degree grid: 52.5237
            // × 20 = 1050.474, which rounds to 1050, and 1050 / 20 = 52.5.
            double lat = Math.round(best.getLatitude() * 20) / 20.0;
            double lon = Math.round(best.getLongitude() * 20) / 20.0;
            // Stored as floats, so a stored value can come back with slightly different decimals
            // than the double computed here.
            preferences.edit().putFloat("lat", (float) lat).putFloat("lon", (float) lon).apply();
            return new double[]{lat, lon};
        }
        // Without a fresh fix, the last stored pair is returned; if lat was never stored, null
        // tells callers that no location is known.
        return preferences.contains("lat")
            ? new double[]{preferences.getFloat("lat", 0), preferences.getFloat("lon", 0)} : null;
    }
}
