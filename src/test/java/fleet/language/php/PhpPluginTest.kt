/*
 * Tests the plugin against shell scripts in a temporary directory that stand for php and composer.
 * Each script either echoes a fixed version line or writes its arguments to a log file. The tests
 * then check the titles shown for added tools, the notifications left in the shared entity list,
 * and what the install action ran. add drives one toolchain descriptor. runAction rebuilds the db
 * with one root per status and asks the contributed action for its callback.
 */
package fleet.language.php

import com.jetbrains.rhizomedb.DbContext
import fleet.api.*
import fleet.api.ProjectRootStatus.*
import fleet.common.ProjectRootsHookService
import fleet.common.fs.*
import fleet.frontend.notifications.Notification
import fleet.kernel.plugins.ContributionScope
import fleet.php.common.*
import fleet.php.protocol.*
import fleet.toolchain.common.api.ToolchainDescription
import fleet.toolchain.frontend.api.ToolchainSettingsDescriptor
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.*
import kotlinx.coroutines.runBlocking
import noria.model.Action

class PhpPluginTest {
  /**
   * The path is canonical so that root matches what `pwd -P` prints in the composer script.
   */
  private val dir = createTempDirectory().toFile().canonicalFile
  /**
   * The empty composer.json lets the root qualify for composer install until a test deletes it.
   */
  private val root = File(dir, "root").apply { mkdirs(); resolve("composer.json").writeText("{}") }
  /**
   * Writes "php" and its arguments to a file named log in the directory it runs in.
   */
  private val php = script("php", "echo php \"$@\" > log")
  private val log = File(root, "log")
  /**
   * The thread-bound list is cleared whenever a test instance is created, so notifications from
   * earlier tests do not remain.
   */
  private val db = DbContext.threadBound.impl.apply { clear() }

  private fun script(path: String, body: String) =
    File(dir, path).apply { parentFile.mkdirs(); writeText("#!/bin/sh\n$body\n"); setExecutable(true) }

  /**
   * Splits on "/" as the plugin does, so the paths must be Unix-style.
   */
  private fun address(file: File) = FileAddress(ProtocolPath(file.path.split("/")))

  private fun notifications() = db.filterIsInstance<Notification>().map { it.text }

  /**
   * Loads a new plugin into a new scope on each call and blocks until body finishes.
   */
  private fun <T> withPlugin(body: suspend (ContributionScope) -> T) =
    runBlocking { body(ContributionScope(this).apply { PhpPlugin().run { load() } }) }

  /**
   * Gives the title line shown for the tool found at file, e.g. "PHP Interpreter: php 8.2.36", or
   * null when the finder or the version parse fails.
   */
  private fun add(key: String, kind: String, file: File) = withPlugin { scope ->
    val descriptor = scope.contributions.filterIsInstance<ToolchainSettingsDescriptor>().single { it.key == key }
    (descriptor.finder(address(file)) as PhpTool?)?.toToolchainDescription(fsService(address(file))!!, kind)
      ?.let { "${descriptor.longName}: ${descriptor.title(it)}" }
  }

  /**
   * Returns whether a callback was offered, running it if so; each status adds a root with id 0,
   * 1, … at the same directory.
   */
  private fun runAction(composer: File?, vararg statuses: ProjectRootStatus = arrayOf(Ready)) =
    withPlugin { scope ->
      val hooks = ProjectRootsHookService("php")
      db.clear()
      db.addAll(listOf(PhpService("php"), hooks))
      // A null composer is dropped, so the roots then have no Composer toolchain.
      val tools = mapOf(PHP_EXECUTABLE_KEY to php, PHP_COMPOSER_EXECUTABLE_KEY to composer).filterValues { it != null }
      for ((id, status) in statuses.withIndex()) {
        // Only each toolchain's file address is set; kind, name and properties stay empty.
        val entity = SharedProjectRootEntity("$id", address(root), tools.mapValues { ToolchainDescription("", "", address(it.value!!), mapOf()) })
        db.addAll(listOf(entity, SharedProjectRootStatusEntity(hooks, entity, status)))
      }
      // currentCallback re-runs the action's dynamic block against the db as it is now.
      scope.contributions.filterIsInstance<Action>().single().currentCallback()?.invoke() != null
    }

  @Test
  fun `adds a PHP interpreter from a directory whose bin holds php`() {
    script("tools/bin/php", "echo 'PHP 8.2.36 (cli) (built: Jan 1 2026)'")
    // The finder is given the tools directory, and the expected title shows it reaching
    // tools/bin/php.
    assertEquals("PHP Interpreter: php 8.2.36", add(PHP_EXECUTABLE_KEY, PHP_TOOLCHAIN_KIND, File(dir, "tools")))
  }

  @Test
  fun `adds a Composer executable`() {
    val composer = script("composer", "echo 'Composer version 2.5.5 2023-03-21 11:50:05'")
    assertEquals("PHP Composer: composer 2.5.5", add(PHP_COMPOSER_EXECUTABLE_KEY, PHP_COMPOSER_KIND, composer))
  }

  @Test
  fun `reports a path that holds no valid tool`() {
    val empty = File(dir, "empty/sub").apply { mkdirs() }
    // The rejects are a script not named php, a php5 that prints a non-PHP version, and a
    // directory with no php.
    for (file in listOf(script("tool", "echo 'PHP 8.2.36 (cli)'"), script("bin/php5", "echo 'Python 3.11'"), empty)) {
      assertNull(add(PHP_EXECUTABLE_KEY, PHP_TOOLCHAIN_KIND, file))
    }
    assertNull(add(PHP_COMPOSER_EXECUTABLE_KEY, PHP_COMPOSER_KIND, empty))
    val invalid = "The specified file does not appear to be a valid PHP executable:"
    // Notifications appear in the order of the failures: file cases give the file name, directory
    // cases the full path.
    assertEquals(listOf("$invalid tool", "$invalid php5", "Could not find a PHP interpreter in the specified path: $empty",
      "Failed to find Composer in the specified path: $empty"), notifications())
  }

  @Test
  fun `runs composer install in the root`() {
    // The script logs its physical working directory, so this checks that the install ran in root
    // with PhpService's two arguments.
    assertTrue(runAction(script("composer", "echo \"$(pwd -P) $@\" > log")))
    assertEquals("$root install --no-interaction\n", log.readText())
    assertEquals(listOf(), notifications())
  }

  @Test
  fun `reports a failing composer, falls back to php and skips a root without composer json`() {
    runAction(script("composer", "echo out; echo err >&2; exit 3"))
    // The exit code, stdout and stderr all appear in one error notification.
    assertEquals(listOf("Composer exited with code 3. \n\nProcess output: out\n\n\nerr"), notifications())
    // A Composer path that does not exist makes the action fall back to php, which receives that
    // path as its first argument.
    runAction(File(dir, "missing"))
    assertEquals("php $dir/missing install --no-interaction\n", log.readText())
    log.delete()
    // Without composer.json the root has no install arguments, so the action runs nothing and no
    // log appears.
    root.resolve("composer.json").delete()
    runAction(php)
    assertFalse(log.exists())
    assertEquals(listOf(), notifications())
  }

  @Test
  fun `offers no callback without a single ready root with both toolchains`() {
    // One ready root with an ignored one still offers a callback; two ready roots, a loading root,
    // or no Composer offer none.
    assertTrue(runAction(php, Ready, Ignored))
    assertFalse(runAction(php, Ready, Ready))
    assertFalse(runAction(php, Loading))
    assertFalse(runAction(null))
  }
}
