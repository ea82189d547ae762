/*
 * Lets stdlib grouping operations put place entries into buckets keyed by NoclegStore.groupOf of
 * each entry's p.
 */
package pl.peltanor.navi

import pl.peltanor.navi.data.NoclegStore

/**
 * Grupowanie pozycji miejsc według [NoclegStore.groupOf] (w [MainActivity.showPlacesList]).
 */
internal class PlacesGrouping(
    private val source: Iterable<MainActivity.PozycjaMiejsca>,
) : Grouping<MainActivity.PozycjaMiejsca, Any> {

    override fun sourceIterator(): Iterator<MainActivity.PozycjaMiejsca> {
        return source.iterator()
    }

    /**
     * Keys are typed Any, so entries with equal groupOf results share a bucket.
     */
    override fun keyOf(element: MainActivity.PozycjaMiejsca): Any {
        return NoclegStore.groupOf(element.p)
    }

}
