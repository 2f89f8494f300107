// Stand-in for the host IDE's API: project root hooks and progress.
package fleet.common

import fleet.common.topology.ServiceEntity

class ProjectRootsHookService(provider: String) : ServiceEntity(provider)

suspend fun <T> withProgress(title: String, body: suspend () -> T): T = body()
