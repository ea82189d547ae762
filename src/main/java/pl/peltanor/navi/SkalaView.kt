/*
 * Draws a metric scale bar for the map and keeps it in step with the map projection. The companion
 * function `odswiez` projects a horizontal segment of `maxDp` width at the bar's height, measures
 * it in metres, rounds that down to a 1-2-5 value and passes the value and its pixel length to
 * `ustaw`. `ustaw` stores the label and the length, then requests layout and redraw; `onMeasure`
 * sizes the view from the stored length and `onDraw` paints the bar. `powiekszenie` scales the
 * text, the stroke and all sizes that use it. The view is set to GONE when no positive, finite
 * distance can be computed.
 */
package pl.peltanor.navi

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import java.util.Locale
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Linijka ze skala metryczna dla mapy.
 * Pokazuje dlugosc (m/km) odcinka mapy mierzonego na wysokosci widoku; dlugosci
 * "okraglaja sie" do 1,2,5-kolejnych wartosci. Gdy odleglosci nie da sie policzyc — chowa sie.
 */
class SkalaView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : View(ctx, attrs, defStyle) {

    private val gestosc = resources.displayMetrics.density
    private fun dp(v: Float) = v * gestosc

    // Powiekszenie skali — ustawiane z zewnatrz
    var powiekszenie: Float = 1f
        set(value) { field = value; napis.textSize = dp(11f) * value; kreska.strokeWidth = dp(2f) * value; requestLayout(); invalidate() }

    private val tlo = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#66FFFFFF") }
    private val kreska = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#33383F"); strokeWidth = dp(2f); strokeCap = Paint.Cap.SQUARE }
    private val napis = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#33383F"); textSize = dp(11f); isFakeBoldText = true }

    /**
     * Only `ustaw` sets these two fields; while `dlugoscPx` is 0 nothing is drawn and the width
     * falls back to the 40dp minimum.
     */
    private var etykieta = ""
    private var dlugoscPx = 0f

    /** Ustawia dlugosc linijki z opisem metrycznym. Wywolywane przez [odswiez]. */
    fun ustaw(metry: Double, px: Float) {
        val tekst = opis(metry)
        // Returns without a relayout when the label is unchanged and the length moved by less than
        // half a pixel, so changes too small to see cause no redraw.
        if (tekst == etykieta && abs(px - dlugoscPx) < 0.5f) return
        etykieta = tekst; dlugoscPx = px
        requestLayout(); invalidate()
    }

    /**
     * Examples: 500 gives "500 m", 1500 gives "1.5 km", 2000 gives "2.0 km", which the replace
     * turns into "2 km", and 20000 gives "20 km". Locale.ROOT keeps the dot as the decimal
     * separator, so the replace always matches.
     */
    private fun opis(m: Double): String = when {
        m >= 1000 -> { val km = m / 1000
            if (km >= 10) String.format(Locale.ROOT, "%.0f km", km)
            else String.format(Locale.ROOT, "%.1f km", km).replace(".0 km", " km") }
        else -> String.format(Locale.ROOT, "%.0f m", m)
    }

    override fun onMeasure(wSpec: Int, hSpec: Int) {
        // The width is the bar plus 5dp (scaled) on each side, at least 40dp; the parent's measure
        // specs are ignored.
        val szer = (dlugoscPx + dp(10f) * powiekszenie).coerceAtLeast(dp(40f)).toInt()
        setMeasuredDimension(szer, (dp(26f) * powiekszenie).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        // Draws nothing until `ustaw` has given a positive length.
        if (dlugoscPx <= 0f) return
        val pad = dp(5f) * powiekszenie
        val end = pad + dlugoscPx
        // The bar's baseline sits 5dp (scaled) above the bottom; the ticks rise `tickH` above it
        // and the text sits above the ticks.
        val by = height - dp(5f) * powiekszenie
        val tickH = dp(6f) * powiekszenie

        // The background ends 5dp past the bar's end, matching `onMeasure`; its corner radius is
        // not scaled by `powiekszenie`.
        canvas.drawRoundRect(RectF(0f, 0f, end + dp(5f) * powiekszenie, height.toFloat()),
            dp(3f), dp(3f), tlo)

        // linia skali + końce pionowe (jak linijka)
        canvas.drawLine(pad, by, end, by, kreska)
        canvas.drawLine(pad, by - tickH, pad, by, kreska)
        canvas.drawLine(end, by - tickH, end, by, kreska)
        canvas.drawText(etykieta, pad + dp(3f) * powiekszenie, by - tickH - dp(3f) * powiekszenie, napis)
    }

    companion object {
        /**
         * Przelicza podziałkę dla odcinka o szerokości maxDp, mierzonego przez projekcję mapy
         * na wysokości środka widoku (lub w połowie wysokości mapy, gdy widok jest poza nią).
         */
        fun odswiez(map: MapLibreMap, mapaView: View, widok: SkalaView, maxDp: Float) {
            val szerokość = widok.resources.displayMetrics.density * maxDp
            val hMap = mapaView.height
            if (mapaView.width <= 0 || hMap <= 0) return

            // Pomiar na wysokości środka widoku względem mapy.
            val widokPos = IntArray(2); widok.getLocationInWindow(widokPos)
            val mapaPos = IntArray(2); mapaView.getLocationInWindow(mapaPos)
            val widokHpx = widok.height
            // This is the vertical centre of the scale view in the map's coordinates, taken from
            // both views' positions in the window.
            val y = (widokPos[1] - mapaPos[1]).toFloat() + widokHpx / 2f
            // Falls back to mid-map height when the scale view has no height yet or its centre
            // lies outside the map.
            val punktY = if (widokHpx > 0 && y > 0f && y < hMap) y else hMap / 2f
            // The x value is clamped so that x + szerokość stays inside the map width, or set to 0
            // when the map is narrower than the segment.
            val x = (widokPos[0] - mapaPos[0]).toFloat()
                .coerceIn(0f, (mapaView.width - szerokość).coerceAtLeast(0f))

            val lewoLL = map.projection.fromScreenLocation(PointF(x, punktY))
            val prawoLL = map.projection.fromScreenLocation(PointF(x + szerokość, punktY))
            val metry = odleglosc(lewoLL.latitude, lewoLL.longitude, prawoLL.latitude, prawoLL.longitude)
            // Hides the bar when the projection gives a distance that is not finite or is zero.
            if (!metry.isFinite() || metry <= 0) { widok.visibility = View.GONE; return }

            val pot = intArrayOf(1, 10, 100, 1000, 10000, 100000, 1000000)
            val kroki = intArrayOf(1, 2, 5)
            var cel = 1.0
            // Keeps the largest 1-2-5 value not above `metry` (for example, 3400 gives 2000). The
            // value stays 1.0 when `metry` is below 1, and the highest value possible is
            // 5,000,000.
            for (p in pot) for (k in kroki) { val v = (p * k).toDouble(); if (v <= metry) cel = v }

            widok.visibility = View.VISIBLE
            // The bar's length is in proportion to the rounded value: with maxDp 100 at density 2,
            // szerokość is 200 px, and cel 2000 with metry 3400 gives about 117.6 px.
            widok.ustaw(cel, (szerokość * (cel / metry)).toFloat())
        }

        private fun odleglosc(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            // Haversine distance on a sphere of mean Earth radius in metres; `minOf` keeps
            // rounding error from pushing the asin argument above 1.
            val R = 6371000.0
            val dLat = Math.toRadians(lat2 - lat1); val dLon = Math.toRadians(lon2 - lon1)
            val a = sin(dLat / 2) * sin(dLat / 2) +
                    cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
            return 2 * R * asin(minOf(1.0, sqrt(a)))
        }
    }
}
