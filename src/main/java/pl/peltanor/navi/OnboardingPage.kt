/*
 * Holds one onboarding page; toString prints it under the shorter Page label.
 */
package pl.peltanor.navi

/**
 * Jeden ekran poradnika.
 */
internal data class OnboardingPage(
  val title: String,
  val intro: CharSequence,
  val rows: List<OnboardingRow>,
) {
  override fun toString(): String = "Page(title=$title, intro=$intro, rows=$rows)"
}
