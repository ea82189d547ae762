package pl.peltanor.navi

import android.app.Application

import pl.peltanor.navi.nav.CrashReporter

/**
 * Klasa aplikacji; przy starcie instaluje CrashReporter.
 */
class NaviApp : Application() {

    override fun onCreate() {
        // super.onCreate runs first so the application context is fully initialised before
        // CrashReporter receives it.
        super.onCreate()
        CrashReporter.install(this)
    }
}
