// Stand-in for the host IDE's API: paths, OS, and file and process services working on this machine.
package fleet.api

import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlinx.coroutines.*

class ProtocolPath(val segments: List<String>) {
  fun joinToString(separator: String = "/") = segments.joinToString(separator)
}

class FileAddress(val path: ProtocolPath)

val FileAddress.name: String get() = path.segments.last()

fun FileAddress.child(name: String) = FileAddress(ProtocolPath(path.segments + name))

fun FileAddress.parent() = if (path.segments.size > 1) FileAddress(ProtocolPath(path.segments.dropLast(1))) else null

enum class OsType { Unix, Windows }

fun OsType.isWindows() = this == OsType.Windows

fun OsType.getSeparator() = if (isWindows()) "\\" else "/"

class FsService(val os: OsType)

fun FsService.fileAttributesOrNull(path: ProtocolPath, followLinks: Boolean): File? =
  File(path.joinToString(os.getSeparator())).takeIf { it.exists() }

class ExecService(val os: OsType)

class ExecResult(val exitCode: Int, val stdout: String, val stderr: String)

// Throws IOException when the executable cannot start; kills the process at the timeout.
suspend fun ExecService.execute(executable: String, args: List<String>, workingDirectory: String, timeout: Duration) = coroutineScope {
  val process = ProcessBuilder(listOf(executable) + args).directory(File(workingDirectory)).start()
  val stdout = async(Dispatchers.IO) { process.inputStream.reader().readText() }
  val stderr = async(Dispatchers.IO) { process.errorStream.reader().readText() }
  val exitCode = runInterruptible(Dispatchers.IO) {
    if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) process.destroyForcibly().waitFor()
    process.exitValue()
  }
  ExecResult(exitCode, stdout.await(), stderr.await())
}

sealed class ProjectRootStatus {
  object Ignored : ProjectRootStatus()
  object Loading : ProjectRootStatus()
  object Ready : ProjectRootStatus()
}

fun ProjectRootStatus.isReadyForRequests() = this == ProjectRootStatus.Ready
