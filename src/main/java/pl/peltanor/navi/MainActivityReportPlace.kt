/*
 * Sends a report on the place, with the trimmed dialog text, through ApiClient for moderation,
 * then shows a short toast saying whether sending worked.
 */
package pl.peltanor.navi

import android.widget.EditText
import android.widget.Toast
import pl.peltanor.navi.data.NoclegStore

/** Wysyła zgłoszenie miejsca do moderacji i pokazuje wynik. */
internal suspend fun MainActivity.reportPlaceFromDialog(miejsce: NoclegStore.Place, input: EditText) {
    val ok = ApiClient.reportPlace(this, miejsce.id, input.text.toString().trim())
    Toast.makeText(this, if (ok) "Dzięki — zgłoszenie trafiło do moderacji" else "Nie udało się wysłać (brak sieci?)", Toast.LENGTH_SHORT).show()
}
