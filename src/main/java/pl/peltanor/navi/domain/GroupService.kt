package pl.peltanor.navi.domain

import kotlinx.coroutines.flow.Flow

/**
 * Udostępnianie pozycji w grupie.
 */
interface GroupService {
    /**
     * Receives this rider's own position for sharing.
     */
    fun shareLocation(p: GeoPoint)
    fun observeGroup(): Flow<List<Rider>>
}
