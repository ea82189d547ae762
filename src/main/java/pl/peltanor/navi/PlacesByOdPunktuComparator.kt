/*
 * Orders place entries by odPunktu, smallest first, so a null distance sorts as 0.0.
 */
package pl.peltanor.navi

import java.util.Comparator

internal class PlacesByOdPunktuComparator : Comparator<MainActivity.PozycjaMiejsca> {
    override fun compare(a: MainActivity.PozycjaMiejsca, b: MainActivity.PozycjaMiejsca): Int =
        compareValues(a.odPunktu ?: 0.0, b.odPunktu ?: 0.0)
}
