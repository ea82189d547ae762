/*
 * Builds and shows a full-screen dialog describing one NoclegStore.Place, first from data already
 * held locally and then enriched from the server. show() assembles a header, a scrolling content
 * column and a footer, then calls zbudujOffline() to fill in the subtitle, photo area, rating
 * skeleton and short description. It then calls dociagnijZSerwera(), whose coroutine redraws the
 * ratings, fills the gallery strip and appends extra sections once the card JSON arrives. That
 * JSON is kept in dane and read later by the rating and edit dialogs, which post through ApiClient
 * and re-fetch the card on success.
 */
package pl.peltanor.navi

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

import pl.peltanor.navi.data.NoclegStore

/**
 * Karta miejsca pokazywana w pełnoekranowym oknie. Opis i zdjęcie
 * przewijają się razem w jednym ScrollView, pasek miniatur przełącza duży
 * podgląd zdjęcia, a dane z serwera (oceny, udogodnienia, informacje,
 * propozycje zmian) dochodzą po otwarciu karty.
 */
class PlaceCard(
    private val act: androidx.appcompat.app.AppCompatActivity,
    private val p: NoclegStore.Place,
    private val region: String,
    private val myLoc: android.location.Location?,
    private val onNavigate: () -> Unit,        // akcja głównego przycisku
    private val napisAkcji: String = "▶  Jedź tam",
    private val onReport: () -> Unit,
    private val onAddPhoto: () -> Unit,
) {
    /**
     * Assigned only in show(), after the close icon and footer listeners that use it are built;
     * this works because those listeners run only on a click, by which time the dialog exists.
     */
    private lateinit var dlg: androidx.appcompat.app.AlertDialog
    private lateinit var boxTresc: android.widget.LinearLayout
    private lateinit var boxOceny: android.widget.LinearLayout
    private lateinit var fotoDuze: android.widget.ImageView
    private lateinit var podpisFoto: android.widget.TextView
    private lateinit var pasekMiniatur: android.widget.LinearLayout
    /**
     * Last card JSON from ApiClient.placeCard; null until a fetch succeeds, so the rating and edit
     * dialogs then fall back to empty text or to fields of p.
     */
    private var dane: org.json.JSONObject? = null

    /**
     * Multiplies by screen density and truncates, e.g. 16 dp at density 2.75 gives 44 px.
     */
    private fun dp(v: Int) = (v * act.resources.displayMetrics.density).toInt()
    private fun kolor(id: Int) = ContextCompat.getColor(act, id)

    fun show() {
        val root = android.widget.LinearLayout(act).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setBackgroundColor(kolor(R.color.navi_bg))
        }
        // nagłówek: nazwa (najwyżej dwie linijki) + zamknij
        root.addView(android.widget.LinearLayout(act).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setBackgroundColor(kolor(R.color.navi_surface))
            setPadding(dp(16), dp(12), dp(8), dp(12))
            addView(android.widget.TextView(act).apply {
                // Only the must_see status adds the star prefix; every other status shows the bare
                // name.
                text = (if (p.status == "must_see") "⭐ " else "") + p.nazwa
                textSize = 18f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                setTextColor(kolor(R.color.navi_text))
                maxLines = 2
                ellipsize = android.text.TextUtils.TruncateAt.END
                // Width 0 with weight 1 lets the title take all space left of the 44 dp close
                // icon, so a long name wraps or is cut at two lines instead of pushing the icon
                // off screen.
                layoutParams = android.widget.LinearLayout.LayoutParams(0,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })
            addView(android.widget.ImageView(act).apply {
                setImageResource(R.drawable.ic_close)
                imageTintList = android.content.res.ColorStateList.valueOf(kolor(R.color.navi_text))
                setPadding(dp(10), dp(10), dp(10), dp(10))
                layoutParams = android.widget.LinearLayout.LayoutParams(dp(44), dp(44))
                setOnClickListener { dlg.dismiss() }
            })
        })

        // ---- treść + zdjęcie przewijają się razem ---------------------
        boxTresc = android.widget.LinearLayout(act).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(8))
        }
        // Height 0 with weight 1 makes the scroll area absorb the remaining height, so the header
        // and footer stay fixed while description and photos scroll.
        root.addView(android.widget.ScrollView(act).apply {
            addView(boxTresc)
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        })
        root.addView(stopka())

        // This must run before dociagnijZSerwera, because it creates boxOceny, fotoDuze,
        // podpisFoto and pasekMiniatur. The server callback writes into all of them, and they are
        // lateinit.
        zbudujOffline()
        dlg = androidx.appcompat.app.AlertDialog.Builder(act)
            .setView(root).create()
        // The transparent window background removes the default dialog frame, leaving only root's
        // own colours.
        dlg.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
        dlg.show()
        // okno na cały ekran
        dlg.window?.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.MATCH_PARENT)

        // Started after the dialog is visible, so the offline content appears at once and server
        // data is added when it arrives.
        dociagnijZSerwera()
    }

    /** Wszystko, co mamy już w ręku — bez czekania na sieć. */
    private fun zbudujOffline() {
        // Parts are joined with a middle dot: type, a badge for must_see or sprawdzone only, the
        // city if non-empty, and the distance if a location was given; e.g. sprawdzone, no city,
        // 350 m away gives "<typOpis>  ·  ✓ sprawdzone  ·  350 m od Ciebie".
        val sub = StringBuilder(p.typOpis)
        if (p.status == "must_see") sub.append("  ·  ⭐ warto zobaczyć")
        else if (p.status == "sprawdzone") sub.append("  ·  ✓ sprawdzone")
        if (p.ville.isNotEmpty()) sub.append("  ·  ").append(p.ville)
        // Copied to a local val so the smart cast to non-null holds inside the block.
        val loc = myLoc
        if (loc != null) {
            val d = odleglosc(loc.latitude, loc.longitude, p.lat, p.lng)
            // From 1000 m upwards the distance is shown in km with one decimal in the default
            // locale's format, below that in whole metres truncated: 999.8 gives "999 m", 1534
            // gives "1.5 km" (or "1,5 km" in a Polish locale).
            sub.append("  ·  ").append(
                if (d >= 1000) String.format("%.1f km od Ciebie", d / 1000)
                else "${d.toInt()} m od Ciebie")
        }
        boxTresc.addView(podpis(sub.toString()))

        // ---- duży podgląd zdjęcia -------------------------------------
        fotoDuze = android.widget.ImageView(act).apply {
            adjustViewBounds = true
            maxHeight = dp(260)
            // Stays hidden until a bitmap decodes, so a card without a photo shows no empty box.
            visibility = android.view.View.GONE
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) }
        }
        boxTresc.addView(fotoDuze)
        podpisFoto = android.widget.TextView(act).apply {
            textSize = 11f
            setTextColor(kolor(R.color.navi_text_dim))
            visibility = android.view.View.GONE
        }
        boxTresc.addView(podpisFoto)

        // ---- pasek miniatur (HorizontalScrollView) --------------------
        pasekMiniatur = android.widget.LinearLayout(act).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
        }
        boxTresc.addView(android.widget.HorizontalScrollView(act).apply {
            // pasekMiniatur stays empty unless rysujGalerie gets two or more photos, in which case
            // this row adds only its 6 dp top margin.
            isHorizontalScrollBarEnabled = false
            addView(pasekMiniatur)
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) }
        })
        // zdjęcie główne ładujemy od razu
        if (p.hasPhoto) {
            act.lifecycleScope.launch {
                NoclegStore.fetchPhoto(act, region, p.id)?.let {
                    val bmp = android.graphics.BitmapFactory.decodeFile(it.absolutePath)
                    if (bmp != null) { fotoDuze.setImageBitmap(bmp); fotoDuze.visibility = android.view.View.VISIBLE }
                }
            }
        }

        // Added before the description, so ratings redrawn in place stay above it while server
        // sections are appended below it.
        boxOceny = android.widget.LinearLayout(act).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(14) }
        }
        boxTresc.addView(boxOceny)
        rysujOceny(null) // szkielet, dane dołoży dociąg

        if (p.opis.isNotEmpty()) {
            boxTresc.addView(naglowek("Opis"))
            boxTresc.addView(tekst(p.opis))
        }
    }

    /**
     * If placeCard returns null the coroutine ends and the card keeps only its offline content,
     * with no message. Otherwise sections are appended in this order: Szczegóły, Udogodnienia,
     * Informacje, pending proposals, then the missing-description note.
     */
    private fun dociagnijZSerwera() {
        act.lifecycleScope.launch {
            val j = ApiClient.placeCard(act, p.id) ?: return@launch
            dane = j
            rysujOceny(j)

            // galeria: 2+ zdjęcia -> pasek miniatur jako selektor
            val zdjecia = j.optJSONArray("zdjecia")
            rysujGalerie(zdjecia)
            // podpis zdjęcia głównego
            for (i in 0 until (zdjecia?.length() ?: 0)) {
                val z = zdjecia?.optJSONObject(i) ?: continue
                if (z.optBoolean("glowne")) {
                    val a = z.optString("autor")
                    if (a.isNotEmpty()) { podpisFoto.text = a; podpisFoto.visibility = android.view.View.VISIBLE }
                    break
                }
            }

            val dlugi = j.optString("opis_dlugi")
            // Skipped when equal to the short description, so the same text is not shown twice.
            if (dlugi.isNotEmpty() && dlugi != p.opis) {
                boxTresc.addView(naglowek("Szczegóły"))
                boxTresc.addView(tekst(dlugi))
            }
            val uds = j.optJSONArray("udogodnienia")
            if (uds != null && uds.length() > 0) {
                // Each key goes through udogodnieniePl; e.g. ["wifi","prad","xyz"] gives "Wi-Fi ·
                // prąd · xyz".
                val lista = (0 until uds.length()).map { udogodnieniePl(uds.optString(it)) }
                boxTresc.addView(naglowek("Udogodnienia"))
                boxTresc.addView(tekst(lista.joinToString(" · ")))
            }
            // informacje praktyczne — tylko niepuste pola
            val ceny = StringBuilder()
            j.optString("cena_postoj").takeIf { it.isNotEmpty() }?.let { ceny.append("Postój: $it\n") }
            j.optString("cena_serwis").takeIf { it.isNotEmpty() }?.let { ceny.append("Serwis: $it\n") }
            val miejsc = j.optInt("miejsc", 0)
            if (miejsc > 0) ceny.append("Miejsc: $miejsc\n")
            j.optString("telefon").takeIf { it.isNotEmpty() }?.let { ceny.append("Telefon: $it\n") }
            j.optString("www").takeIf { it.isNotEmpty() }?.let { ceny.append("WWW: $it\n") }
            // isNull is true for both a missing key and JSON null, so this line appears only when
            // a value exists; e.g. 4.62 with 12 reviews gives "★ 4.6 (12 opinii)", and with 0
            // reviews the count is left out.
            if (!j.isNull("ocena_zewn")) {
                val ile = j.optInt("opinii_zewn", 0)
                ceny.append(String.format("Ocena w park4night: ★ %.1f", j.optDouble("ocena_zewn"))
                    + if (ile > 0) " ($ile opinii)" else "").append('\n')
            }
            if (ceny.isNotEmpty()) {
                boxTresc.addView(naglowek("Informacje"))
                boxTresc.addView(tekst(ceny.toString().trim()))
            }
            // propozycje zmian użytkownika czekające na sprawdzenie
            val mp = j.optJSONArray("moje_propozycje")
            if (mp != null && mp.length() > 0) {
                // distinct() collapses repeated fields, so two pending edits of opis are listed as
                // "opis" once.
                val co = (0 until mp.length()).map { polePl(mp.optJSONObject(it).optString("pole")) }
                boxTresc.addView(android.widget.TextView(act).apply {
                    text = "⏳ Twoja zmiana czeka na sprawdzenie: " + co.distinct().joinToString(", ")
                    textSize = 13f
                    setTextColor(kolor(R.color.advtrip_orange))
                    setPadding(0, dp(14), 0, 0)
                })
            }
            // The hint appears only when neither the server's long text nor p.opis has content.
            if (dlugi.isEmpty() && p.opis.isEmpty())
                boxTresc.addView(android.widget.TextView(act).apply {
                    text = "Brak opisu — możesz go uzupełnić przyciskiem „Popraw dane”."
                    textSize = 13f
                    setTextColor(kolor(R.color.navi_text_dim))
                    setPadding(0, dp(14), 0, 0)
                })
        }
    }

    /** Pasek miniatur: każda = osobne pobranie, po kliku w dużym podglądzie.
     *  Przy mniej niż dwóch zdjęciach nie ma paska. */
    private fun rysujGalerie(zdjecia: org.json.JSONArray?) {
        // Cleared first so that a repeated call does not stack thumbnails.
        pasekMiniatur.removeAllViews()
        if (zdjecia == null || zdjecia.length() < 2) return
        for (i in 0 until zdjecia.length()) {
            val z = zdjecia.optJSONObject(i) ?: continue
            // zid and autor are per-iteration vals, so each click listener keeps its own photo id
            // and author.
            val zid = z.optInt("id")
            val autor = z.optString("autor")
            val thumb = android.widget.ImageView(act).apply {
                scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                layoutParams = android.widget.LinearLayout.LayoutParams(dp(78), dp(58)).apply { rightMargin = dp(6) }
                setBackgroundColor(kolor(R.color.navi_surface_high))
                // A click fetches the gallery photo by id again and replaces the preview; unlike
                // the main-photo caption logic, an empty author hides the caption here.
                setOnClickListener {
                    act.lifecycleScope.launch {
                        val f = NoclegStore.fetchGalleryPhoto(act, region, zid) ?: return@launch
                        val bmp = android.graphics.BitmapFactory.decodeFile(f.absolutePath)
                        if (bmp != null) { fotoDuze.setImageBitmap(bmp); fotoDuze.visibility = android.view.View.VISIBLE
                            podpisFoto.text = autor; podpisFoto.visibility = if (autor.isEmpty()) android.view.View.GONE else android.view.View.VISIBLE }
                    }
                }
            }
            pasekMiniatur.addView(thumb)
            // The thumbnail loads in a separate coroutine; until then the 78×58 dp slot shows only
            // its background colour.
            act.lifecycleScope.launch {
                val f = NoclegStore.fetchGalleryPhoto(act, region, zid) ?: return@launch
                val bmp = android.graphics.BitmapFactory.decodeFile(f.absolutePath)
                if (bmp != null) thumb.setImageBitmap(bmp)
            }
        }
    }

    // ---- oceny: średnia + pięć klikanych gwiazdek ---------------------
    private fun rysujOceny(j: org.json.JSONObject?) {
        // Called with null from zbudujOffline for the skeleton and with JSON after each fetch;
        // clearing first makes every call a full redraw.
        boxOceny.removeAllViews()
        val oc = j?.optJSONObject("oceny")
        val ile = oc?.optInt("ile") ?: 0
        // null when the oceny block or its srednia value is missing, and the heading is then just
        // "Oceny"; e.g. 3.7 from 9 ratings gives "Oceny: ★ 3.7 (9)".
        val srednia = if (oc != null && !oc.isNull("srednia")) oc.optDouble("srednia") else null
        // 0 means the user has no rating yet; with moja = 3, stars 1–3 are filled and 4–5
        // outlined.
        val moja = oc?.optJSONObject("moja")?.optInt("ocena") ?: 0

        boxOceny.addView(naglowek(if (srednia != null)
            String.format("Oceny: ★ %.1f (%d)", srednia, ile) else "Oceny"))

        boxOceny.addView(android.widget.LinearLayout(act).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            for (g in 1..5) addView(android.widget.ImageView(act).apply {
                setImageResource(if (g <= moja) R.drawable.ic_star else R.drawable.ic_star_border)
                imageTintList = android.content.res.ColorStateList.valueOf(kolor(R.color.advtrip_orange))
                layoutParams = android.widget.LinearLayout.LayoutParams(dp(40), dp(40))
                setPadding(dp(4), dp(4), dp(4), dp(4))
                // g is captured per star, so tapping the fourth star opens ocen(4).
                setOnClickListener { ocen(g) }
            })
            addView(android.widget.TextView(act).apply {
                text = if (moja > 0) "  Twoja ocena" else "  Oceń to miejsce"
                textSize = 13f
                setTextColor(kolor(R.color.navi_text_dim))
            })
        })

        // ostatnie oceny z komentarzami (najwyżej 5)
        val ostatnie = oc?.optJSONArray("ostatnie")
        if (ostatnie != null && ostatnie.length() > 0) {
            // Only the first five entries are read; null entries are skipped but still count
            // toward the five.
            for (i in 0 until minOf(ostatnie.length(), 5)) {
                val o = ostatnie.optJSONObject(i) ?: continue
                boxOceny.addView(android.widget.TextView(act).apply {
                    text = "★ ${o.optInt("ocena")}  ${o.optString("komentarz")}"
                    textSize = 13f
                    setTextColor(kolor(R.color.navi_text_dim))
                    setPadding(0, dp(4), 0, 0)
                })
            }
        }
    }

    /**
     * The comment is prefilled from the user's earlier rating in dane, or left empty when none is
     * loaded. On save, a non-null result from ratePlace is an error text shown in a toast; null
     * means success, after which the card is re-fetched and only the ratings block is redrawn.
     */
    private fun ocen(gwiazdek: Int) {
        val kom = android.widget.EditText(act).apply {
            hint = "Komentarz (opcjonalnie)"
            setText(dane?.optJSONObject("oceny")?.optJSONObject("moja")?.optString("komentarz") ?: "")
        }
        androidx.appcompat.app.AlertDialog.Builder(act)
            .setTitle("Twoja ocena: ★ $gwiazdek")
            .setView(android.widget.LinearLayout(act).apply {
                setPadding(dp(20), dp(8), dp(20), 0)
                addView(kom)
            })
            .setPositiveButton("Zapisz") { _, _ ->
                act.lifecycleScope.launch {
                    val blad = ApiClient.ratePlace(act, p.id, gwiazdek, kom.text.toString())
                    if (blad != null) {
                        android.widget.Toast.makeText(act, "Nie zapisano oceny: $blad",
                            android.widget.Toast.LENGTH_LONG).show()
                    } else {
                        android.widget.Toast.makeText(act, "Dziękujemy za ocenę",
                            android.widget.Toast.LENGTH_SHORT).show()
                        val j = ApiClient.placeCard(act, p.id)
                        if (j != null) { dane = j; rysujOceny(j) }
                    }
                }
            }
            .setNegativeButton("Anuluj", null)
            .show()
    }

    // ---- stopka: przyciski akcji ---------------------------------------
    private fun stopka() = android.widget.LinearLayout(act).apply {
        orientation = android.widget.LinearLayout.HORIZONTAL
        setBackgroundColor(kolor(R.color.navi_surface))
        setPadding(dp(10), dp(8), dp(10), dp(10))
        // Editing keeps the card open, while adding a photo, reporting and the main action dismiss
        // it before calling back.
        addView(przycisk("Popraw\ndane") { pokazEdycje() })
        addView(przycisk("Dodaj\nzdjęcie") { dlg.dismiss(); onAddPhoto() })
        addView(przycisk("Zgłoś\nproblem") { dlg.dismiss(); onReport() })
        addView(android.widget.TextView(act).apply {
            text = napisAkcji
            textSize = 15f
            gravity = android.view.Gravity.CENTER
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(kolor(R.color.white))
            setBackgroundColor(kolor(R.color.advtrip_green))
            setPadding(dp(10), dp(14), dp(10), dp(14))
            // Weight 1.4 against 1 for each of the three buttons gives the main action about 32%
            // of the width (1.4 / 4.4) before margins.
            layoutParams = android.widget.LinearLayout.LayoutParams(0,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f).apply { marginStart = dp(6) }
            setOnClickListener { dlg.dismiss(); onNavigate() }
        })
    }

    /**
     * Shared factory for the secondary buttons: equal weight 1 plus an end margin, with the click
     * forwarded to akcja.
     */
    private fun przycisk(napis: String, akcja: () -> Unit) = android.widget.TextView(act).apply {
        text = napis
        textSize = 12f
        gravity = android.view.Gravity.CENTER
        setTextColor(kolor(R.color.navi_text))
        setBackgroundColor(kolor(R.color.navi_surface_high))
        setPadding(dp(6), dp(10), dp(6), dp(10))
        layoutParams = android.widget.LinearLayout.LayoutParams(0,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(6) }
        setOnClickListener { akcja() }
    }

    /** Edycja danych = propozycja (do sprawdzenia) — dane na mapie nie
     *  zmienią się, dopóki propozycja nie zostanie zaakceptowana. */
    private fun pokazEdycje() {
        // Snapshot of dane at open time; the same j supplies both the prefilled text and the
        // baselines in dodaj, so unchanged fields compare equal.
        val j = dane
        val nazwa = android.widget.EditText(act).apply { setText(p.nazwa); hint = "Nazwa" }
        // Once dane is loaded, optString returns an empty string for a missing key, so p.opis is
        // used only while dane is null.
        val opis = android.widget.EditText(act).apply { setText(j?.optString("opis") ?: p.opis); hint = "Krótki opis"; minLines = 2 }
        val dlugi = android.widget.EditText(act).apply { setText(j?.optString("opis_dlugi") ?: ""); hint = "Szczegóły (dojazd, na co uważać)"; minLines = 3 }
        val tel = android.widget.EditText(act).apply { setText(j?.optString("telefon") ?: ""); hint = "Telefon" }
        val www = android.widget.EditText(act).apply { setText(j?.optString("www") ?: ""); hint = "Strona WWW" }
        val cont = android.widget.LinearLayout(act).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(dp(20), dp(4), dp(20), 0)
            addView(android.widget.TextView(act).apply {
                text = "Zmiany trafiają do sprawdzenia — dane na mapie zmienią się po akceptacji."
                textSize = 12f
                setTextColor(kolor(R.color.navi_text_dim))
                setPadding(0, 0, 0, dp(8))
            })
            addView(nazwa); addView(opis); addView(dlugi); addView(tel); addView(www)
        }
        androidx.appcompat.app.AlertDialog.Builder(act)
            .setTitle("Popraw dane")
            .setView(android.widget.ScrollView(act).apply { addView(cont) })
            .setPositiveButton("Wyślij") { _, _ ->
                val zmiany = HashMap<String, String>()
                // A field is sent only if its trimmed new text differs from the trimmed baseline;
                // e.g. " 123 " against "123" is not sent, and clearing a field sends an empty
                // string.
                fun dodaj(pole: String, nowe: String, stare: String?) {
                    if (nowe.trim() != (stare ?: "").trim()) zmiany[pole] = nowe.trim()
                }
                dodaj("nazwa", nazwa.text.toString(), p.nazwa)
                dodaj("opis", opis.text.toString(), j?.optString("opis") ?: p.opis)
                dodaj("opis_dlugi", dlugi.text.toString(), j?.optString("opis_dlugi") ?: "")
                dodaj("telefon", tel.text.toString(), j?.optString("telefon") ?: "")
                dodaj("www", www.text.toString(), j?.optString("www") ?: "")
                // With nothing changed, a toast is shown and no request is made;
                // return@setPositiveButton leaves only the click lambda.
                if (zmiany.isEmpty()) {
                    android.widget.Toast.makeText(act, "Nic się nie zmieniło", android.widget.Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                act.lifecycleScope.launch {
                    // A null result means the proposal was accepted for review; the last argument
                    // is passed as an empty string.
                    val blad = ApiClient.proposePlaceEdit(act, p.id, zmiany, "")
                    android.widget.Toast.makeText(act,
                        if (blad == null) "Dziękujemy — zmiana czeka na sprawdzenie"
                        else "Nie wysłano: $blad", android.widget.Toast.LENGTH_LONG).show()
                    if (blad == null) {
                        // On success only dane is refreshed: later dialogs read the new data, but
                        // the visible sections are not redrawn.
                        val nj = ApiClient.placeCard(act, p.id)
                        if (nj != null) dane = nj
                    }
                }
            }
            .setNegativeButton("Anuluj", null)
            .show()
    }

    /**
     * naglowek, tekst and podpis each create a new styled TextView per call, so each result can be
     * added to only one parent.
     */
    private fun naglowek(t: String) = android.widget.TextView(act).apply {
        text = t
        textSize = 14f
        setTypeface(typeface, android.graphics.Typeface.BOLD)
        setTextColor(kolor(R.color.advtrip_orange))
        setPadding(0, dp(14), 0, dp(2))
    }
    private fun tekst(t: String) = android.widget.TextView(act).apply {
        text = t
        textSize = 14f
        setTextColor(kolor(R.color.navi_text))
    }
    private fun podpis(t: String) = android.widget.TextView(act).apply {
        text = t
        textSize = 13f
        setTextColor(kolor(R.color.navi_text_dim))
    }

    /**
     * Haversine great-circle distance in metres on a sphere of radius 6,371,000 m. minOf caps
     * sqrt(a) at 1 because rounding can push it slightly above 1, where asin returns NaN. E.g.
     * points 1° of latitude apart on the same meridian give dLat ≈ 0.017453 and a result of about
     * 111,195 m.
     */
    private fun odleglosc(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = Math.sin(dLat / 2).let { it * it } +
            Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
            Math.sin(dLng / 2).let { it * it }
        return r * 2 * Math.asin(minOf(1.0, Math.sqrt(a)))
    }

    companion object {
        /**
         * Maps amenity keys from the card JSON to Polish labels; unknown keys are returned
         * unchanged.
         */
        fun udogodnieniePl(k: String): String = when (k) {
            "wc" -> "WC"
            "prysznic" -> "prysznic"
            "wifi" -> "Wi-Fi"
            "prad" -> "prąd"
            "woda" -> "woda"
            "smietnik" -> "śmietnik"
            "jedzenie" -> "jedzenie"
            "paliwo" -> "paliwo"
            "zwierzeta" -> "zwierzęta OK"
            "moto" -> "przyjazne moto"
            "kapielisko" -> "kąpielisko"
            else -> k
        }
        /**
         * Maps field names of pending proposals to labels for the waiting-change line; unknown
         * names pass through unchanged.
         */
        fun polePl(k: String): String = when (k) {
            "nazwa" -> "nazwa"
            "opis" -> "opis"
            "opis_dlugi" -> "szczegóły"
            "telefon" -> "telefon"
            "www" -> "strona"
            "cena_postoj" -> "cena postoju"
            "cena_serwis" -> "cena serwisu"
            "udogodnienia" -> "udogodnienia"
            "dojazd_trudnosc" -> "trudność dojazdu"
            "dojazd_nawierzchnia" -> "nawierzchnia dojazdu"
            else -> k
        }
    }
}
