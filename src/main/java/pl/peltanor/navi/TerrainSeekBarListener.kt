/*
 * Keeps the terrain label in step with the slider, stores the value at drag start in
 * terrainBeforeDrag, and at drag end gives confirmReplaceTrack a rollback and a recompute action.
 */
package pl.peltanor.navi

import android.widget.SeekBar
import android.widget.TextView

internal class TerrainSeekBarListener(
  private val tLabel: TextView,
  private val activity: MainActivity,
  private val terrain: SeekBar,
) : SeekBar.OnSeekBarChangeListener {
  override fun onProgressChanged(
    sb: SeekBar?,
    p: Int,
    fromUser: Boolean,
  ) {
    tLabel.setText(activity.terrainLabelText(p))
  }

  override fun onStartTrackingTouch(seekBar: SeekBar?) {
    activity.terrainBeforeDrag = terrain.progress
  }

  override fun onStopTrackingTouch(s: SeekBar?) {
    // The revert lambda puts the slider and label back to the stored start value; the trailing
    // lambda recomputes.
    activity.confirmReplaceTrack(revert = {
          val saved: Int = activity.terrainBeforeDrag
          if (saved >= 0) {
            terrain.progress = saved
            tLabel.setText(activity.terrainLabelText(activity.terrainBeforeDrag))
          }
        }) {
      activity.recomputeAfterSliderChange()
    }
  }
}
