package fleet.php.protocol

const val PHP_EXECUTABLE_KEY = "php.executable"
const val PHP_COMPOSER_EXECUTABLE_KEY = "php.composer.executable"

// A tool's --version output names its kind: "PHP 8.2.36 (cli) …", "Composer version 2.5.5 …".
const val PHP_TOOLCHAIN_KIND = "PHP"
const val PHP_COMPOSER_KIND = "Composer"
