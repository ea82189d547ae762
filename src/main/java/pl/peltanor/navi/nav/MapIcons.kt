/*
 * Renders map marker bitmaps: a dark round pin with a tail and a white-tinted place icon, or a
 * round badge with an orange-tinted star. iconFor turns a group name into a drawable. rozmiarPinu
 * picks the default size from screen density. pin and star lay out on a 96-unit grid scaled by s,
 * and each call draws a new bitmap.
 */
package pl.peltanor.navi.nav

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path

import androidx.appcompat.content.res.AppCompatResources

import pl.peltanor.navi.R

object MapIcons {
    /**
     * These are written as Long literals because they exceed Int range, then narrowed to Int with
     * the bits kept.
     */
    private const val PIN_FILL = 0xFF1F2730.toInt()
    private const val PIN_STROKE = 0xE6FFFFFF.toInt()
    private const val STAR_FILL = 0xFFFF8A3D.toInt()

    val GROUP_ICONS = mapOf(
        "camping"   to R.drawable.ic_place_tent,
        "dziko"     to R.drawable.ic_place_moon,
        "widok"     to R.drawable.ic_eye,
        "wiata"     to R.drawable.ic_place_shelter,
        "piknik"    to R.drawable.ic_place_picnic,
        "natura"    to R.drawable.ic_place_tree,
        "gospodarz" to R.drawable.ic_place_house,
        "kamper"    to R.drawable.ic_place_van,
        "parking"   to R.drawable.ic_place_parking,
        "paliwo"    to R.drawable.ic_place_fuel,
        "serwis"    to R.drawable.ic_place_wrench,
        "inne"      to R.drawable.ic_place_dot,
    )

    /**
     * Unknown groups get the same dot icon as "inne".
     */
    fun iconFor(group: String): Int = GROUP_ICONS[group] ?: R.drawable.ic_place_dot

    fun rozmiarPinu(ctx: Context): Int {
        val density = ctx.resources.displayMetrics.density
        // Half the density, clamped to 1..2, gives 96 to 192 px; density 3.0 gives 144 px.
        val skala = (density / 2f).coerceIn(1f, 2f)
        return (96f * skala).toInt()
    }

    fun pin(ctx: Context, iconRes: Int, sizePx: Int = rozmiarPinu(ctx)): Bitmap {
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val s = sizePx / 96f
        val cx = 48f * s
        val cy = 40f * s
        val r = 30f * s

        val wypelnienie = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = PIN_FILL; style = Paint.Style.FILL
        }
        val obrys = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = PIN_STROKE; style = Paint.Style.STROKE; strokeWidth = 3f * s
        }
        val sciezka = Path().apply {
            // The tail's top corners are 26 units below centre, where the circle spans about 15
            // units each side, so they lie inside it.
            moveTo(cx - 13f * s, cy + 26f * s)
            lineTo(cx + 13f * s, cy + 26f * s)
            lineTo(cx, cy + 52f * s)
            close()
        }
        // The tail is drawn whole before the circle, so the circle fill covers the triangle
        // outline inside the circle and the two read as one shape.
        c.drawPath(sciezka, wypelnienie)
        c.drawPath(sciezka, obrys)
        c.drawCircle(cx, cy, r, wypelnienie)
        c.drawCircle(cx, cy, r, obrys)

        // mutate keeps this tint off other instances of the drawable; a null drawable leaves a
        // plain pin.
        AppCompatResources.getDrawable(ctx, iconRes)?.mutate()?.let { ikona ->
            ikona.setTint(Color.WHITE)
            // At s = 1, 30 × 0.62 truncates to 18, giving a 36 px icon square.
            val pol = (r * 0.62f).toInt()
            ikona.setBounds(
                (cx - pol).toInt(), (cy - pol).toInt(),
                (cx + pol).toInt(), (cy + pol).toInt(),
            )
            ikona.draw(c)
        }
        return bmp
    }

    fun star(ctx: Context, sizePx: Int = rozmiarPinu(ctx)): Bitmap {
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val s = sizePx / 96f
        val cx = 48f * s
        val cy = 48f * s
        val r = 32f * s

        c.drawCircle(cx, cy, r, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = PIN_FILL; style = Paint.Style.FILL
        })
        c.drawCircle(cx, cy, r, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = PIN_STROKE; style = Paint.Style.STROKE; strokeWidth = 3f * s
        })
        AppCompatResources.getDrawable(ctx, R.drawable.ic_star)?.mutate()?.let { gwiazda ->
            gwiazda.setTint(STAR_FILL)
            val pol = (r * 0.72f).toInt()
            gwiazda.setBounds((cx - pol).toInt(), (cy - pol).toInt(), (cx + pol).toInt(), (cy + pol).toInt())
            gwiazda.draw(c)
        }
        return bmp
    }
}
