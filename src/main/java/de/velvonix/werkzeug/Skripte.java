/*
 * Holds JavaScript and CSS as string constants for a WebView to run in the pages it loads. Only
 * START and ZEIT are visible outside the class; NAVI, INFO and GRUPPE take effect only because
 * START concatenates them into its single self-invoking function. NAVI is already wrapped in
 * single quotes so it becomes a string literal inside that script, which START puts into a style
 * element on the navigation pages. START reads settings and sends data through a window.GYAOApp
 * object, and sets window.__gyaoApp so a second injection into the same page returns early. ZEIT
 * is separate, guarded by window.__gyaoZeit, and after 300 ms shows load timings from the
 * Performance API.
 */
package de.velvonix.werkzeug;

/**
 * JavaScript-Fragmente, die die WebView in die geladenen Seiten einfügt.
 */
final class Skripte {

    /**
     * The class has only static constants, so the private constructor keeps it from being
     * instantiated; together with final, Skripte can only serve as a holder for START and ZEIT.
     */
    private Skripte() {}

    // CSS: das Navigationsblatt füllt den Bildschirm, sobald die Karte an ist – die Karte bis
    // ganz an den Rand, die Bedienung als bündig unten anliegende Leiste.
    private static final String NAVI =
        "'html.gyao-app .grw-wurzel.grw-wurzel.hat-karte .grw-flaeche{z-index:2!important;"
        + "place-items:end center!important;pointer-events:none;"
        + "padding-bottom:calc(10px + var(--sa-unten,0px))!important;}"
        + "html.gyao-app .grw-wurzel.grw-wurzel.hat-karte .grw-tafel.grw-tafel{pointer-events:auto;"
        // helle Schrift auf der Leiste über der Karte
        + "color:#efecec!important;"
        + "position:fixed!important;z-index:30!important;left:10px!important;"
        + "right:10px!important;margin:0 auto!important;bottom:calc(10px + var(--sa-unten,0px))!important;"
        + "top:auto!important;"
        + "box-shadow:0 -6px 30px rgba(0,0,0,.45)!important;"
        + "width:auto!important;max-width:520px!important;gap:10px!important;padding:12px 14px 14px!important;"
        + "transform:none!important;filter:none!important;}"
        + "html.gyao-app .grw-wurzel.grw-wurzel.hat-karte .grw-griff.grw-griff{display:flex!important;justify-content:center;align-items:center;width:100%;height:18px;"
        + "margin:-6px 0 -4px;padding:0;border:0;background:none;flex:0 0 auto;}"
        + "html.gyao-app .grw-wurzel.grw-wurzel.hat-karte .grw-griff span{display:block;width:40px;height:4px;border-radius:2px;background:rgba(239,236,236,.45);}"
        // oben ein dunkler Verlauf über der Karte
        + "html.gyao-app .grw-wurzel.grw-wurzel.hat-karte::after{content:\"\";position:fixed;left:0;right:0;top:0;"
        + "height:calc(var(--app-oben,56px) + 40px);"
        + "background:linear-gradient(rgba(0,0,0,.6),rgba(0,0,0,0));z-index:3;pointer-events:none;}"
        // Titel und Satz des Blatts entfallen in der App
        + "html.gyao-app .grw-wurzel.grw-wurzel.hat-karte :is(.grw-titel,.grw-satz){display:none!important;}"
        + "html.gyao-app .grw-wurzel.grw-wurzel.hat-karte .grw-buehne{width:118px!important;}"
        + "html.gyao-app .grw-wurzel.grw-wurzel.hat-karte .grw-weit{font-size:32px!important;}"
        // die Karte füllt den ganzen Bildschirm
        + "html.gyao-app .grw-wurzel.grw-wurzel.hat-karte .grw-karte{position:fixed!important;"
        + "inset:0!important;height:auto!important;border-radius:0!important;box-shadow:none!important;"
        + "z-index:1!important;}"
        // der Quellenhinweis rückt nach oben rechts
        + "html.gyao-app .grw-wurzel.grw-wurzel.hat-karte .grw-quelle{bottom:auto!important;"
        + "top:calc(var(--app-oben,0px) + 6px)!important;right:10px!important;}'";

    /** Hilfetexte je Seite sowie das Hilfe- und das Feedback-Fenster (gyaoInfo, gyaoFeedback). */
    private static final String INFO = """
        (function(){
        var T={
        start:['So richtest du die Übersicht ein',[
        'Kachel gedrückt halten: Größe wählen (1 Feld, 2 nebeneinander, 2 × 2), umbenennen oder entfernen.',
        'Weiter halten und ziehen: Kachel verschieben, die anderen rücken weg.',
        '„Trennlinie hinzufügen“ im selben Menü: Linie mit Überschrift. Ziehst du sie, tauscht sie nur den Platz.',
        '„Automatisch ordnen“ (Zahnrad → Design) sortiert nach Thema. Verschiebst du von Hand, geht es aus.',
        'Entfernte Kacheln holst du unter Zahnrad → Kacheln zurück.',
        'Zahnrad: Design, Spalten, Nachtmodus, Einheiten, Updates. Tür: Anmelden.',
        'Bildschirmsperre (Zahnrad → Unterwegs): Schloss oben links antippen, der Bildschirm bleibt an und Tippen ist gesperrt. Zum Entsperren das Schloss 2 Sekunden halten.']],
        kompass:['Kompass',[
        'Halte das Handy flach. Die Rose dreht sich mit, oben steht, wohin du schaust.',
        'Gradzahl antippen: Grad oder Strich (6400).',
        '„Marschzahl“ merkt die Richtung, in die du gerade schaust. Danach sagt die Zeile unter der Rose, ob du nach links oder rechts musst.',
        'Der blaue Pfeil zeigt, woher der Wind kommt.',
        'Der Kompass ist nur so genau, wie dein Handy und sein Sensor es zulassen. Metall, Magnete und Hüllen mit Magnet lenken ihn ab.',
        'Er zeigt magnetisch Nord. Bei uns liegt das 3 bis 5° neben geografisch Nord.']],
        neigungsmesser:['Gurtneigung',[
        'Leg die lange Kante des Handys an das Gurtband, so wie es zum Baum läuft.',
        'Ziel sind etwa 30°. Grün passt, gelb geht. Zu flach: Gurt höher. Zu steil: Gurt tiefer.',
        '„Festhalten“ friert den Wert ein, damit du ihn in Ruhe ablesen kannst.',
        'Steckt das Handy in einer dicken Hülle, leg es flach auf den Tisch und tippe „Nullpunkt setzen“.']],
        'hang-kalkulator':['Hängematte draußen',[
        'Gib den Abstand der Bäume ein. Du bekommst, wie hoch der Gurt am Baum sitzt und wie lang er je Seite ist.',
        'Einfach, Profi, Nerd: je mehr, desto mehr Eingaben und Werte. Meter oder Fuß stellst du im Zahnrad ein.',
        'Warnungen erscheinen, wenn die Ridgeline lose würde oder die Gurte zu flach hängen.',
        '„Auf ein Foto deiner Bäume zeichnen“: Foto machen, unten an beide Stämme tippen, Abstand eintippen.']],
        'hang-kalkulator-drinnen':['Hängematte drinnen',[
        'Wand oder Decke wählen, dann Abstand und Höhe der Haken eingeben.',
        'Du bekommst den Winkel, die Gurtlänge, den Zug je Haken und wie hoch die Haken mindestens müssen.',
        'Die Zahlen sind die Kraft, keine Erlaubnis: ob dein Haken hält, sagt dir ein Fachmann.']],
        'tarp-planer':['Tarp-Planer',[
        'Wähle Hängematte und Tarp, oder „eigene“ mit deinen Maßen.',
        'Das Urteil sagt, ob das Tarp an beiden Enden weit genug übersteht. Rot in der Draufsicht heißt: zu kurz.',
        'Die 3D-Ansicht drehst du mit dem Finger. „Draufsicht“ zeigt es von oben.']],
        'wetter-service':['Wetter',[
        'Niederschlag, Wolken und Temperatur einzeln an- und ausschalten.',
        'Der Regler unten geht anderthalb Stunden zurück und voraus. Play spielt es ab.',
        '„Wo bin ich?“ oder PLZ springt zu deinem Ort. Braucht Netz.']],
        'wie-lange-noch-hell':['Tageslicht',[
        'Zeigt, wie lange es noch hell ist, wann es dunkel wird und wann es wieder hell wird.',
        'Der späteste Aufbaubeginn sagt, wann du spätestens anfangen solltest, um noch im Hellen fertig zu werden.',
        'Der Ort ist derselbe wie beim Wetter.']],
        'gewitter-abstand':['Gewitter-Abstand',[
        'Tippe „Blitz!“, sobald es blitzt, und „Donner!“, sobald du es hörst.',
        'Daraus wird die Entfernung. Mehrere Messungen zeigen, ob das Gewitter näher kommt.',
        'Unter 10 km: raus aus dem Wald, weg von Einzelbäumen und Gipfeln.']],
        notfall:['Notfall',[
        'Oben steht dein Standort in allen gängigen Formaten. „Vorlesen“ liest ihn Ziffer für Ziffer vor.',
        'Darunter der nächste Rettungspunkt, die fünf W für den Notruf und das Buchstabieralphabet.',
        'SOS-Licht öffnet das Morselicht. Dein Standort wird nie gespeichert.']],
        warnungen:['Warnungen',[
        'Amtliche Warnungen für deinen Ort: Unwetter, Katastrophen, Hochwasser.',
        'Die Waldbrandgefahr ist von uns geschätzt, nicht amtlich.',
        'Pegel gibt es nur an Bundeswasserstraßen. Braucht Netz.']],
        erstehilfe:['Erste Hilfe',[
        'Geht ohne Netz. Oben: 112 anrufen.',
        'Thema antippen: Schritt für Schritt, was zu tun ist. Oben suchen, z. B. „Zecke“.',
        'Wiederbelebung: „Takt starten“ gibt den Takt für die Herzdruckmassage vor, mit Ton und Vibration.',
        'Ersetzt keinen Erste-Hilfe-Kurs.']],
        vorraete:['Vorräte',[
        'Trag ein, was du zu Hause liegen hast: Was, wie viel, bis wann haltbar.',
        'Oben steht, für wie viele Tage Essen und Trinken reichen. Gerechnet wird mit den Mengen des Vorratskalkulators vom Bundeslandwirtschaftsministerium: je Person und Tag 2 Liter Trinken und rund 1,5 kg Essen.',
        'Die Balken zeigen je Gruppe, wie viel vom Ziel du hast. Personen und Ziel (Tage) stellst du oben ein.',
        'Gelb läuft in 30 Tagen ab, rot ist abgelaufen. Mit „Erinnern“ meldet sich die App 14 Tage vorher.',
        'Alles bleibt auf diesem Handy.']],
        funk:['Funk',[
        'Kanäle und Frequenzen für Funkgeräte ohne Lizenz: PMR446, Freenet und CB. Geht ohne Netz.',
        'Über Funk erreichst du keine Leitstelle. Den Notruf 112 setzt du übers Handy ab – auch ohne eigenes Netz versuchen.',
        'Unten trägst du eure Absprache ein: Kanal, Subton, Rufzeit. So hat sie jeder in der Gruppe dabei.']],
        navigation:['Navigation',[
        'Rechts die runden Knöpfe: Lupe = Ort, Gipfel, Hütte oder Koordinaten suchen. Ebenen = Karte (Standard, Outdoor, Nacht) und was darüber liegt: Höhenlinien, Relief, Wanderwege, Punkte.',
        'Höhenlinien und Relief bleiben, egal welche Karte du wählst – auch nachts.',
        'Unten fragt die Schublade: Was hast du vor? Vier Aufgaben – Zurück zum Start, Ziel finden, Tour, Karte für unterwegs. Der Pfeil oben links führt zurück zur Auswahl.',
        'Läuft etwas, wird die Schublade eine schmale Leiste: wie weit, welche Richtung, wann du ankommst und wann es dunkel wird (Punkt grün: genug Zeit, gelb: knapp, rot: erst nach Einbruch der Dunkelheit). Antippen öffnet die Aufgabe, das Quadrat beendet sie.',
        '„Kurze Einführung ansehen“ unten in der Auswahl zeigt noch einmal, was die Knöpfe tun.',
        'Rückweg: „Startpunkt hier merken“, losgehen. Der Kompass auf der Karte zeigt zurück. Der Bildschirm darf aus.',
        'Ziel: auf die Karte tippen, suchen, Koordinaten eintippen – oder Richtung und Entfernung von hier.',
        'Gebiet laden: Karte aufs Gebiet schieben, prüfen, laden. Danach geht die Karte ohne Netz. Im WLAN hält die App geladene Gebiete von selbst aktuell.',
        'Touren: aufzeichnen (Höhenmeter über den Luftdruck), nachlaufen mit Hinweis vor jedem Abzweig, planen. Live-Standort: ein Link für Daheimgebliebene, solange die Tour läuft.',
        'Tour planen: Punkte auf die Karte tippen, die App sucht den Weg. Einen Punkt ziehen verschiebt ihn, antippen: löschen. Der kleine Kreis auf der Linie oder ein Tipp auf die Linie setzt einen Punkt dazwischen. Dazu Höhenprofil, Wegart, Gehzeit, Ankunft vor der Dunkelheit, Wasser und Hütten an der Route.',
        'Ebenen → „Strecke oder Punkte öffnen“: GPX, KML, KMZ, FIT, TCX, GeoJSON. „Kartenpaket öffnen“: MBTiles oder PMTiles, die Datei bleibt, wo sie liegt.',
        'Lange auf die Karte drücken setzt einen eigenen Punkt. Zwei Finger zoomen und drehen.',
        'Geocaching (Ebenen → Geocaching): Cache-Liste laden (Pocket Query als GPX oder ZIP). Cache antippen: Beschreibung, Hinweis, Logs, Hierhin navigieren, Gefunden merken. Die Liste der Funde speicherst du für geocaching.com oder Opencaching.de.']],
        wetter:['Wetter',[
        'Oben ein Satz zum Regen, darunter die Nacht, die Stunden und die nächsten Tage.',
        'Kurz zeigt alles auf einen Blick, Ausführlich dazu Tipps, jede Stunde, Sonne und Regenmenge.',
        'Der Ort ist dein letzter Standort. Ohne Netz siehst du die letzte Vorhersage mit ihrem Alter.',
        'Wie sicher ist die Vorhersage? Zwei Wetterdienste rechnen getrennt: der Deutsche Wetterdienst (DWD) und yr.no aus Norwegen. Sind sie sich einig, ist die Vorhersage sicherer. Liegen sie weit auseinander, kann es so oder so kommen. Ausführlich zeigt beide je Tag. Gibt es nur in Deutschland und drumherum.']],
        waage:['Wasserwaage',[
        'Flach hinlegen: die Blase zeigt beide Richtungen, wie eine Dosenlibelle. Die Blase wandert zur höheren Seite.',
        'Auf die Kante stellen (lange oder kurze Seite): eine Libelle wie bei der echten Wasserwaage.',
        'Unter einem halben Grad wird es grün und das Handy vibriert kurz.',
        'Steckt das Handy in einer schiefen Hülle: auf eine sicher gerade Fläche legen und „Nullpunkt setzen“. Flach und auf der Kante merkt sich die App getrennt.',
        'Zum Beispiel für Hängemattenständer, Tarp-Firstleine oder den Kocher auf dem Stein.']],
        druck:['Luftdruck',[
        'Das Handy misst alle 15 Minuten den Luftdruck, auch wenn die App zu ist.',
        'Fällt er in 3 Stunden um mehr als 3 hPa, schlägt das Wetter um.',
        'Bewegst du dich bergauf oder bergab, rechnet die App den Sprung heraus. Grau gestrichelt = unterwegs gemessen.']],
        hoehe:['Höhenmesser',[
        'Die Höhe kommt aus dem Luftdruck. Das ist genauer als GPS, solange sich das Wetter nicht ändert.',
        'Das Wetter verschiebt den Luftdruck. Gleich deshalb ab, wenn du eine Höhe sicher kennst: Gipfelschild, Wegweiser, Karte.',
        '„Mit GPS abgleichen“ nimmt die Höhe aus dem GPS, wenn du keine bekannte Höhe hast.']],
        akku:['Akku',[
        'Die App schreibt mit, wie schnell dein Akku leer wird, und rechnet, wie lange er noch reicht.',
        'Mit Powerbank: Größe antippen, dann siehst du, wie lange beides zusammen reicht.']],
        schritte:['Schrittzähler',[
        'Zählt deine Schritte über den Sensor im Handy, auch wenn die App zu ist.',
        'Tour: Start tippen, dann zählt sie getrennt vom Tag, auch über Mitternacht.',
        'Die Strecke rechnet die App aus deiner Schrittlänge. Am genauesten wird es mit „Schrittlänge messen“.']],
        wecker:['Wecker',[
        'Wecken zur Uhrzeit oder nach der Sonne: erstes Licht, hell genug, Sonnenaufgang.',
        'Abends erinnert er dich vor Sonnenuntergang oder Dunkelheit, ohne zu klingeln.',
        'Sanft: 10 Minuten vorher wird der Bildschirm langsam hell. Bei Regen auf Wunsch 30 Minuten später.']],
        morse:['Morselicht',[
        'Senden: Text eintippen, die App morst ihn mit dem Blitz oder dem Bildschirm, auf Wunsch mit Ton.',
        'Der SOS-Knopf morst SOS, bis du ihn stoppst.',
        'Empfangen: die App hört über das Mikrofon oder schaut mit der Kamera und schreibt mit, was sie erkennt.']],
        temperatur:['Temperatur',[
        'Zeigt Temperatur und Luftfeuchte von einem RuuviTag-Sensor in der Nähe, zum Beispiel im Zelt.',
        '„Sensor suchen“ findet ihn über Bluetooth. Nichts wird gekoppelt.',
        '„Im Hintergrund aufzeichnen“ misst weiter, auch wenn die App zu ist.']],
        gruppe:['Gruppe',[
        'Eine kleine Gruppe sieht sich gegenseitig auf der Karte der Navigation.',
        'Einer gründet, die anderen scannen seinen QR-Code oder bekommen den Link. Drin ist erst, wen der Gründer zulässt.',
        'Namen und Standorte gehen verschlüsselt über unseren Server und sind nach 24 Stunden weg.']],
        himmel:['Himmel',[
        'Hinhalten: Halte das Handy über deinen Kopf an den Himmel, Bildschirm zu dir. Du siehst Sterne, Sternbilder, Planeten und den Mond, die dort stehen.',
        'Hältst du es flach in der Hand, siehst du den ganzen Himmel auf einmal. Norden zeigt dorthin, wohin das obere Ende des Handys zeigt.',
        'Antippen sagt, was es ist. Mit zwei Fingern zoomen. Pause hält das Bild fest. Das ? unten zeigt die kurze Anleitung mit Bild.',
        'Rotlicht (rechts unten) schont deine Augen im Dunkeln.',
        'Stern-Knopf: ein Pfeil führt dich zum Polarstern – dort ist Norden. Die zwei hinteren Sterne des Großen Wagens zeigen fünfmal verlängert auf ihn.',
        'Listen-Knopf „Heute am Himmel“: wann die ISS vorbeifliegt, ob Polarlicht möglich ist, die nächsten Sternschnuppen und wann die Milchstraße am besten steht. „Zeigen“ führt mit dem Pfeil hin.',
        'Mitteilungen (unten im Blatt): klare Nacht am Abend, ISS 10 Minuten vorher, Polarlicht. Jedes einzeln abschaltbar.',
        'ISS-Mitteilungen: Die App rechnet die Überflüge immer 4 Tage voraus, wenn du sie öffnest. Öffnest du sie länger nicht, kommen keine neuen. Polarlicht und klare Nacht melden sich trotzdem.',
        'Oben steht, wie gut man heute Nacht Sterne sieht: Wolken aus der Wettervorhersage, dazu Mondlicht und Dunkelheit.',
        'Die Richtung kommt vom Kompass des Handys und ist auf etwa 5° genau. Metall und Magnethüllen lenken ab. Die Karte geht ohne Netz, ISS und Polarlicht brauchen ab und zu Internet.']],
        flugzeuge:['Flugzeuge',[
        'Halte das Handy an den Himmel, Bildschirm zu dir. Im Kamerabild steht jedes Flugzeug dort, wo es gerade fliegt. Der Streifen dahinter ist die letzte Minute – dort siehst du den Kondensstreifen.',
        'Flach in der Hand wird es ein Radar: du bist in der Mitte, oben ist, wohin das Handy zeigt. Der Knopf unten stellt ein, wie weit das Radar reicht.',
        'Was nicht im Bild ist, zeigt ein Pfeil am Rand. Antippen: Flug, Airline, woher und wohin, Typ, Höhe, Tempo und Entfernung.',
        'Nichts wird im Bild erkannt: Die Flugzeuge senden ihre Position selbst, Freiwillige empfangen sie (adsb.lol). Militär und manche Privatflugzeuge fehlen. Braucht Internet.',
        'Unser Zugang zum Flugdienst ist zurzeit noch begrenzt. Bleiben die Flugzeuge mal aus, ist die App nicht kaputt: kurz warten oder später noch einmal öffnen. Wir beheben das so schnell wie möglich.',
        'Dein Ort geht auf etwa 30 km gerundet an unseren Server. Die Richtung kommt vom Kompass des Handys und ist auf etwa 5° genau.']],
        oepnv:['Bus & Bahn',[
        'Abfahrten: die Haltestellen bis 600 m um dich (fährt dort nichts, bis 1,5 km) und Bahnhöfe bis 3 km, die nächste zuerst. Die kleinen Zeichen sagen, was dort hält: ICE = Fernzug, Zug, S, U, Tram, Bus.',
        'Die Zeile darunter (Alle, Bus, Tram, S-Bahn, Zug …) zeigt nur Haltestellen und Abfahrten dieser Art. Die Wahl bleibt gemerkt.',
        'Haltestelle antippen: nur ihre Abfahrten, dazu was für eine Haltestelle es ist, wie weit weg und welche Linien dort fahren. „Dorthin navigieren“ öffnet die Navigation mit der Haltestelle als Ziel.',
        'Rot = Verspätung oder fällt aus – nur, wo der Verkehrsverbund das meldet, sonst steht der Fahrplan da.',
        'Hin & zurück: oben die Tour wählen (aus Meine Touren, der Navigation oder per Suche) und den Tag. Hinfahrt geht zum Start, Rückfahrt vom Ende.',
        'Die letzte Verbindung des Tages steht über der Rückfahrt, mit der Zeit, zu der du spätestens losgehen musst.',
        'Der erste Ort, den du für die Rückfahrt wählst, wird als Zuhause gemerkt.',
        'Unter jeder Verbindung steht, wo du einsteigst, mit Zeichen für Bus, Tram, S-Bahn oder Zug. „Hin“ rechts daneben führt dich mit der Navigation zu dieser Haltestelle. „Schritte ▾“ (oder die Verbindung antippen) klappt alle Schritte mit Gleis auf.',
        'Fahrpläne aller Verkehrsverbünde (DELFI) über Transitous, ein freies Projekt. Rufbusse sind nicht als solche gekennzeichnet. Braucht Internet, das zuletzt Gesuchte bleibt für unterwegs. Dein Ort geht gerundet über unseren Server an Transitous.']],
        horizont:['Horizont',[
        'Halte das Handy aufrecht vor dich. Im Kamerabild steht, in welcher Richtung etwas liegt: Start, Ziel, eigene Punkte und deine Gruppe, dazu Rettungspunkte, Wasser, Hütten und Plätze, Orte und Gipfel.',
        'Die Klammer unter einem Schild zeigt den Bereich, in dem es liegt. Der Kompass im Handy ist auf etwa 5° genau, genauer geht es nicht – Metall und Magnethüllen lenken ihn ab.',
        'Blass mit „verdeckt“: liegt hinter einem Hügel (aus den Höhendaten gerechnet, Bäume nicht). Gipfel, die man nicht sehen kann, fallen ganz weg.',
        'Was hinter dir liegt, steht als Pfeil am Rand. Schild antippen: Entfernung, Richtung, Höhe – und „Dorthin navigieren“.',
        'Unten blendest du Arten an und aus. Ohne Kamera zeichnet die Ansicht das Gelände.',
        'Weite (erster Knopf unten): bis wie viele Kilometer Schilder erscheinen. Automatisch = jede Art so weit, wie es sinnvoll ist. Start, Ziel, Gruppe und der nächste Rettungspunkt stehen immer da.',
        'Sonnenbahn: die gelbe Linie zeigt, wo die Sonne am gewählten Tag läuft, mit Uhrzeiten. Gestrichelt = noch unter dem Horizont. So siehst du vor dem Aufbauen, ob Bäume oder ein Hang die Morgensonne verdecken.',
        'Der helle Streifen um die Linie ist die Ungenauigkeit des Kompasses (etwa 5°). Unten wählst du Heute, Morgen oder ein Datum.',
        'Der runde Knopf speichert ein Foto mit allem, was du siehst, dazu Datum, Richtung und Ort – in deinen Bildern im Ordner GYAO.',
        'Ohne Netz geht, was die Navigation schon geladen hat (Gebiet laden).']],
        ausruestung:['Meine Ausrüstung',[
        'Ausrüstung: jedes Teil einmal eintragen, mit Gewicht, Kategorie und ob du es am Körper trägst oder es verbraucht wird.',
        'Touren: wähle aus deiner Ausrüstung, was mit soll. − und + ändern die Menge. Änderst du ein Teil, ändert es sich in jeder Tour mit.',
        'Packen: in der Tour auf „Packen“ tippen und abhaken, was im Rucksack ist.',
        'Basisgewicht = was im Rucksack ist, ohne Essen, Wasser, Gas und ohne das, was du anhast.',
        'Listen von LighterPack: dort als CSV exportieren, hier „Liste von LighterPack übernehmen“. Jede Tour kannst du auch als CSV speichern.',
        'Mehrere Rucksäcke: in der Tour „Auf mehrere Rucksäcke verteilen“. Dann siehst du, was jeder wiegt, und packst einen nach dem anderen.',
        'Am Körper: nimmst du mehrere mit (z. B. Socken), zählt eins als angezogen, der Rest als im Rucksack.',
        'Angemeldet ist es dieselbe Ausrüstung wie im Shop und auf jedem Gerät. Ohne Netz geht alles weiter, abgeglichen wird später. Teilen: Menü „···“ einer Tour.',
        'Ohne Anmeldung bleibt alles auf diesem Handy. Fotos sehen nur du, nicht wer deinen Link hat.']],
        'meine-ausruestung':['Meine Ausrüstung',[
        'Listen anlegen, Teile mit Gewicht eintragen, unsere Produkte aus dem Shop dazunehmen.',
        'Oben stehen Gesamt- und Basisgewicht. Der Ring zeigt, wie sich das Gewicht verteilt.',
        'Ohne Anmeldung bleibt alles auf dem Handy. Mit Konto ist es auch im Shop da.']]
        };
        T['zurueck-zum-start']=T.navigation;
        function schluessel(){
          if(location.hostname==='appassets.androidplatform.net')return location.pathname.indexOf('/ausruestung/')===0?'ausruestung':location.pathname.indexOf('/erstehilfe/')===0?'erstehilfe':location.pathname.indexOf('/vorraete/')===0?'vorraete':location.pathname.indexOf('/funk/')===0?'funk':location.pathname.indexOf('/himmel/')===0?'himmel':location.pathname.indexOf('/horizont/')===0?'horizont':location.pathname.indexOf('/flugzeuge/')===0?'flugzeuge':location.pathname.indexOf('/oepnv/')===0?'oepnv':(document.documentElement.dataset.blatt&&document.documentElement.dataset.blatt!=='einstellungen'?document.documentElement.dataset.blatt:'start');
          var m=location.pathname.match(/\\/pages\\/([^\\/?#]+)/);return m?m[1]:'';
        }
        window.gyaoInfo=function(){
          var alt=document.getElementById('gyao-app-info');if(alt){alt.remove();return;}
          var e=T[schluessel()]||['Hilfe',['Zu dieser Seite gibt es noch keine Erklärung. Fragen? Schreib uns über Kontakt.']];
          var w=document.createElement('div');w.id='gyao-app-info';
          w.style.cssText='position:fixed;inset:0;z-index:2147483000;display:flex;align-items:flex-end;justify-content:center;padding:0 12px calc(16px + env(safe-area-inset-bottom));background:rgba(0,0,0,.35);font-family:Instrument Sans,system-ui,sans-serif';
          var b=document.createElement('div');
          b.style.cssText='width:min(100%,520px);max-height:72vh;overflow:auto;box-sizing:border-box;padding:18px 20px 16px;border-radius:22px;background:rgba(24,20,17,.96);border:1px solid rgba(239,236,236,.14);color:#efecec;box-shadow:0 12px 40px rgba(0,0,0,.5)';
          var sl=schluessel();if(sl==='zurueck-zum-start')sl='navigation';var nl=[];
          try{nl=JSON.parse(GYAOApp.neu()).filter(function(x){return x.seite===sl;});}catch(x){}
          if(nl.length){var nb=document.createElement('div');nb.style.cssText='margin:0 0 14px;padding:12px 14px 6px;border-radius:14px;background:rgba(208,112,92,.12);border:1px solid rgba(208,112,92,.45)';
            var nh=document.createElement('div');nh.textContent='Neu in dieser Version';nh.style.cssText='font:600 13px/1.2 Instrument Sans,system-ui,sans-serif;letter-spacing:.3px;color:#e08c78;margin:0 0 8px';nb.appendChild(nh);
            var nu=document.createElement('ul');nu.style.cssText='margin:0;padding:0 0 0 18px;font-size:14px;line-height:1.45;color:#efecec';
            nl.forEach(function(x){x.texte.forEach(function(t){var li=document.createElement('li');li.textContent=t;li.style.margin='0 0 7px';nu.appendChild(li);});});
            nb.appendChild(nu);b.appendChild(nb);try{GYAOApp.neuGesehen(sl);}catch(x){}}
          var h=document.createElement('div');h.textContent=e[0];h.style.cssText='font:600 17px/1.25 Urbanist,system-ui,sans-serif;margin:0 0 10px';b.appendChild(h);
          var u=document.createElement('ul');u.style.cssText='margin:0;padding:0 0 0 18px;font-size:14px;line-height:1.45;color:rgba(239,236,236,.86)';
          e[1].forEach(function(s){var li=document.createElement('li');li.textContent=s;li.style.margin='0 0 7px';u.appendChild(li);});b.appendChild(u);
          var z=document.createElement('button');z.type='button';z.textContent='Verstanden';
          z.style.cssText='display:block;margin:8px 0 0 auto;padding:9px 16px;border-radius:999px;border:1px solid rgba(239,236,236,.25);background:none;color:#efecec;font:500 13px/1 Instrument Sans,system-ui,sans-serif';
          var fz=document.createElement('div');fz.style.cssText='display:flex;justify-content:space-between;align-items:center;gap:10px;margin-top:8px';
          var fb=document.createElement('button');fb.type='button';fb.textContent='Feedback senden';
          fb.style.cssText='padding:9px 0;border:0;background:none;color:rgba(239,236,236,.72);text-decoration:underline;text-underline-offset:3px;font:500 13px/1 Instrument Sans,system-ui,sans-serif';
          fb.addEventListener('click',function(){w.remove();window.gyaoFeedback();});
          z.style.margin='0';fz.appendChild(fb);fz.appendChild(z);b.appendChild(fz);w.appendChild(b);
          w.addEventListener('click',function(ev){if(ev.target===w||ev.target===z)w.remove();});
          document.body.appendChild(w);
        };
        // Feedback (15.12., Robin): geht ueber die Warteschlange der App an den Worker
        // und landet als „App-Feedback“ im Shop. Version und Geraet gehen automatisch mit.
        window.gyaoFeedback=function(){
          var alt=document.getElementById('gyao-app-info');if(alt)alt.remove();
          if(!window.GYAOApp||!GYAOApp.schlange)return;
          var w=document.createElement('div');w.id='gyao-app-info';
          w.style.cssText='position:fixed;inset:0;z-index:2147483000;display:flex;align-items:flex-end;justify-content:center;padding:0 12px calc(16px + env(safe-area-inset-bottom));background:rgba(0,0,0,.45);font-family:Instrument Sans,system-ui,sans-serif';
          var b=document.createElement('form');
          b.style.cssText='width:min(100%,520px);box-sizing:border-box;padding:18px 20px 16px;border-radius:22px;background:rgba(24,20,17,.97);border:1px solid rgba(239,236,236,.14);color:#efecec;box-shadow:0 12px 40px rgba(0,0,0,.5)';
          var feld='width:100%;box-sizing:border-box;border-radius:14px;border:1px solid rgba(239,236,236,.2);background:rgba(255,255,255,.05);color:#efecec;font:15px/1.4 Instrument Sans,system-ui,sans-serif;padding:10px 12px;margin:0 0 10px';
          b.innerHTML='<div style="font:600 17px/1.25 Urbanist,system-ui,sans-serif;margin:0 0 6px">Feedback senden</div>'
            +'<p style="margin:0 0 12px;font-size:13px;line-height:1.4;color:rgba(239,236,236,.7)">Was klappt nicht, was fehlt, was nervt? Version, Gerät und diese Seite gehen automatisch mit.</p>'
            +'<textarea name="text" rows="5" required placeholder="Dein Feedback" style="'+feld+';resize:vertical"></textarea>'
            +'<input name="email" type="email" placeholder="E-Mail, falls wir antworten sollen (freiwillig)" style="'+feld+'">'
            +'<p data-fb-satz style="margin:0 0 8px;font-size:13px;color:#e2b765;min-height:1em"></p>'
            +'<div style="display:flex;justify-content:flex-end;gap:10px"><button type="button" data-fb-weg style="padding:9px 14px;border-radius:999px;border:0;background:none;color:rgba(239,236,236,.72);font:500 13px/1 Instrument Sans,system-ui,sans-serif">Abbrechen</button>'
            +'<button type="submit" style="padding:9px 18px;border-radius:999px;border:1px solid #e2b765;background:none;color:#e2b765;font:600 13px/1 Instrument Sans,system-ui,sans-serif">Senden</button></div>';
          w.appendChild(b);document.body.appendChild(w);
          var ta=b.querySelector('textarea');setTimeout(function(){ta.focus();},50);
          w.addEventListener('click',function(ev){if(ev.target===w||ev.target.hasAttribute('data-fb-weg'))w.remove();});
          b.addEventListener('submit',function(ev){
            ev.preventDefault();
            var text=ta.value.trim(),satz=b.querySelector('[data-fb-satz]');
            if(!text){satz.textContent='Schreib bitte kurz, worum es geht.';return;}
            var g={},e={};try{g=JSON.parse(GYAOApp.geraet());}catch(x){}try{e=JSON.parse(GYAOApp.einstellungen());}catch(x){}
            var seite=location.hostname==='appassets.androidplatform.net'?'Startseite der App'+(location.hash?' '+location.hash:''):location.pathname;
            var felder=[['text',text],['email',b.querySelector('[name=email]').value.trim()],['seite',seite],
              ['version',GYAOApp.version?GYAOApp.version():''],['geraet',g.modell||''],['android',g.android||''],
              ['design',[e.design,e.nacht==='an'?'Nacht':'',e.spalten?e.spalten+' Spalten':''].filter(Boolean).join(', ')]];
            var id=GYAOApp.schlange(JSON.stringify({adresse:'https://wetter-worker.example/feedback',
              felder:felder.filter(function(f){return f[1];}).map(function(f){return {name:f[0],wert:String(f[1])};})}));
            if(!id){satz.textContent='Das hat nicht geklappt. Versuch es bitte noch einmal.';return;}
            b.innerHTML='<div style="font:600 17px/1.25 Urbanist,system-ui,sans-serif;margin:0 0 6px">Danke!</div>'
              +'<p style="margin:0 0 12px;font-size:14px;line-height:1.45;color:rgba(239,236,236,.86)">Dein Feedback ist unterwegs'+(navigator.onLine?'':' – sobald du wieder Netz hast')+'. Wir schauen es uns an.</p>'
              +'<div style="text-align:right"><button type="button" data-fb-weg style="padding:9px 16px;border-radius:999px;border:1px solid rgba(239,236,236,.25);background:none;color:#efecec;font:500 13px/1 Instrument Sans,system-ui,sans-serif">Schließen</button></div>';
          });
        };
        })();
        """;

    /** Gruppenmitglieder als Marken auf der Karte der Navigation. */
    private static final String GRUPPE =
        "if(window.GYAOApp&&GYAOApp.gruppe&&/\\/pages\\/(navigation|zurueck-zum-start)\\/?$/.test(location.pathname)){(function(){\n"
        // Farbe je Mitglied aus einem Hash seiner Kennung
        + "var F=['#e2b765','#6fb3d2','#8fc27a','#d98a6c','#b59ad6','#e6d36a','#6cc5b0','#d77fa1'];\n"
        + "function farbe(m){var h=0;for(var i=0;i<m.length;i++)h=(h*31+m.charCodeAt(i))>>>0;return F[h%F.length];}\n"
        + "function alter(t){var m=Math.round((Date.now()-t)/60000);return m<2?'gerade eben':m<60?'vor '+m+' Min.':'vor '+Math.round(m/60)+' Std.';}\n"
        + "function weit(a,b){var r=Math.PI/180,x=Math.sin((b.lat-a.lat)*r/2),y=Math.sin((b.lon-a.lon)*r/2);\n"
        + "  var m=2*6371000*Math.asin(Math.sqrt(x*x+Math.cos(a.lat*r)*Math.cos(b.lat*r)*y*y));\n"
        + "  return m<1000?Math.round(m/10)*10+' m':(m/1000).toFixed(m<10000?1:0).replace('.',',')+' km';}\n"
        + "var marken={},karte=null,einpassen=/^#gruppe/.test(location.hash),gefragt=0;\n"
        + "function malen(){\n"
        + "  var N=window.gyaoNavi,k=N&&N.karte&&N.karte();if(!k||!window.maplibregl)return;\n"
        + "  if(k!==karte){for(var id in marken)marken[id].mk.remove();marken={};karte=k;}\n"
        + "  var g;try{g=JSON.parse(GYAOApp.gruppe());}catch(e){return;}\n"
        + "  var l=g.drin&&!g.wartet?(g.mitglieder||[]).filter(function(x){return !x.w&&!x.ich&&typeof x.lat==='number';}):[];\n"
        + "  var da={},hier=N.hier&&N.hier();\n"
        + "  l.forEach(function(x){\n"
        + "    da[x.m]=1;var m=marken[x.m];\n"
        + "    if(!m){\n"
        + "      var el=document.createElement('div');el.className='gyao-gr-mark';\n"
        + "      el.style.cssText='display:flex;flex-direction:column;align-items:center;cursor:pointer;font-family:Instrument Sans,system-ui,sans-serif';\n"
        + "      var s=document.createElement('div');\n"
        + "      s.style.cssText='margin:0 0 4px;padding:3px 9px;border-radius:11px;background:rgba(24,20,17,.88);color:#efecec;font:600 12px/1.35 Instrument Sans,system-ui,sans-serif;white-space:nowrap;text-align:center;border:1px solid '+farbe(x.m);\n"
        + "      var p=document.createElement('div');\n"
        + "      p.style.cssText='width:16px;height:16px;border-radius:50%;box-sizing:border-box;border:2.5px solid #fff;box-shadow:0 1px 4px rgba(0,0,0,.5);background:'+farbe(x.m);\n"
        + "      el.appendChild(s);el.appendChild(p);\n"
        + "      m=marken[x.m]={el:el,s:s,offen:false,mk:new maplibregl.Marker({element:el,anchor:'bottom'}).setLngLat([x.lon,x.lat]).addTo(k)};\n"
        + "      el.addEventListener('click',function(e){e.stopPropagation();m.offen=!m.offen;malen();});\n"
        + "    }else m.mk.setLngLat([x.lon,x.lat]);\n"
        + "    var alt=Date.now()-x.t>15*60000;\n"
        + "    m.el.style.opacity=alt?'.55':'1';\n"
        + "    m.s.textContent='';\n"
        + "    var n=document.createElement('div');n.textContent=x.name+(alt?' · '+alter(x.t):'');m.s.appendChild(n);\n"
        + "    if(m.offen){var d=document.createElement('div');d.style.cssText='font-weight:400;font-size:11px;opacity:.8';\n"
        + "      d.textContent=alter(x.t)+(x.g?' · ±'+x.g+' m':'')+(hier?' · '+weit(hier,x)+' von dir':'');m.s.appendChild(d);}\n"
        + "  });\n"
        + "  for(var id in marken)if(!da[id]){marken[id].mk.remove();delete marken[id];}\n"
        + "  if(einpassen&&g.drin){\n"
        + "    einpassen=false;\n"
        + "    if(!l.length){if(N.melden)N.melden(g.wartet?'Du wartest noch auf die Zulassung.':'Noch niemand aus der Gruppe hat einen Standort geschickt.');return;}\n"
        + "    var b=new maplibregl.LngLatBounds();l.forEach(function(x){b.extend([x.lon,x.lat]);});if(hier)b.extend([hier.lon,hier.lat]);\n"
        + "    try{k.fitBounds(b,{padding:{top:120,bottom:Math.round(innerHeight*.45),left:80,right:80},maxZoom:15,duration:600});}catch(e){}\n"
        + "  }\n"
        + "}\n"
        + "function runde(){\n"
        + "  if(document.visibilityState==='visible'&&Date.now()-gefragt>30000){gefragt=Date.now();try{GYAOApp.gruppeAuffrischen();}catch(e){}}\n"
        + "  malen();\n"
        + "}\n"
        + "window.addEventListener('gyao-gruppe',malen);\n"
        + "setInterval(runde,4000);setTimeout(runde,800);\n"
        + "})();}\n";

    /** Beim Laden einer Seite in der App: App-Klassen und Einstellungen ans Dokument, Brücken zur App, Hilfe, Gruppe und Anpassungen einzelner Seiten. */
    static final String START =
        "(function(){var NAVI=" + NAVI + ";if(window.__gyaoApp)return;window.__gyaoApp=1;var kl=function(){var h=document.documentElement;if(h)h.classList.add('gyao-app','gyao-app-leiste');};document.addEventListener('DOMContentLoaded',kl);try{kl();if(window.GYAOApp&&GYAOApp.oben)document.documentElement.style.setProperty('--app-oben',GYAOApp.oben()+'px');if(window.GYAOApp){var D=JSON.parse(GYAOApp.einstellungen());var h=document.documentElement;h.setAttribute('data-app-design',D.nacht==='an'?'dunkel':(D.design||'motiv'));h.setAttribute('data-app-nacht',D.nacht==='an'?'an':'aus');h.style.setProperty('--app-diffus',String((typeof D.diffus==='number'?D.diffus:85)/100));}}catch(e){}try{if(window.GYAOApp&&GYAOApp.ausruestungAlt&&location.hostname!=='appassets.androidplatform.net'){var ab='';for(var ai=0;ai<localStorage.length;ai++){var ak=localStorage.key(ai);if(/^gyao-ausruestung(-[0-9]+)?$/.test(ak)){var av=localStorage.getItem(ak)||'';if(av.length>ab.length)ab=av;}}if(ab)GYAOApp.ausruestungAlt(ab);}}catch(e){}try{if(window.GYAOApp&&GYAOApp.naviTeilen&&location.hostname!=='appassets.androidplatform.net'){var nt=function(){var o={};[['start','gyao-rueckweg-start'],['ziel','gyao-navi-ziel'],['eigene','gyao-navi-eigene']].forEach(function(k){try{o[k[0]]=JSON.parse(localStorage.getItem(k[1])||'null');}catch(x){}});var s=JSON.stringify(o);if(s!==nt.alt){nt.alt=s;GYAOApp.naviTeilen(s);}};nt();if(/\\/pages\\/(navigation|zurueck-zum-start)/.test(location.pathname))setInterval(nt,5000);window.addEventListener('pagehide',nt);var gz=/^#gyao-ziel=(-?[0-9.]+),(-?[0-9.]+)$/.exec(location.hash);if(gz){localStorage.setItem('gyao-navi-ziel',JSON.stringify({lat:+gz[1],lon:+gz[2],t:Date.now()}));localStorage.setItem('gyao-navi-modus',JSON.stringify('ziel'));history.replaceState(null,'',location.pathname+location.search+'#ziel');if(document.readyState!=='loading')location.reload();}}}catch(e){}document.addEventListener('click',function(e){var l=e.target&&e.target.closest&&e.target.closest('a[href]');if(l&&window.GYAOApp&&GYAOApp.tipp)GYAOApp.tipp();},true);if(!('wakeLock' in navigator)&&window.GYAOApp){var an=0;navigator.wakeLock={request:function(){an++;GYAOApp.wach(true);var s={released:false,type:'screen',addEventListener:function(){},removeEventListener:function(){},release:function(){if(!s.released){s.released=true;an=Math.max(0,an-1);if(!an)GYAOApp.wach(false);}return Promise.resolve();}};return Promise.resolve(s);}};}var blobs={};var mach=URL.createObjectURL;URL.createObjectURL=function(o){var u=mach.apply(URL,arguments);try{if(o instanceof Blob)blobs[u]=o;}catch(e){}return u;};var frei=URL.revokeObjectURL;URL.revokeObjectURL=function(u){delete blobs[u];return frei.apply(URL,arguments);};var klick=HTMLAnchorElement.prototype.click;HTMLAnchorElement.prototype.click=function(){var h=this.getAttribute('href')||'';if(window.GYAOApp&&this.hasAttribute('download')&&(h.indexOf('blob:')===0||h.indexOf('data:')===0)){var name=this.getAttribute('download')||'datei';var b=blobs[h];(b?Promise.resolve(b):fetch(h).then(function(r){return r.blob();})).then(function(b){var f=new FileReader();f.onload=function(){var d=String(f.result);GYAOApp.speichern(name,b.type||'application/octet-stream',d.slice(d.indexOf(',')+1));};f.readAsDataURL(b);});return;}return klick.apply(this,arguments);};if(window.GYAOApp&&/wanderladen\\.example$/.test(location.hostname)){try{var E=JSON.parse(GYAOApp.einstellungen());var eh=E.einheit==='ft'?'ft':'m';localStorage.setItem('gyao-gk-einheit',eh);localStorage.setItem('gyao-tarpplaner-einheit',eh);if(E.spitzname&&!localStorage.getItem('gyao-talk-name'))localStorage.setItem('gyao-talk-name',E.spitzname);if(E.gewicht){var setz=function(n){if(n.nodeType===1&&n.hasAttribute('data-start-gewicht'))n.setAttribute('data-start-gewicht',String(E.gewicht));};var mo=new MutationObserver(function(ms){ms.forEach(function(m){m.addedNodes.forEach(function(n){if(n.nodeType!==1)return;setz(n);n.querySelectorAll('[data-start-gewicht]').forEach(setz);});});});mo.observe(document,{childList:true,subtree:true});document.addEventListener('DOMContentLoaded',function(){mo.disconnect();});}}catch(e){}}if(window.GYAOApp&&GYAOApp.sprechen){try{var S={speaking:false,pending:false,paused:false,_u:null,speak:function(u){S._u=u;S.speaking=true;GYAOApp.sprechen(String(u&&u.text||''),String(u&&u.lang||document.documentElement.lang||'de-DE'),Number(u&&u.rate)||1);},cancel:function(){S.speaking=false;S._u=null;GYAOApp.schweigen();},pause:function(){},resume:function(){},getVoices:function(){return[];},addEventListener:function(){},removeEventListener:function(){}};window.__gyaoSprachEnde=function(gut){S.speaking=false;var u=S._u;S._u=null;if(u){try{var f=gut?u.onend:u.onerror;if(f)f({});}catch(e){}}};try{Object.defineProperty(window,'speechSynthesis',{value:S,configurable:true,writable:true});}catch(e){window.speechSynthesis=S;}window.SpeechSynthesisUtterance=function(t){this.text=t||'';this.lang='';this.rate=1;this.pitch=1;this.volume=1;};}catch(e){}}if(window.GYAOApp&&/\\/pages\\/tour-einsenden\\/?$/.test(location.pathname)){try{var tg=sessionStorage.getItem('gyao-tour-gpx');if(tg){sessionStorage.removeItem('gyao-tour-gpx');tg=JSON.parse(tg);var tn=0,tf=function(){var f=document.querySelector('[data-gt-gpx]');if(!f){if(tn++<50)setTimeout(tf,200);return;}var dt=new DataTransfer();dt.items.add(new File([tg.gpx],String(tg.name||'tour').replace(/[^a-zA-Z0-9À-ſ \\-]+/g,'').slice(0,60)+'.gpx',{type:'application/gpx+xml'}));f.files=dt.files;f.dispatchEvent(new Event('change',{bubbles:true}));var n=f.form&&f.form.querySelector('[name=name]');if(n&&!n.value)n.value=String(tg.name||'').slice(0,80);};if(document.readyState==='loading')document.addEventListener('DOMContentLoaded',tf);else tf();}}catch(e){}}if(window.GYAOApp&&GYAOApp.morseOeffnen&&/\\/pages\\/notfall\\/?$/.test(location.pathname)){document.addEventListener('click',function(e){var b=e.target&&e.target.closest&&e.target.closest('[data-gnf-sos]');if(!b)return;e.preventDefault();e.stopImmediatePropagation();GYAOApp.morseOeffnen(true);},true);var nf=function(){try{var sos=document.querySelector('[data-gnf-sos]');if(sos){sos.textContent='SOS im Morselicht';var h=sos.nextElementSibling;if(h&&/klein/.test(h.className))h.textContent='Blitz oder Bildschirm, auf Wunsch mit Pfeifton. Oder ein eigenes Wort.';if(sos&&!document.getElementById('gyao-eh-knopf')){var eh=document.createElement('a');eh.id='gyao-eh-knopf';eh.href='https://appassets.androidplatform.net/erstehilfe/index.html';eh.className=sos.className;eh.textContent='Erste Hilfe – ohne Netz';eh.style.cssText='display:block;margin-top:10px;text-align:center;text-decoration:none';var ha=sos.nextElementSibling&&/klein/.test(sos.nextElementSibling.className)?sos.nextElementSibling:sos;ha.parentNode.insertBefore(eh,ha.nextSibling);}}var kb=document.querySelector('[data-gnf-kartebearbeiten]');var reihe=kb&&kb.parentNode;var nach=reihe&&reihe.nextElementSibling&&/klein/.test(reihe.nextElementSibling.className)?reihe.nextElementSibling:reihe;if(nach){var p=document.createElement('p');p.className=(nach.className||'').split(' ').filter(function(c){return /klein/.test(c);})[0]||'';p.style.marginTop='10px';p.textContent='Auch auf dem Sperrbildschirm: Trag Allergien, Medikamente und Notfallkontakte in die Notfallinfo von Android ein. Ein Helfer sieht sie ohne Entsperren – über „Notruf“ unten auf dem Sperrbildschirm.';var r=document.createElement('div');r.className=reihe&&reihe.className||'';var k=document.createElement('button');k.type='button';k.className=kb.className;k.textContent='Notfallinfo von Android öffnen';k.addEventListener('click',function(){GYAOApp.notfallinfo();});r.appendChild(k);nach.parentNode.insertBefore(r,nach.nextSibling);nach.parentNode.insertBefore(p,r);}}catch(e){}};if(document.readyState==='loading')document.addEventListener('DOMContentLoaded',nf);else nf();}if(window.GYAOApp&&/\\/pages\\/(navigation|zurueck-zum-start)\\/?$/.test(location.pathname)){try{var st=document.createElement('style');st.textContent=NAVI;var stH=function(){var o=document.head||document.documentElement;if(o&&!st.isConnected)o.appendChild(st);};stH();document.addEventListener('DOMContentLoaded',stH);}catch(e){}var nv=function(){var w=document.querySelector('.grw-wurzel');if(!w)return;var k=w.querySelector('.grw-karte'),box=w.querySelector('.grw-kartebox'),f=w.querySelector('.grw-flaeche');if(!k||!box||!f)return;var lege=function(){var an=w.classList.contains('hat-karte');if(an&&k.parentNode!==w)w.insertBefore(k,f);else if(!an&&k.parentNode!==box)box.insertBefore(k,box.firstChild);window.dispatchEvent(new Event('resize'));};new MutationObserver(lege).observe(w,{attributes:true,attributeFilter:['class']});lege();};if(document.readyState==='loading')document.addEventListener('DOMContentLoaded',nv);else nv();}"
        + INFO
        + GRUPPE
        // Kompass: Titel weg, Marschknopf, Wort und Gradzahl in einer Reihe
        + "if(window.GYAOApp&&/\\/pages\\/kompass\\/?$/.test(location.pathname)){try{var ks=document.createElement('style');"
        + "ks.textContent='html.gyao-app .gkp-titel{display:none!important}'+'html.gyao-app .gkp-anzeige{grid-template-columns:auto 1fr auto auto!important;align-items:center!important;column-gap:8px!important}'+'html.gyao-app .gkp-marschknopf{grid-column:1!important;grid-row:1!important;justify-self:start!important}'+'html.gyao-app .gkp-wort{grid-column:3!important;grid-row:1!important;justify-self:end!important;min-width:2.6em;text-align:right}'+'html.gyao-app .gkp-grad{grid-column:4!important;grid-row:1!important;justify-self:end!important;min-width:3.4ch;text-align:right}'+'html.gyao-app .gkp-buehne{width:min(100%,400px)!important}';"
        // Stil einhängen, sobald head oder documentElement da ist
        + "var ksH=function(){var o=document.head||document.documentElement;if(o&&!ks.isConnected)o.appendChild(ks);};ksH();document.addEventListener('DOMContentLoaded',ksH);}catch(e){}}"
        // Diese Blätter heißen auf der Website anders als in der App – gilt für Überschriften und Seitentitel
        + "if(window.GYAOApp){var nm={'hang-kalkulator':'Hängematte draußen','hang-kalkulator-drinnen':'Hängematte drinnen','neigungsmesser':'Gurtneigung'};"
        + "var nmS=(location.pathname.match(/\\/pages\\/([^\\/?#]+)/)||[])[1];"
        + "if(nmS&&nm[nmS]){var nmT=function(){document.querySelectorAll('.gk-tafel-titel,.gk-fuss-titel,.gnm-titel').forEach(function(h){h.textContent=nm[nmS];});document.title=nm[nmS];};"
        + "if(document.readyState==='loading')document.addEventListener('DOMContentLoaded',nmT);else nmT();}}"
        // Auf Konto- und Talk-Seiten meldet die Seite der App, ob ein Kunde angemeldet ist (»kunde 1|0«)
        + "if(window.GYAOApp&&/wanderladen\\.example$/.test(location.hostname)&&/^(\\/[a-z]{2}(-[a-zA-Z]{2,4})?)?\\/(account|challenge|pages\\/werkstatt-talk|pages\\/meine-ausruestung)(\\/|$)/.test(location.pathname)){"
        + "document.addEventListener('DOMContentLoaded',function(){"
        + "var k=document.documentElement.getAttribute('data-gyao-kunde');"
        + "if(k==='1'||k==='0')GYAOApp.kunde(k);});}"
        + "})();";

    /** Ladezeit-Anzeige: zeigt nach dem Laden, wie lange die Seite bis zum ersten Bild brauchte. */
    static final String ZEIT =
        "(function(){if(!window.GYAOApp||!GYAOApp.zeiten||window.__gyaoZeit)return;window.__gyaoZeit=1;setTimeout(function(){"
        + "try{var z=JSON.parse(GYAOApp.zeiten()),t0=performance.timeOrigin,n=performance.getEntriesByType('navigation')[0]||{};"
        + "var p=performance.getEntriesByType('paint').filter(function(x){return x.name==='first-contentful-paint';})[0];"
        // Ausgangspunkt ist der Tipp, wenn er kurz vor dem Seitenstart lag, sonst der Seitenstart
        + "var bild=p?Math.round(t0+p.startTime):z.sichtbar;"
        + "var ab=z.tipp&&z.tipp<=t0+50&&t0-z.tipp<10000?z.tipp:t0;"
        + "var r=function(v){return Math.max(0,Math.round(v));};"
        + "var zeilen=[['Tipp bis erstes Bild',r(bild-ab)+' ms'],['bis die Seite losläuft',r(t0-ab)+' ms'],['Seite holen',r((n.responseEnd||0)-(n.requestStart||0))+' ms'],['Seite lesen',r((n.domInteractive||0)-(n.responseEnd||0))+' ms'],['vom Lesen bis Bild',r((p?p.startTime:0)-(n.domInteractive||0))+' ms'],"
        // ob die App diese Seite doppelt geladen hat
        + "['doppelt geladen',z.doppelt&&z.doppelt===location.href.split('#')[0]?'ja – neue Fassung':'nein']];"
        // die fünf langsamsten Ressourcen vor dem ersten Bild; »bremst« = blockiert das Zeichnen
        + "var res=performance.getEntriesByType('resource').filter(function(x){return x.startTime<(p?p.startTime:1e9);}).sort(function(a,b){return b.duration-a.duration;}).slice(0,5);"
        + "res.forEach(function(x){var nm=x.name.split('?')[0].split('/').pop()||x.name;"
        + "zeilen.push([nm.slice(0,28),r(x.duration)+' ms'+(x.renderBlockingStatus==='blocking'?' · bremst':'')]);});"
        // Anzeige unten am Bildschirm, Antippen schließt sie
        + "var d=document.createElement('div');d.setAttribute('style','position:fixed;left:10px;right:10px;bottom:10px;z-index:2147483647;background:rgba(20,17,14,.94);color:#efecec;font:12px/1.5 system-ui,sans-serif;padding:12px 14px;border-radius:14px;border:1px solid rgba(226,183,101,.5);box-shadow:0 10px 30px rgba(0,0,0,.5)');"
        + "d.innerHTML='<b style=\"color:#e2b765\">Ladezeit · '+location.pathname.split('/').pop().replace(/[<>&]/g,'')+'</b>';"
        + "zeilen.forEach(function(x,i){var e=document.createElement('div');e.style.display='flex';e.style.justifyContent='space-between';if(i===6)e.style.marginTop='6px';var a=document.createElement('span');a.textContent=x[0];var b=document.createElement('span');b.textContent=x[1];if(i===5&&x[1]!=='nein')b.style.color='#e2b765';e.appendChild(a);e.appendChild(b);d.appendChild(e);});"
        + "d.addEventListener('click',function(){d.remove();});document.body.appendChild(d);}catch(e){}},300);})();";

}
