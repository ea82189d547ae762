/*
 * Shows a three-page welcome guide in a dialog. showOnboarding builds the views and the page data
 * once and keeps the current page in an IntRef shared with the click and gesture listeners. It
 * renders the first page before showing the dialog. renderOnboarding redraws every page-dependent
 * view from that index. onOnboardingClick either advances the index and re-renders, or closes the
 * dialog and records in Prefs that the guide was seen. Colours are resolved once and passed
 * through every call.
 */
package pl.peltanor.navi

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.GestureDetector
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref

/** Pokazuje stronę [idx] poradnika: tytuł, wstęp, wiersze, kropki i przyciski. */
internal fun MainActivity.Companion.renderOnboarding(pages: List<OnboardingPage>, idx: Ref.IntRef, titleView: TextView, introView: TextView, rowsBox: LinearLayout, dots: TextView, next: MaterialButton, skip: TextView, activity: MainActivity, orange: Int, chipBg: Int, dimCol: Int, textCol: Int) {
    // idx.element must be a valid page index; it starts at 0.
    val page = pages[idx.element]
    titleView.text = page.title
    introView.text = page.intro
    // Rows are rebuilt on every page change, so nothing from the previous page remains.
    rowsBox.removeAllViews()
    for (row in page.rows) {
        val line = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(0, activity.dp(6), 0, activity.dp(6)) }
        // Each row is an icon in a tinted 36 dp chip, followed by an optional colour bar and a
        // text that takes the remaining width.
        line.addView(ImageView(activity).apply {
            setImageResource(row.icon); setColorFilter(orange); setBackgroundColor(chipBg)
            setPadding(activity.dp(6), activity.dp(6), activity.dp(6), activity.dp(6))
        }, LinearLayout.LayoutParams(activity.dp(36), activity.dp(36)))
        // A swatch of 0 means the row has no colour bar.
        if (row.swatch != 0) line.addView(View(activity).apply { setBackgroundColor(row.swatch) },
            LinearLayout.LayoutParams(activity.dp(6), activity.dp(28)).apply { marginStart = activity.dp(10) })
        line.addView(TextView(activity).apply { text = row.text; textSize = 15f; setTextColor(textCol); setPadding(activity.dp(12), 0, 0, 0) },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        rowsBox.addView(line)
    }
    // Draws one dot per page, separated by spaces. The current dot is filled and orange, and the
    // others are hollow and dimmed; for three pages, on the second page this gives ○ ● ○.
    dots.text = SpannableStringBuilder().apply {
        for (i in pages.indices) {
            if (i > 0) append(" ")
            append(if (i == idx.element) "●" else "○", ForegroundColorSpan(if (i == idx.element) orange else dimCol), 0)
        }
    }
    // On the last page, the main button gets its finishing label and Skip becomes invisible rather
    // than gone, so the button keeps its place.
    val last = idx.element == pages.lastIndex
    next.text = if (last) "Zaczynamy" else "Dalej"
    skip.visibility = if (last) View.INVISIBLE else View.VISIBLE
}

/** „Dalej” przewija stronę (na ostatniej zamyka), „Pomiń” zamyka; zamknięcie zapisuje, że poradnik obejrzano. */
internal fun MainActivity.Companion.onOnboardingClick(idx: Ref.IntRef, pages: List<OnboardingPage>, activity: MainActivity, dialog: AlertDialog, titleView: TextView, introView: TextView, rowsBox: LinearLayout, dots: TextView, next: MaterialButton, skip: TextView, orange: Int, chipBg: Int, dimCol: Int, textCol: Int, view: View) {
    // Next on any page before the last advances and redraws. Next on the last page, or Skip on any
    // page, closes the guide. Other views do nothing.
    if (view === next && idx.element < pages.lastIndex) {
        idx.element = idx.element + 1
        renderOnboarding(pages, idx, titleView, introView, rowsBox, dots, next, skip, activity, orange, chipBg, dimCol, textCol)
    } else if (view === next || view === skip) {
        dialog.dismiss()
        // The seen flag is saved only on this path.
        Prefs.setOnboardingSeen(activity)
    }
}

/** Poradnik na start: trzy strony przewijane przyciskiem lub gestem. */
internal fun MainActivity.showOnboarding() {
    val orange = ContextCompat.getColor(this, R.color.advtrip_orange)
    val chipBg = ContextCompat.getColor(this, R.color.chip_idle)
    val dimCol = ContextCompat.getColor(this, R.color.navi_text_dim)
    val textCol = ContextCompat.getColor(this, R.color.navi_text)
    // Three pages. The optional third argument of a row is its swatch colour.
    val pages = listOf(
        OnboardingPage("Zaplanuj trasę", "Wyszukaj cel albo stuknij punkt na mapie — trasa liczy się offline.", listOf(
            OnboardingRow(R.drawable.ic_search, "Szukaj miejscowości, adresów i ulubionych"),
            OnboardingRow(R.drawable.ic_surface_gravel, "Suwak szutru: od asfaltu po same szutry"),
            OnboardingRow(R.drawable.ic_surface_paved, "Asfalt", 0xFF2B7BDB.toInt()),
            OnboardingRow(R.drawable.ic_surface_gravel, "Szuter i grunt", 0xFFE8741E.toInt()),
            OnboardingRow(R.drawable.ic_surface_forbidden, "Trudny odcinek: piach, błoto", 0xFFD11616.toInt()),
            OnboardingRow(R.drawable.ic_loop, "Pętla z domu: warianty A, B, C"))),
        OnboardingPage("Jedź", "Prowadzenie zakręt po zakręcie, także bez zasięgu.", listOf(
            OnboardingRow(R.drawable.ic_play, "Start prowadzenia po trasie"),
            OnboardingRow(R.drawable.ic_volume_up, "Komunikaty głosowe — włączysz i wyłączysz jednym dotknięciem"),
            OnboardingRow(R.drawable.ic_speed, "Znak ograniczenia prędkości"),
            OnboardingRow(R.drawable.ic_place_tree, "Ostrzeżenie o zakazie wstępu do lasu"))),
        OnboardingPage("Miejsca i regiony", "Noclegi, biwaki i mapy do jazdy bez internetu.", listOf(
            OnboardingRow(R.drawable.ic_place_tent, "Miejsca na nocleg na mapie"),
            OnboardingRow(R.drawable.ic_distance, "Miejsca w pobliżu i wzdłuż trasy"),
            OnboardingRow(R.drawable.ic_download, "Pobierz region, by jeździć offline"),
            OnboardingRow(R.drawable.ic_legend, "Legenda: kolory nawierzchni"))),
    )
    val titleView = TextView(this).apply { textSize = 22f; setTextColor(textCol); setTypeface(typeface, Typeface.BOLD) }
    val introView = TextView(this).apply { textSize = 15f; setTextColor(dimCol); setPadding(0, dp(6), 0, dp(10)) }
    val rowsBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    val dots = TextView(this).apply { gravity = Gravity.CENTER; textSize = 16f; setPadding(0, dp(12), 0, dp(8)) }
    val skip = TextView(this).apply { text = "Pomiń"; textSize = 15f; setTextColor(dimCol); setPadding(dp(8), dp(12), dp(16), dp(12)) }
    // Its text is set by renderOnboarding.
    val next = MaterialButton(this)
    val content = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(22), dp(20), dp(22), dp(12))
        addView(titleView); addView(introView); addView(rowsBox); addView(dots)
        addView(LinearLayout(this@showOnboarding).apply {
            gravity = Gravity.CENTER_VERTICAL
            // A zero-width spacer with weight 1 pushes Skip to the left and the main button to the
            // right.
            addView(skip); addView(View(this@showOnboarding), LinearLayout.LayoutParams(0, 0, 1f)); addView(next)
        })
    }
    // Created rather than shown, so the click listener can receive the dialog and dismiss it
    // later.
    val dialog = AlertDialog.Builder(this, R.style.Theme_Navi_Dialog).setView(content).create()
    // A shared mutable holder, so the listeners and renderOnboarding all see the same page index.
    // It starts at 0.
    val idx = Ref.IntRef()
    val click = OnboardingClickListener(idx, pages, this, dialog, titleView, introView, rowsBox, dots, next, skip, orange, chipBg, dimCol, textCol)
    next.setOnClickListener(click); skip.setOnClickListener(click)
    val gestures = GestureDetector(this, OnboardingGestureListener(this, idx, pages, titleView, introView, rowsBox, dots, next, skip, orange, chipBg, dimCol, textCol))
    // Every touch on the content goes to the gesture detector and is reported as consumed.
    content.setOnTouchListener { _, e -> gestures.onTouchEvent(e); true }
    // The first page is filled in before show, so the dialog never opens empty.
    MainActivity.renderOnboarding(pages, idx, titleView, introView, rowsBox, dots, next, skip, this, orange, chipBg, dimCol, textCol)
    dialog.show()
}
