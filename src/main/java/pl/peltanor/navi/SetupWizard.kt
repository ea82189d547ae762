/*
 * Chains four single-choice dialogs: each one preselects the option that matches the current Prefs
 * value, and the positive button writes the pick back before the next step's callback opens the
 * following dialog. Step order is fixed only by those next lambdas. The negative button on any
 * step goes straight to finish.
 */
package pl.peltanor.navi

import android.app.Activity
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

/** Kreator ustawień startowych: cztery kroki — widok w jeździe, zjazd z trasy, głos
 *  i obracanie mapy. Każdy wybór zapisuje się w [Prefs]. */
object SetupWizard {

    /** Uruchamia kreator od pierwszego kroku. [onDone] jest wywoływane po ostatnim kroku
     *  albo po pominięciu reszty. */
    fun show(a: Activity, onDone: (() -> Unit)? = null) {
        step1Camera(a, onDone)
    }

    private fun step(
        a: Activity, nr: Int, title: String, options: Array<String>,
        checked: Int, onPick: (Int) -> Unit,
        next: () -> Unit, onDone: (() -> Unit)?,
        ostatni: Boolean = false
    ) {
        // Holds the radio choice until a button is pressed; it starts at checked, so pressing
        // Dalej without touching the list keeps the current setting.
        var selected = checked
        // The dialog cannot be cancelled, so only its two buttons close it.
        AlertDialog.Builder(a)
            .setTitle("Ustawienia startowe (${nr}/4) — $title")
            .setSingleChoiceItems(options, checked) { _, which -> selected = which }
            .setPositiveButton(if (ostatni) "Gotowe" else "Dalej") { _, _ -> onPick(selected); next() }
            .setNegativeButton("Pomiń resztę") { _, _ -> finish(a, onDone) }
            .setCancelable(false)
            .show()
    }

    private fun step1Camera(a: Activity, onDone: (() -> Unit)?) = step(
        a, 1, "Widok w jeździe",
        arrayOf(
            "Prowadzenie — mapa pochylona, obraca się, przybliżona (jak nawigacja)",
            "Rajdowy — cała trasa w kadrze, jedziesz „w górę mapy\", sam ustawiasz zoom"
        ),
        if (Prefs.travelCamMode(a) == "rajdowy") 1 else 0,
        { i -> Prefs.setTravelCamMode(a, if (i == 1) "rajdowy" else "prowadzenie") },
        { step2Reroute(a, onDone) }, onDone
    )

    private fun step2Reroute(a: Activity, onDone: (() -> Unit)?) = step(
        a, 2, "Zjazd z trasy",
        arrayOf(
            "Przelicz trasę automatycznie (jak Google Maps)",
            "Nie przeliczaj — sam decyduję, kiedy wrócić na trasę"
        ),
        if (!Prefs.autoReroute(a)) 1 else 0,
        { i -> Prefs.setAutoReroute(a, i == 0) },
        { step3Voice(a, onDone) }, onDone
    )

    private fun step3Voice(a: Activity, onDone: (() -> Unit)?) = step(
        a, 3, "Głos",
        arrayOf(
            "Mów zapowiedzi manewrów (po polsku)",
            "Jedź cicho — włączę głos, gdy zechcę"
        ),
        if (!Prefs.voiceDefault(a)) 1 else 0,
        { i -> Prefs.setVoiceDefault(a, i == 0) },
        { step4Rotate(a, onDone) }, onDone
    )

    private fun step4Rotate(a: Activity, onDone: (() -> Unit)?) = step(
        a, 4, "Obracanie mapy",
        arrayOf(
            "Mapa obraca się do kierunku jazdy",
            "Północ zawsze u góry"
        ),
        if (!Prefs.rotateMap(a)) 1 else 0,
        { i -> Prefs.setRotateMap(a, i == 0) },
        { finish(a, onDone) }, onDone, ostatni = true
    )

    /**
     * Reached from the last step and from Pomiń resztę, so skipped steps keep their old Prefs
     * values while setup is still marked done.
     */
    private fun finish(a: Activity, onDone: (() -> Unit)?) {
        Prefs.setSetupWizardDone(a)
        Toast.makeText(a, "Gotowe — wszystko zmienisz w Ustawieniach", Toast.LENGTH_SHORT).show()
        onDone?.invoke()
    }
}
