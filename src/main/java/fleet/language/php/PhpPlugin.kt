/*
 * On load, contributes the Composer install action and the PHP toolchain settings descriptors.
 */
package fleet.language.php

import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin

class PhpPlugin : Plugin {
  override fun ContributionScope.load() {
    contributions += createComposerInstallAction()
    phpToolchainSettingsDescriptors()
  }
}
