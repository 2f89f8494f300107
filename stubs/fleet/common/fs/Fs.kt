// Stand-in for the host IDE's API: project roots and this machine's file system and exec services.
package fleet.common.fs

import fleet.api.*
import fleet.common.ProjectRootsHookService
import fleet.toolchain.common.api.ToolchainDescription
import java.io.File

class SharedProjectRootEntity(val id: String, val fileAddress: FileAddress, val toolchains: Map<String, ToolchainDescription>)

class SharedProjectRootStatusEntity(val projectRootService: ProjectRootsHookService, val root: SharedProjectRootEntity, val status: ProjectRootStatus)

private val localOs = if (File.separatorChar == '\\') OsType.Windows else OsType.Unix

fun fsService(address: FileAddress): FsService? = FsService(localOs)

fun execService(address: FileAddress): ExecService? = ExecService(localOs)
