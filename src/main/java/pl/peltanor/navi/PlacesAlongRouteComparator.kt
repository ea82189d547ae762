package pl.peltanor.navi

/**
 * Porządek rosnący po drugim polu trójek z [MainActivity.placesAlongRoute].
 */
internal class PlacesAlongRouteComparator : Comparator<Triple<*, Double, *>> {

    /**
     * Sorts ascending by km along the route, so places come in route order.
     */
    override fun compare(a: Triple<*, Double, *>, b: Triple<*, Double, *>): Int {
        return compareValues(a.second, b.second)
    }

}
