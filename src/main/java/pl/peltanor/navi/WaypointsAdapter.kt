/*
 * Drives an editable list of route points, each row showing its number, role and coordinates next
 * to a drag handle and up, down and delete glyphs. Clicks change the shared work list directly,
 * then call notifyDataSetChanged so that every row's role and arrow dimming is bound again.
 * Dragging is handed to the ItemTouchHelper held in touchHelper, which must be assigned before
 * anyone presses a handle.
 */
package pl.peltanor.navi

import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import java.util.Collections
import kotlin.jvm.internal.Ref
import org.maplibre.android.geometry.LatLng

class WaypointsAdapter(
    private val activity: MainActivity,
    private val work: MutableList<LatLng>,
    private val touchHelper: Ref.ObjectRef<ItemTouchHelper>,
) : RecyclerView.Adapter<WaypointsViewHolder>() {

    /**
     * Builds one padded 20sp text cell, used for the handle and all three button glyphs.
     */
    private fun makeCell(parent: ViewGroup, text: String) = TextView(parent.context).apply {
        this.text = text
        textSize = 20f
        setPadding(activity.dp(10), activity.dp(8), activity.dp(10), activity.dp(8))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        WaypointsViewHolder(
            LinearLayout(parent.context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setPadding(0, activity.dp(4), 0, activity.dp(4))
            },
            makeCell(parent, "≡"),
            TextView(parent.context).apply {
                textSize = 15f
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            },
            makeCell(parent, "↑"),
            makeCell(parent, "↓"),
            makeCell(parent, "✕"),
        ).apply {
            row.addView(handle)
            row.addView(label)
            row.addView(up)
            row.addView(down)
            row.addView(del)
        }

    override fun getItemCount() = work.size

    override fun onBindViewHolder(h: WaypointsViewHolder, position: Int) {
        val n = work.size
        // Role follows position: with n = 3, positions 0, 1 and 2 show Start, Punkt pośredni and
        // Cel, and a single point (n = 1) matches 0 first, so it shows Start.
        val role = when (position) {
            0 -> "Start"
            n - 1 -> "Cel"
            else -> "Punkt pośredni"
        }
        val p = work[position]
        h.label.text = "${position + 1}.  $role\n%.4f, %.4f".format(p.latitude, p.longitude)
        // Dimmed arrows mark moves that cannot happen at either end, and the click handlers below
        // check the same bounds again.
        h.up.alpha = if (position > 0) 1f else 0.3f
        h.down.alpha = if (position < n - 1) 1f else 0.3f
        h.up.setOnClickListener {
            // The position is read when the click happens, and NO_POSITION (-1) fails the idx > 0
            // test.
            val idx = h.bindingAdapterPosition
            if (idx > 0) { Collections.swap(work, idx, idx - 1); notifyDataSetChanged() }
        }
        h.down.setOnClickListener {
            val idx = h.bindingAdapterPosition
            if (idx in 0..work.size - 2) { Collections.swap(work, idx, idx + 1); notifyDataSetChanged() }
        }
        h.del.setOnClickListener {
            val idx = h.bindingAdapterPosition
            if (idx != RecyclerView.NO_POSITION) { work.removeAt(idx); notifyDataSetChanged() }
        }
        // Pressing the handle starts a drag at once, and returning false leaves the touch for
        // other handling.
        h.handle.setOnTouchListener { _, ev ->
            if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
                (touchHelper.element
                    ?: throw UninitializedPropertyAccessException("lateinit property touchHelper has not been initialized"))
                    .startDrag(h)
            }
            false
        }
    }
}
