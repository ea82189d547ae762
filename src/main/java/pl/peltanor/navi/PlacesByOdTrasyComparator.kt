/*
 * Orders place entries by odTrasy, smallest first, and counts null as 0.0.
 */
package pl.peltanor.navi

import java.util.Comparator

internal class PlacesByOdTrasyComparator : Comparator<MainActivity.PozycjaMiejsca> {
    override fun compare(a: MainActivity.PozycjaMiejsca, b: MainActivity.PozycjaMiejsca): Int =
        compareValues(a.odTrasy ?: 0.0, b.odTrasy ?: 0.0)
}
