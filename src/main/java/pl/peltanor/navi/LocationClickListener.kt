/*
 * Click handler that passes its captured location, label and Ref holders, plus the clicked view,
 * to MainActivity.onLocationClick. Values that method writes into the Refs stay there for later
 * clicks.
 */
package pl.peltanor.navi

import android.location.Location
import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class LocationClickListener(
  private val lastMid: Ref.DoubleRef,
  private val loc: Location,
  private val dist: Ref.DoubleRef,
  private val empty: Ref.BooleanRef,
  private val activity: MainActivity,
  private val label: TextView,
) : View.OnClickListener {
  override fun onClick(view: View) {
    MainActivity.onLocationClick(
      lastMid,
      loc,
      dist,
      empty,
      activity,
      label,
      view,
    )
  }
}
