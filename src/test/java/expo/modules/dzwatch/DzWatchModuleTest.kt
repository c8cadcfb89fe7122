/*
 * Drives DzWatchModule by name as the app's JavaScript would, then lets ServiceHost deliver the
 * recorded service start and run the main looper to idle. Watch answers over Robolectric's
 * Bluetooth shadows, and the tests read the outcome from getStatus, the posted notification, the
 * wake lock, the links opened and the bytes last written. WatchService.active outlives a test
 * instance, so @After ends any running service before the next test.
 */
package expo.modules.dzwatch

import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import expo.modules.kotlin.AppContext
import host.ServiceHost
import host.Watch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class DzWatchModuleTest {
  private val address = "AA:BB:CC:DD:EE:FF"
  private val app = RuntimeEnvironment.getApplication()
  private val module = DzWatchModule().apply { appContext = AppContext(app) }
  private val host = ServiceHost()
  private val watch = Watch(address)
  /**
   * Watch.measure answers only a six-byte write whose fifth byte is 0x6d and last byte 0, which
   * startFrame is; stopFrame differs only in that last byte.
   */
  private val startFrame = frame(0xfe, 0xea, 0x20, 6, 0x6d, 0)
  private val stopFrame = frame(0xfe, 0xea, 0x20, 6, 0x6d, 0xff)

  /**
   * toByte keeps the low eight bits, so 0xff becomes -1.
   */
  private fun frame(vararg bytes: Int) = ByteArray(bytes.size) { bytes[it].toByte() }

  @Suppress("UNCHECKED_CAST")
  private fun status() = module.call("getStatus") as Map<String, Any?>

  private fun start(minutes: Int = 5, at: String = address) = call("start", at, minutes)

  /**
   * module.call only posts to the main looper or records a start; nothing happens until host.run.
   */
  private fun call(name: String, vararg args: Any?) {
    module.call(name, *args)
    host.run()
  }

  private fun reading() = status().let { listOf(it["status"], it["bpm"], it["count"]) }

  /**
   * Null once nothing is posted under id 841.
   */
  private fun notification(): Notification? =
    shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(841)

  private fun notificationText() = shadowOf(notification()).contentText

  @After
  fun end() {
    // stop(false) leaves stoppedByUser as it is; host.run then lets ServiceHost destroy the
    // service that stopped itself.
    WatchService.active?.stop(false)
    host.run()
  }

  @Test
  fun startShowsTheNotificationHoldsAWakeLockAndConnects() {
    val seen = mutableListOf<Any?>()
    module.call("start", address, 5)
    // The callback runs before every looper step, so transient states are caught; distinct
    // collapses the repeats.
    host.run { seen += status()["status"] }
    assertEquals(listOf("connecting", "connected", "measuring"), seen.distinct())
    assertEquals("Une mesure toutes les 5 min", notificationText())
    assertEquals("Arrêter", notification()!!.actions.single().title)
    val firstLock = ShadowPowerManager.getLatestWakeLock()
    assertTrue(firstLock.isHeld)
    // A start for another watch closes the first link and lets go of its wake lock.
    val other = Watch("11:22:33:44:55:99")
    start(at = "11:22:33:44:55:99")
    assertTrue(shadowOf(watch.links.single()).isClosed)
    assertFalse(firstLock.isHeld)
    assertEquals("connected", status()["status"])
    // Five minutes is the set interval, so by then the other watch has been sent startFrame.
    host.run(5 * 60_000)
    assertArrayEquals(startFrame, other.written)
  }

  @Test
  fun measuresAtOnceThenEachIntervalAndGivesUpAfterAMinute() {
    start(5)
    assertArrayEquals(startFrame, watch.written)
    watch.measure(72)
    host.run()
    assertEquals(listOf("connected", 72, 1), reading())
    assertNotNull(status()["at"])
    assertArrayEquals(stopFrame, watch.written)
    // 5 min is 300,000 ms, so one ms short of it stopFrame is still the last write, and the next
    // ms sends startFrame.
    host.run(5 * 60_000 - 1)
    assertArrayEquals(stopFrame, watch.written)
    host.run(1)
    assertArrayEquals(startFrame, watch.written)
    assertEquals("measuring", status()["status"])
    // A start left unanswered for 60,000 ms is ended with stopFrame, and the last bpm and count
    // are kept.
    host.run(60_000)
    assertArrayEquals(stopFrame, watch.written)
    assertEquals(listOf("connected", 72, 1), reading())
  }

  @Test
  fun getStatusGivesTheSnapshotAsAMap() {
    start()
    val before = System.currentTimeMillis()
    watch.measure(72)
    host.run()
    val at = status()["at"] as Long
    // at is wall-clock milliseconds taken between the two reads.
    assertTrue(at in before..System.currentTimeMillis())
    val expected = mapOf("status" to "connected", "bpm" to 72, "at" to at, "count" to 1, "stoppedByUser" to false)
    assertEquals(expected, status())
  }

  @Test
  fun setIntervalRetimesTheNextMeasurementAndARepeatedStartKeepsTheLink() {
    start(15)
    watch.measure(72)
    host.run(3 * 60_000)
    call("setInterval", 5)
    assertEquals("Une mesure toutes les 5 min", notificationText())
    // The interval is retimed from the last reading: 3 min have passed, so the next start falls 2
    // min on, and one ms short of it nothing new is written.
    host.run(2 * 60_000 - 1)
    assertArrayEquals(stopFrame, watch.written)
    // About 5 min have passed since the reading, more than 2, so setInterval(2) writes startFrame
    // at once.
    call("setInterval", 2)
    assertArrayEquals(startFrame, watch.written)
    start(6)
    assertEquals("Une mesure toutes les 6 min", notificationText())
    assertEquals(1, watch.links.size)
  }

  @Test
  fun measureNowTakesAnotherReading() {
    start()
    watch.measure(72)
    host.run()
    call("measureNow")
    assertEquals("measuring", status()["status"])
    assertArrayEquals(startFrame, watch.written)
    watch.measure(80)
    host.run()
    assertEquals(listOf("connected", 80, 2), reading())
  }

  @Test
  fun stopAndTheNotificationActionEndTrackingForGood() {
    // The second stop sends the notification action's PendingIntent, which ServiceHost records and
    // delivers like any start.
    val stops = listOf({ module.call("stop") }, { notification()!!.actions.single().actionIntent.send() })
    for (stop in stops) {
      start()
      stop()
      host.run()
      assertArrayEquals(stopFrame, watch.written)
      assertEquals(listOf("stopped", true), listOf(status()["status"], status()["stoppedByUser"]))
      assertTrue(shadowOf(watch.links.last()).isClosed)
      assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
      assertNull(notification())
      assertNull(WatchService.active)
    }
  }

  @Test
  fun aDroppedLinkReconnectsAfterTheBackoff() {
    start()
    watch.measure(72)
    watch.drop()
    // 1,999 ms is one short of the first 2-second backoff, so the service is still waiting to
    // reconnect.
    host.run(1_999)
    assertEquals("reconnecting", status()["status"])
    host.run(1)
    assertEquals("connected", status()["status"])
    // The reconnect opens a new link rather than reusing the dropped one.
    assertEquals(2, watch.links.size)
  }

  @Test
  fun anotherWatchOrAnAddressThatIsNoneEndsUnavailable() {
    // One watch reports another manufacturer and one lacks the 2902 descriptor on fee3, so
    // notifications cannot be enabled.
    Watch("11:22:33:44:55:66", manufacturer = "OTHER-V1")
    Watch("11:22:33:44:55:77", notifyDescriptor = false)
    for (other in listOf("11:22:33:44:55:66", "11:22:33:44:55:77", "not an address")) {
      start(at = other)
      assertEquals(other, "unavailable", status()["status"])
      assertNull(WatchService.active)
    }
  }

  @Test
  fun repliesThatDoNotAnswerAPendingStartAreIgnored() {
    start()
    val measuring = status()
    // Each frame differs from a valid answer in one way: byte 1, 2, 3 or 4, a reading of 0 or
    // 0xff, or a length of five.
    val wrong = listOf(
      frame(0xfe, 0xeb, 0x20, 6, 0x6d, 72),
      frame(0xfe, 0xea, 0x30, 6, 0x6d, 72),
      frame(0xfe, 0xea, 0x20, 7, 0x6d, 72),
      frame(0xfe, 0xea, 0x20, 6, 0x6e, 72),
      frame(0xfe, 0xea, 0x20, 6, 0x6d, 0),
      frame(0xfe, 0xea, 0x20, 6, 0x6d, 0xff),
      frame(0xfe, 0xea, 0x20, 6, 0x6d),
    )
    for (reply in wrong) {
      watch.notify(reply)
      host.run()
      assertEquals(measuring, status())
    }
    watch.measure(72)
    host.run()
    val measured = status()
    // Once a start has been answered, a further answer changes nothing.
    watch.notify(frame(0xfe, 0xea, 0x20, 6, 0x6d, 80))
    host.run()
    assertEquals(measured, status())
  }

  @Test
  fun minutesOutsideTheAllowedSetAreRefused() {
    val before = status()
    // The refusal comes before prepareStart, so neither the snapshot nor the service changes.
    assertThrows(IllegalArgumentException::class.java) { module.call("start", address, 7) }
    host.run()
    assertEquals(before, status())
    assertNull(WatchService.active)
    start(5)
    assertThrows(IllegalArgumentException::class.java) { module.call("setInterval", 7) }
    host.run()
    assertEquals("Une mesure toutes les 5 min", notificationText())
  }

  @Test
  fun backoffGrowsFromTwoSecondsAndStopsAtThirty() {
    val silent = "11:22:33:44:55:88"
    start(at = silent)
    // No Watch is set up at this address, so no connection is ever answered.
    val links = shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice(silent)).bluetoothGatts
    // First pass: 20,000 + 2,000 − 1 = 21,999 ms leaves one link, and the next ms opens the
    // second. The waits grow 2, 4, 8, 16, then stay at 30.
    for ((attempt, seconds) in listOf(2, 4, 8, 16, 30, 30).withIndex()) {
      // Each attempt that nothing answers ends at the 20-second link deadline.
      host.run(20_000L + seconds * 1_000 - 1)
      assertEquals(attempt + 1, links.size)
      host.run(1)
      assertEquals(attempt + 2, links.size)
    }
    // A start for another watch during the backoff begins afresh, with no reconnect left pending.
    host.run(20_000)
    val seen = mutableListOf<Any?>()
    module.call("start", address, 5)
    host.run { seen += status()["status"] }
    assertEquals(listOf("reconnecting", "connecting", "connected", "measuring"), seen.distinct())
    // 30 s covers the longest backoff, and a single link to the answering watch shows that no
    // earlier reconnect fired.
    host.run(30_000)
    assertEquals(1, watch.links.size)
  }
}
