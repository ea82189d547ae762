/*
 * Acts only after an edit: it shows the clear view when the field has text, hides it otherwise,
 * and reruns the search with the new text.
 */
package pl.peltanor.navi

import android.text.Editable
import android.text.TextWatcher
import android.view.View

internal class SearchTextWatcher(
  private val clear: View,
  private val activity: MainActivity,
) : TextWatcher {
  override fun onTextChanged(
    s: CharSequence?,
    start: Int,
    before: Int,
    count: Int,
  ) {
  }

  override fun beforeTextChanged(
    s: CharSequence?,
    start: Int,
    count: Int,
    after: Int,
  ) {
  }

  override fun afterTextChanged(s: Editable?) {
    clear.visibility = if (s != null && s.length != 0) View.VISIBLE else View.GONE
    // A null Editable is searched as an empty string.
    activity.refreshSearch(s?.toString() ?: "")
  }
}
