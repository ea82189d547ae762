/*
 * Fills the search results list: with empty input it shows favourites and then history, and
 * otherwise offline places from the active region followed by server geocoder results. Only one
 * server query runs at a time, since each call cancels the previous job. Each row can toggle its
 * favourite status or set the destination.
 */
package pl.peltanor.navi

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import pl.peltanor.navi.data.Geocoder
import pl.peltanor.navi.data.PlaceIndex
import pl.peltanor.navi.databinding.SearchRowBinding
import pl.peltanor.navi.domain.GeoPoint

/** Trwające wyszukiwanie na serwerze; nowe zapytanie je anuluje. */
private var searchJob: Job? = null

/** Wyniki wyszukiwania: pusty tekst — ulubione i historia; inaczej miejscowości offline i geokoder serwera. */
internal fun MainActivity.refreshSearch(q: String) {
    // A new query cancels the pending server lookup and clears the rows before refilling them.
    searchJob?.cancel()
    b.searchResults.removeAllViews()
    if (q.isBlank()) {
        Prefs.favorites(this).forEach { addSearchRow(it, R.drawable.ic_star, "Ulubione") }
        // Favourites are already listed above, so they are filtered out of the history.
        Prefs.searchHistory(this).filterNot { Prefs.isFavorite(this, it) }.forEach { addSearchRow(it, R.drawable.ic_time, "Ostatnio szukane") }
        return
    }
    // Without an active region there is no offline index and the local results are empty.
    val lokalne = Prefs.activeRegion(this)?.let { PlaceIndex.forRegion(this, it) }?.search(q).orEmpty()
    lokalne.forEach { addSearchRow(it, R.drawable.ic_location_pin, it.kind) }
    // Offline, only local results are shown.
    if (!Geocoder.isOnline(this)) return
    // The last known position is passed to the geocoder; it is null before any fix.
    val near = lastLocation?.let { it.latitude to it.longitude }
    searchJob = lifecycleScope.launch {
        val zSerwera = Geocoder.search(this@refreshSearch, q, near)
        // Wynik dla starego zapytania przepada.
        if (b.searchInput.text.toString() != q) return@launch
        // Server hits that share a name with a local result are dropped to avoid duplicate rows.
        zSerwera.filter { s -> lokalne.none { it.name == s.name } }
            .forEach { addSearchRow(it, R.drawable.ic_search, it.kind) }
    }
}

/** Wiersz wyniku: stuknięcie ustawia cel, gwiazdka przełącza ulubione. */
private fun MainActivity.addSearchRow(p: PlaceIndex.Place, icon: Int, podpis: String) {
    // Inflated without attaching to the parent; the row is added at the end once fully set up.
    val r = SearchRowBinding.inflate(layoutInflater, b.searchResults, false)
    r.rowIcon.setImageResource(icon)
    r.rowTitle.text = p.name
    r.rowSubtitle.text = podpis
    r.rowStar.setImageResource(if (Prefs.isFavorite(this, p)) R.drawable.ic_star else R.drawable.ic_star_border)
    r.rowStar.setOnClickListener {
        if (Prefs.isFavorite(this, p)) Prefs.removeFavorite(this, p) else Prefs.addFavorite(this, p)
        // The icon is re-read from Prefs after the toggle so it matches the stored state.
        r.rowStar.setImageResource(if (Prefs.isFavorite(this, p)) R.drawable.ic_star else R.drawable.ic_star_border)
    }
    r.root.setOnClickListener {
        Prefs.addSearchHistory(this, p)
        b.searchInput.setText("")
        zamknijSzukanie()
        setDestination(GeoPoint(p.lat, p.lon), p.name)
    }
    b.searchResults.addView(r.root)
}
