/*
 * Entry service for the car host: it checks which hosts may bind and starts a new NaviSession for
 * each session.
 */
package pl.peltanor.navi.car

import android.content.pm.ApplicationInfo

import androidx.car.app.CarAppService
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

/** Punkt wejścia aplikacji do Android Auto (Car App Library). */
class NaviCarAppService : CarAppService() {
    /**
     * Debuggable builds accept any host; other builds accept only the hosts in the library's
     * sample allowlist array.
     */
    override fun createHostValidator(): HostValidator =
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        } else {
            HostValidator.Builder(applicationContext)
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build()
        }
    override fun onCreateSession(): Session = NaviSession()
}
