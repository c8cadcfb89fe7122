/*
 * Stand-in for the heart-rate watch, a device, on top of Robolectric's Bluetooth shadows. At its
 * address it offers service feea (fee2 written without response, fee3 notifying through descriptor
 * 2902) and service 180a (2a29 holding its manufacturer name), and answers every connection. It
 * answers a start command it was written with the reading its caller gives, and can drop the link.
 */
package host

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothGattService.SERVICE_TYPE_PRIMARY
import android.bluetooth.BluetoothManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

class Watch(private val address: String, manufacturer: String = "MOYOUNG-V2", notifyDescriptor: Boolean = true) {
  private val adapter: BluetoothAdapter =
    RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter
  private val device = adapter.getRemoteDevice(address)
  private val reply = BluetoothGattCharacteristic(uuid("fee3"), PROPERTY_NOTIFY, PERMISSION_READ).apply {
    if (notifyDescriptor) addDescriptor(BluetoothGattDescriptor(uuid("2902"), PERMISSION_WRITE))
  }
  private val services = listOf(
    BluetoothGattService(uuid("feea"), SERVICE_TYPE_PRIMARY).apply {
      addCharacteristic(BluetoothGattCharacteristic(uuid("fee2"), PROPERTY_WRITE_NO_RESPONSE, PERMISSION_WRITE))
      addCharacteristic(reply)
    },
    BluetoothGattService(uuid("180a"), SERVICE_TYPE_PRIMARY).apply {
      @Suppress("DEPRECATION") // Robolectric reads the value that this setter keeps.
      addCharacteristic(BluetoothGattCharacteristic(uuid("2a29"), PROPERTY_READ, PERMISSION_READ).apply { setValue(manufacturer) })
    },
  )

  /** The links opened to this watch, newest last. */
  val links: List<BluetoothGatt> get() = shadowOf(device).bluetoothGatts

  /** The bytes last written to the watch. */
  val written: ByteArray? get() = links.lastOrNull()?.let { shadowOf(it).latestWrittenBytes }

  init {
    shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
    shadowOf(device).setGattConnectionInterceptor { gatt ->
      val link = shadowOf(gatt)
      services.forEach(link::addDiscoverableService)
      link.allowCharacteristicNotification(reply)
      link.notifyConnection(address)
    }
  }

  /** Answers the start command last written, fe ea <ack> 06 6d 00, with fe ea <ack> 06 6d <bpm>. */
  fun measure(bpm: Int) {
    val command = written ?: return
    if (command.size == 6 && command[4] == 0x6d.toByte() && command[5] == 0.toByte()) notify(command.copyOf().also { it[5] = bpm.toByte() })
  }

  /** Sends [frame] as a notification of fee3 on the current link. */
  fun notify(frame: ByteArray) {
    val gatt = links.last()
    shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, reply, frame)
  }

  fun drop() = shadowOf(links.last()).notifyDisconnection(address)

  private fun uuid(id: String) = UUID.fromString("0000$id-0000-1000-8000-00805f9b34fb")
}
