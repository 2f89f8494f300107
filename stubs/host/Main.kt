// Example host, a stand-in for the host IDE: loads PhpPlugin, adds the two tools, runs the action on a ready root.
package host

import com.jetbrains.rhizomedb.DbContext
import fleet.api.*
import fleet.common.ProjectRootsHookService
import fleet.common.fs.*
import fleet.frontend.notifications.Notification
import fleet.kernel.plugins.ContributionScope
import fleet.language.php.PhpPlugin
import fleet.php.common.*
import fleet.php.protocol.*
import fleet.toolchain.common.api.ToolchainDescription
import fleet.toolchain.frontend.api.ToolchainSettingsDescriptor
import java.io.File
import kotlinx.coroutines.runBlocking
import noria.model.Action

fun main(args: Array<String>) {
  val (root, php, composer) = args.map { FileAddress(ProtocolPath(File(it).absolutePath.split(File.separator))) }
  runBlocking {
    val scope = ContributionScope(this)
    PhpPlugin().run { scope.load() }
    val toolchains = mutableMapOf<String, ToolchainDescription>()
    for (descriptor in scope.contributions.filterIsInstance<ToolchainSettingsDescriptor>()) {
      val (path, kind) = if (descriptor.key == PHP_EXECUTABLE_KEY) php to PHP_TOOLCHAIN_KIND else composer to PHP_COMPOSER_KIND
      val tool = descriptor.finder(path) as? PhpTool ?: continue
      val description = tool.toToolchainDescription(fsService(path)!!, kind) ?: continue
      println("${descriptor.longName}: ${descriptor.title(description)}")
      toolchains[descriptor.key] = description
    }
    val hooks = ProjectRootsHookService("php")
    val rootEntity = SharedProjectRootEntity("root", root, toolchains)
    DbContext.threadBound.impl.addAll(listOf(PhpService("php"), hooks, rootEntity, SharedProjectRootStatusEntity(hooks, rootEntity, ProjectRootStatus.Ready)))
    val action = scope.contributions.filterIsInstance<Action>().single()
    action.currentCallback()?.invoke() ?: println("${action.title}: not available")
  }
  DbContext.threadBound.impl.filterIsInstance<Notification>().forEach { println("${it.title}: ${it.text}") }
}
