/*
 * Reads single tiles and the metadata of a PMTiles version 3 archive through positional reads on a
 * FileChannel. The constructor parses and checks the 127-byte header once. kachelRoh turns z/x/y
 * into a Hilbert tile ID with kachelId, then walks from the root directory into leaf directories,
 * each decoded by verzeichnis and searched by finden, until an entry with a run points at the tile
 * bytes. Decoded directories sit in a shared access-ordered cache keyed by file offset.
 */
package de.velvonix.werkzeug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Liest Kacheln aus einem PMTiles-Archiv (Version 3).
 *
 * <p>Aufbau:
 * <pre>
 *   0..126    Kopf: Kennung "PMTiles", Version, Lage von Wurzel, Metadaten, Blättern und
 *                Kachel-Daten, Kompression, Kacheltyp, Zoom-Grenzen, Grenzen (WGS84, ×1e7)
 *   wurzelAb  Wurzelverzeichnis
 *   metaAb    Metadaten (JSON)
 *   blattAb   Blattverzeichnisse
 *   kachelAb  Kachel-Daten, zusammengehängt
 * </pre>
 * Ein Verzeichnis ist eine Tabelle von Kacheln: IDs (als Abstände), Läufe, Längen und Orte.
 * Ist ein Eintrag ein Blatt-Zeiger (lauf = 0), geht die Suche eine Stufe tiefer. Gesucht wird
 * höchstens vier Stufen tief; tiefer gibt es keine Kachel.
 */
final class Pmtiles implements Closeable {
    // Kompression laut Kopf
    static final int ROH = 1, GZIP = 2; // 0 = unbekannt: Bytes bleiben, wie sie sind

    private final FileChannel kanal;
    private final Closeable halter; // hält, was den Kanal trägt

    // Zwischenspeicher der zuletzt gelesenen Verzeichnisse
    private final Map<Long, Verzeichnis> merk = new LinkedHashMap<Long, Verzeichnis>(16, 0.75f, true) {
        // Access order makes each get move an entry to the end, so dropping the eldest beyond 48
        // entries removes the directory used longest ago.
        @Override protected boolean removeEldestEntry(Map.Entry<Long, Verzeichnis> e) {
            return size() > 48;
        }
    };

    // Kopfdaten
    final long wurzelAb, wurzelLaenge, metaAb, metaLaenge, blattAb, kachelAb;
    final int internKomp, kachelKomp, typ, minZoom, maxZoom;
    final double west, sued, ost, nord;

    Pmtiles(FileChannel kanal, Closeable halter) throws IOException {
        this.kanal = kanal;
        this.halter = halter;
        // A file shorter than 127 bytes already fails in lesen, before any check here.
        ByteBuffer k = ByteBuffer.wrap(lesen(0, 127)).order(ByteOrder.LITTLE_ENDIAN);
        byte[] kennung = new byte[7];
        k.get(kennung);
        if (!"PMTiles".equals(new String(kennung, StandardCharsets.US_ASCII))) {
            throw new IOException("keine PMTiles-Datei");
        }
        if (k.get(7) != 3) {
            throw new IOException("PMTiles-Version " + k.get(7) + " wird nicht unterstuetzt");
        }
        wurzelAb = k.getLong(8);     wurzelLaenge = k.getLong(16);
        metaAb = k.getLong(24);      metaLaenge = k.getLong(32);
        blattAb = k.getLong(40);     // blattLaenge = getLong(48): wird nicht gebraucht
        kachelAb = k.getLong(56);    // kachelLaenge = getLong(64): wird nicht gebraucht
        internKomp = k.get(97) & 0xff;
        kachelKomp = k.get(98) & 0xff;
        typ = k.get(99) & 0xff;      // 1 = pbf (Vektor-Kacheln), 2..5 = Bild
        minZoom = k.get(100) & 0xff; maxZoom = k.get(101) & 0xff;
        // Bounds are signed degrees times ten million: -1234567890 becomes -123.456789.
        west = k.getInt(102) / 1e7;  sued = k.getInt(106) / 1e7;
        ost = k.getInt(110) / 1e7;   nord = k.getInt(114) / 1e7;
        // Only codes 0, 1 and 2 are accepted for either compression; anything larger ends
        // construction.
        if (internKomp > GZIP) {
            throw new IOException("Verzeichnis-Kompression " + internKomp + " wird nicht unterstuetzt");
        }
        if (kachelKomp > GZIP) {
            throw new IOException("Kachel-Kompression " + kachelKomp + " wird nicht unterstuetzt");
        }
    }

    /** Gesamtgröße der Datei. */
    long groesse() throws IOException { return kanal.size(); }

    /** Endung zum Kacheltyp; leer, wenn der Typ unbekannt ist. */
    String typName() {
        switch (typ) {
            case 1: return "pbf";
            case 2: return "png";
            case 3: return "jpg";
            case 4: return "webp";
            case 5: return "avif";
            default: return "";
        }
    }

    /** Die Metadaten (JSON, gepackt). Leerer Text, wenn keine da sind oder sie zu groß sind. */
    String metadaten() throws IOException {
        // 8 388 608 is 8 MiB; the check comes before the int cast.
        if (metaLaenge <= 0 || metaLaenge > 8_388_608) return "";
        return new String(entpacken(lesen(metaAb, (int) metaLaenge), internKomp), StandardCharsets.UTF_8);
    }

    // ── Kachel-IDs: Hilbert-Kurve je Zoom ───────────────────────────────────────────────────────

    /** Zoom + Spalte + Zeile → die eine ID, die in allen Verzeichnissen zählt. */
    static long kachelId(int z, long x, long y) {
        if (z < 0 || z > 31) throw new IllegalArgumentException("zoom");
        long n = 1L << z;
        if (x < 0 || y < 0 || x >= n || y >= n) throw new IllegalArgumentException("xy");
        long d = 0;
        // From the highest bit down, each step adds s² times the quadrant's Hilbert rank and
        // rotates the rest of x and y into that quadrant's frame. For z = 1: (0,0) gives 0, (0,1)
        // gives 1, (1,1) gives 2, (1,0) gives 3.
        for (long s = n / 2; s > 0; s /= 2) {
            long rx = (x & s) > 0 ? 1 : 0;
            long ry = (y & s) > 0 ? 1 : 0;
            d += s * s * ((3 * rx) ^ ry);
            // Viertel drehen
            if (ry == 0) {
                if (rx == 1) {
                    x = s - 1 - x;
                    y = s - 1 - y;
                }
                long t = x; x = y; y = t;
            }
        }
        // (4^z − 1) / 3 counts all tiles on lower zooms, so IDs continue across zooms: z 0 is 0, z
        // 1 starts at 1, z 2 at 5, and (1,0) on z 1 gets 4.
        return ((1L << (2 * z)) - 1) / 3 + d;
    }

    // ── Verzeichnisse lesen ─────────────────────────────────────────────────────────────────────

    private static final class Verzeichnis {
        /**
         * Parallel arrays, one slot per entry: ascending id, run length (0 for a leaf pointer),
         * byte length, and offset relative to the tile or leaf section.
         */
        long[] id, ab;
        int[] laenge, lauf;
    }

    /**
     * Lookup and insert are locked separately, so two threads missing the same offset may both
     * decode it; the later put replaces the earlier.
     */
    private Verzeichnis verzeichnis(long off, long laenge) throws IOException {
        synchronized (merk) {
            Verzeichnis v = merk.get(off);
            if (v != null) return v;
        }
        if (laenge <= 0 || laenge > 64 * 1024 * 1024) throw new IOException("Verzeichnis kaputt");
        byte[] daten = entpacken(lesen(off, (int) laenge), internKomp);
        int[] zi = new int[1]; // Lesestelle im entpackten Verzeichnis
        // The count comes first, then the four columns as whole blocks in exactly this order.
        int anzahl = (int) varint(daten, zi);
        if (anzahl < 0 || anzahl > 50_000_000) throw new IOException("Verzeichnis kaputt");
        Verzeichnis v = new Verzeichnis();
        v.id = new long[anzahl]; v.ab = new long[anzahl];
        v.laenge = new int[anzahl]; v.lauf = new int[anzahl];
        long letzte = 0;
        for (int i = 0; i < anzahl; i++) { // IDs kommen als Abstände daher
            letzte += varint(daten, zi);
            v.id[i] = letzte;
        }
        for (int i = 0; i < anzahl; i++) v.lauf[i] = (int) varint(daten, zi);
        for (int i = 0; i < anzahl; i++) v.laenge[i] = (int) varint(daten, zi);
        for (int i = 0; i < anzahl; i++) {
            long wert = varint(daten, zi);
            // 0 meint: direkt hinter dem vorigen Eintrag
            v.ab[i] = (wert == 0 && i > 0) ? v.ab[i - 1] + v.laenge[i - 1] : wert - 1;
        }
        synchronized (merk) { merk.put(off, v); }
        return v;
    }

    /** Vorzeichenlose Zahl aus 7-Bit-Häppchen (protobuf-Varint). */
    private static long varint(byte[] b, int[] zi) throws IOException {
        // Seven bits per byte, lowest first, until a byte below 0x80: 0xAC 0x02 gives 44 + 2 × 128
        // = 300. More than ten bytes, or running off the end, is an error.
        long wert = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            if (zi[0] >= b.length) throw new IOException("Verzeichnis kaputt");
            int by = b[zi[0]++] & 0xff;
            wert |= (long) (by & 0x7f) << shift;
            if (by < 0x80) return wert;
        }
        throw new IOException("Verzeichnis kaputt");
    }

    /** Stelle in einem Verzeichnis: genau getroffen, oder im Bereich eines Laufs — sonst keine Kachel da. */
    private static int finden(Verzeichnis v, long kachelId) {
        // On a miss the loop ends with hi at the last entry below kachelId, or −1 if none is
        // below.
        int lo = 0, hi = v.id.length - 1;
        while (lo <= hi) {
            int m = (lo + hi) >>> 1;
            long d = kachelId - v.id[m];
            if (d > 0) lo = m + 1;
            else if (d < 0) hi = m - 1;
            else return m;
        }
        // An entry with ID 10 and run 3 covers 10 to 12: 12 is found (12 − 10 = 2 < 3), 13 is not.
        // A leaf pointer at hi is returned whatever the distance.
        if (hi >= 0) {
            if (v.lauf[hi] == 0) return hi;              // Blatt-Zeiger: tiefer suchen
            if (kachelId - v.id[hi] < v.lauf[hi]) return hi; // Kachel steckt im Lauf
        }
        return -1; // nicht da
    }

    /** Kachel-Daten der Kachel (z,x,y), so wie sie in der Datei stehen — ohne Entpacken. */
    byte[] kachelRoh(int z, int x, int y) throws IOException {
        // x or y outside the grid throw IllegalArgumentException in kachelId.
        if (z < minZoom || z > maxZoom) return null;
        long id = kachelId(z, x, y);
        long vOff = wurzelAb, vLen = wurzelLaenge;
        for (int tiefe = 0; tiefe < 4; tiefe++) { // Wurzel + bis zu drei Blatt-Stufen
            Verzeichnis v = verzeichnis(vOff, vLen);
            int s = finden(v, id);
            if (s < 0) return null;
            // Tile offsets count from the tile section, leaf offsets from the leaf section.
            if (v.lauf[s] > 0) return lesen(kachelAb + v.ab[s], v.laenge[s]);
            vOff = blattAb + v.ab[s];
            vLen = v.laenge[s];
        }
        return null; // tiefer als vier Stufen: keine Kachel
    }

    /** Kachel-Daten, schon ausgepackt. */
    byte[] kachel(int z, int x, int y) throws IOException {
        byte[] roh = kachelRoh(z, x, y);
        if (roh == null) return null;
        return entpacken(roh, kachelKomp);
    }

    // ── E/A ─────────────────────────────────────────────────────────────────────────────────────

    private byte[] lesen(long off, int laenge) throws IOException {
        // Positional reads leave the channel position alone and may return fewer bytes, so the
        // loop advances off until the buffer is full.
        ByteBuffer b = ByteBuffer.allocate(laenge);
        while (b.hasRemaining()) {
            int n = kanal.read(b, off);
            if (n < 0) throw new IOException("Datei zu kurz");
            off += n;
        }
        return b.array();
    }

    static byte[] entpacken(byte[] daten, int komp) throws IOException {
        // GZIP wird am Kopf der Daten erkannt
        if (daten.length > 2 && (daten[0] & 0xff) == 0x1f && (daten[1] & 0xff) == 0x8b) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(daten))) {
                ByteArrayOutputStream aus = new ByteArrayOutputStream(daten.length * 3);
                byte[] puf = new byte[16384];
                for (int n; (n = in.read(puf)) > 0;) aus.write(puf, 0, n);
                return aus.toByteArray();
            }
        }
        return daten; // sonst wörtlich wie gespeichert
    }

    @Override public void close() throws IOException {
        // halter is closed even if closing the channel throws.
        try { kanal.close(); } finally { if (halter != null) halter.close(); }
    }
}
