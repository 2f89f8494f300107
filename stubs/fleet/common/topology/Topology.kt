// Stand-in for the host IDE's API: a service of a backend provider.
package fleet.common.topology

abstract class ServiceEntity(val provider: String)
