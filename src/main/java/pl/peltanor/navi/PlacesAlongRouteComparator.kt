package pl.peltanor.navi

/**
 * Porządek rosnący po drugim polu trójek z [MainActivity.placesAlongRoute].
 */
internal class PlacesAlongRouteComparator : Comparator<Triple<*, Double, *>> {

    /**
     * Sorts ascending by distance, so the closest places along the route come first.
     */
    override fun compare(a: Triple<*, Double, *>, b: Triple<*, Double, *>): Int {
        return compareValues(a.second, b.second)
    }

}
