/*
 * Shows the rider profile kept by DriverProfile under filesDir. onCreate binds the layout, creates
 * the profile, sets the data-source note and wires the reset dialog, then calls pokaz. pokaz
 * reloads the snapshot on every call and rebuilds the headline, the totals rows and one row per
 * DriverProfile.DEFS entry. Both reset buttons call pokaz again, so the screen always shows what
 * is stored after the reset. naJednostke converts stored values to display units, and liczba
 * formats them with a Polish decimal comma.
 */
package pl.peltanor.navi

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import pl.peltanor.navi.data.DriverProfile
import pl.peltanor.navi.databinding.ActivityDriverCardBinding
import pl.peltanor.navi.ui.Wciecia
import java.util.Locale

/** Profil motocyklisty: sumy, najdłuższa seria dni, rekordy (DriverProfile.DEFS) i zerowanie. */
class DriverCardActivity : AppCompatActivity() {

    private lateinit var b: ActivityDriverCardBinding
    private lateinit var profil: DriverProfile

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityDriverCardBinding.inflate(layoutInflater)
        setContentView(b.root)
        Wciecia.caly(b.root)
        // The profile must exist before pokaz runs below and before any reset click.
        profil = DriverProfile(filesDir)

        b.cardSensors.text = "Skąd rekordy: prędkość, rozpędzenia i hamowanie — z prędkości GPS; " +
            "wychyły i najciaśniejszy zakręt — z prędkości i zmian kursu GPS (tylko przy dobrej " +
            "dokładności); przewyższenie i najwyższy punkt — z wysokości GPS; szuter — z nawierzchni " +
            "dróg na mapie; najdalej od domu — od miejsca, gdzie zaczęło się nagrywanie."
        b.cardReset.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Wyzeruj profil")
                .setMessage("Rekordy czy wszystko (także sumy przejazdów)?")
                .setPositiveButton("Wyzeruj rekordy") { _, _ -> profil.resetRecords(); pokaz() }
                .setNeutralButton("Wyzeruj wszystko") { _, _ -> profil.resetAll(); pokaz() }
                .setNegativeButton("Anuluj", null)
                .show()
        }
        pokaz()
    }

    private fun pokaz() {
        val snap = profil.load()
        val t = snap.totals
        // With zero rides only the headline and subline change. The totals and record rows below
        // are still drawn.
        if (t.rides == 0) {
            b.cardHeadline.text = "Profil motocyklisty"
            b.cardSubline.text = "Brak zapisanych przejazdów"
        } else {
            // Metres go to kilometres with one decimal. For example, 12345 m shows as "12,3 km".
            b.cardHeadline.text = "${liczba(t.distanceM / 1000)} km w siodle"
            b.cardSubline.text = "Przejazdy: ${t.rides} · dni jazdy: ${t.days.size} · " +
                "najdłuższa seria: ${profil.longestStreakDays(t.days)} dni"
        }
        // Both lists are cleared first, because pokaz runs again after each reset and would
        // otherwise add the rows a second time.
        b.cardTotals.removeAllViews()
        wiersz(b.cardTotals, "Dystans: ${liczba(t.distanceM / 1000)} km")
        wiersz(b.cardTotals, "Szuter: ${liczba(t.gravelM / 1000)} km")
        wiersz(b.cardTotals, "Czas jazdy: ${t.movingS / 3600} h ${t.movingS % 3600 / 60} min")
        wiersz(b.cardTotals, "Przewyższenie: ${Math.round(t.ascentM)} m")

        b.cardRecords.removeAllViews()
        for (d in DriverProfile.DEFS) {
            // A definition with no stored record shows a dash in place of a value.
            val r = snap.records[d.key]
            wiersz(b.cardRecords, if (r == null) "${d.label}: —"
                else "${d.label}: ${liczba(naJednostke(d, r.value))} ${d.unit} (${r.ride})")
        }
    }

    /** Rekordy są zapisane w m i s; DEFS podaje km i h tam, gdzie tak je pokazujemy. */
    private fun naJednostke(d: DriverProfile.Def, v: Double) = when (d.unit) {
        "km" -> v / 1000
        "h" -> v / 3600
        else -> v
    }

    /**
     * The Polish locale gives a decimal comma and one decimal place. For example, 7.25 becomes
     * "7,3" or "7,2" depending on rounding of the binary value.
     */
    private fun liczba(v: Double) = String.format(Locale.forLanguageTag("pl"), "%.1f", v)

    private fun wiersz(lista: LinearLayout, tekst: String) {
        lista.addView(TextView(this).apply {
            text = tekst
            setTextColor(ContextCompat.getColor(context, R.color.navi_text))
            // setPadding takes raw pixels, so this spacing does not scale with screen density.
            setPadding(0, 4, 0, 4)
        })
    }
}
