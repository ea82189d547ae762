package pl.peltanor.navi.data

import android.os.Build

import okhttp3.Interceptor
import pl.peltanor.navi.BuildConfig

/** Wspólne ustawienia żądań HTTP: nagłówek User-Agent. */
internal object Klient {
    /** User-Agent aplikacji: wersja, wersja SDK Androida i pierwsze obsługiwane ABI. */
    val ua: String by lazy {
        // Devices that report no ABI get "?"; the string is built once, on first use.
        val abi = Build.SUPPORTED_ABIS.firstOrNull() ?: "?"
        "${BuildConfig.APPLICATION_ID}/${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}) ${BuildConfig.FLAVOR} Android/${Build.VERSION.SDK_INT} ($abi)"
    }

    // Interceptor dopisujący [ua] jako User-Agent do każdego żądania
    val naglowek = Interceptor { lancuch ->
        lancuch.proceed(
            lancuch.request().newBuilder().header("User-Agent", ua).build(),
        )
    }
}
