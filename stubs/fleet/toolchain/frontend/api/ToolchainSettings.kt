// Stand-in for the host IDE's toolchain settings: descriptors whose finder and presenter the host calls.
package fleet.toolchain.frontend.api

import fleet.api.FileAddress
import fleet.frontend.settings.*
import fleet.kernel.plugins.ContributionScope
import fleet.toolchain.common.api.ToolchainDescription

class ToolchainPresentation {
  var title = ""
}

class ToolchainSettingsDescriptor(val key: String, group: SettingsGroup, name: String) {
  var longName = name
  var addButtonText: String? = null
  lateinit var finder: suspend (FileAddress) -> Any?
  private var present: ToolchainPresentation.(ToolchainDescription) -> Unit = { title = it.name }

  fun presenter(present: ToolchainPresentation.(ToolchainDescription) -> Unit) {
    this.present = present
  }

  fun <T> useSettingsKey(key: SettingsKey<List<T>>, finder: suspend (FileAddress) -> T?) {
    this.finder = finder
  }

  fun title(description: ToolchainDescription) = ToolchainPresentation().apply { present(description) }.title
}

fun ContributionScope.toolchainSettingsDescriptor(key: String, group: SettingsGroup, name: String, build: ToolchainSettingsDescriptor.() -> Unit) {
  contributions += ToolchainSettingsDescriptor(key, group, name).apply(build)
}
