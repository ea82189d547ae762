/*
 * Road-rating buttons store the current GPS fix together with the route segment under it as a
 * Rating, using one of three type strings. The fix and segment come from the active ride, so
 * nothing is saved outside a ride or before its first fix.
 */
package pl.peltanor.navi

import android.widget.Toast
import kotlin.math.roundToInt
import pl.peltanor.navi.data.Rating
import pl.peltanor.navi.data.RatingStore
import pl.peltanor.navi.routing.SurfaceText

/** Tryb oceniania dróg: Asfalt / Szuter / Zakaz zapisują bieżące miejsce z odcinkiem trasy pod nim. */
internal fun MainActivity.wireRating() {
    b.rateAsphalt.setOnClickListener { ocenDroge("asfalt") }
    b.rateGravel.setOnClickListener { ocenDroge("szuter") }
    b.rateForbidden.setOnClickListener { ocenDroge("zakaz") }
}

internal fun MainActivity.ocenDroge(typ: String) {
    // Null means there is no ride or no fix yet; the toast explains this and the rating is
    // dropped.
    val (fix, seg) = jazdaTeraz() ?: run {
        Toast.makeText(this, "Brak pozycji GPS — ocena niezapisana", Toast.LENGTH_SHORT).show(); return
    }
    // When no segment lies under the fix, all seg* fields are null; the speed is converted from
    // m/s to km/h, so 25 m/s is stored as 90.
    RatingStore(filesDir).add(Rating(
        lat = fix.latitude, lon = fix.longitude, type = typ, score = null, createdAt = System.currentTimeMillis(),
        tags = seg?.tags, segLengthM = seg?.lengthM, segKmFromStart = seg?.kmFromStart, segWarn = seg?.warn,
        segCls = seg?.let { SurfaceText.speedKey(it.tags) },
        speedKmh = (fix.speed * 3.6f).roundToInt(), accuracyM = fix.accuracy.roundToInt(),
    ))
    Toast.makeText(this, "Zapisano ocenę: $typ", Toast.LENGTH_SHORT).show()
}
