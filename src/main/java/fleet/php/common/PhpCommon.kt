/*
 * Finds PHP interpreters and Composer executables, describes them, and decides whether a project
 * root can run composer install. The directory probes build paths from the platform's file names
 * and keep those that exist as files. toToolchainDescription runs a tool with --version and stores
 * the parsed version where getPhpVersion reads it back. PhpService looks up a root by id and
 * offers install arguments only when that root holds composer.json.
 */
package fleet.php.common

import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.impl.lookupImpl
import fleet.api.FileAddress
import fleet.api.FsService
import fleet.api.OsType
import fleet.api.ProtocolPath
import fleet.api.child
import fleet.api.execute
import fleet.api.fileAttributesOrNull
import fleet.api.getSeparator
import fleet.api.isWindows
import fleet.api.name
import fleet.api.parent
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.execService
import fleet.common.fs.fsService
import fleet.common.topology.ServiceEntity
import fleet.frontend.settings.SettingsKey
import fleet.toolchain.common.api.ToolchainDescription
import java.io.IOException
import kotlin.time.Duration.Companion.minutes

class PhpTool(val path: String)

val phpInterpretersSettingsKey = SettingsKey<List<PhpTool>>("php.interpreters")
val phpComposerExecutablesSettingsKey = SettingsKey<List<PhpTool>>("php.composer.executables")

private const val VERSION_PROPERTY = "version"

fun getPhpVersion(properties: Map<String, String>): String? = properties[VERSION_PROPERTY]

fun discoverPhpCandidatesInDirectory(fs: FsService, os: OsType, directory: ProtocolPath) =
  filesInDirectory(fs, directory, if (os.isWindows()) "php.exe" else "php")

/**
 * Two names are probed, the platform's launcher and then composer.phar, and each one found is
 * returned in that order.
 */
fun discoverPhpComposerCandidatesInDirectory(fs: FsService, os: OsType, directory: ProtocolPath) =
  filesInDirectory(fs, directory, if (os.isWindows()) "composer.bat" else "composer", "composer.phar")

/**
 * A path with no attributes gives null, which is not false, so only existing non-directories
 * remain and the list may be empty.
 */
private fun filesInDirectory(fs: FsService, directory: ProtocolPath, vararg names: String) =
  names.map { FileAddress(directory).child(it).path }.filter { fs.fileAttributesOrNull(it, true)?.isDirectory == false }

// Kept when a line of `<path> --version` starts with the kind and a version.
suspend fun PhpTool.toToolchainDescription(fs: FsService, kind: String): ToolchainDescription? {
  val address = FileAddress(ProtocolPath(path.split("/")))
  // A path of one segment has no parent and gives null; otherwise the tool runs in its parent, so
  // /opt/bin/php runs in /opt/bin.
  val workingDirectory = address.parent()?.path?.joinToString(fs.os.getSeparator()) ?: return null
  val execService = execService(address) ?: return null
  // Only stdout is read, whatever the exit code; a tool that cannot start throws IOException and
  // gives null.
  val output = try {
    execService.execute(path, listOf("--version"), workingDirectory, 1.minutes).stdout
  }
  catch (e: IOException) {
    return null
  }
  // Some line must begin with the kind, an optional "version " and a digit: "Composer version
  // 2.5.5 …" gives 2.5.5, while "Python 3.11" under kind PHP gives null.
  val version = Regex("(?m)^$kind (?:version )?(\\d\\S*)").find(output)?.groupValues?.get(1) ?: return null
  return ToolchainDescription(kind, address.name, address, mapOf(VERSION_PROPERTY to version))
}

class PhpService(provider: String) : ServiceEntity(provider) {
  fun getComposerInstallArguments(rootId: String): List<String>? {
    // Zero roots with this id, or several, give null.
    val root = lookupImpl(DbContext.threadBound.impl, SharedProjectRootEntity::id, rootId, SharedProjectRootEntity::class)
      .singleOrNull() ?: return null
    val fs = fsService(root.fileAddress) ?: return null
    val composerJson = fs.fileAttributesOrNull(root.fileAddress.child("composer.json").path, true)
    // --no-interaction keeps Composer from asking questions; a missing composer.json, or a
    // directory with that name, gives null.
    return if (composerJson?.isDirectory == false) listOf("install", "--no-interaction") else null
  }
}
