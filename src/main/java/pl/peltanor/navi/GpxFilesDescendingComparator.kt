/*
 * Orders files newest first by last-modified time; equal times compare equal.
 */
package pl.peltanor.navi

import java.io.File

internal class GpxFilesDescendingComparator : Comparator<File> {
  override fun compare(o1: File, o2: File): Int {
    return compareValues(o2.lastModified(), o1.lastModified())
  }
}
