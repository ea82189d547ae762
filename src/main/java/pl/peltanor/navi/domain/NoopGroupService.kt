/*
 * Implements GroupService by ignoring every shared location and returning a flow that emits
 * nothing.
 */
package pl.peltanor.navi.domain

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

class NoopGroupService : GroupService {
    override fun shareLocation(p: GeoPoint) = Unit
    override fun observeGroup(): Flow<List<Rider>> = emptyFlow()
}
