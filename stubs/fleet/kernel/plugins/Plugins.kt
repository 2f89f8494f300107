// Stand-in for the host IDE's plugin loading: a plugin contributes into a ContributionScope.
package fleet.kernel.plugins

import kotlinx.coroutines.CoroutineScope

class ContributionScope(val contributorScope: CoroutineScope) {
  val contributions = mutableListOf<Any>()
}

interface Plugin {
  fun ContributionScope.load()
}
