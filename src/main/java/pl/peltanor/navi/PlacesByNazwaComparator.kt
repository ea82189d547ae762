/*
 * Orders place entries alphabetically by name, ignoring case by lowercasing both names first.
 */
package pl.peltanor.navi

import java.util.Comparator

internal class PlacesByNazwaComparator : Comparator<MainActivity.PozycjaMiejsca> {
    override fun compare(a: MainActivity.PozycjaMiejsca, b: MainActivity.PozycjaMiejsca): Int =
        compareValues(a.p.nazwa.lowercase(), b.p.nazwa.lowercase())
}
