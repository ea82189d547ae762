package pl.peltanor.navi

import java.util.Comparator

/** Sortowanie szczegółów oceny po kluczu — do porządku wyświetlania. */
internal class RatingDetailsByKeyComparator : Comparator<Map.Entry<String, Double>> {
    /**
     * Plain string order on the key, so "B" comes before "a" and "10" before "9".
     */
    override fun compare(a: Map.Entry<String, Double>, b: Map.Entry<String, Double>): Int =
        compareValues(a.key, b.key)
}
