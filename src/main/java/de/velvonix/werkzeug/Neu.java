/*
 * Tracks which in-app news entries the user has not yet seen, page by page. A fixed table holds
 * the entries; each one has an id, a page key, a tile key and one or more texts. Each entry is
 * checked against a boolean flag in the private preferences file "neu", stored under the entry's
 * id, where true means seen. anfangen is meant to run first so a fresh install starts with nothing
 * open. offen and json then report unseen entries, gesehen marks a page's entries as seen, and
 * seite turns a loaded URL into the page key those methods compare with.
 */
package de.velvonix.werkzeug;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "Neu hier?" — welche Neuerungen auf welcher Seite noch nicht gesehen sind.
 * Gesehene Einträge werden in den Einstellungen "neu" vermerkt.
 */
final class Neu {
    /** {id, Seite, Kachel, Text…} */
    private static final String[][] LISTE = {
        {"2026-12-17-rueckweg-ende", "navigation", "rueckweg",
         "Rückweg und Ziel enden von selbst, wenn du ankommst – auch bei geschlossener Navigation. Sonst: „Beenden“ in der Mitteilung oder × auf der Leiste der Startseite."},
        {"2026-12-17-vorraete", "vorraete", "vorraete",
         "Vorräte (Gruppe Notfall): trag ein, was du zu Hause liegen hast. Die App sagt, für wie viele Tage es reicht, und erinnert dich, bevor etwas abläuft."},
        {"2026-12-17-funk", "funk", "funk",
         "Funk-Spickzettel (Gruppe Notfall): Kanäle für PMR, Freenet und CB, wer sich wann meldet und wie ein Funkspruch geht. Geht ohne Netz."},
        {"2026-12-17-notbrunnen", "navigation", "rueckweg",
         "Navigation → Ebenen: Notbrunnen und Notfall-Anlaufstellen. Dazu ehemalige Bunker und Schutzräume – die schützen heute nicht mehr, Betreten oft verboten."},
        {"2026-12-17-waage-ruhig", "waage", "waage",
         "Wasserwaage: die Luftblase bewegt sich jetzt ruhig wie in echter Flüssigkeit und zittert nicht mehr mit der Hand. Sie ist keine Beta mehr."},
        {"2026-12-17-waage-voll", "waage", "waage",
         "Wasserwaage neu: jetzt im Vollbild, mit Gradringen und einer Luftblase wie aus Glas.",
         "Auf der Kante steht sie in einem Gehäuse wie eine echte Wasserwaage. Der Bildschirm bleibt an, solange sie offen ist."},
        {"2026-12-16-waage", "waage", "waage",
         "Wasserwaage (Beta), eigene Kachel in der Gruppe Hängematte: flach hinlegen zeigt eine Libelle für beide Richtungen, auf die Kante gestellt eine wie bei der echten Wasserwaage.",
         "Unter einem halben Grad wird es grün und das Handy vibriert kurz. Schiefe Hülle? „Nullpunkt setzen“."},
        {"2026-12-16-wetter-sicher", "wetter", "wetter",
         "Wetter: Wie sicher ist die Vorhersage? Die App fragt zwei Wetterdienste – den Deutschen Wetterdienst und yr.no – und sagt dir, bis wann sie sich einig sind.",
         "Unter Ausführlich stehen beide je Tag nebeneinander. Gibt es nur in Deutschland und drumherum."},
        {"2026-12-17-oepnv-hin", "oepnv", "oepnv",
         "Hin & zurück: Der Knopf „Hin“ neben „ab …“ führt dich mit der Navigation zur Haltestelle, ohne Aufklappen.",
         "„Schritte ▾“ unter jeder Verbindung klappt alle Schritte auf."},
        {"2026-12-17-oepnv-tour-halte", "oepnv", "oepnv",
         "Hin & zurück: Jede Verbindung zeigt, wo du einsteigst, mit Zeichen für Bus, Tram, S-Bahn oder Zug.",
         "„Dorthin navigieren“ bringt dich zur ersten Haltestelle – auch bei der letzten Verbindung des Tages."},
        {"2026-12-17-oepnv-filter", "oepnv", "oepnv",
         "Bus & Bahn: Bahnhöfe erscheinen jetzt bis 3 km um dich, die übrigen Haltestellen bis 600 m – das steht auch über der Liste.",
         "Neue Zeile zum Filtern: nur Bus, Tram, S-Bahn oder Zug."},
        {"2026-12-16-oepnv-halte", "oepnv", "oepnv",
         "Bus & Bahn: Jede Haltestelle trägt kleine Zeichen für das, was dort hält – ICE, Zug, S, U, Tram, Bus.",
         "Haltestelle antippen: Art, Entfernung und Linien, dazu „Dorthin navigieren“ – die Navigation führt dich hin."},
        {"2026-12-16-oepnv", "oepnv", "oepnv",
         "Bus & Bahn (Beta), eigene Kachel: Abfahrten an den Haltestellen in deiner Nähe, mit Verspätungen, wo der Verkehrsverbund sie meldet.",
         "Hin & zurück: Tour oder Ort wählen – du bekommst die Verbindung zum Start und zurück vom Ende, dazu die letzte Verbindung des Tages. Deutschlandweit, braucht Internet."},
        {"2026-12-16-flugzeuge-seite", "flugzeuge", "flugzeuge",
         "Flugzeuge (Beta), eigene Kachel: Handy an den Himmel halten – im Kamerabild steht jedes Flugzeug dort, wo es gerade fliegt, mit Streifen für die letzte Minute. So findest du es am Kondensstreifen.",
         "Flach in der Hand wird es ein Radar: du in der Mitte, die Flugzeuge ringsum. Antippen: Flug, Airline, woher und wohin, Typ, Höhe. Braucht Internet.",
         "Unser Zugang zum Flugdienst ist zurzeit noch begrenzt. Bleiben die Flugzeuge mal aus, ist nichts kaputt – wir beheben das so schnell wie möglich."},
        {"2026-12-16-sonnenbahn", "horizont", "horizont",
         "Sonnenbahn im Horizont: Handy Richtung Osten halten – die gelbe Linie zeigt, wo die Sonne morgen läuft, mit Uhrzeiten. So siehst du vor dem Aufbauen, ob Bäume die Morgensonne verdecken.",
         "Heute, Morgen oder ein Datum wählen. Der runde Knopf speichert ein Foto mit Bahn, Datum und Richtung in deinen Bildern."},
        {"2026-12-16-horizont-weite", "horizont", "horizont",
         "Horizont: Weite einstellen – erster Knopf unten. Bis 1, 5 oder 40 km, oder Automatisch wie bisher. Start, Ziel und Gruppe stehen immer da."},
        {"2026-12-16-geocaching", "navigation", "geocaching",
         "Geocaching (Beta): Cache-Listen von geocaching.com (Pocket Query, GPX oder ZIP) laden – die Caches stehen auf der Karte, auch ohne Netz. Antippen: Beschreibung, Hinweis, letzte Logs, Zwischenziele, Hierhin navigieren.",
         "Unterwegs „Gefunden“, „Nicht gefunden“ oder eine Notiz merken. Zu Hause als Liste speichern und bei geocaching.com bzw. Opencaching.de hochladen."},
        {"2026-12-15-ausruestung-konto", "ausruestung", "ausruestung",
         "Meine Ausrüstung hängt jetzt an deinem Konto: angemeldet ist es dieselbe wie im Shop und auf jedem Gerät. Ohne Netz geht alles weiter, abgeglichen wird, sobald Netz da ist.",
         "Touren teilen: im Menü „···“ einer Tour gibt es einen Link zum Ansehen und auf Wunsch die Galerie der Community. GYAO-Produkte wählst du mit Gewicht direkt aus dem Shop.",
         "Neu: Fotos je Teil, mehrere Rucksäcke je Tour (packen Rucksack für Rucksack), und bei „Am Körper“ zählt nur ein Stück als angezogen – die zweiten Socken liegen im Rucksack."},
        {"2026-12-15-navi2", "navigation", "rueckweg",
         "Navigation neu gegliedert: unten fragt die App „Was hast du vor?“ – Zurück zum Start, Ziel finden, Tour oder Karte für unterwegs. Du siehst nur, was dazugehört.",
         "Läuft etwas, bleibt die Karte frei: eine schmale Leiste zeigt Entfernung, Richtung und ob du vor der Dunkelheit ankommst.",
         "Beim ersten Öffnen erklärt eine kurze Einführung die Knöpfe rechts. Lange auf die Karte drücken öffnet ein kleines Fenster am Punkt."},
        {"2026-12-15-wetter", "wetter", "wetter",
         "Wetter aufgeräumt: oben ein Satz zum Regen, darunter die Nacht in kurzen Zeilen, die Stunden nebeneinander mit Wind und Regenrisiko.",
         "Oben rechts schaltest du zwischen Kurz (alles auf einen Blick) und Ausführlich (Tipps, jede Stunde, Sonne und Regenmenge je Tag)."},
        {"2026-12-15-horizont", "horizont", "horizont",
         "Horizont (Beta): Handy vor dich halten – im Kamerabild steht, in welcher Richtung Start, Ziel, deine Gruppe, Rettungspunkte, Wasser, Hütten, Orte und Gipfel liegen.",
         "Die Klammer unter jedem Schild zeigt den Bereich, in dem es liegt (der Kompass ist auf etwa 5° genau). Blass heißt: hinter einem Hügel verdeckt."},
        {"2026-12-15-planen", "navigation", "rueckweg",
         "Tour planen neu: Punkte ziehen und verschieben, mit dem kleinen Kreis auf der Linie einen Punkt dazwischen setzen, Rückgängig, Rundtour, Umdrehen. Gespeicherte Planungen lassen sich wieder bearbeiten.",
         "Beim Planen: Höhenprofil (Finger drauf zeigt die Stelle auf der Karte), Anteil Pfad, Forstweg und Asphalt, Straßen rot auf der Karte.",
         "Dazu: ob du vor der Dunkelheit ankommst, wo es unterwegs Wasser gibt, Hütten und Trekkingplätze an der Route und Schutzgebiete."},
        {"2026-12-15-himmel2", "himmel", "himmel",
         "Himmel: Knopf mit dem Stern führt zum Polarstern. Der Listen-Knopf zeigt ISS-Überflüge, Polarlicht, Sternschnuppen und die Milchstraße.",
         "Mitteilungen: klare Nacht am Abend, ISS 10 Minuten vorher, Polarlicht – einzeln abschaltbar."},
        {"2026-12-15-himmel", "himmel", "himmel",
         "Himmel (Beta): Handy an den Himmel halten und sehen, welche Sterne, Sternbilder und Planeten dort stehen. Flach in der Hand: der ganze Himmel."},
        {"2026-12-15-sterne", "wetter", "wetter",
         "Im Wetter steht jetzt, wie gut man heute Nacht Sterne sieht: Wolken, Mondlicht und Dunkelheit zusammen, mit der besten Uhrzeit."},
        {"2026-12-15-navi-neu", "navigation", "rueckweg",
         "Rechts neu: Lupe zum Suchen (Ort, Gipfel, Hütte, Parkplatz, Koordinaten) und Ebenen: Karte wählen, Höhenlinien und Relief darüberlegen – auch nachts. Punkte mit großen Schaltern.",
         "Unten nur noch: Rückweg, Ziel, Touren, Gebiet laden. Ziel auch mit Richtung und Entfernung.",
         "Fremde Dateien: GPX, KML, KMZ, FIT, TCX, GeoJSON. Kartenpakete MBTiles und PMTiles.",
         "Touren: Höhenmeter über den Luftdruck, Hinweis vor jedem Abzweig beim Nachlaufen, Live-Standort für Daheimgebliebene."},
        {"2026-12-15-akku", "akku", "akku",
         "Akku statt Powerbank-Rechner: die App misst selbst, wie lange dein Akku noch reicht. Mit Powerbank dazu auf einen Tipp."},
        {"2026-12-15-hoehe", "hoehe", "hoehe",
         "Höhenmesser über den Luftdruck. Abgleichen mit GPS oder einer bekannten Höhe."},
        {"2026-12-15-erstehilfe", "erstehilfe", "erstehilfe",
         "Erste Hilfe ohne Netz: Schritt für Schritt, mit Takt für die Herzdruckmassage."},
        {"2026-12-15-unterwegs", "start", "",
         "Bei kurzem Empfang holt die App von selbst Wetter und Warnungen. Im WLAN bleiben geladene Kartengebiete aktuell.",
         "Widget für den Startbildschirm: Wetter, Luftdruck, Akku. Lange auf den Startbildschirm drücken → Widgets → GYAO."},
        {"2026-12-15-navi", "navigation", "rueckweg",
         "Kompass auf der Karte statt Pfeil in der Schublade. Antippen: groß und durchsichtig, noch einmal: klein. Den kleinen gedrückt halten und verschieben.",
         "Dein Weg wird jede Sekunde aufgezeichnet und geglättet – keine abgeschnittenen Ecken mehr. Unter den Knöpfen steht, wie gut das GPS war.",
         "Die Meldung oben heißt jetzt „… Entfernung zum Startpunkt“."},
        {"2026-12-15-sperre", "start", "",
         "Bildschirmsperre: im Zahnrad unter „Unterwegs“ einschalten. Dann oben links das Schloss antippen – der Bildschirm bleibt an, Tippen ist gesperrt. Zum Entsperren das Schloss 2 Sekunden halten."},
        {"2026-12-15-einnorden", "navigation", "rueckweg",
         "Einnorden ist jetzt ruhig: die Karte geht flüssig mit dem Handy mit, einzelne Ausreißer des Kompasses werden geschluckt. Die Buchstaben am Kompass bleiben aufrecht.",
         "Der Helligkeitsregler klappt nach oben auf und ist nicht mehr verdeckt."},
        {"2026-12-15-statistik", "start", "",
         "Anonyme Nutzungsstatistik: auf Wunsch zählt die App, welche Werkzeuge du öffnest – ohne Namen, Standort oder Kennung. Ein- und ausschalten im Zahnrad unter „Unterwegs“."},
        {"2026-12-15-tempo", "start", "",
         "Werkzeuge öffnen schneller, vor allem im Mobilfunk: was schon auf dem Handy liegt, kommt sofort von dort."},
        {"2026-12-15-schwerpunkt", "start", "",
         "Gruppen lassen sich im Zahnrad unter „Kacheln“ mit den Pfeilen hoch und runter schieben.",
         "Beim Start fragt die App einmal nach deinem Schwerpunkt und sortiert die Startseite danach vor."},
        {"2026-12-15-schwerpunkt-sterne", "start", "",
         "Neuer Schwerpunkt „Sterne“. Was dich interessiert, steht jetzt groß oben, der Rest klein darunter.",
         "Größen, die du selbst eingestellt hast, bleiben."},
        {"2026-12-15-ausruestung", "ausruestung", "ausruestung",
         "Meine Ausrüstung neu: jedes Teil einmal eintragen, daraus Touren zusammenstellen, beim Packen abhaken. Geht ohne Netz.",
         "Deine bisherigen Listen sind übernommen. Listen von LighterPack übernimmst du als CSV."},
        {"2026-12-15-gruppen", "start", "",
         "Hängematte ist jetzt eine eigene Gruppe. Im Zahnrad unter „Kacheln“ blendest du ganze Gruppen ein und aus.",
         "Beim ersten Start fragt die App, ob du Internet und Standort unterwegs nutzen willst. Was ohne sie nicht geht, bleibt dann von der Startseite weg."},
        {"2026-12-15-gruppe", "gruppe", "gruppe",
         "Gruppe (Beta): eine kleine Gruppe sieht sich gegenseitig auf der Karte der Navigation. Einer gründet, die anderen scannen einmal seinen QR-Code oder bekommen den Link.",
         "Wer beitritt, ist erst drin, wenn der Gründer ihn zulässt. Namen und Standorte gehen verschlüsselt über unseren Server."},
    };

    /**
     * Every method opens the same file, so all of them share the flags keyed by entry id plus the
     * extra key "bereit".
     */
    private static SharedPreferences prefs(Context c) {
        // An id with no stored flag reads as false through the default used everywhere, so an
        // entry added to the table later shows up as unseen without any migration step.
        return c.getSharedPreferences("neu", Context.MODE_PRIVATE);
    }

    /** Einmalig: bei frischer Installation gilt alles als gesehen, nach einem Update bleibt es offen. */
    static void anfangen(Context c) {
        // Runs at most once per installation: after the first call the "bereit" flag makes every
        // later call return at once.
        SharedPreferences p = prefs(c);
        // Because of this early return, entries added to the table after the first run are never
        // marked automatically, even on a device that was new when the flag was set.
        if (p.getBoolean("bereit", false)) return;
        // Decides whether the current table should count as already seen (fresh install) or stay
        // open (update over an earlier install).
        boolean frisch;
        try {
            // Looks up the app's own package with no extra flags, only to read its install and
            // update timestamps.
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // On a first install both timestamps are equal; any update since then moves
            // lastUpdateTime ahead, so they differ and frisch becomes false.
            frisch = pi.firstInstallTime == pi.lastUpdateTime;
        } catch (Exception e) { frisch = true; }
        // The readiness flag goes into the same editor as the seen flags, so both land in one
        // write.
        SharedPreferences.Editor e = p.edit().putBoolean("bereit", true);
        // On a fresh install every id in the table is set to true, so a new user sees no "new"
        // markers for features that were there from the start.
        if (frisch) for (String[] eintrag : LISTE) e.putBoolean(eintrag[0], true);
        // apply writes in the background; a call to offen right afterwards in the same process
        // already reads the edited values from the in-memory preferences.
        e.apply();
    }

    /** Gibt es noch ungesehene Neuerungen für diese Seite? */
    static boolean offen(Context c, String seite) {
        // Returns true as soon as it finds one unseen entry for the page; a page key with no
        // entries, such as "", gives false.
        SharedPreferences p = prefs(c);
        // Goes through the table from top to bottom, so its cost grows with the number of entries,
        // not with the number of stored flags.
        for (String[] eintrag : LISTE)
            if (eintrag[1].equals(seite) && !p.getBoolean(eintrag[0], false)) return true;
        // Reached when every entry for this page has its flag set, or when the page has no entries
        // at all.
        return false;
    }

    /** Alle noch ungesehenen Einträge als JSON-Text. */
    static String json(Context c) {
        // Builds a JSON array text with one object per unseen entry, in table order; with nothing
        // open the result is "[]".
        SharedPreferences p = prefs(c);
        // The array is created outside the try block, so whatever it holds when an exception hits
        // is still returned.
        JSONArray liste = new JSONArray();
        // JSONObject.put declares a checked JSONException, so the loop needs a handler; if one is
        // thrown, the entries collected up to that point are kept.
        try {
            for (String[] eintrag : LISTE) {
                // Seen entries are skipped, so the result holds only entries whose flag is missing
                // or false.
                if (p.getBoolean(eintrag[0], false)) continue;
                // Texts are passed on as an array so the receiver can show an entry's paragraphs
                // separately.
                JSONArray texte = new JSONArray();
                // Index 0 to 2 hold id, page and tile, so the texts start at index 3; an entry
                // with four fields gives an array with one text, one with six fields gives three
                // texts.
                for (int i = 3; i < eintrag.length; i++) texte.put(eintrag[i]);
                // The id itself is not sent; for example an open page entry comes out as
                // {"seite":"waage","kachel":"waage","texte":["…","…"]}. Entries without a tile
                // carry an empty "kachel" string.
                liste.put(new JSONObject()
                        .put("seite", eintrag[1])
                        .put("kachel", eintrag[2])
                        .put("texte", texte));
            }
        } catch (Exception ignored) {}
        // Returned as text rather than as a JSON object, so the caller gets a finished string.
        return liste.toString();
    }

    /** Beim Öffnen der Seite: ihre Einträge sind gesehen. */
    static void gesehen(Context c, String seite) {
        // Marks every entry of the page as seen at once, including ones the user may not have
        // read, and leaves every other page untouched.
        SharedPreferences.Editor e = prefs(c).edit();
        // Matching uses only the page key, so opening "navigation" also clears entries whose tile
        // is "geocaching" or "rueckweg".
        for (String[] eintrag : LISTE)
            if (eintrag[1].equals(seite)) e.putBoolean(eintrag[0], true);
        // A page with no entries still leads to an apply call, but one with no changes in it.
        e.apply();
    }

    /** Zu welcher Seite gehört eine URL? */
    static String seite(String url) {
        // A null URL and the start page's index file both count as "start". Other files under the
        // start folder are not caught here and fall through to the /pages/ pattern below.
        if (url == null || url.startsWith("https://appassets.androidplatform.net/start/index.html")) return "start";
        // The prefix checks cover pages served from the app's own asset host; each folder prefix
        // maps straight to the page key of the same name.
        if (url.startsWith("https://appassets.androidplatform.net/ausruestung/")) return "ausruestung";
        // Each prefix ends with a slash, so a longer folder name that merely starts with "himmel"
        // does not match.
        if (url.startsWith("https://appassets.androidplatform.net/himmel/")) return "himmel";
        // The order of these checks does not matter among themselves, since the folder prefixes
        // cannot overlap.
        if (url.startsWith("https://appassets.androidplatform.net/horizont/")) return "horizont";
        if (url.startsWith("https://appassets.androidplatform.net/flugzeuge/")) return "flugzeuge";
        if (url.startsWith("https://appassets.androidplatform.net/oepnv/")) return "oepnv";
        if (url.startsWith("https://appassets.androidplatform.net/erstehilfe/")) return "erstehilfe";
        if (url.startsWith("https://appassets.androidplatform.net/vorraete/")) return "vorraete";
        // Page keys found here must match the second field of the table entries, or offen and
        // gesehen never match them.
        if (url.startsWith("https://appassets.androidplatform.net/funk/")) return "funk";
        // Any other URL is matched by its path: parsing and the call on the next line may throw,
        // and any exception ends in the empty key below.
        try {
            // The query and fragment are dropped by getPath; the path is then passed through
            // Werkzeuge.ohneSprache before matching.
            String p = Werkzeuge.ohneSprache(Uri.parse(url).getPath());
            // A null path is replaced by "" so that the matcher gets a string, and then nothing
            // matches. The pattern is compiled again on every call.
            Matcher m = Pattern.compile("/pages/([^/?#]+)").matcher(p == null ? "" : p);
            // find looks for the first "/pages/" anywhere in the path, so a prefix in front of it
            // is allowed; a path like "/pages/wetter/index.html" gives "wetter".
            if (m.find()) {
                // The group stops at the next slash, question mark or hash, so only one path
                // segment is taken as the page key.
                String seite = m.group(1);
                // That one segment is mapped to "navigation" because the navigation entries in the
                // table are filed under that key.
                return "zurueck-zum-start".equals(seite) ? "navigation" : seite;
            }
        } catch (Exception ignored) {}
        // An empty key matches no entry, so offen gives false and gesehen changes nothing.
        return "";
    }
}
