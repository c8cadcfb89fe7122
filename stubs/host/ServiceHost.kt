/*
 * Stand-in for the part of Android that runs started services, which Robolectric leaves undone:
 * it only records startService and startForegroundService intents (a PendingIntent's too) and
 * marks a service that calls stopSelf. run() creates a service at its first start, hands every
 * recorded intent to the running instance's onStartCommand, and destroys a service that stopped
 * itself, running the main looper in between.
 */
package host

import android.app.Service
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

class ServiceHost {
  private val running = mutableMapOf<String, ServiceController<out Service>>()
  private var startId = 0

  /**
   * Lets [ms] of clock pass on the main looper, then runs it task by task until nothing is left
   * to do, calling [each] before every step.
   */
  fun run(ms: Long = 0, each: () -> Unit = {}) {
    val looper = shadowOf(Looper.getMainLooper())
    looper.idleFor(Duration.ofMillis(ms))
    while (true) {
      each()
      if (!looper.isIdle) looper.runOneTask() else if (!handOn()) return
    }
  }

  /**
   * Delivers the next recorded start, or else destroys the services that stopped themselves;
   * false when there was neither.
   */
  private fun handOn(): Boolean {
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
    if (intent != null) {
      start(intent)
      return true
    }
    val stopped = running.filterValues { shadowOf(it.get()).isStoppedBySelf }
    stopped.forEach { (name, controller) ->
      controller.destroy()
      running.remove(name)
    }
    return stopped.isNotEmpty()
  }

  @Suppress("UNCHECKED_CAST")
  private fun start(intent: Intent) {
    val name = requireNotNull(intent.component).className
    val controller = running.getOrPut(name) {
      Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
    }
    // Called directly: the controller's startCommand would also run the main looper to its end.
    controller.get().onStartCommand(intent, 0, ++startId)
  }
}
