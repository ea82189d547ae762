package pl.peltanor.navi

import android.widget.SeekBar
import android.widget.TextView

internal class BiasSeekBarListener(
  private val label: TextView,
  private val activity: MainActivity,
  private val bias: SeekBar,
) : SeekBar.OnSeekBarChangeListener {
  public override fun onProgressChanged(
    sb: SeekBar?,
    p: Int,
    fromUser: Boolean,
  ) {
    // The label follows every change, including changes made in code.
    this@BiasSeekBarListener.label.setText(this@BiasSeekBarListener.activity.biasLabelText(p))
  }

  public override fun onStartTrackingTouch(seekBar: SeekBar?) {
    // The value before the drag is saved so the change can be undone if the track replacement is
    // declined.
    this@BiasSeekBarListener.activity.biasBeforeDrag = this@BiasSeekBarListener.bias.progress
  }

  public override fun onStopTrackingTouch(s: SeekBar?) {
    // The revert runs only when replacing the track is declined, and the recompute only when it is
    // confirmed.
    this@BiasSeekBarListener.activity.confirmReplaceTrack(revert = {
          val removed: Int = this@BiasSeekBarListener.activity.biasBeforeDrag
          if (removed >= 0) {
            // A negative saved value skips the restore.
            this@BiasSeekBarListener.bias.progress = removed
            this@BiasSeekBarListener.label.setText(this@BiasSeekBarListener.activity.biasLabelText(this@BiasSeekBarListener.activity.biasBeforeDrag))
          }
        }) {
      this@BiasSeekBarListener.activity.recomputeAfterSliderChange()
    }
  }
}
