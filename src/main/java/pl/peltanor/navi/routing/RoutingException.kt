/*
 * Plain exception type carrying only a message, with no cause attached.
 */
package pl.peltanor.navi.routing

class RoutingException(message: String) : Exception(message)
