/*
 * The Expo module that the app's JavaScript calls as DzWatch: it starts WatchService in the
 * foreground, steers and stops the running instance on the main looper, where all of its state
 * lives, and reads the shared snapshot.
 */
package expo.modules.dzwatch

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class DzWatchModule : Module() {
  private val main = Handler(Looper.getMainLooper())

  override fun definition() = ModuleDefinition {
    Name("DzWatch")

    // A second start for the watch already tracked only changes its interval.
    Function("start") { address: String, minutes: Int ->
      requireInterval(minutes)
      WatchService.prepareStart()
      val context = requireNotNull(appContext.reactContext)
      val intent = Intent(context, WatchService::class.java).putExtra("address", address).putExtra("minutes", minutes)
      ContextCompat.startForegroundService(context, intent)
    }

    Function("stop") {
      main.post { WatchService.active?.stop(true) }
    }

    Function("setInterval") { minutes: Int ->
      requireInterval(minutes)
      main.post { WatchService.active?.setInterval(minutes) }
    }

    Function("measureNow") {
      main.post { WatchService.active?.measureNow() }
    }

    Function("getStatus") {
      WatchService.snapshot.asMap()
    }
  }

  // Refused before anything changes: the service would end on such a value and leave the status
  // at connecting.
  private fun requireInterval(minutes: Int) =
    require(minutes in WatchService.intervals) { "minutes must be one of ${WatchService.intervals}" }
}
