// Stand-in for the host IDE's kernel: changes, sagas and waiting.
package fleet.kernel

import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.*

fun <T> change(body: () -> T): T = body()

fun saga(scope: CoroutineScope, vararg entities: Any, body: suspend CoroutineScope.() -> Unit) = scope.launch(block = body)

suspend fun <T : Any> waitForNotNullWithTimeout(get: suspend () -> T?): T = withTimeout(1.minutes) {
  var value = get()
  while (value == null) {
    delay(100)
    value = get()
  }
  value
}
