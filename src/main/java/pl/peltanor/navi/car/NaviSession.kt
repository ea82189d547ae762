/*
 * Car app session that initialises MapLibre with the car context before returning the navigation
 * screen.
 */
package pl.peltanor.navi.car

import android.content.Intent

import androidx.car.app.Screen
import androidx.car.app.Session

import org.maplibre.android.MapLibre

class NaviSession : Session() {
    override fun onCreateScreen(intent: Intent): Screen {
        MapLibre.getInstance(carContext)
        return NaviCarScreen(carContext)
    }
}
