package pl.peltanor.navi

/**
 * Wiersz poradnika: ikona, opis i kolor [swatch] (domyślnie 0).
 */
internal data class OnboardingRow(
  val icon: Int,
  val text: CharSequence,
  val swatch: Int = 0,
) {
  /**
   * A swatch of 0 is the default when a row has no colour.
   */
  override fun toString(): String = "Row(icon=$icon, text=$text, swatch=$swatch)"
}
