package pl.peltanor.navi

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import org.maplibre.android.geometry.LatLng

/**
 * Przeciąganie wierszy listy punktów (long-press albo uchwyt ≡) — tylko w pionie, bez przesuwania w bok.
 */
class WaypointsTouchCallback(
    private val work: MutableList<LatLng>,
    private val adapter: WaypointsAdapter,
) : ItemTouchHelper.SimpleCallback(
    ItemTouchHelper.UP or ItemTouchHelper.DOWN,
    0,
) {
    override fun onMove(r: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        val from = vh.bindingAdapterPosition
        val to = target.bindingAdapterPosition
        // A row mid-animation or just removed has NO_POSITION; refusing the move keeps the list
        // untouched.
        if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) return false
        // Remove then insert at the target index, so an item moved from 0 to 2 ends at 2 and the
        // others shift up by one.
        work.add(to, work.removeAt(from))
        adapter.notifyItemMoved(from, to)
        return true
    }

    /**
     * Swipe directions are 0, so this is never reached.
     */
    override fun onSwiped(vh: RecyclerView.ViewHolder, dir: Int) = Unit

    override fun clearView(r: RecyclerView, vh: RecyclerView.ViewHolder) {
        super.clearView(r, vh)
        // Wymuszone notifyDataSetChanged() ponownie binduje wiersze, które zmieniły rolę
        // (start ⟷ pośredni ⟷ cel) po zmianie kolejności — samo notifyItemMoved() tylko przenosi widoki.
        adapter.notifyDataSetChanged()
    }

    override fun isLongPressDragEnabled(): Boolean = true
}
