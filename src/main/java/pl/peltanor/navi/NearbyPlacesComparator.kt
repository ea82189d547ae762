package pl.peltanor.navi

/**
 * Porządek rosnący po drugim polu par w [MainActivity.showNearbyPlaces].
 */
internal class NearbyPlacesComparator : Comparator<Pair<*, Double>> {

    /**
     * Sorts ascending by the second field, so the nearest places come first.
     */
    override fun compare(a: Pair<*, Double>, b: Pair<*, Double>): Int {
        return compareValues(a.second, b.second)
    }

}
