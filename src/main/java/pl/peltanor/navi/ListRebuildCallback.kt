/*
 * Packs the list-building state into a no-argument callback, and each call passes it unchanged to
 * MainActivity.rebuildListCallback. The Ref holders are read at call time, so values changed after
 * construction are seen.
 */
package pl.peltanor.navi

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class ListRebuildCallback(
  private val list: LinearLayout,
  private val labels: LinearLayout,
  private val tiers: List<*>,
  private val rebuildList: LinearLayout,
  private val idx: Ref.ObjectRef<*>,
  private val activity: MainActivity,
  private val osm: Boolean,
  private val added: Ref.IntRef,
  private val wms: Boolean,
  private val wmts: Ref.ObjectRef<*>,
) : Function0<Unit> {
  override fun invoke() {
    MainActivity.rebuildListCallback(
      list,
      labels,
      tiers,
      rebuildList,
      idx,
      activity,
      osm,
      added,
      wms,
      wmts,
    )
  }
}
