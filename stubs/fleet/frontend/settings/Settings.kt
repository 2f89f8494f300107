// Stand-in for the host IDE's settings: groups and keys.
package fleet.frontend.settings

open class SettingsGroup(name: String) {
  class Subgroup(name: String, parent: SettingsGroup) : SettingsGroup(name)
}

object SettingsGroups {
  val TOOLCHAINS = SettingsGroup("Toolchains")
}

class SettingsKey<T>(id: String)
