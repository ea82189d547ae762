package pl.peltanor.navi

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import pl.peltanor.navi.nav.Limit

/**
 * Okrągła tabliczka limitu prędkości rysowana na mapie.
 *
 * Dla terenu zamiast czerwonego koła rysuje ikonę gór z białą obwódką.
 */
class ZnakLimituView @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(ctx, attrs, defStyle) {

    private var znak: Limit.Znak? = null

    /** Współczynnik skali ponad [ZNAK_DP]. */
    var powiekszenie: Float = 1f
        set(v) { if (field != v) { field = v; requestLayout(); invalidate() } }

    private val gestosc = resources.displayMetrics.density
    private fun dp(v: Float) = v * gestosc

    // Półprzezroczysta obwódka odcinająca znak od podkładu.
    private val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#33000000") }
    private val biale = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val czerwone = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#D32F2F"); style = Paint.Style.STROKE
    }
    // Mnożnik grubości obrysu, animowany przez mignij().
    private var grubosc = 1f
    private var migacz: ValueAnimator? = null
    private val cyfry = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#121212"); textAlign = Paint.Align.CENTER; isFakeBoldText = true
    }
    private val pytajnik = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#6B6B6B"); textAlign = Paint.Align.CENTER; isFakeBoldText = true
    }
    // Ikona terenu, wczytywana leniwie.
    private val gory: Drawable? by lazy {
        ContextCompat.getDrawable(context, R.drawable.ic_terrain)
    }

    /** [z] null = brak znaku → widok ukryty (GONE). */
    fun ustaw(z: Limit.Znak?) {
        // Skips redundant work only when the sign is unchanged and the visibility already matches
        // it, so a view hidden by other code is still shown again.
        if (z == znak && (z == null) == (visibility == GONE)) return
        znak = z
        visibility = if (z == null) GONE else VISIBLE
        invalidate()
    }

    /** Obrys pogrubia się 1→3→1 przez 700 ms. Bez liczby km/h nie ma czego mignąć. */
    fun mignij() {
        // With no number (including a terrain sign), onDraw never uses grubosc, so an animation
        // would only trigger redraws.
        if (znak?.kmh == null) return
        // Cancelling the running animator first keeps two animations from both writing grubosc.
        migacz?.cancel()
        migacz = ValueAnimator.ofFloat(1f, 3f, 1f).apply {
            duration = 700
            addUpdateListener { grubosc = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    /**
     * Cancelling here stops the update listener from calling invalidate on a detached view and
     * releases the animator.
     */
    override fun onDetachedFromWindow() {
        migacz?.cancel()
        migacz = null
        super.onDetachedFromWindow()
    }

    /**
     * Example: at density 2 and powiekszenie 1.5, the side is 26 × 2 × 1.5 = 78 px.
     */
    private fun bok() = (dp(ZNAK_DP) * powiekszenie).toInt()

    /**
     * The sign is always square and ignores the parent's measure specs.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val b = bok()
        setMeasuredDimension(b, b)
    }

    override fun onDraw(canvas: Canvas) {
        val z = znak ?: return
        val s = bok().toFloat()
        val cx = s / 2f
        if (z.teren) {
            val d = gory ?: return
            val m = dp(2f).toInt()
            val g = (s * 0.38f).toInt()
            d.setBounds(cx.toInt() - g, cx.toInt() - g, cx.toInt() + g, cx.toInt() + g)
            d.setTint(Color.WHITE)
            // Biała obwódka z przesuniętych kopii, na wierzchu ikona w kolorze #3E2723.
            for (dx in -m..m step m) for (dy in -m..m step m) {
                if (dx == 0 && dy == 0) continue
                canvas.save(); canvas.translate(dx.toFloat(), dy.toFloat()); d.draw(canvas); canvas.restore()
            }
            d.setTint(Color.parseColor("#3E2723")); d.draw(canvas)
            return
        }
        // At grubosc 3 the stroke is 39% of the side, so the radius below shrinks during the
        // flash.
        czerwone.strokeWidth = s * 0.13f * grubosc
        // Promień dobrany tak, by obrys i obwódka zmieściły się w boku widoku.
        val promien = s / 2f - czerwone.strokeWidth / 2f - dp(1.5f)
        canvas.drawCircle(cx, cx, promien + czerwone.strokeWidth / 2f + dp(1.5f), halo)
        canvas.drawCircle(cx, cx, promien, biale)
        canvas.drawCircle(cx, cx, promien, czerwone)

        // This is the inner white area the digits must fit, measured inside the red stroke.
        val srednica = (promien - czerwone.strokeWidth / 2f) * 2f
        z.kmh?.let { liczba ->
            val tekst = liczba.toString()
            cyfry.textSize = srednica * 0.62f
            // przymierz tekst do koła
            val maxSzer = srednica * 0.82f
            val szer = cyfry.measureText(tekst)
            // Wide numbers, such as three digits, are scaled down proportionally so they take at
            // most 82% of the inner diameter.
            if (szer > maxSzer) cyfry.textSize *= maxSzer / szer
            val fm = cyfry.fontMetrics
            // przy "?" liczba przesunięta w lewo, żeby zrobić miejsce na pytajnik
            val przesuniecie = if (z.zgadniete) srednica * -0.10f else 0f
            // Subtracting half of ascent plus descent centres the glyphs vertically on cx.
            canvas.drawText(tekst, cx + przesuniecie, cx - (fm.ascent + fm.descent) / 2f, cyfry)
            if (z.zgadniete) {
                pytajnik.textSize = srednica * 0.40f
                val fmq = pytajnik.fontMetrics
                canvas.drawText("?", cx + srednica * 0.34f, cx - (fmq.ascent + fmq.descent) / 2f + srednica * 0.13f, pytajnik)
            }
        }
    }

    private companion object {
        /** Bazowy bok tabliczki w dp. */
        const val ZNAK_DP = 26f
    }
}
