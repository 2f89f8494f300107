/*
 * Registers two toolchain settings entries under a PHP subgroup, one for the interpreter and one
 * for Composer. When the user adds a path, each entry's settings key calls its resolver,
 * findPhpInterpreter or findPhpComposer. The resolver builds a lazy flow of candidate executables
 * from the chosen path and its parent, wraps each in a PhpTool, and keeps the first that yields a
 * toolchain description of the matching kind. If none qualifies, it raises an error notification
 * inside change and returns null.
 */
package fleet.language.php

import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.api.child
import fleet.api.fileAttributesOrNull
import fleet.api.isWindows
import fleet.api.name
import fleet.api.parent
import fleet.common.fs.fsService
import fleet.frontend.notifications.createErrorNotification
import fleet.frontend.settings.SettingsGroup
import fleet.frontend.settings.SettingsGroups
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.php.common.PhpTool
import fleet.php.common.discoverPhpCandidatesInDirectory
import fleet.php.common.discoverPhpComposerCandidatesInDirectory
import fleet.php.common.getPhpVersion
import fleet.php.common.phpComposerExecutablesSettingsKey
import fleet.php.common.phpInterpretersSettingsKey
import fleet.php.common.toToolchainDescription
import fleet.php.protocol.PHP_COMPOSER_EXECUTABLE_KEY
import fleet.php.protocol.PHP_COMPOSER_KIND
import fleet.php.protocol.PHP_EXECUTABLE_KEY
import fleet.php.protocol.PHP_TOOLCHAIN_KIND
import fleet.toolchain.frontend.api.toolchainSettingsDescriptor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

fun ContributionScope.phpToolchainSettingsDescriptors() {
  toolchainSettingsDescriptor(
    PHP_EXECUTABLE_KEY,
    SettingsGroup.Subgroup("PHP", SettingsGroups.TOOLCHAINS),
    "Interpreter"
  ) {
    longName = "PHP Interpreter"
    // The title gets the version appended only when getPhpVersion finds one in the description's
    // properties; otherwise it is the bare name.
    presenter { toolchainDescription ->
      val version = getPhpVersion(toolchainDescription.properties)
      title = if (version != null) "${toolchainDescription.name} $version" else toolchainDescription.name
    }
    useSettingsKey(phpInterpretersSettingsKey, ::findPhpInterpreter)
  }

  toolchainSettingsDescriptor(
    PHP_COMPOSER_EXECUTABLE_KEY,
    SettingsGroup.Subgroup("PHP", SettingsGroups.TOOLCHAINS),
    "Composer"
  ) {
    longName = "PHP Composer"
    addButtonText = "Add Composer Executable…"
    presenter { toolchainDescription ->
      val version = getPhpVersion(toolchainDescription.properties)
      title = if (version != null) "${toolchainDescription.name} $version" else toolchainDescription.name
    }
    useSettingsKey(phpComposerExecutablesSettingsKey, ::findPhpComposer)
  }
}

private suspend fun findPhpInterpreter(fileAddress: FileAddress): PhpTool? {
  // Without a file-system service for the address, it returns null and shows no notification.
  val fs = fsService(fileAddress) ?: return null
  // The attributes are null when the path cannot be read. The flow below then takes the directory
  // branch, because null?.isDirectory == false is false.
  val pathAttrs = fs.fileAttributesOrNull(fileAddress.path, true)
  val candidates: Flow<ProtocolPath> = flow {
    if (pathAttrs?.isDirectory == false) {
      // A plain file is tried only if its name starts with "php" in any case, so "PHP.exe" is
      // tried and "composer" is not.
      if (fileAddress.name.startsWith("php", ignoreCase = true)) {
        emit(fileAddress.path)
      }
    }
    else {
      emitAll(discoverPhpCandidatesInDirectory(fs, fs.os, fileAddress.path).asFlow())
      // On systems other than Windows, a bin subdirectory is searched as well.
      if (!fs.os.isWindows()) {
        emitAll(discoverPhpCandidatesInDirectory(fs, fs.os, fileAddress.child("bin").path).asFlow())
      }
    }

    // The parent is searched too, so a file's sibling executables are also tried; a root address
    // with no parent stops here.
    val parent = fileAddress.parent() ?: return@flow
    emitAll(discoverPhpCandidatesInDirectory(fs, fs.os, parent.path).asFlow())
    if (fs.os.isWindows()) {
      return@flow
    }
    emitAll(discoverPhpCandidatesInDirectory(fs, fs.os, parent.child("bin").path).asFlow())
  }
  // The flow is cold, and firstOrNull stops collecting at the first match, so later directories
  // are only listed if earlier candidates fail.
  val phpInterpreter = candidates.map { PhpTool(it.joinToString()) }
    .filter { it.toToolchainDescription(fs, PHP_TOOLCHAIN_KIND) != null }
    .firstOrNull()
  if (phpInterpreter == null) {
    // An existing regular file gets the "not a valid executable" message; a directory or
    // unreadable path gets the "could not find" message.
    val errorMessage = if (pathAttrs != null && !pathAttrs.isDirectory) {
      "The specified file does not appear to be a valid PHP executable: ${fileAddress.name}"
    } else {
      "Could not find a PHP interpreter in the specified path: ${fileAddress.path.joinToString()}"
    }
    change { createErrorNotification(errorMessage, "Invalid PHP interpreter") }
  }
  return phpInterpreter
}

private suspend fun findPhpComposer(fileAddress: FileAddress): PhpTool? {
  val fs = fsService(fileAddress) ?: return null
  val pathAttrs = fs.fileAttributesOrNull(fileAddress.path, true)
  val candidates: Flow<ProtocolPath> = flow {
    // Unlike the interpreter, any regular file is tried whatever its name, and no bin subdirectory
    // is searched.
    if (pathAttrs?.isDirectory == false) {
      emit(fileAddress.path)
    }
    else {
      emitAll(discoverPhpComposerCandidatesInDirectory(fs, fs.os, fileAddress.path).asFlow())
    }

    val parent = fileAddress.parent() ?: return@flow
    emitAll(discoverPhpComposerCandidatesInDirectory(fs, fs.os, parent.path).asFlow())
  }
  val composer = candidates.map { PhpTool(it.joinToString()) }
    .filter { it.toToolchainDescription(fs, PHP_COMPOSER_KIND) != null }
    .firstOrNull()
  if (composer == null) {
    change { createErrorNotification("Failed to find Composer in the specified path: ${fileAddress.path.joinToString()}", "Invalid PHP composer executable") }
  }
  return composer
}
