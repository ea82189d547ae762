package pl.peltanor.navi.car

/**
 * Skala elementów mapy na ekranie samochodu, liczona z krótszego boku ekranu w dp:
 *
 *     skala = clamp((min(szerokość, wysokość) / gęstość / 432) × 1.25,
 *                   0.8, 2.5)
 */
internal object SkalaGlowicy {

    /** Krótszy bok ekranu odniesienia (dp). */
    internal const val REF_SHORTER_DP: Float = 432f

    /** Współczynnik powiększenia dla czytelności w samochodzie. */
    internal const val CAR_LEGIBILITY: Float = 1.25f

    /** Docelowy bok znacznika pozycji (dp) oraz jego największy udział w krótszym boku ekranu. */
    internal const val PUCK_DP: Float = 75f
    internal const val PUCK_UDZIAL: Float = 0.10f

    /**
     * Bok znacznika pozycji (px): co najmniej 40 dp, docelowo [PUCK_DP] × skala,
     * w obu przypadkach nie więcej niż [PUCK_UDZIAL] krótszego boku ekranu.
     */
    fun bokPuckaPx(szerPx: Int, wysPx: Int, gestosc: Float, skala: Float): Int {
        val krotszyBok = minOf(szerPx, wysPx)
        // Both sizes are capped at 10% of the shorter side. Example: 1080×1920 px at density 2.5,
        // skala 1.25: target 234 px, minimum 100 px, cap 108 px, so the result is 108.
        val maksPx = (krotszyBok * PUCK_UDZIAL).toInt()
        return maxOf(
            minOf((40f * gestosc).toInt(), maksPx),
            minOf((PUCK_DP * gestosc * skala).toInt(), maksPx),
        )
    }

    fun skala(szerPx: Int, wysPx: Int, gestosc: Float): Float {
        // Example: 1080 px at density 2.5 is 432 dp, so skala = 1 × 1.25 = 1.25; results outside
        // 0.8–2.5 are clamped.
        val krotszy = minOf(szerPx, wysPx).toFloat() / gestosc
        return (((krotszy / REF_SHORTER_DP) * CAR_LEGIBILITY).coerceIn(0.8f, 2.5f))
    }
}
