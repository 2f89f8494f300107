/*
 * Adds an action that runs 'composer install' in the single PHP project root that is not ignored.
 * The action's dynamic block picks that root, needs PHP and Composer toolchain descriptions for
 * it, and sets a callback only when the root is ready for requests. The callback's saga gets
 * install arguments from the service and passes them to runComposerInstall, which runs Composer,
 * retries through PHP on an IOException, and reports a non-zero exit.
 */
package fleet.language.php

import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.impl.lookupImpl
import fleet.api.ProjectRootStatus
import fleet.api.ProtocolPath
import fleet.api.execute
import fleet.api.getSeparator
import fleet.api.isReadyForRequests
import fleet.common.ProjectRootsHookService
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.fs.execService
import fleet.common.topology.ServiceEntity
import fleet.common.withProgress
import fleet.frontend.notifications.NotificationIcon
import fleet.frontend.notifications.errorsCategory
import fleet.frontend.notifications.showNotification
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.saga
import fleet.kernel.waitForNotNullWithTimeout
import fleet.php.common.PhpService
import fleet.php.protocol.PHP_COMPOSER_EXECUTABLE_KEY
import fleet.php.protocol.PHP_EXECUTABLE_KEY
import fleet.toolchain.common.api.getToolchainDescription
import fleet.util.logging.KLoggers
import java.io.IOException
import kotlin.time.Duration.Companion.minutes
import noria.model.Action
import noria.model.ActionId
import noria.model.buildAction

private val logger = KLoggers.logger {}

fun ContributionScope.createComposerInstallAction(): Action {
  return buildAction(
    id = ActionId("php/run-composer-install"),
    title = "Run 'composer install'",
  ) {
    dynamic {
      // Builds a pair for every non-ignored root of every PHP service. With zero pairs, or two or
      // more, singleOrNull gives null and the block returns without setting a callback.
      val (service, rootEntity) = byEntityType(PhpService::class).flatMap { phpService ->
        val sharedProjectRootService = lookupImpl(DbContext.threadBound.impl, ServiceEntity::provider, phpService.provider, ServiceEntity::class)
          .firstOrNull { it is ProjectRootsHookService } as? ProjectRootsHookService
        // A service with no ProjectRootsHookService adds no pairs.
        val sharedProjectRootStatuses = sharedProjectRootService?.let {
          lookupImpl(DbContext.threadBound.impl, SharedProjectRootStatusEntity::projectRootService, it, SharedProjectRootStatusEntity::class)
        } ?: emptyList()
        sharedProjectRootStatuses
          .filterNot { it.status is ProjectRootStatus.Ignored }
          .map { phpService to it }
      }.singleOrNull() ?: return@dynamic

      // A root missing either toolchain description gets no callback.
      val php = rootEntity.root.getToolchainDescription(PHP_EXECUTABLE_KEY) ?: return@dynamic
      val composer = rootEntity.root.getToolchainDescription(PHP_COMPOSER_EXECUTABLE_KEY) ?: return@dynamic

      if (rootEntity.status.isReadyForRequests()) {
        callback {
          saga(this@createComposerInstallAction.contributorScope, service, rootEntity) {
            // Null arguments end the saga without running anything.
            val install = service.getComposerInstallArguments(rootEntity.root.id) ?: return@saga
            runComposerInstall(rootEntity.root, php.fileAddress.path, composer.fileAddress.path, install)
          }
        }
      }
    }
  }
}

suspend fun runComposerInstall(
  projectRoot: SharedProjectRootEntity,
  phpPath: ProtocolPath,
  composerPath: ProtocolPath,
  commands: List<String>,
) {
  withProgress("Running 'composer install'") {
    val execService = waitForNotNullWithTimeout { execService(projectRoot.fileAddress) }
    // Path segments are joined with the exec service's OS separator, so paths match the machine
    // that runs the command.
    val projectRootPath = projectRoot.fileAddress.path.joinToString(execService.os.getSeparator())
    val composerExecutable = composerPath.joinToString(execService.os.getSeparator())

    val result = try {
      execService.execute(composerExecutable, commands, projectRootPath, 5.minutes)
    }
    catch (e: IOException) {
      logger.warn(e) { "Failed to run composer install with $composerPath - will fall back to php command." }
      execService.execute(phpPath.joinToString(execService.os.getSeparator()), listOf(composerExecutable) + commands, projectRootPath, 5.minutes)
    }
    // Only a non-zero exit code is reported. The notification is shown inside change, and its
    // output joins stdout and stderr with a blank line and then trims the result.
    if (result.exitCode != 0) {
      logger.warn { "Composer install failed with code ${result.exitCode}. Output was: ${result.stdout}; ${result.stderr}" }
      change {
        showNotification(
          errorsCategory,
          "Running 'composer install' failed",
          NotificationIcon.error,
          "Composer exited with code ${result.exitCode}. \n\n" +
          "Process output: ${(result.stdout + "\n\n" + result.stderr).trim()}"
        )
      }
    }
  }
}
