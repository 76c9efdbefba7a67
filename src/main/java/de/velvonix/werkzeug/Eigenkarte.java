/*
 * Adds, lists, removes and serves custom offline maps in MBTiles or PMTiles form. ergebnis takes
 * the file picked through waehlen, checks its first bytes and metadata in pruefen, and stores the
 * resulting JSON entry in a SharedPreferences list, replacing any entry for the same file. antwort
 * answers tile requests under PFAD: it finds the entry by id through a cache of that list, opens a
 * Quelle once, keeps it in offen, and flips y into TMS order for MBTiles. loeschen and re-adding
 * close the open source and delete any copy, so a stale handle is never served afterwards.
 */
package de.velvonix.werkzeug;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.system.Os;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Eigene Offline-Karten: MBTiles- und PMTiles-Dateien lassen sich als Kartenquelle hinzufügen.
 * Gelesen wird direkt aus der gewählten Datei; nur eine MBTiles-Datei, die sich so nicht öffnen
 * lässt, wird notfalls in die App kopiert.
 *
 * Ausgeliefert wird unter der Adresse /eigenkarte/<id>/{z}/{x}/{y}.<endung>.
 */
final class Eigenkarte {

  /**
   * Prefix that antwort cuts off before splitting the rest into id, z, x and y.
   */
  static final String PFAD = "/eigenkarte/";

  /**
   * Größte MBTiles-Datei, die notfalls noch in die App kopiert wird, damit sie sich öffnen lässt.
   * PMTiles geht immer ohne Kopie.
   */
  private static final long KOPIE_GRENZE = 300L * 1024 * 1024;

  /**
   * Name of the SharedPreferences file whose key "liste" holds the JSON array of all entries.
   */
  static final String PREFS = "eigenkarten";

  /** Geöffnete Quellen, Schlüssel die Kennung. Zugriff nur unter Sperre auf die Map. */
  private static final Map<String, Quelle> offen =
      new HashMap<String, Quelle>();

  /**
   * Only static members; no instances.
   */
  private Eigenkarte() {}


  // === Dateiwahl ===

  /**
   * Öffnet die Dateiauswahl. Von ihr kommt ein Hinweis, sobald der Benutzer eine Datei gewählt hat.
   */
  static void waehlen(final MainActivity a) {
    // Any MIME type is accepted because the files are recognized later by their first bytes, not
    // by their type.
    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("*/*")
        // Nur Datei lesen, Genehmigung dauerhaft machen.
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    try {
      // The result comes back with this request code and must be handed to ergebnis.
      a.startActivityForResult(i, 12);
    } catch (Exception e) {
      // With an empty entry and a message, the page learns at once that nothing will follow.
      melden(a, null, "Die Dateiauswahl lässt sich nicht öffnen.");
    }
  }

  /** Der Dateiwähler hat sich geschlossen, auch ohne gewählte Datei. */
  static void ergebnis(final MainActivity a, int code, Intent daten) {
    // A cancelled picker also reaches the page, as null with an empty message, so it can leave a
    // waiting state.
    Uri uri = daten == null ? null : daten.getData();
    if (code != Activity.RESULT_OK || uri == null) {
      melden(a, null, "");
      return;
    }
    try {
      // Keeps read access across restarts, because the entry stores only the URI and the file is
      // reopened on every later tile request.
      a.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    } catch (Exception e) {
      // Ohne dauerhafte Genehmigung gilt der Zugriff nur für diesen Lauf.
    }
    // The application context outlives the activity, which matters because the thread below may
    // run longer than it.
    final Context ac = a.getApplicationContext();
    // Lesen und Kopieren nicht im Hauptfaden.
    new Thread(() -> {
      String fehler = "";
      JSONObject eintrag = null;
      try {
        eintrag = pruefen(ac, uri);
        // Same lock as finden and loeschen, so a read, filter and write of the list cannot
        // interleave with another change.
        synchronized (Eigenkarte.class) {
          JSONArray alt = liste(ac);
          JSONArray neu = new JSONArray();
          // Dieselbe Datei nur einmal in der Liste; ein alter Eintrag dafür fällt weg.
          for (int i = 0; i < alt.length(); i++) {
            JSONObject b = alt.getJSONObject(i);
            // Matched by URI string; picking the same file again replaces its entry and gives it a
            // new id.
            if (uri.toString().equals(b.optString("uri"))) {
              // The old source is closed and its copy deleted before the list is saved without it.
              schliessen(b.optString("id"));
              kopieWeg(ac, b);
            } else neu.put(b);
          }
          neu.put(eintrag);
          speichern(ac, neu);
        }
      } catch (Exception e) {
        // Messages from pruefen are already meant for the user and are passed through; only an
        // empty or missing one gets the generic text.
        fehler = e.getMessage() != null && !e.getMessage().isEmpty() ? e.getMessage()
            : "Die Karte lässt sich nicht lesen.";
        // Das Recht wird nicht gebraucht – außer von einem schon gelisteten Eintrag derselben Datei.
        boolean gelistet = false;
        JSONArray l = liste(ac);
        for (int i = 0; i < l.length(); i++)
          if (l.optJSONObject(i) != null && uri.toString().equals(l.optJSONObject(i).optString("uri")))
            gelistet = true;
        if (!gelistet) try { ac.getContentResolver().releasePersistableUriPermission(uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception e2) {}
        // A failed check must not report a half-built entry.
        eintrag = null;
      }
      // Always called, on success and failure, so the page gets exactly one answer per pick.
      melden(a, eintrag, fehler);
    }, "eigenkarte").start();
  }

  /** Übergibt das Ergebnis an die Seite. Ohne die Funktion dort geschieht nichts. */
  private static void melden(final MainActivity a, JSONObject eintrag, String fehler) {
    // The guard with && makes the call a no-op if the page has not defined the function;
    // JSONObject.quote escapes the message into a JavaScript string.
    final String js = "window.gyaoEigenkarte&&gyaoEigenkarte("
        + (eintrag == null ? "null" : eintrag.toString())
        + "," + JSONObject.quote(fehler == null ? "" : fehler) + ")";
    // evaluateJavascript must run on the UI thread, and the WebView may already be gone.
    a.runOnUiThread(() -> {
      if (a.web != null) a.web.evaluateJavascript(js, null);
    });
  }


  // === Prüfen und merken ===

  /** Liest die Datei, stellt fest, um welche Art es sich handelt, und beschreibt sie. */
  private static JSONObject pruefen(Context c, Uri uri) throws Exception {
    ContentResolver cr = c.getContentResolver();

    String name = "Karte";
    long groesse = -1;
    // Display name and size are optional; size stays -1 when the provider does not report it.
    try (Cursor cur = cr.query(uri, new String[]{
      OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
      if (cur != null && cur.moveToFirst()) {
        if (!cur.isNull(0)) name = cur.getString(0);
        if (!cur.isNull(1)) groesse = cur.getLong(1);
      }
    } catch (Exception e) {
      // Ohne Namen und Größe geht es trotzdem.
    }

    // Sixteen bytes cover both signatures tested below; "SQLite format 3" has 15 characters.
    byte[] kopf = new byte[16];
    int kopfLen = 0;
    @SuppressWarnings("resource")
    InputStream eingang = cr.openInputStream(uri);
    if (eingang == null) throw new IOException("Die Datei lässt sich nicht öffnen.");
    try {
      // read may return fewer bytes than asked, so it loops until the header is full or the stream
      // ends; a shorter file leaves the rest zero.
      while (kopfLen < kopf.length) {
        int n = eingang.read(kopf, kopfLen, kopf.length - kopfLen);
        if (n <= 0) break;
        kopfLen += n;
      }
    } finally {
      eingang.close();
    }
    // ISO-8859-1 maps each byte to exactly one char, so startsWith compares raw bytes.
    String sig = new String(kopf, StandardCharsets.ISO_8859_1);

    // The id is the current time in milliseconds written in base 36, and it also names any copy
    // file.
    String id = Long.toString(System.currentTimeMillis(), 36);
    JSONObject e = new JSONObject()
        .put("id", id)
        .put("uri", uri.toString())
        .put("name", name.replaceAll("\\.(mbtiles|pmtiles)$", ""))
        .put("groesse", groesse);

    // For PMTiles the directory and header are read once here to fill type, zoom range, bounds and
    // metadata, then closed again.
    if (sig.startsWith("PMTiles")) {
      e.put("art", "pmtiles");
      try (Pmtiles p = pmtilesOeffnen(c, uri)) {
        String typ = p.typName();
        // An empty type name means the header names a tile kind the app cannot serve, so the file
        // is rejected, not as an IOException, so the catch below passes this message on.
        if (typ.isEmpty()) throw new IllegalArgumentException("Unbekannte Art von Kacheln in dieser PMTiles-Datei.");
        e.put("typ", typ)
            .put("minzoom", p.minZoom)
            .put("maxzoom", p.maxZoom)
            .put("bounds", grenzen(p.west, p.sued, p.ost, p.nord));
        metaDazu(e, p.metadaten());
        // Used only when the provider gave no size.
        if (groesse < 0) e.put("groesse", p.groesse());
      } catch (IOException ex) {
        // Eine verständliche Meldung statt der ursprünglichen.
        throw new IOException(ex.getMessage() != null
            && ex.getMessage().contains("unterstuetzt")
            ? "Diese PMTiles-Datei ist mit Brotli oder Zstd gepackt, das kann die App noch nicht."
            : "Die PMTiles-Datei ist beschädigt oder unvollständig.");
      }
    } else if (sig.startsWith("SQLite format 3")) {
      // For MBTiles, opening may already create a copy and add "kopie" to e, so the copy path is
      // saved along with the entry.
      e.put("art", "mbtiles");
      // Opened before the checks in beschreiben and always closed afterwards, because later
      // requests open their own source.
      Mbtiles mb = mbtilesOeffnen(c, uri, e, groesse);
      try {
        mb.beschreiben(e);
      } catch (Exception ex) {
        // No entry is saved, so a copy made for this check is removed here.
        kopieWeg(c, e);
        throw ex;
      } finally {
        mb.close();
      }
    } else {
      // Anything else is rejected, whatever its file name.
      throw new IOException("Das ist keine MBTiles- oder PMTiles-Datei.");
    }
    return e;
  }

  /** Die Gebietszahlen, wie die Kartenquelle sie braucht; ohne brauchbare nimm die ganze Welt. */
  private static JSONArray grenzen(double w, double s, double o, double n) throws Exception {
    // Also catches NaN, because each comparison with NaN is false; for example w=10 and o=5 gives
    // the whole web-mercator world.
    if (!(w < o) || !(s < n)) { w = -180; s = -85.0511; o = 180; n = 85.0511; }
    return new JSONArray().put(w).put(s).put(o).put(n);
  }

  /** Übernimmt Name, Quellenangabe und Vektorebenen aus den JSON-Metadaten in den Eintrag. */
  private static void metaDazu(JSONObject e, String json) {
    // Null or empty metadata leaves the entry unchanged.
    if (json == null || json.isEmpty()) return;
    try {
      JSONObject m = new JSONObject(json);
      String n = m.optString("name", "");
      if (!n.isEmpty()) e.put("titel", n);
      String q = m.optString("attribution", "");
      // HTML tags are removed, so "<b>Data</b>" becomes "Data".
      if (!q.isEmpty()) e.put("quelle", q.replaceAll("<[^>]*>", "").trim());
      JSONArray v = m.optJSONArray("vector_layers");
      if (v != null) {
        JSONArray ebenen = new JSONArray();
        // Takes at most the first 60 slots of vector_layers; slots without an id are skipped.
        for (int i = 0; i < v.length() && i < 60; i++) {
          String x = v.optJSONObject(i) == null ? "" : v.optJSONObject(i).optString("id", "");
          if (!x.isEmpty()) ebenen.put(x);
        }
        e.put("ebenen", ebenen);
      }
    } catch (Exception ex) {
      // Die Metadaten sind kaputt; ohne sie ist die Karte trotzdem brauchbar.
    }
  }

  /** Der Speicher der gemerkten Eigenkarten. */
  private static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** Die gemerkten Quellen. */
  static JSONArray liste(Context c) {
    try {
      // Broken stored text yields an empty list instead of an exception.
      return new JSONArray(prefs(c).getString("liste", "[]"));
    } catch (Exception e) {
      return new JSONArray();
    }
  }

  private static void speichern(Context c, JSONArray a) {
    // apply writes in the background but updates the in-memory value at once, so liste and finden
    // see the change immediately.
    prefs(c).edit().putString("liste", a.toString()).apply();
  }

  /** Die Liste als JSON-Text für die Seite. */
  static String json(Context c) { return liste(c).toString(); }

  /**
   * Die Einträge nach Kennung; neu aufgebaut, sobald sich der gespeicherte Text der Liste ändert.
   */
  private static Map<String, JSONObject> nachId = new HashMap<String, JSONObject>();
  private static String zuletztText;

  /** Der Eintrag mit der Kennung, oder null. */
  private static synchronized JSONObject finden(Context c, String id) {
    // Compares the stored text with the last parsed text, so the map is only rebuilt after
    // speichern changed something.
    String txt = prefs(c).getString("liste", "[]");
    // On first use zuletztText is null, so the first call always parses.
    if (!txt.equals(zuletztText)) {
      Map<String, JSONObject> neu = new HashMap<String, JSONObject>();
      try {
        JSONArray a = new JSONArray(txt);
        for (int i = 0; i < a.length(); i++) {
          JSONObject b = a.optJSONObject(i);
          if (b != null) neu.put(b.optString("id"), b);
        }
      } catch (Exception e) {
        // Kaputte Liste: es gibt keine Quelle zu finden.
      }
      nachId = neu;
      zuletztText = txt;
    }
    // Entries with the same id collapse to the last one; entries are fresh objects parsed from the
    // text, not those returned by liste.
    return nachId.get(id);
  }

  /**
   * Entfernt eine Quelle, schließt sie, löscht eine etwaige Kopie und gibt die Leseberechtigung
   * zurück.
   */
  static synchronized boolean loeschen(Context c, String id) {
    // Returns false for a null or unknown id, otherwise true after the entry is gone.
    if (id == null) return false;
    JSONArray alt = liste(c), neu = new JSONArray();
    JSONObject gefunden = null;
    for (int i = 0; i < alt.length(); i++) {
      JSONObject b = alt.optJSONObject(i);
      if (b == null) continue;
      if (id.equals(b.optString("id"))) gefunden = b;
      else neu.put(b);
    }
    if (gefunden == null) return false;
    // Saved first so that finden no longer yields the entry while the source is being closed.
    speichern(c, neu);
    schliessen(id);
    kopieWeg(c, gefunden);
    // Failing to give up the permission is ignored; the entry is already removed.
    try { c.getContentResolver().releasePersistableUriPermission(Uri.parse(gefunden.optString("uri")),
        Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception e) {}
    return true;
  }

  /** Schließt eine offene Quelle; Fehler beim Schließen werden übergangen. */
  private static void schliessen(String id) {
    Quelle q;
    synchronized (offen) {
      // Only the map access is locked; closing happens outside so a slow close does not block
      // quelle.
      q = offen.remove(id);
    }
    if (q != null) {
      // Close errors are ignored because the source is already out of the map.
      try { q.close(); } catch (IOException e) {}
    }
  }

  /** Löscht eine etwaige Kopie, aber nur innerhalb des eigenen Ordners. */
  private static void kopieWeg(Context c, JSONObject b) {
    String kopie = b.optString("kopie", "");
    // Checking the folder prefix keeps a changed stored path from deleting files outside the app's
    // own folder.
    if (!kopie.isEmpty() && kopie.startsWith(ordner(c).getPath())) {
      //noinspection ResultOfMethodCallIgnored
      new File(kopie).delete();
    }
    // A copy made while serving tiles is not in the stored entry, but it is named after its id.
    //noinspection ResultOfMethodCallIgnored
    new File(ordner(c), b.optString("id") + ".mbtiles").delete();
  }

  private static File ordner(Context c) {
    // Folder inside the app's private files that holds MBTiles copies.
    return new File(c.getFilesDir(), "eigenkarten");
  }


  // === Ausliefern ===

  /**
   * Antwortet auf eine Kachelanfrage der Karte. Ungültige Anfragen und Fehler ergeben eine leere
   * Kachel.
   */
  static WebResourceResponse antwort(Context c, String pfad, String verfahren) {
    // Answers a CORS preflight with 204 and no body.
    if ("OPTIONS".equalsIgnoreCase(verfahren)) return leer(204);
    try {
      // For "/eigenkarte/abc/3/2/5.png" the parts are abc, 3, 2 and "5.png".
      String[] t = pfad.substring(PFAD.length()).split("/");
      // Any other number of parts yields an empty tile instead of an error.
      if (t.length != 4) return leer(200);
      String id = t[0];
      int z = Integer.parseInt(t[1]), x = Integer.parseInt(t[2]);
      String name = t[3];
      int punkt = name.indexOf('.');
      // The extension after the first dot is ignored; the type comes from the entry.
      int y = Integer.parseInt(punkt < 0 ? name : name.substring(0, punkt));
      // Nur gültige Kachelnummern.
      if (z < 0 || z > 30 || x < 0 || y < 0 || x >= (1L << z) || y >= (1L << z)) return leer(200);

      // Unknown ids give an empty 200 answer, the same as a missing tile.
      JSONObject b = finden(c, id);
      if (b == null) return leer(200); // Unbekannte Quelle; leere Kachel tut weniger weh als ein Fehler
      // Opens the source on the first request for this id and reuses it afterwards.
      byte[] data = quelle(c, b).kachel(z, x, y);
      if (data == null || data.length == 0) return leer(200);
      String typ = b.optString("typ");
      // Vector tiles are unpacked before sending, because the response sets no content encoding.
      if ("pbf".equals(typ)) data = Pmtiles.entpacken(data, Pmtiles.GZIP); // Vektorkacheln entpacken
      // Every answer carries the same CORS and no-store headers.
      return new WebResourceResponse(mime(typ), null, 200, "OK", kopf(), new ByteArrayInputStream(data));
    } catch (Exception e) {
      return leer(200);
    }
  }

  static String mime(String typ) {
    // Null and unknown types end up as a generic binary type.
    switch (typ == null ? "" : typ) {
      case "png":  return "image/png";
      case "jpg":  return "image/jpeg";
      case "webp": return "image/webp";
      case "avif": return "image/avif";
      case "pbf":  return "application/x-protobuf";
      default:     return "application/octet-stream";
    }
  }

  private static Map<String, String> kopf() {
    Map<String, String> h = new HashMap<String, String>();
    // Lets the map page fetch tiles from any origin with GET.
    h.put("Access-Control-Allow-Origin", "*");
    h.put("Access-Control-Allow-Methods", "GET, OPTIONS");
    h.put("Access-Control-Allow-Headers", "*");
    // Responses must not be cached, since the data behind an id can change after removal or
    // re-adding.
    h.put("Cache-Control", "no-store");
    return h;
  }

  private static WebResourceResponse leer(int code) {
    // Empty body with the same headers; 204 only for the preflight.
    return new WebResourceResponse("application/octet-stream", null, code, code == 204 ? "No Content" : "OK",
        kopf(), new ByteArrayInputStream(new byte[0]));
  }


  // === Die Quellen öffnen und offen halten ===

  /** Eine geöffnete Kachelquelle. */
  private interface Quelle extends Closeable {
    /** Liest eine Kachel; y im XYZ-Schema, die Quelle rechnet selbst um. */
    byte[] kachel(int z, int x, int xyzY) throws IOException;
  }

  private static Quelle quelle(Context c, JSONObject b) throws IOException {
    // The whole lookup and opening happen under the lock on offen, so two parallel requests for
    // one id open only one source.
    String id = b.optString("id");
    synchronized (offen) {
      Quelle q = offen.get(id);
      // A cached source is reused until schliessen removes it.
      if (q != null) return q;
      Uri uri = Uri.parse(b.optString("uri"));
      if ("pmtiles".equals(b.optString("art"))) {
        final Pmtiles p = pmtilesOeffnen(c, uri);
        q = new Quelle() {
          @Override public byte[] kachel(int z, int x, int y) throws IOException { return p.kachel(z, x, y); }
          @Override public void close() throws IOException { p.close(); }
        };
      } else {
        // The stored size decides whether a copy is still allowed if the direct ways fail.
        q = mbtilesOeffnen(c, uri, b, b.optLong("groesse", -1));
      }
      offen.put(id, q);
      return q;
    }
  }

  /** Öffnet eine PMTiles-Datei für den Zufallszugriff. */
  private static Pmtiles pmtilesOeffnen(Context c, Uri uri) throws IOException {
    // PMTiles needs random access, so a file descriptor is opened instead of a stream.
    ParcelFileDescriptor fd = c.getContentResolver().openFileDescriptor(uri, "r");
    if (fd == null) throw new IOException("Die Datei lässt sich nicht öffnen.");
    @SuppressWarnings("resource")
    FileInputStream eingang = new FileInputStream(fd.getFileDescriptor());
    try {
      // The lambda runs when the Pmtiles object is closed and closes the stream, then the
      // descriptor.
      return new Pmtiles(eingang.getChannel(), () -> {
        try { eingang.close(); } finally { fd.close(); }
      });
    } catch (IOException e) {
      // Bei einem Fehler alles wieder schließen.
      eingang.close();
      fd.close();
      throw e;
    }
  }

  /**
   * Öffnet eine MBTiles-Datei. Der Reihe nach:
   *
   * 1. Eine schon vorhandene Kopie.
   * 2. Die Datei über ihren Dateizeiger unter /proc/self/fd.
   * 3. Der Pfad, auf den dieser Eintrag zeigt, falls er lesbar ist.
   * 4. Als letztes eine Kopie im eigenen Ordner, bis zur Grenze.
   */
  private static Mbtiles mbtilesOeffnen(Context c, Uri uri, JSONObject b, long groesse) throws IOException {
    // An existing copy is tried first and needs no access to the original file.
    String kopie = b.optString("kopie", "");
    if (!kopie.isEmpty() && new File(kopie).exists()) {
      try {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(kopie, null,
            SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        // No descriptor to keep; close closes only the database.
        return new Mbtiles(db, null);
      } catch (Exception e) {
        // Die Kopie ist hin; dann geht es weiter unten.
      }
    }

    // The descriptor stays open as long as the returned Mbtiles, which closes it in close.
    ParcelFileDescriptor fd = c.getContentResolver().openFileDescriptor(uri, "r");
    if (fd == null) throw new IOException("Die Datei lässt sich nicht öffnen.");
    try {
      // SQLite gets a path, so the open descriptor is reached through /proc/self/fd.
      SQLiteDatabase db = SQLiteDatabase.openDatabase("/proc/self/fd/" + fd.getFd(),
          null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
      Mbtiles mb = new Mbtiles(db, fd);
      // Opening can succeed lazily; probe reads the tiles table so a file that cannot really be
      // read fails here, and the database is closed before the next way is tried.
      mb.probe();
      return mb;
    } catch (Exception e) {
      // Weiter über den Pfad hinter dem Dateizeiger.
    }
    try {
      // readlink gives the real path behind the descriptor, which works only when it is an
      // absolute readable file.
      String link = Os.readlink("/proc/self/fd/" + fd.getFd());
      if (link.startsWith("/") && new File(link).canRead()) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(link, null,
            SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        Mbtiles mb = new Mbtiles(db, fd);
        mb.probe();
        return mb;
      }
    } catch (Exception e) {
      // Weiter mit der Kopie.
    }
    // Size from the descriptor when the provider gave none; it may still be negative.
    if (groesse < 0) groesse = fd.getStatSize();
    fd.close(); // Für die Kopie wird der Dateizeiger nicht mehr gebraucht.

    // Both an unknown size and one above KOPIE_GRENZE (314,572,800 bytes) are refused.
    if (groesse < 0 || groesse > KOPIE_GRENZE)
      throw new IOException("Diese MBTiles-Datei lässt sich hier nicht direkt lesen und ist für eine Kopie zu groß (über 300 MB). Als PMTiles geht es ohne Kopie.");

    File verzeichnis = ordner(c);
    //noinspection ResultOfMethodCallIgnored
    verzeichnis.mkdirs();
    // The copy is named after the entry id, so each entry has its own file.
    File ziel = new File(verzeichnis, b.optString("id") + ".mbtiles");
    try (InputStream eingang = c.getContentResolver().openInputStream(uri);
         OutputStream aus = new FileOutputStream(ziel)) {
      if (eingang == null) throw new IOException("Die Datei lässt sich nicht öffnen.");
      // Copies in 64 KiB chunks until read returns 0 or -1.
      byte[] puffer = new byte[65536];
      int n;
      while ((n = eingang.read(puffer)) > 0) aus.write(puffer, 0, n);
    } catch (IOException e) {
      // Any error while copying removes the partial file and is reported as lack of space.
      ziel.delete();
      throw new IOException("Kein Platz für die Kopie der Karte.");
    }
    try {
      // The path is written into b before opening, so it is saved with the entry and found by
      // kopieWeg.
      b.put("kopie", ziel.getPath());
      SQLiteDatabase db = SQLiteDatabase.openDatabase(ziel.getPath(), null,
          SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
      Mbtiles mb = new Mbtiles(db, null);
      mb.probe();
      return mb;
    } catch (Exception e) {
      ziel.delete();
      throw new IOException("Die MBTiles-Datei ist beschädigt.");
    }
  }

  /**
   * MBTiles source: answers tile requests straight from the tiles table and owns the database and,
   * if set, the descriptor.
   */
  private static final class Mbtiles implements Quelle {
    private final SQLiteDatabase db;
    private final ParcelFileDescriptor pfd;
    Mbtiles(SQLiteDatabase db, ParcelFileDescriptor pfd) { this.db = db; this.pfd = pfd; }

    // Prüft, ob die Tabelle tiles lesbar ist.
    void probe() {
      // Throws if the tiles table is missing or unreadable, after closing the database; callers
      // use this to move to the next way of opening.
      try (Cursor cur = db.rawQuery("SELECT 1 FROM tiles LIMIT 1", null)) { cur.moveToFirst(); }
      catch (RuntimeException e) { db.close(); throw e; }
    }

    /** Ein Wert aus der Tabelle metadata, sonst leer. */
    private String meta(String name) {
      try (Cursor cur = db.rawQuery("SELECT value FROM metadata WHERE name = ?",
          new String[]{name})) {
        // Missing rows, null values and query errors all yield an empty string.
        return cur.moveToFirst() && !cur.isNull(0) ? cur.getString(0).trim() : "";
      } catch (Exception e) {
        return "";
      }
    }

    /** Beschreibt den Eintrag aus den Metadaten der Datei. */
    void beschreiben(JSONObject b) throws Exception {
      // Kachelart aus den Metadaten, sonst aus der ersten Kachel.
      String typ = meta("format").toLowerCase(Locale.ROOT);
      // The metadata names "jpeg" and "mvt" are mapped to the types used by mime.
      if (typ.equals("jpeg")) typ = "jpg";
      if (typ.equals("mvt"))  typ = "pbf";
      // Formats other than png, jpg, webp and pbf fall back to the first tile's bytes.
      if (!typ.matches("png|jpg|webp|pbf")) typ = schnuppern();
      if (typ.isEmpty()) throw new IOException("Unbekannte Art von Kacheln in dieser MBTiles-Datei.");
      b.put("typ", typ);

      // Zoomstufen aus den Metadaten; fehlen sie, aus der Tabelle tiles.
      int minz = zahl(meta("minzoom"), -1), maxz = zahl(meta("maxzoom"), -1);
      // Only the missing bound is taken from the table; a present one stays.
      if (minz < 0 || maxz < 0) {
        try (Cursor cur = db.rawQuery("SELECT MIN(zoom_level), MAX(zoom_level) FROM tiles", null)) {
          if (cur.moveToFirst()) {
            if (minz < 0) minz = cur.getInt(0);
            if (maxz < 0) maxz = cur.getInt(1);
          }
        }
      }
      // Negative values are raised to 0.
      b.put("minzoom", Math.max(0, minz)).put("maxzoom", Math.max(0, maxz));

      // Default is the whole web-mercator world, in the order west, south, east, north.
      double[] bd = {-180, -85.0511, 180, 85.0511};
      String[] s = meta("bounds").split(",");
      // Parsing stops at the first bad number; values before it are kept and the rest stay
      // default, and grenzen may still replace them all.
      if (s.length == 4) {
        for (int i = 0; i < 4; i++) {
          try {
            bd[i] = Double.parseDouble(s[i].trim());
          } catch (NumberFormatException e) {
            break;
          }
        }
      }
      // grenzen falls back to the world when west is not below east or south not below north.
      b.put("bounds", grenzen(bd[0], bd[1], bd[2], bd[3]));

      String name = meta("name");
      if (!name.isEmpty()) b.put("titel", name);
      String att = meta("attribution");
      if (!att.isEmpty()) b.put("quelle", att.replaceAll("<[^>]*>", "").trim());
      // Layers are parsed through metaDazu into a scratch object; only "ebenen" is taken over.
      String j = meta("json"); // Der Eintrag json beschreibt die Vektorebenen
      if (!j.isEmpty()) {
        JSONObject m = new JSONObject();
        Eigenkarte.metaDazu(m, j);
        if (m.has("ebenen")) b.put("ebenen", m.get("ebenen"));
      }
    }

    /** Erkennt die Kachelart an den ersten Bytes der ersten Kachel. */
    private String schnuppern() {
      // Only the first row is looked at, in whatever order SQLite returns it.
      try (Cursor cur = db.rawQuery("SELECT tile_data FROM tiles LIMIT 1", null)) {
        if (!cur.moveToFirst()) return "";
        byte[] kachel = cur.getBlob(0);
        // Twelve bytes are needed because the WebP test reads up to index 9.
        if (kachel == null || kachel.length < 12) return "";
        int m0 = kachel[0] & 0xff;
        if (m0 == 0x89 && kachel[1] == 'P' && kachel[2] == 'N' && kachel[3] == 'G') return "png";
        if (m0 == 0xff && (kachel[1] & 0xff) == 0xd8) return "jpg";
        // RIFF with "WE" at index 8 is taken as WebP.
        if (kachel[0] == 'R' && kachel[1] == 'I' && kachel[2] == 'F' && kachel[3] == 'F'
            && kachel[8] == 'W' && kachel[9] == 'E') return "webp";
        // gzip-gepackte Vektorkachel
        if (m0 == 0x1f && (kachel[1] & 0xff) == 0x8b) return "pbf";
        // Ungepackte Vektorkachel (Protobuf)
        if (m0 == 0x1a || m0 == 0x12) return "pbf";
      } catch (Exception e) {
        // Nicht lesbar: Art unbekannt.
      }
      // Empty means unknown, and beschreiben then rejects the file.
      return "";
    }

    /** Zahl aus Text, gerundet; sonst der Vorgabewert. */
    private static int zahl(String s, int vor) {
      // Rounds, so "4.6" becomes 5; empty or bad text gives the default.
      try { return (int) Math.round(Double.parseDouble(s)); }
      catch (Exception e) { return vor; }
    }

    @Override public byte[] kachel(int z, int x, int xyzY) {
      // MBTiles rows count from the south; for z=2 and xyzY=0, tmsY is 3.
      long tmsY = (1L << z) - 1L - xyzY;
      try (Cursor cur = db.rawQuery(
          "SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
          new String[]{Integer.toString(z), Integer.toString(x), Long.toString(tmsY)})) {
        // A missing row gives null, which antwort turns into an empty tile.
        return cur.moveToFirst() ? cur.getBlob(0) : null;
      }
    }
    @Override public void close() throws IOException {
      // The database is closed first; the finally block closes the descriptor even if that fails.
      try { db.close(); } finally { if (pfd != null) pfd.close(); }
    }
  }
}
