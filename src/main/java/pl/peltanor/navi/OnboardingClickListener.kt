package pl.peltanor.navi

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref

internal class OnboardingClickListener(
  private val idx: Ref.IntRef,
  private val pages: List<OnboardingPage>,
  private val activity: MainActivity,
  private val dialog: AlertDialog,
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
) : View.OnClickListener {
  override fun onClick(view: View) {
    // idx is a Ref, so a page change made by the handler is still there on the next click and is
    // seen by any other code that holds the same Ref.
    MainActivity.onOnboardingClick(
      idx,
      pages,
      activity,
      dialog,
      titleView,
      introView,
      rowsBox,
      dots,
      next,
      skip,
      orange,
      chipBg,
      dimCol,
      textCol,
      view,
    )
  }
}
