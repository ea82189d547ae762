/*
 * Orders map entries by their string keys alone, ignoring values.
 */
package pl.peltanor.navi

class EntryKeyComparator<T> : Comparator<Map.Entry<String, T>> {
    override fun compare(a: Map.Entry<String, T>, b: Map.Entry<String, T>) =
        compareValues(a.key, b.key)
}
