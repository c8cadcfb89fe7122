/*
 * Keeps a foreground service connected over Bluetooth LE to one watch address and takes heart-rate
 * readings on a fixed schedule, publishing progress and results through the shared companion
 * snapshot. Setup is a strict chain driven by GATT callbacks: connect, raise the MTU, discover
 * services, read the manufacturer name, then enable notifications on the reply characteristic;
 * only after that write succeeds is the link ready. A ready link arms a main-thread timer that
 * writes a start command, waits up to a minute for a matching notification, and then writes a stop
 * command. Any link failure closes the GATT and reconnects with backoff, while stop ends the
 * service for good.
 */
package expo.modules.dzwatch

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import java.util.UUID

/**
 * All state below is read and changed only on the main-looper handler, because every GATT callback
 * is re-posted there through onLink.
 */
internal class WatchService : Service() {
  private val handler = Handler(Looper.getMainLooper())
  private var link: BluetoothGatt? = null
  private var command: BluetoothGattCharacteristic? = null
  private var reply: BluetoothGattCharacteristic? = null
  private var address = ""
  private var intervalMs = 15 * 60_000L
  private var stopped = false
  private var ready = false
  private var measuring = false
  private var failures = 0
  private var lastStart = 0L
  /**
   * 23 is the default ATT MTU; send reads this value to choose the third command byte.
   */
  private var mtu = 23
  private var wakeLock: PowerManager.WakeLock? = null
  private val reconnect = Runnable { connect() }
  private val linkDeadline = Runnable { retry() }
  private val tick = Runnable { measureNow() }
  private val measureDeadline = Runnable { finishMeasure() }
  private val callback = object : BluetoothGattCallback() {
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = onLink(gatt) {
      if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
        retry()
      } else if (newState == BluetoothProfile.STATE_CONNECTED && !gatt.requestMtu(185)) {
        discover(gatt)
      }
    }

    override fun onMtuChanged(gatt: BluetoothGatt, size: Int, status: Int) = onLink(gatt) {
      if (status == BluetoothGatt.GATT_SUCCESS) mtu = size
      discover(gatt)
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = onLink(gatt) {
      // Failed discovery counts as a link failure, but a missing service or characteristic below
      // stops the service, because reconnecting would not make it appear.
      if (status != BluetoothGatt.GATT_SUCCESS) return@onLink retry()
      val vendor = gatt.getService(vendorService)
      command = vendor?.getCharacteristic(commandUuid)
      reply = vendor?.getCharacteristic(replyUuid)
      val info = gatt.getService(infoService)?.getCharacteristic(manufacturerUuid)
      if (command == null || reply?.getDescriptor(cccd) == null || info == null) return@onLink stop(false, "unavailable")
      if (!gatt.readCharacteristic(info)) retry()
    }

    @Deprecated("Bluetooth callback for Android 12 and earlier")
    @Suppress("DEPRECATION")
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
      onCharacteristicRead(gatt, characteristic, characteristic.value ?: ByteArray(0), status)
    }

    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) = onLink(gatt) {
      if (characteristic.uuid != manufacturerUuid) return@onLink
      if (status != BluetoothGatt.GATT_SUCCESS) return@onLink retry()
      // Trims NUL padding as well as whitespace before comparing the name case-insensitively with
      // the expected value.
      val manufacturer = value.decodeToString().trim { it.isWhitespace() || it == '\u0000' }
      if (!manufacturer.equals("MOYOUNG-V2", ignoreCase = true)) return@onLink stop(false, "unavailable")
      val source = requireNotNull(reply)
      val config = requireNotNull(source.getDescriptor(cccd))
      // Enabling notifications needs both the local registration and the descriptor write;
      // onDescriptorWrite completes the setup.
      if (!gatt.setCharacteristicNotification(source, true) || !enableNotifications(gatt, config)) retry()
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = onLink(gatt) {
      if (descriptor.uuid != cccd) return@onLink
      if (status != BluetoothGatt.GATT_SUCCESS) return@onLink retry()
      // The 20-second link deadline posted by connect covers the whole chain and is cleared only
      // here, so a stall at any step leads to retry.
      handler.removeCallbacks(linkDeadline)
      failures = 0
      ready = true
      snapshot = snapshot.copy("connected")
      scheduleMeasure()
    }

    @Deprecated("Bluetooth callback for Android 12 and earlier")
    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
      onCharacteristicChanged(gatt, characteristic, characteristic.value ?: ByteArray(0))
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) = onLink(gatt) {
      // Notifications outside a pending measurement, from another characteristic, or shorter than
      // six bytes are ignored.
      if (!measuring || characteristic.uuid != replyUuid || value.size < 6) return@onLink
      // Heart-rate reply: fe ea <0x10|0x20> 06 6d <bpm>
      val ack = value[2]
      // Accepts only a frame that echoes the command; the last byte must be 1 to 254 when read
      // unsigned, so 0x48 gives 72 bpm, while 0x00 and 0xff are dropped and the 60-second deadline
      // ends the measurement instead.
      if (
        value[0] != 0xfe.toByte() || value[1] != 0xea.toByte() || !(ack == 0x10.toByte() || ack == 0x20.toByte()) ||
        value[3] != 6.toByte() || value[4] != commandCode.toByte() || value[5].toInt() and 255 !in 1..254
      ) return@onLink
      snapshot = snapshot.copy(bpm = value[5].toInt() and 255, at = System.currentTimeMillis(), count = snapshot.count + 1)
      finishMeasure()
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // This action comes from the notification's stop button.
    if (intent?.action == stopAction) {
      stop(true)
      return START_NOT_STICKY
    }
    val nextAddress = intent?.getStringExtra("address")
    val minutes = intent?.getIntExtra("minutes", 15) ?: 15
    // A missing address, an interval outside the allowed set, or an instance that has already
    // stopped ends the service without connecting; a missing minutes extra defaults to 15.
    if (nextAddress == null || minutes !in intervals || stopped) {
      stopSelf()
      return START_NOT_STICKY
    }
    // A repeated start for the same watch only changes the interval and keeps the current link.
    if (active === this && address == nextAddress) {
      setInterval(minutes)
      return START_NOT_STICKY
    }
    // A start for another watch drops the previous link, its timers, failure count and wake lock.
    closeGatt()
    handler.removeCallbacks(reconnect)
    failures = 0
    wakeLock?.takeIf { it.isHeld }?.release()
    active = this
    address = nextAddress
    intervalMs = minutes * 60_000L
    snapshot = WatchSnapshot("connecting")
    try {
      // Starting in the foreground or taking the wake lock can throw, for example when permissions
      // are missing; either failure stops the service as unavailable.
      ServiceCompat.startForeground(this, notificationId, notification(minutes), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
      wakeLock = requireNotNull(getSystemService(PowerManager::class.java))
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DZ:WatchTracking")
        .apply {
          // Not reference-counted, so a single release frees it whatever the acquire count; it is
          // acquired with no timeout.
          setReferenceCounted(false)
          acquire()
        }
    } catch (_: RuntimeException) {
      stop(false, "unavailable")
      return START_NOT_STICKY
    }
    connect()
    return START_NOT_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  private fun notification(minutes: Int): Notification {
    val manager = getSystemService(NotificationManager::class.java)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager?.createNotificationChannel(NotificationChannel(channel, "Suivi cardiaque", NotificationManager.IMPORTANCE_LOW))
    }
    // Sends stopAction back to this service, where onStartCommand turns it into a user stop.
    val stop = PendingIntent.getService(
      this,
      0,
      Intent(this, WatchService::class.java).setAction(stopAction),
      PendingIntent.FLAG_IMMUTABLE
    )
    val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
      PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
    return NotificationCompat.Builder(this, channel)
      .setSmallIcon(android.R.drawable.ic_menu_recent_history)
      .setContentTitle("Suivi cardiaque actif")
      .setContentText("Une mesure toutes les $minutes min")
      .setContentIntent(open)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .setOnlyAlertOnce(true)
      .setOngoing(true)
      .addAction(0, "Arrêter", stop)
      .build()
  }

  /**
   * Example: with lastStart at T, moving from 15 to 5 minutes at T+7 min gives a negative delay
   * that scheduleMeasure clamps to 0, so a measurement starts at once.
   */
  internal fun setInterval(minutes: Int) {
    val next = minutes * 60_000L
    if (next == intervalMs || stopped) return
    intervalMs = next
    // Reposting the same notification id replaces the shown text with the new interval.
    getSystemService(NotificationManager::class.java)?.notify(notificationId, notification(minutes))
    scheduleMeasure()
  }

  private fun connect() {
    if (stopped) return
    // The status reads connecting only before the first failure.
    snapshot = snapshot.copy(if (failures == 0) "connecting" else "reconnecting")
    try {
      val adapter = getSystemService(BluetoothManager::class.java)?.adapter
      if (adapter == null || !adapter.isEnabled) return retry()
      link = adapter.getRemoteDevice(address)
        .connectGatt(this, false, callback, BluetoothDevice.TRANSPORT_LE)
      if (link == null) return retry()
      // If no setup step finishes within 20 seconds, linkDeadline calls retry.
      handler.postDelayed(linkDeadline, 20_000)
    } catch (_: SecurityException) {
      stop(false, "unavailable")
    } catch (_: IllegalArgumentException) {
      stop(false, "unavailable")
    }
  }

  private fun retry() {
    if (stopped) return
    closeGatt()
    snapshot = snapshot.copy("reconnecting")
    handler.removeCallbacks(reconnect)
    // Exponential backoff from 2 s, capped at 30 s
    val delay = (2_000L shl failures.coerceAtMost(4)).coerceAtMost(30_000L)
    failures = (failures + 1).coerceAtMost(4)
    handler.postDelayed(reconnect, delay)
  }

  /**
   * Resets all per-link state and cancels link timers; lastStart is kept, so after reconnecting
   * the schedule continues from the previous start.
   */
  private fun closeGatt() {
    handler.removeCallbacks(linkDeadline)
    handler.removeCallbacks(tick)
    handler.removeCallbacks(measureDeadline)
    val old = link
    link = null
    ready = false
    measuring = false
    command = null
    reply = null
    mtu = 23
    try {
      old?.close()
    } catch (_: SecurityException) {
    }
  }

  // Runs a GATT callback on the main thread, only while this link is still current
  private fun onLink(gatt: BluetoothGatt, action: () -> Unit) {
    handler.post {
      // Callbacks from a GATT that closeGatt has already replaced or dropped fail the identity
      // check and are ignored.
      if (stopped || link !== gatt) return@post
      try {
        action()
      } catch (_: SecurityException) {
        stop(false, "unavailable")
      }
    }
  }

  private fun discover(gatt: BluetoothGatt) {
    if (!gatt.discoverServices()) retry()
  }

  private fun enableNotifications(gatt: BluetoothGatt, config: BluetoothGattDescriptor): Boolean {
    val value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      return gatt.writeDescriptor(config, value) == BluetoothGatt.GATT_SUCCESS
    }
    @Suppress("DEPRECATION")
    config.value = value
    @Suppress("DEPRECATION")
    return gatt.writeDescriptor(config)
  }

  private fun scheduleMeasure() {
    handler.removeCallbacks(tick)
    if (!ready || measuring || stopped) return
    // The first measurement after the service starts runs immediately; later ones run intervalMs
    // after the previous start, or at once if that time has passed.
    val delay = if (lastStart == 0L) 0L
      else (lastStart + intervalMs - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
    handler.postDelayed(tick, delay)
  }

  internal fun measureNow() {
    if (stopped || !ready || measuring) return
    handler.removeCallbacks(tick)
    // Recorded before the write, so even a failed attempt delays the next one by a full interval.
    lastStart = SystemClock.elapsedRealtime()
    try {
      if (!send(true)) return retry()
    } catch (_: SecurityException) {
      return stop(false, "unavailable")
    }
    // Set only after the start command was accepted, so a failed send leaves no measurement
    // pending.
    measuring = true
    snapshot = snapshot.copy("measuring")
    handler.postDelayed(measureDeadline, 60_000)
  }

  /**
   * Reached by a valid reply or by the 60-second deadline; the measuring check makes a second call
   * do nothing.
   */
  private fun finishMeasure() {
    if (!measuring) return
    measuring = false
    handler.removeCallbacks(measureDeadline)
    try {
      // The result of the stop write is ignored; the link stays up and the next measurement is
      // scheduled.
      send(false)
    } catch (_: SecurityException) {
      return stop(false, "unavailable")
    }
    snapshot = snapshot.copy("connected")
    scheduleMeasure()
  }

  // Heart-rate command: fe ea <0x20 if MTU was raised, else 0x10> 06 6d <00 start | ff stop>
  private fun send(start: Boolean): Boolean {
    // Returns false when no link or command characteristic exists, which measureNow treats as a
    // link failure.
    val gatt = link ?: return false
    val target = command ?: return false
    val value = byteArrayOf(
      0xfe.toByte(), 0xea.toByte(), (if (mtu > 23) 0x20 else 0x10).toByte(),
      6, commandCode.toByte(), (if (start) 0 else 0xff).toByte()
    )
    // Uses write without response; true means only that the platform accepted the write.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      gatt.writeCharacteristic(target, value, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) ==
        BluetoothGatt.GATT_SUCCESS
    } else {
      @Suppress("DEPRECATION")
      target.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
      @Suppress("DEPRECATION")
      target.value = value
      @Suppress("DEPRECATION")
      gatt.writeCharacteristic(target)
    }
  }

  internal fun stop(byUser: Boolean, status: String = "stopped") {
    if (stopped) return
    // Set first so every guard and every queued onLink block sees the stopped state.
    stopped = true
    snapshot = WatchSnapshot(status, stoppedByUser = byUser)
    // A null token removes every pending runnable and every posted callback block on the handler.
    handler.removeCallbacksAndMessages(null)
    // A pending measurement gets a stop command before the link is closed.
    if (measuring) try { send(false) } catch (_: SecurityException) {}
    closeGatt()
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  override fun onDestroy() {
    // Only the current instance clears the shared reference; if it ends without stop, the snapshot
    // goes back to its default value.
    if (active === this) {
      active = null
      if (!stopped) snapshot = WatchSnapshot()
    }
    stopped = true
    handler.removeCallbacksAndMessages(null)
    closeGatt()
    wakeLock?.takeIf { it.isHeld }?.release()
    super.onDestroy()
  }

  companion object {
    private const val channel = "watch-heart-rate"
    private const val notificationId = 841
    private const val commandCode = 0x6d
    private const val stopAction = "dz.watch.STOP"
    /**
     * Allowed measurement intervals in minutes; other values make onStartCommand stop the service.
     */
    internal val intervals = setOf(2, 3, 5, 6, 15)
    internal var active: WatchService? = null
      private set
    /**
     * Volatile because code outside the main thread may read the snapshot.
     */
    @Volatile internal var snapshot = WatchSnapshot()
      private set
    /**
     * Expands a 16-bit id into a full UUID with the standard Bluetooth base UUID.
     */
    private fun uuid(value: String) = UUID.fromString("0000$value-0000-1000-8000-00805f9b34fb")
    private val vendorService = uuid("feea")
    private val commandUuid = uuid("fee2")
    private val replyUuid = uuid("fee3")
    private val cccd = uuid("2902")
    private val infoService = uuid("180a")
    private val manufacturerUuid = uuid("2a29")

    internal fun prepareStart() {
      // Leaves the status alone while a live instance exists, and marks connecting when there is
      // none or it has stopped.
      if (active?.stopped == false) return
      snapshot = WatchSnapshot("connecting")
    }
  }
}
