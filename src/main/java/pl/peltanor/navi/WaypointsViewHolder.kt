package pl.peltanor.navi

import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Wiersz edytowalnej listy punktów (drag & drop, strzałki góra/dół, usunięcie). */
class WaypointsViewHolder(
    val row: LinearLayout,
    val handle: TextView, // uchwyt drag & drop ("≡")
    val label: TextView,
    val up: TextView,
    val down: TextView,
    val del: TextView,
) : RecyclerView.ViewHolder(row)
