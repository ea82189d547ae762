package pl.peltanor.navi.nav

import android.location.Location
import pl.peltanor.navi.domain.VoiceHint
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Mózg jazdy:
 *
 *  1) RZUT NA LINIĘ TRASY — jedna pozycja na trasie zamiast surowego GPS.
 *     Każdy manewr ma z góry policzony dystans po linii (przy setRoute), więc
 *     odległość „za X m" liczy się z różnicy dystansów na linii.
 *  2) ZAPOWIADACZ Z HORYZONTEM CZASOWYM — kiedy mówić, ZALEŻY OD PRĘDKOŚCI, nie
 *     od samego dystansu:
 *       earlyAt  = clamp(40 s × v, 420..1200 m) — „za N metrów, manewr"
 *       mainAt   = clamp(17 s × v,  45..500 m)  — pełny opis
 *       nowAt    = clamp(5 s × v,   15..140 m)  — „teraz"
 *     ZBITKA = „X, a potem Y", gdy Y leży nie dalej niż max(8 s × v, 120 m)
 *     za X. „Wolno mi mówić" = 7 s jazdy od ostatniej zapowiedzi; kwant 50 m.
 *  3) TRACKER PUNKTÓW — dojazd do kolejnych punktów trasy po kolei.
 */
class GuidanceEngine {
  data class Guidance(
    val progressM: Double,
    val distToDestM: Double,
    val offRouteM: Double,
    val maneuver: VoiceHint?,
    val distToManeuverM: Double,
    /** Fraza do wypowiedzenia właśnie teraz albo null. */
    val speakNow: String?,
    val arrivedWaypoint: Boolean = false,
    /** Dojazd do OSTATNIEGO punktu = do celu. */
    val finalArrival: Boolean = false,
    val reachedWaypoints: Int = 0,
    val avgSpeedMps: Double = 0.0,
    /** Kolejny manewr + dystans DO niego. */
    val nextManeuver: VoiceHint? = null,
    val distToNextManeuverM: Double = 0.0,
  )

  /** Wczesne zapowiedzi i „teraz" po już wypowiedzianym „za X m" tylko gdy true. */
  @Volatile var fullAnnouncements: Boolean = true

  private var line: List<DoubleArray> = emptyList() // lon, lat
  private var cum = DoubleArray(0) // skumulowany dystans od startu linii
  private var hints: List<VoiceHint> = emptyList()
  private var hintAt = DoubleArray(0) // pozycja każdego manewru NA linii trasy

  // rzut (stan)
  private var progressIdx = 0
  private var ostatnieS = 0.0 // ostatnia pozycja na linii (m)
  private var pierwszyRzut = true
  private var skokRatunkowy = false // ostatni rzut przeskoczył dalej niż horyzont — punkty nie są wtedy meldowane
  private var avgSpeed = 0.0

  private var nextHint = 0 // indeks nadchodzącego manewru
  private var earlyHint = -1 // indeks z wcześniejszą zapowiedzią (420..1200 m)
  private var spokenHint = -1 // indeks z „za X m…" (45..500 m)
  private var nowHint = -1 // indeks z „teraz…" (≤140 m)
  private var mainSpokenAtM = Double.MAX_VALUE // z której odległości padło „za…"

  // manewr dopowiedziany już jako „a potem …" w poprzedniej zbitce — nie
  // dostaje osobnego „za X…"
  private var zbitkaHint = -1

  // odstępy między zapowiedziami (liczone w przejechanych metrach)
  private var ostatniaZapowiedzOdo = -1e9 // przebytoM ostatniej zapowiedzi
  private var ostatniaFraza: String? = null // do deduplikacji identycznych
  private var ostatniaFrazaOdo = -1e9

  // punkty trasy — lista + ścigana kolejka
  private var wps: List<DoubleArray> = emptyList()
  private var wpAt = DoubleArray(0) // dystans na linii
  private var nextWp = 0

  private var kursJazdy = Double.NaN // ostatni sensowny kurs z delt GPS
  private var przebytoM = 0.0 // dystans przejechany z fixów
  private var poprzLat = Double.NaN
  private var poprzLon = Double.NaN

  /**
   * Routes with fewer than two points, or whose distances do not match the line, count as no
   * route.
   */
  val hasRoute: Boolean get() = line.size >= 2 && cum.size == line.size

  fun setRoute(line: List<DoubleArray>, hints: List<VoiceHint>, waypoints: List<DoubleArray> = emptyList()) {
    this.line = line
    this.hints = hints
    this.wps = waypoints
    cum = DoubleArray(line.size)
    for (i in 1 until line.size) cum[i] = cum[i - 1] + distM(line[i - 1][1], line[i - 1][0], line[i][1], line[i][0])
    buildHintPositions()
    buildWpPositions()
    progressIdx = 0
    nextHint = 0
    earlyHint = -1
    spokenHint = -1
    nowHint = -1
    mainSpokenAtM = Double.MAX_VALUE
    nextWp = 0
    pierwszyRzut = true
    zbitkaHint = -1
    ostatnieS = 0.0
  }

  fun clear() = setRoute(emptyList(), emptyList(), emptyList())

  /** Jedno wywołanie na fix. */
  fun update(loc: Location): Guidance? =
    update(loc.latitude, loc.longitude, if (loc.hasSpeed()) loc.speed.toDouble() else null)

  fun update(lat: Double, lon: Double, speedMps: Double?): Guidance? {
    if (poprzLat.isFinite()) {
      // Local flat approximation at 111 320 m per degree, with longitude scaled by cos(lat).
      val dy = (lat - poprzLat) * 111320.0
      val dx = (lon - poprzLon) * 111320.0 * cos(Math.toRadians(lat))
      val d = sqrt(dy * dy + dx * dx)
      // Heading is taken only from moves of at least 6 m, so GPS noise while stopped does not spin
      // it.
      if (d >= 6.0) kursJazdy = Math.toDegrees(atan2(dx, dy))
      // Steps of 200 m or more are treated as position jumps and are not added to the distance
      // travelled.
      if (d < 200.0) przebytoM += d
    }
    poprzLat = lat
    poprzLon = lon

    val (s, off) = routeProgress(lat, lon) ?: return null
    val toDest = (cum.last() - s).coerceAtLeast(0.0)
    val v = speedMps ?: 0.0
    // This is an exponential average with alpha 0.12. The first non-zero speed seeds it directly.
    avgSpeed = if (avgSpeed <= 0.0) v else avgSpeed + (v - avgSpeed) * EMA_ALPHA
    val wp = checkWaypoint(s)

    if (hints.isEmpty() || hintAt.size != hints.size) {
      // Without usable hints, only progress and waypoint events are reported.
      return Guidance(s, toDest, off, null, 0.0, wp.speak, wp.arrived, wp.finalArrival, nextWp, avgSpeed)
    }
    // A manoeuvre counts as passed only once the position is 15 m beyond it, so small projection
    // jitter around the turn point does not skip it early. Moving on resets mainSpokenAtM so the
    // next manoeuvre starts with no remembered distance.
    while (nextHint < hints.size && hintAt[nextHint] < s - MANEWR_MINIETY_M) {
      nextHint++
      mainSpokenAtM = Double.MAX_VALUE
    }
    if (nextHint >= hints.size) {
      return Guidance(s, toDest, off, null, 0.0, wp.speak, wp.arrived, wp.finalArrival, nextWp, avgSpeed)
    }

    val hint = hints[nextHint]
    val dist = (hintAt[nextHint] - s).coerceAtLeast(0.0)
    val offRoute = off > OFF_ROUTE_MUTE_M
    // Speed is floored at 2.5 m/s so the windows never collapse when standing still. For example,
    // at 20 m/s mainAt = 20 × 17 = 340 m, nowAt = 100 m and earlyAt = 800 m; at 2.5 m/s they clamp
    // to 45, 15 and 420 m.
    val vv = max(avgSpeed, v).coerceAtLeast(2.5)
    val mainAt = (vv * (MAIN_LEAD_S + SPEECH_S)).coerceIn(ANNOUNCE_MIN_M, ANNOUNCE_MAX_M)
    val nowAt = (vv * NOW_LEAD_S).coerceIn(NOW_MIN_M, NOW_MAX_M)
    val earlyAt = (vv * EARLY_LEAD_S).coerceIn(EARLY_MIN_M, EARLY_MAX_M)
    val suffix = chainSuffix(vv)

    fun wolnoMowic(speed: Double): Boolean = przebytoM - ostatniaZapowiedzOdo >= speed * MIN_ODSTEP_S
    fun toSamoCoPrzed(speed: Double, phrase: String): Boolean =
      phrase == ostatniaFraza && przebytoM - ostatniaFrazaOdo < speed * POWTORKA_S

    val zbitka = zbitkaHint == nextHint
    // A manoeuvre already spoken as "a potem …" counts as given its main announcement, so it gets
    // no separate "za X m". Its "teraz" is still allowed.
    if (zbitka && nextHint > spokenHint) spokenHint = nextHint

    var speak: String? = null
    // The early call requires dist to exceed mainAt + 150 m, so it cannot fall right next to the
    // main call. It is also limited to an average speed above 11 m/s.
    if (!offRoute && fullAnnouncements && nextHint > earlyHint && dist <= earlyAt &&
      dist > EARLY_MAIN_GAP_M + mainAt && avgSpeed > 11.0 && wolnoMowic(vv)
    ) {
      earlyHint = nextHint
      if (!niemyManewr(hint.command)) {
        // The early distance is rounded to the nearest 100 m, e.g. 780 m becomes "za 800 metrów".
        speak = "za ${(Math.round(dist / 100.0) * 100).toInt()} metrów, ${hint.text}"
      }
    }
    if (!offRoute && dist <= mainAt && dist > nowAt && nextHint > spokenHint && wolnoMowic(vv)) {
      spokenHint = nextHint
      mainSpokenAtM = dist
      if (!niemyManewr(hint.command)) {
        val rounded = (Math.round(dist / 50.0) * 50).toInt()
        // The distance is rounded to 50 m. When that rounds below 50, only the bare manoeuvre text
        // is spoken.
        speak = (if (rounded >= 50) "za $rounded metrów, ${hint.text}" else hint.text) + suffix
      }
    }
    if (!offRoute && dist <= nowAt && nextHint > nowHint) {
      nowHint = nextHint
      // After a main call, "teraz" is said only if "za…" was said at least 60 m further out than
      // nowAt, full announcements are on and the spacing allows it. If no main call was made,
      // "teraz" is always attempted.
      val poMain = spokenHint == nextHint && !zbitka
      val daleko = !poMain || mainSpokenAtM >= nowAt + NOW_SEPARATION_M
      if (!niemyManewr(hint.command) && daleko && (!poMain || fullAnnouncements && wolnoMowic(vv))) {
        speak = hint.text + suffix
      }
    }

    if (speak != null) {
      // The same phrase repeated within 25 s of driving is dropped and does not reset the spacing.
      if (toSamoCoPrzed(vv, speak)) {
        speak = null
      } else {
        ostatniaZapowiedzOdo = przebytoM
        ostatniaFraza = speak
        ostatniaFrazaOdo = przebytoM
      }
    }
    val wpSpeak = wp.speak
    // A waypoint phrase replaces any manoeuvre phrase chosen on the same fix.
    if (wpSpeak != null && !toSamoCoPrzed(vv, wpSpeak)) {
      speak = wpSpeak
      ostatniaZapowiedzOdo = przebytoM
      ostatniaFraza = speak
      ostatniaFrazaOdo = przebytoM
    }
    // A chained phrase marks the following manoeuvre so it later skips its own "za X m"; a
    // waypoint phrase that replaced it marks nothing.
    if (suffix.isNotEmpty() && speak?.endsWith(suffix) == true) zbitkaHint = nextHint + 1

    val nextIdx = nextHint + 1
    val next = if (nextIdx < hints.size && hintAt.size == hints.size) hints[nextIdx] else null
    return Guidance(
      s, toDest, off, hint, dist, speak, wp.arrived, wp.finalArrival, nextWp, avgSpeed, next,
      if (next != null) (hintAt[nextIdx] - s).coerceAtLeast(0.0) else 0.0,
    )
  }

  /** Dopisek „, a potem Y", gdy kolejny manewr leży tuż za nadchodzącym. */
  private fun chainSuffix(v: Double): String {
    val i = nextHint + 1
    if (i >= hints.size || hintAt.size != hints.size) return ""
    val next = hints[i]
    if (niemyManewr(next.command)) return ""
    // Chaining applies when the next manoeuvre is at most max(8 s × v, 120 m) past this one. For
    // example, at 20 m/s that is up to 160 m.
    return if (hintAt[i] - hintAt[nextHint] <= (v * CHAIN_LEAD_S).coerceAtLeast(CHAIN_MIN_M)) ", a potem ${next.text}" else ""
  }

  private fun checkWaypoint(s: Double): WpEvent {
    if (wpAt.size != wps.size || nextWp >= wps.size) return WpEvent(null, false, false)
    // A waypoint counts as reached 25 m before its position on the line.
    if (s < wpAt[nextWp] - WP_ARRIVE_M) return WpEvent(null, false, false)
    val last = nextWp == wps.size - 1
    // The index advances even when the arrival is silenced by a jump, so that waypoint is never
    // announced later.
    nextWp++
    if (skokRatunkowy) return WpEvent(null, false, false)
    return if (last) WpEvent("Jesteś na miejscu.", false, true) else WpEvent("Dojechałeś do punktu.", true, false)
  }

  private fun buildWpPositions() {
    wpAt = DoubleArray(wps.size)
    if (wps.isEmpty() || cum.size != line.size) return
    var from = 0
    for (k in wps.indices) {
      val wp = wps[k]
      var best = from
      var bestD = Double.MAX_VALUE
      for (i in from until line.size) {
        val d = distM(wp[1], wp[0], line[i][1], line[i][0])
        if (d < bestD) {
          bestD = d
          best = i
        }
      }
      wpAt[k] = cum[best]
      // As with hints, waypoints are searched forward only, so their positions never decrease.
      from = best
    }
  }

  private fun buildHintPositions() {
    hintAt = DoubleArray(hints.size)
    if (hints.isEmpty() || cum.size != line.size) return
    var from = 0
    for (k in hints.indices) {
      val hint = hints[k]
      var best = from
      var bestD = Double.MAX_VALUE
      for (i in from until line.size) {
        val d = distM(hint.lat, hint.lon, line[i][1], line[i][0])
        if (d < bestD) {
          bestD = d
          best = i
        }
        // Stopping at the first point closer than 1 m keeps a manoeuvre on the earliest pass of a
        // route that crosses itself.
        if (d < 1.0) break
      }
      // Each search starts where the previous one matched, so positions along the line keep the
      // hint order.
      from = best
      hintAt[k] = cum[from]
    }
  }

  /** Pozycja na linii trasy (m) i odległość od linii (m); null bez trasy. */
  private fun routeProgress(lat: Double, lon: Double): Pair<Double, Double>? {
    if (line.size < 2 || cum.size != line.size) return null
    // The same flat projection is used for the segments, which holds over short local distances.
    val kx = cos(Math.toRadians(lat)) * 111320.0
    val ky = 111320.0
    val px = lon * kx
    val py = lat * ky
    val last = line.size - 1

    // najbliższy odcinek w [from, to); odcinek zgodny z kursem jazdy wygrywa,
    // jeśli jest niewiele dalej niż najbliższy
    fun scan(from: Int, to: Int): Triple<Int, Double, Double> {
      var bestIdx = from
      var bestD = Double.MAX_VALUE
      var bestT = 0.0
      var kursIdx = -1
      var kursD = Double.MAX_VALUE
      var kursT = 0.0
      for (i in from until to) {
        val ax = line[i][0] * kx
        val ay = line[i][1] * ky
        val bx = line[i + 1][0] * kx
        val by = line[i + 1][1] * ky
        val dx = bx - ax
        val dy = by - ay
        val len2 = dx * dx + dy * dy
        val t = if (len2 == 0.0) 0.0 else (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0.0, 1.0)
        val ex = px - (ax + t * dx)
        val ey = py - (ay + t * dy)
        val d = sqrt(ex * ex + ey * ey)
        if (d < bestD) {
          bestIdx = i
          bestD = d
          bestT = t
        }
        if (kursJazdy.isFinite() && len2 > 0.0 && d < kursD &&
          roznicaKatow(Math.toDegrees(atan2(dx, dy)), kursJazdy) <= KURS_TOLERANCJA
        ) {
          kursD = d
          kursIdx = i
          kursT = t
        }
      }
      // A segment matching the driving heading within 110° wins over the nearest segment if it is
      // at most 15 m farther away. This helps on parallel or overlapping carriageways.
      return if (kursIdx >= 0 && kursD <= bestD + KURS_ZAPAS_M) Triple(kursIdx, kursT, kursD)
      else Triple(bestIdx, bestT, bestD)
    }

    // pierwszy odcinek od początku, który jest nie dalej niż najbliższy + zapas
    fun scanNajwczesniejszy(from: Int, to: Int, zapas: Double): Triple<Int, Double, Double> {
      val best = scan(from, to)
      for (i in from until to) {
        val ax = line[i][0] * kx
        val ay = line[i][1] * ky
        val bx = line[i + 1][0] * kx
        val by = line[i + 1][1] * ky
        val dx = bx - ax
        val dy = by - ay
        val len2 = dx * dx + dy * dy
        val t = if (len2 != 0.0) (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0.0, 1.0) else 0.0
        val ex = px - (ax + t * dx)
        val ey = py - (ay + t * dy)
        val d = sqrt(ex * ex + ey * ey)
        if (d <= best.third + zapas && (!kursJazdy.isFinite() || len2 == 0.0 ||
            roznicaKatow(Math.toDegrees(atan2(dx, dy)), kursJazdy) <= KURS_TOLERANCJA)
        ) {
          return Triple(i, t, d)
        }
      }
      return best
    }

    if (pierwszyRzut) {
      pierwszyRzut = false
      // The first projection takes the earliest segment within 20 m of the nearest, so a route
      // starting on a loop does not begin at its end.
      val (idx, t, off) = scanNajwczesniejszy(0, last, REMIS_RZUTU_M)
      progressIdx = idx
      ostatnieS = cum[idx] + t * (cum[idx + 1] - cum[idx])
      return ostatnieS to off
    }

    // okno szukania: trochę wstecz, nie przed ostatnim zaliczonym punktem,
    // do przodu na horyzont zależny od prędkości
    var from = progressIdx
    // The window may reach back up to 30 m of line to tolerate small backward jitter.
    while (from > 0 && cum[progressIdx] - cum[from - 1] <= COFNIECIE_MAX_M) from--
    val minS = if (nextWp in 1..wpAt.size) wpAt[nextWp - 1] else 0.0
    // Projection never goes back before the last reached waypoint.
    while (from < line.size - 2 && cum[from] < minS) from++
    val horizon = (avgSpeed * 8.0).coerceAtLeast(80.0)
    var to = progressIdx + 1
    while (to < last && cum[to] - ostatnieS <= horizon) to++
    var (idx, t, off) = scan(
      from,
      (to + 1).coerceAtMost((progressIdx + 300).coerceAtMost(last)).coerceAtLeast((from + 1).coerceAtMost(last)),
    )
    // More than 100 m off the line inside the window triggers a whole-route scan. It is taken only
    // if it finds something closer.
    if (off > 100.0) {
      val full = scan(0, last)
      if (full.third < off) {
        idx = full.first
        t = full.second
        off = full.third
      }
    }
    progressIdx = idx
    val s = cum[idx] + t * (cum[idx + 1] - cum[idx])
    // A forward jump beyond the horizon silences waypoint arrivals for this fix.
    skokRatunkowy = s - ostatnieS > horizon
    ostatnieS = s
    return s to off
  }

  private fun roznicaKatow(a: Double, b: Double): Double {
    // The result is the smallest angle between two bearings, from 0 to 180°.
    val d = Math.abs(a - b) % 360.0
    return if (d > 180.0) 360.0 - d else d
  }

  private fun distM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2) * sin(dLat / 2) +
      cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
    // Haversine distance on a sphere of radius 6371 km.
    return 2 * 6.371e6 * atan2(sqrt(a), sqrt(1 - a))
  }

  /** Komendy, których się nie zapowiada. */
  private fun niemyManewr(cmd: Int): Boolean = cmd == 12 || cmd == 1

  private class WpEvent(val speak: String?, val arrived: Boolean, val finalArrival: Boolean)

  private companion object {
    const val ANNOUNCE_MAX_M = 500.0
    const val ANNOUNCE_MIN_M = 45.0
    const val CHAIN_LEAD_S = 8.0
    const val CHAIN_MIN_M = 120.0
    const val COFNIECIE_MAX_M = 30.0
    const val EARLY_LEAD_S = 40.0
    const val EARLY_MAIN_GAP_M = 150.0
    const val EARLY_MAX_M = 1200.0
    const val EARLY_MIN_M = 420.0
    const val EMA_ALPHA = 0.12
    const val KURS_TOLERANCJA = 110.0
    const val KURS_ZAPAS_M = 15.0
    const val MAIN_LEAD_S = 15.0
    const val MANEWR_MINIETY_M = 15.0
    const val MIN_ODSTEP_S = 7.0
    const val NOW_LEAD_S = 5.0
    const val NOW_MAX_M = 140.0
    const val NOW_MIN_M = 15.0
    const val NOW_SEPARATION_M = 60.0
    const val OFF_ROUTE_MUTE_M = 60.0
    const val POWTORKA_S = 25.0
    const val REMIS_RZUTU_M = 20.0
    const val SPEECH_S = 2.0
    const val WP_ARRIVE_M = 25.0
  }
}
