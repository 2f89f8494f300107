// Stand-in for the host IDE's logging, on java.util.logging.
package fleet.util.logging

import java.util.logging.Level
import java.util.logging.Logger

object KLoggers {
  fun logger(owner: () -> Unit) = KLogger(Logger.getLogger(owner.javaClass.name))
}

class KLogger(private val logger: Logger) {
  fun warn(throwable: Throwable? = null, message: () -> String) = logger.log(Level.WARNING, message(), throwable)
}
