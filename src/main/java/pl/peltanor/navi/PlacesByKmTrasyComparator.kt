/*
 * Orders place entries by kmTrasy, smallest first, and treats a missing value as 0.0.
 */
package pl.peltanor.navi

import java.util.Comparator

internal class PlacesByKmTrasyComparator : Comparator<MainActivity.PozycjaMiejsca> {
    override fun compare(a: MainActivity.PozycjaMiejsca, b: MainActivity.PozycjaMiejsca): Int =
        compareValues(a.kmTrasy ?: 0.0, b.kmTrasy ?: 0.0)
}
