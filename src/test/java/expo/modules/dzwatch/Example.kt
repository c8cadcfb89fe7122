/*
 * The README's example, run under Robolectric as the Android host (not part of the default test
 * run): does what the app's JavaScript does with the module, against the watch stand-in, and
 * prints the status after each step and every change on the way.
 */
package expo.modules.dzwatch

import expo.modules.kotlin.AppContext
import host.ServiceHost
import host.Watch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val module = DzWatchModule().apply { appContext = AppContext(RuntimeEnvironment.getApplication()) }
    val host = ServiceHost()
    val watch = Watch("AA:BB:CC:DD:EE:FF")
    fun step(name: String, action: () -> Unit) {
      println("> $name")
      action()
      var shown: Any? = null
      host.run {
        val status = module.call("getStatus")
        if (status != shown) println(status)
        shown = status
      }
    }
    step("start(\"AA:BB:CC:DD:EE:FF\", 5)") { module.call("start", "AA:BB:CC:DD:EE:FF", 5) }
    step("the watch reads 72 bpm") { watch.measure(72) }
    step("measureNow()") { module.call("measureNow") }
    step("the watch reads 80 bpm") { watch.measure(80) }
    step("setInterval(2)") { module.call("setInterval", 2) }
    step("stop()") { module.call("stop") }
  }
}
