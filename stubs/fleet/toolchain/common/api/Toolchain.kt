// Stand-in for the host IDE's toolchain API.
package fleet.toolchain.common.api

import fleet.api.FileAddress
import fleet.common.fs.SharedProjectRootEntity

class ToolchainDescription(val kind: String, val name: String, val fileAddress: FileAddress, val properties: Map<String, String>)

fun SharedProjectRootEntity.getToolchainDescription(key: String) = toolchains[key]
