package pl.peltanor.navi.domain

/** Profil trasowania. */
data class RouteProfile(
    val base: String = "moto-adventure",
    val gravelBias: Float = 0.6f,
    val terrainBias: Float = 0.4f,
    val preferPaved: Boolean = false,
    val allowMotorway: Boolean = false,
    val protectedAreas: String = "soft",
)
