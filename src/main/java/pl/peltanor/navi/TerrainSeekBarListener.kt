package pl.peltanor.navi

import android.widget.SeekBar
import android.widget.TextView

internal class TerrainSeekBarListener(
  private val tLabel: TextView,
  private val activity: MainActivity,
  private val terrain: SeekBar,
) : SeekBar.OnSeekBarChangeListener {
  public override fun onProgressChanged(
    sb: SeekBar?,
    p: Int,
    fromUser: Boolean,
  ) {
    this@TerrainSeekBarListener.tLabel.setText(this@TerrainSeekBarListener.activity.terrainLabelText(p))
  }

  public override fun onStartTrackingTouch(seekBar: SeekBar?) {
    this@TerrainSeekBarListener.activity.terrainBeforeDrag = this@TerrainSeekBarListener.terrain.progress
  }

  public override fun onStopTrackingTouch(s: SeekBar?) {
    // Confirms the same way as the bias slider. The revert restores the terrain value saved at
    // drag start.
    this@TerrainSeekBarListener.activity.confirmReplaceTrack(revert = {
          val size: Int = this@TerrainSeekBarListener.activity.terrainBeforeDrag
          if (size >= 0) {
            this@TerrainSeekBarListener.terrain.progress = size
            this@TerrainSeekBarListener.tLabel.setText(this@TerrainSeekBarListener.activity.terrainLabelText(this@TerrainSeekBarListener.activity.terrainBeforeDrag))
          }
        }) {
      this@TerrainSeekBarListener.activity.recomputeAfterSliderChange()
    }
  }
}
