/*
 * Translates OSM way tags (highway, surface, smoothness, tracktype) into Polish descriptions, a
 * compact map label, a colour string, a difficulty reason and a speed-class key. The text
 * functions return unknown tag values unchanged, and they fall back to a default text or null when
 * a tag is absent. classColor is the central classification, checked in order with the first match
 * winning. speedKey maps classColor's literal colour strings back to speed keys, so the two must
 * be edited together.
 */
package pl.peltanor.navi.routing

/**
 * Obiekt SurfaceText definiuje tekstowy opis nawierzchni, kolory mapy i klasę szybkości
 * na podstawie tagów surface, smoothness, tracktype oraz highway.
 */
object SurfaceText {

    /**
     * Used only by classColor as its fallback when the surface is missing or not in its lists;
     * these road classes are then treated like paved surfaces.
     */
    private val PAVED_HIGHWAYS = setOf(
        "motorway", "motorway_link", "trunk", "trunk_link", "primary", "primary_link",
        "secondary", "secondary_link", "tertiary", "tertiary_link", "unclassified",
        "residential", "living_street", "service", "road")

    /**
     * Zwraca polską nazwę klasy drogi na podstawie tagu highway z OSM.
     */
    fun highwayPl(tags: Map<String, String>): String = when (val h = tags["highway"]) {
        "motorway", "motorway_link" -> "autostrada"
        "trunk", "trunk_link" -> "ekspresowa (trunk)"
        "primary", "primary_link" -> "główna (primary)"
        "secondary", "secondary_link" -> "powiatowa (secondary)"
        "tertiary", "tertiary_link" -> "drugorzędna"
        "unclassified" -> "lokalna"
        "residential", "living_street" -> "ulica osiedlowa"
        "service" -> "serwisowa/dojazdowa"
        "track" -> "droga gruntowa (track)"
        // A missing highway tag gives a generic word; unlisted values such as "path" are returned
        // raw.
        null -> "droga"
        else -> h
    }

    fun surfacePl(tags: Map<String, String>): String = when (val v = tags["surface"]) {
        "asphalt" -> "asfalt"; "paved" -> "utwardzona"
        "concrete" -> "beton"; "sett" -> "kocie łby (sett)"
        "paving_stones" -> "kostka brukowa"; "cobblestone" -> "bruk"
        "grass_paver" -> "płyty ażurowe"; "pebblestone" -> "otoczaki"
        "gravel" -> "szuter (gravel)"; "fine_gravel" -> "drobny szuter"
        "compacted" -> "utwardzony szuter"; "unpaved" -> "nieutwardzona"
        "ground", "dirt", "earth" -> "grunt"; "mud" -> "błoto"
        "sand" -> "piach"; "grass" -> "trawa"; "clay" -> "glina"
        "metal" -> "metal"
        // The track note matches classColor, where a track without a recognised surface gets
        // "#27ae60", which speedKey maps to "szuter".
        null -> if (tags["highway"] == "track") "brak tagu (zakładamy szuter)" else "brak tagu"
        else -> v
    }

    /**
     * Returns null only when the tag is absent, so etykietaMapy can drop the part; unknown values
     * are echoed.
     */
    fun smoothnessPl(tags: Map<String, String>): String? = when (val v = tags["smoothness"]) {
        "excellent" -> "doskonała"
        "good" -> "dobra"
        "intermediate" -> "średnia"
        "bad" -> "zła"
        "very_bad" -> "bardzo zła"
        "horrible" -> "fatalna"
        "very_horrible" -> "ekstremalna"
        "impassable" -> "nieprzejezdna!"
        null -> null
        else -> v
    }

    /**
     * Same null contract; etykietaMapy does not call this and shortens the raw tag instead.
     */
    fun tracktypePl(tags: Map<String, String>): String? = when (val v = tags["tracktype"]) {
        "grade1" -> "grade1 — twarda (utwardzona)"
        "grade2" -> "grade2 — szuter zwarty"
        "grade3" -> "grade3 — mieszana, miękka"
        "grade4" -> "grade4 — gruntowa z roślinnością"
        "grade5" -> "grade5 — ledwo widoczna"
        null -> null
        else -> v
    }

    /**
     * Example: highway=track, surface=gravel, tracktype=grade2, smoothness=bad gives "gruntowa ·
     * szuter · g2 · zła".
     */
    fun etykietaMapy(tags: Map<String, String>): String {
        // Shorter names than highwayPl, plus "path"; null when highway is absent so the class is
        // left out of the label.
        val klasaDrogi = when (val h = tags["highway"]) {
            "motorway", "motorway_link" -> "autostrada"
            "trunk", "trunk_link" -> "ekspresowa"
            "primary", "primary_link" -> "główna"
            "secondary", "secondary_link" -> "powiatowa"
            "tertiary", "tertiary_link" -> "drugorzędna"
            "unclassified" -> "lokalna"
            "residential", "living_street" -> "osiedlowa"
            "service" -> "dojazdowa"
            "track" -> "gruntowa"
            "path" -> "ścieżka"
            null -> null
            else -> h
        }
        // Never null: a missing surface gives "brak danych", so every label has a surface part;
        // sett and cobblestone share one word here.
        val nawierzchnia = when (val v = tags["surface"]) {
            "asphalt" -> "asfalt"; "paved" -> "utwardzona"; "concrete" -> "beton"
            "sett", "cobblestone" -> "bruk"; "paving_stones" -> "kostka"
            "gravel" -> "szuter"; "fine_gravel" -> "drobny szuter"
            "compacted" -> "szuter zwarty"; "unpaved" -> "nieutwardzona"
            "ground", "dirt", "earth" -> "grunt"; "mud" -> "błoto"; "sand" -> "piach"
            "grass" -> "trawa"; "grass_paver" -> "ażur"; "pebblestone" -> "otoczaki"
            "clay" -> "glina"; "metal" -> "metal"
            null -> "brak danych"
            else -> v
        }
        val twardosc = smoothnessPl(tags)
        // "grade3" becomes "g3"; other values keep their text with any "grade" substring replaced.
        val typ = tags["tracktype"]?.replace("grade", "g")
        // The order is class, surface, tracktype, smoothness, and listOfNotNull drops the absent
        // parts.
        return listOfNotNull(klasaDrogi, nawierzchnia, typ, twardosc).joinToString(" · ")
    }

    fun classColor(tags: Map<String, String>): String {
        val surface = tags["surface"]; val smoothness = tags["smoothness"]
        return when {
            // Rough smoothness wins over any surface, e.g. asphalt with smoothness=horrible gives
            // "#d11616"; "bad" and better fall through to the surface checks.
            smoothness in setOf("impassable", "very_horrible", "horrible", "very_bad") ||
                    surface in setOf("mud", "sand") -> "#d11616"
            surface in setOf("gravel", "fine_gravel", "compacted", "unpaved", "dirt",
                "ground", "earth", "grass", "grass_paver", "pebblestone", "clay") -> "#e8741e"
            surface in setOf("asphalt", "paved", "concrete", "sett", "paving_stones",
                "cobblestone", "metal") -> "#2b7bdb"
            // Reached only when the surface is missing or unlisted.
            tags["highway"] == "track" -> "#27ae60"
            // Anything else, such as path or a missing highway, ends at "#7a8492".
            tags["highway"] in PAVED_HIGHWAYS -> "#2b7bdb"
            else -> "#7a8492"
        }
    }

    /**
     * Checks surface before smoothness, so sand tagged impassable gives "piach". Every way that
     * classColor marks "#d11616" gets one of the specific reasons here, not the generic text.
     */
    fun reasonFor(tags: Map<String, String>): String = when {
        tags["surface"] == "sand" -> "piach"
        tags["surface"] == "mud" -> "błoto"
        tags["smoothness"] == "impassable" -> "nieprzejezdne!"
        tags["smoothness"] in setOf("horrible", "very_horrible") -> "fatalna nawierzchnia"
        tags["smoothness"] == "very_bad" -> "bardzo zła nawierzchnia"
        else -> "trudny odcinek"
    }

    /**
     * "#2b7bdb" and "#7a8492" both give "asfalt", so an untagged way counts as asphalt. Changing a
     * colour literal in classColor without changing it here silently moves those ways to "asfalt".
     */
    fun speedKey(tags: Map<String, String>): String = when (classColor(tags)) {
        "#d11616" -> "teren"
        "#e8741e", "#27ae60" -> "szuter"
        else -> "asfalt"
    }
}
