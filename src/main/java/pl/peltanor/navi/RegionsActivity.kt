package pl.peltanor.navi

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import pl.peltanor.navi.data.DataManager
import pl.peltanor.navi.data.PlaceIndex
import pl.peltanor.navi.databinding.ActivityRegionsBinding
import pl.peltanor.navi.nav.MaskaLasow
import pl.peltanor.navi.ui.Wciecia

/**
 * Regiony map: lista z serwera ze stanem każdego regionu, pobieranie z postępem (wznawiane,
 * przerywane zejściem z ekranu), usuwanie, podgląd Polski, maska lasów, wybór aktywnego
 * regionu i zajęte miejsce.
 */
class RegionsActivity : AppCompatActivity() {
    private lateinit var b: ActivityRegionsBinding
    private lateinit var dm: DataManager
    private var regiony: List<RegionInfo> = emptyList()
    private var polskaMB = 0
    private var zadanie: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityRegionsBinding.inflate(layoutInflater)
        setContentView(b.root)
        Wciecia.caly(b.root)
        dm = DataManager(this)
        lifecycleScope.launch {
            val r = ApiClient.regions(this@RegionsActivity)
            // A 401 on the region list leaves this screen for login.
            if (r.unauthorized) return@launch doLogowania()
            regiony = r.regions
            polskaMB = r.polandLiteMB
            // bez listy (brak sieci) zapamiętane nazwy zostają
            if (r.error == null) Prefs.cacheRegionNames(this@RegionsActivity, regiony.associate { it.id to it.name })
            b.regionStatus.text = r.error ?: ""
            pokaz()
        }
    }

    /** Buduje listę od nowa: regiony, podgląd Polski i zajęte miejsce. */
    private fun pokaz() {
        b.regionList.removeAllViews()
        val aktywny = Prefs.activeRegion(this)
        for (r in regiony) {
            // A zero-length map file counts as not downloaded.
            val mapa = dm.file("${r.id}.pmtiles").let { it.exists() && it.length() > 0 }
            val braki = dm.brakujaceKafle(r)
            // Missing route tiles take priority over the active status.
            val stan = when {
                !mapa -> "Niepobrany"
                braki.isNotEmpty() -> "Brak kafli: ${braki.joinToString(", ")}"
                r.id == aktywny -> "Pobrany · aktywny"
                else -> "Pobrany"
            }
            val przyciski = ArrayList<Pair<String, (() -> Unit)?>>()
            // "Pobierz" stays offered while the region is incomplete, even when the map exists, so
            // an interrupted download can resume.
            if (!dm.regionKompletny(r)) przyciski += "Pobierz" to { pobierz(r) }
            if (mapa) {
                przyciski += "Usuń" to { usun(r) }
                przyciski += if (r.id == aktywny) "Aktywny" to null
                    else "Ustaw aktywny" to { Prefs.setActiveRegion(this, r.id); pokaz() }
                // Offered when either forest file is missing. A null key is skipped.
                if (listOfNotNull(r.lasyKey, r.lasyMetaKey).any { !dm.file(it).exists() })
                    przyciski += "Lasy" to { maskaLasow(r) }
            }
            dodaj("${r.name} · ${r.sizeMB} MB", stan, przyciski)
        }
        val polska = dm.maPolskePogladowa()
        dodaj("Podgląd całej Polski · $polskaMB MB", if (polska) "Pobrany" else "Niepobrany",
            listOf(if (polska) "Usuń" to { dm.usunPolskePogladowa(); pokaz() } else "Pobierz" to { pobierzPolske() }))
        val kafle = dm.kafleNaTelefonie()
        // Bytes are shown as whole MB, truncated: 1.9 MB shows as 1.
        dodaj("Zajęte miejsce: ${dm.zajeteBajty() / (1024 * 1024)} MB",
            "Kafle tras na telefonie: " + if (kafle.isEmpty()) "brak" else kafle.joinToString(", ") { "${it.first} (${it.second} MB)" },
            emptyList())
    }

    /** Wiersz listy: tytuł, opis stanu i przyciski (akcja null = przycisk nieaktywny). */
    private fun dodaj(tytul: String, opis: String, przyciski: List<Pair<String, (() -> Unit)?>>) {
        val wiersz = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val p = (8 * resources.displayMetrics.density).toInt()
            setPadding(0, p, 0, p)
        }
        wiersz.addView(TextView(this).apply {
            text = tytul; textSize = 16f; setTypeface(typeface, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(context, R.color.navi_text))
        })
        wiersz.addView(TextView(this).apply {
            text = opis; setTextColor(ContextCompat.getColor(context, R.color.navi_text_dim))
        })
        val rzad = LinearLayout(this)
        for ((napis, akcja) in przyciski) rzad.addView(MaterialButton(this).apply {
            text = napis
            // w trakcie pobierania przyciski czekają na jego koniec
            isEnabled = akcja != null && zadanie?.isActive != true
            setOnClickListener { akcja?.invoke() }
        })
        if (przyciski.isNotEmpty()) wiersz.addView(rzad)
        b.regionList.addView(wiersz)
    }

    private fun pobierz(r: RegionInfo) = praca {
        // brakujące kroki tylko — przerwane pobieranie wznawia się od następnego pliku
        // pliki lasów i miejscowości mogą dojść także wtedy, gdy brakuje kafli tras (wyjątek na końcu)
        try { dm.downloadRegion(r) { status(it) } }
        finally { MaskaLasow.zapomnij(r.id); PlaceIndex.zapomnij(r.id) }
        // This runs only if downloadRegion did not throw. The first region downloaded becomes
        // active when none is.
        if (Prefs.activeRegion(this) == null) Prefs.setActiveRegion(this, r.id)
    }

    private fun pobierzPolske() = praca {
        status(if (dm.pobierzPolskePogladowa { status(it) }) "Gotowe" else "Nie udało się pobrać podglądu Polski")
    }

    private fun maskaLasow(r: RegionInfo) = praca {
        // The cached mask is dropped only on success, so a failed fetch keeps the old one.
        b.regionStatus.text = if (dm.dociagnijMaskeLasow(r)) { MaskaLasow.zapomnij(r.id); "Maska lasów pobrana" }
            else "Nie udało się pobrać danych o lasach"
    }

    private fun usun(r: RegionInfo) {
        dm.usunRegion(r.id)
        PlaceIndex.zapomnij(r.id)
        // usunięty aktywny region: aktywnym zostaje inny pobrany albo żaden
        if (Prefs.activeRegion(this) == r.id)
            // This is null when no region is left downloaded.
            Prefs.setActiveRegion(this, dm.pobraneRegiony().firstOrNull()?.id)
        b.regionStatus.text = "Usunięto: ${r.name}"
        pokaz()
    }

    /** Jedno zadanie naraz, w lifecycleScope (zamknięcie ekranu je przerywa); 401 → logowanie, inny błąd → status. */
    private fun praca(blok: suspend () -> Unit) {
        // A click while a task runs is ignored. The checks use isActive, not null: lifecycleScope
        // dispatches immediately, so a block that never suspends resets zadanie before launch
        // returns its finished Job.
        if (zadanie?.isActive == true) return
        zadanie = lifecycleScope.launch {
            try {
                blok()
            } catch (e: UnauthorizedException) {
                return@launch doLogowania()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                status(e.message ?: "Nie udało się pobrać")
            }
            // Cleared before pokaz so the buttons come back enabled.
            zadanie = null
            pokaz()
        }
        // Redraw now so the buttons show as disabled while the task runs.
        pokaz()
    }

    /**
     * Status przez kolejkę głównego wątku: postęp zgłoszony z wątku pobierania i wynik (także
     * ustalony bez zawieszenia, gdy pobieranie skończyło się od razu) docierają w kolejności.
     */
    private fun status(tekst: String) { b.regionStatus.post { b.regionStatus.text = tekst } }

    /** Sesja wygasła: wylogowanie i ekran logowania z komunikatem i zapamiętanym e-mailem. */
    private fun doLogowania() {
        // Read before logout so the login screen can be prefilled.
        val email = Prefs.email(this)
        Prefs.logout(this)
        startActivity(Intent(this, LoginActivity::class.java)
            .putExtra("msg", UnauthorizedException().message)
            .putExtra("email", email))
        finish()
    }
}
