/*
 * Keeps the bias label in step with the slider, stores the value at drag start in the activity,
 * and at drag end asks confirmReplaceTrack to recompute or roll back.
 */
package pl.peltanor.navi

import android.widget.SeekBar
import android.widget.TextView

internal class BiasSeekBarListener(
  private val label: TextView,
  private val activity: MainActivity,
  private val bias: SeekBar,
) : SeekBar.OnSeekBarChangeListener {
  override fun onProgressChanged(
    sb: SeekBar?,
    p: Int,
    fromUser: Boolean,
  ) {
    label.setText(activity.biasLabelText(p))
  }

  override fun onStartTrackingTouch(seekBar: SeekBar?) {
    activity.biasBeforeDrag = bias.progress
  }

  override fun onStopTrackingTouch(s: SeekBar?) {
    // The revert lambda puts the slider and label back to the stored start value, e.g. a drag from
    // 40 to 70 returns to 40.
    activity.confirmReplaceTrack(revert = {
          val saved: Int = activity.biasBeforeDrag
          if (saved >= 0) {
            bias.progress = saved
            label.setText(activity.biasLabelText(activity.biasBeforeDrag))
          }
        }) {
      activity.recomputeAfterSliderChange()
    }
  }
}
