/*
 * Turns horizontal flings on the onboarding screens into page steps. A leftward fling moves to the
 * next page and a rightward one to the previous; each step updates idx first and then redraws
 * through MainActivity.renderOnboarding.
 */
package pl.peltanor.navi

import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * Listener ślizgania między ekranami poradnika (w prawo = wstecz, w lewo = dalej).
 * Zwraca true tylko gdy faktycznie przewinął.
 */
internal class OnboardingGestureListener(
  private val activity: MainActivity,
  private val idx: Ref.IntRef,
  private val pages: List<OnboardingPage>,
  private val titleView: TextView,
  private val introView: TextView,
  private val rowsBox: LinearLayout,
  private val dots: TextView,
  private val next: MaterialButton,
  private val skip: TextView,
  private val orange: Int,
  private val chipBg: Int,
  private val dimCol: Int,
  private val textCol: Int,
) : GestureDetector.SimpleOnGestureListener() {
  override fun onFling(
    e1: MotionEvent?,
    e2: MotionEvent,
    velocityX: Float,
    velocityY: Float,
  ): Boolean {
    // Without a start event no distance can be measured, so the fling is not consumed.
    val first: MotionEvent = e1 ?: return false
    val dx: Float = e2.x - first.x
    // Only flings longer than 60 dp and more horizontal than vertical count. For example, if
    // dp(60) gives 180, dx = -200 with dy = 30 qualifies, but dx = -150 does not.
    if (abs(dx) > activity.dp(60) && abs(dx) > abs(e2.y - first.y)) {
      // The bounds checks keep idx inside pages, so a fling past the last or first page falls
      // through to false.
      if (dx < 0.0F && idx.element < pages.lastIndex) {
        idx.element = idx.element + 1
        MainActivity.renderOnboarding(
          pages,
          idx,
          titleView,
          introView,
          rowsBox,
          dots,
          next,
          skip,
          activity,
          orange,
          chipBg,
          dimCol,
          textCol,
        )
        return true
      } else if (dx > 0.0F && idx.element > 0) {
        idx.element = idx.element - 1
        MainActivity.renderOnboarding(
          pages,
          idx,
          titleView,
          introView,
          rowsBox,
          dots,
          next,
          skip,
          activity,
          orange,
          chipBg,
          dimCol,
          textCol,
        )
        return true
      }
    }
    return false
  }
}
