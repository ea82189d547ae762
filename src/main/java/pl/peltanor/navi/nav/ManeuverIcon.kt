/*
 * Draws white turn-arrow icons for a numeric maneuver code onto square transparent bitmaps, and
 * caches them by code and pixel size. bitmap converts dp to pixels and reuses a cached bitmap
 * unless it was recycled. If not, it calls drawManeuver, which picks a shape for each code on a
 * 24-unit grid scaled by k. The shapes are built from przesun, which moves a point along an angle,
 * and drawTip, which fills the arrowhead.
 */
package pl.peltanor.navi.nav

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.cos
import kotlin.math.sin

object ManeuverIcon {
    /**
     * Never evicted; a caller that recycles a returned bitmap forces a redraw on the next request.
     */
    private val cache = HashMap<Long, Bitmap>()

    fun bitmap(ctx: Context, cmd: Int, sizeDp: Float = 38f): Bitmap {
        // Sizes below 8 px are raised to 8; 38 dp at density 2.0 gives 76 px.
        val sizePx = (sizeDp * ctx.resources.displayMetrics.density).toInt().coerceAtLeast(8)
        // Code 13 at 76 px gives key 1300076.
        val key = cmd.toLong() * 100000L + sizePx
        cache[key]?.let { if (!it.isRecycled) return it }
        val bmp = drawManeuver(cmd, sizePx)
        cache[key] = bmp
        return bmp
    }

    /**
     * Grid-unit lengths, multiplied by k when drawn; SKROT is how far a shaft stops short of its
     * tip.
     */
    private const val RAMIE = 10f
    private const val GRUBOSC = 2.8f
    private const val GROT = 5f
    private const val GROT_POL = 2.9f
    private const val LUK = 3.5f
    private const val SKROT = 4f

    private fun drawManeuver(cmd: Int, sizePx: Int): Bitmap {
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // At 76 px, k is about 3.17.
        val k = sizePx / 24f

        val kolor = Color.WHITE
        val linia = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = kolor
            style = Paint.Style.STROKE
            strokeWidth = GRUBOSC * k
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        val wypelnienie = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = kolor
            style = Paint.Style.FILL
        }

        when (cmd) {
            1, 16 -> {
                // Canvas y grows downward, so -90 degrees points straight up.
                val ang = Math.toRadians(-90.0)
                val x = 12 * k
                val yStart = 22 * k
                val yEnd = LUK * k
                // Start and middle points coincide, so only one vertical stroke is drawn, ending 4
                // units below the tip.
                drawLineWithTip(k, c, linia, wypelnienie, x, yStart, x, yStart, x, yEnd, ang)
            }
            100 -> {
                c.drawCircle(12 * k, 12f * k, 7f * k, linia)
                c.drawCircle(12 * k, 12f * k, 2.6f * k, wypelnienie)
            }
            13, 14 -> {
                // okrąg z wylotem skośnie w prawo do góry
                val x = 10.5f * k
                c.drawCircle(x, 14f * k, 4.4f * k, linia)
                c.drawLine(x, 22 * k, x, 18.4f * k, linia)
                val ang = Math.toRadians(-45.0)
                val xGrot = 20f * k
                val yGrot = 4.5f * k
                val koniec = przesun(xGrot, yGrot, -SKROT * k, ang)
                // The exit starts on the circle at -45 degrees: 10.5 + 4.4·cos45 ≈ 13.61, 14 −
                // 4.4·sin45 ≈ 10.89.
                c.drawLine(13.61f * k, 10.89f * k, koniec.first, koniec.second, linia)
                drawTip(k, c, wypelnienie, xGrot, yGrot, ang)
            }
            10, 11, 15 -> {
                // +90 degrees points down, so the head at the end of this U-shaped path faces the
                // bottom edge.
                val ang = Math.toRadians(90.0)
                val a = 17.5f * k
                val y = 21.5f * k
                val sciezka = Path().apply {
                    moveTo(6.5f * k, y)
                    lineTo(6.5f * k, 11f * k)
                    cubicTo(6.5f * k, 4.5f * k, a, 4.5f * k, a, 11f * k)
                    lineTo(a, y - 4f * k)
                }
                c.drawPath(sciezka, linia)
                drawTip(k, c, wypelnienie, a, y, ang)
            }
            else -> {
                // manewry w lewo
                val lewe = setOf(2, 3, 4, 8, 17)
                // Codes in lewe mirror the angle leftward; all other codes reaching this branch
                // bend right.
                val sign = if (cmd in lewe) -1 else 1
                val kat = sign * (when {
                    cmd in setOf(4, 7) -> 72.0
                    cmd in setOf(3, 6, 8, 9, 17, 18) -> 35.0
                    else -> 55.0
                })
                // Code 4 gives -72 − 90 = -162 degrees, nearly straight left; code 7 gives -18
                // degrees, slightly above right.
                val ang = Math.toRadians(kat - 90.0)
                val x = 12 * k
                val y = 12f * k
                val wyspaG = 3.5f * k
                val szczyt = przesun(x, y, wyspaG, ang)
                val grotStart = przesun(x, y, RAMIE * k, ang)
                val grotKoniec = przesun(grotStart.first, grotStart.second, -SKROT * k, ang)
                val sciezka = Path().apply {
                    moveTo(x, 22 * k)
                    lineTo(x, y + wyspaG)
                    // Rounds the corner where the vertical stem meets the angled arm.
                    quadTo(x, y, szczyt.first, szczyt.second)
                    lineTo(grotKoniec.first, grotKoniec.second)
                }
                c.drawPath(sciezka, linia)
                drawTip(k, c, wypelnienie, grotStart.first, grotStart.second, ang)
            }
        }
        return bmp
    }

    private fun przesun(x: Float, y: Float, d: Float, ang: Double): Pair<Float, Float> =
        Pair(x + d * cos(ang).toFloat(), y + d * sin(ang).toFloat())

    /**
     * The apex is at (x, y), pointing along ang; the base is GROT units back and spreads GROT_POL
     * to each side along the perpendicular (px, py).
     */
    private fun drawTip(
        k: Float, c: Canvas, wypelnienie: Paint,
        x: Float, y: Float, ang: Double,
    ) {
        val wy = GROT * k
        val przel = GROT_POL * k
        val kon = przesun(x, y, -wy, ang)
        val px = -sin(ang).toFloat()
        val py = cos(ang).toFloat()
        val tri = Path().apply {
            moveTo(x, y)
            lineTo(kon.first + przel * px, kon.second + przel * py)
            lineTo(kon.first - przel * px, kon.second - przel * py)
            close()
        }
        c.drawPath(tri, wypelnienie)
    }

    private fun drawLineWithTip(
        k: Float, c: Canvas, linia: Paint, wypelnienie: Paint,
        x1: Float, y1: Float, x2: Float, y2: Float,
        xGrot: Float, yGrot: Float, ang: Double,
    ) {
        // The shaft ends 4 units behind the tip and the head's base is 5 units behind, so the
        // stroke end and its round cap stay under the filled head.
        val (ax, ay) = przesun(xGrot, yGrot, -SKROT * k, ang)
        val sciezka = Path().apply {
            moveTo(x1, y1)
            lineTo(x2, y2)
            lineTo(ax, ay)
        }
        c.drawPath(sciezka, linia)
        drawTip(k, c, wypelnienie, xGrot, yGrot, ang)
    }
}
