/*
 * Runs the whole plug-in flow once and prints it: a method channel call, a filtered scan over
 * three advertised devices, a connect with a prepared service, then MTU, write, read, notification
 * on and a notified value, bond state, disconnect and a malformed message. Each send prints what
 * went out and, once the main looper has been idled, the reply; each event the plug-in sends to
 * Dart is printed as it arrives. The order matters: the shadow gatt exists only after
 * connectBleDevice, and the service has to be discoverable before the connection is announced.
 */
package example

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.os.Looper
import ble.plugin.LibBleConnectorPlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.JSONMessageCodec
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * Plays the Flutter host: attaches the plug-in to the stand-in engine, then acts as Dart while
 * Robolectric's Bluetooth shadows play the radio and the devices. Prints what reaches Dart.
 * Not a test: run it with `mvn -B -q test -Dtest=BleConnectorExample`.
 */
@RunWith(RobolectricTestRunner::class)
class BleConnectorExample {

    private val context = RuntimeEnvironment.getApplication()
    private val engine = FlutterEngine()
    private val dart = BasicMessageChannel(engine.dartExecutor.dartMessenger, "com.seewo.ble.flutter/message", JSONMessageCodec.INSTANCE)

    /**
     * Idling runs what the plug-in posted to the main thread, so the reply and its events print
     * before the next step.
     */
    private fun send(message: Any) {
        dart.send(message) { println("reply  $it") }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * content defaults to an empty object, for actions that need no fields.
     */
    private fun send(action: String, content: JSONObject = JSONObject()) {
        println("send   $action $content")
        send(JSONObject().put("action", action).put("content", content))
    }

    @Test
    fun run() {
        LibBleConnectorPlugin().onAttachedToEngine(FlutterPluginBinding(context, engine))
        // Events are printed and not answered.
        dart.setMessageHandler { event, _ -> println("event  $event") }
        // Goes over the method channel, not over the JSON message channel.
        MethodChannel(engine.dartExecutor.dartMessenger, "lib_ble_connector").invokeMethod("getPlatformVersion", null, object : MethodChannel.Result {
            override fun success(result: Any?) = println("reply  getPlatformVersion: $result")

            override fun notImplemented() = println("reply  getPlatformVersion: not implemented")
        })

        // The radio is on and three devices advertise.
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        for ((address, name) in listOf("00:11:22:33:44:01" to "SmartPen-01", "00:11:22:33:44:02" to "Thermometer", "00:11:22:33:44:03" to "SmartPen-02")) {
            val device = adapter.getRemoteDevice(address)
            shadowOf(device).setName(name)
            shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -60, 0L))
        }
        // Only names that contain "Pen" pass, so two of the three devices are reported.
        send("startBleScan", JSONObject().put("filterEmptyName", true).put("filterName", "Pen"))
        send("stopBleScan")

        // SmartPen-01 offers one service with a readable, writable and notifying characteristic.
        val serviceUUID = "0000ffe0-0000-1000-8000-00805f9b34fb"
        val characteristicUUID = "0000ffe1-0000-1000-8000-00805f9b34fb"
        val characteristic = BluetoothGattCharacteristic(UUID.fromString(characteristicUUID), PROPERTY_READ or PROPERTY_WRITE or PROPERTY_NOTIFY, PERMISSION_READ or PERMISSION_WRITE)
        // Without this descriptor, enableNotification would answer "request refused".
        characteristic.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), PERMISSION_WRITE))
        val service = BluetoothGattService(UUID.fromString(serviceUUID), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(characteristic)

        val device = adapter.getRemoteDevice("00:11:22:33:44:01")
        send("connectBleDevice", JSONObject().put("address", device.address))
        // The plug-in's gatt is the newest one the shadow device holds, and it exists only after
        // connect has run.
        val gatt = shadowOf(shadowOf(device).bluetoothGatts.last())
        gatt.addDiscoverableService(service)
        // Lets setCharacteristicNotification succeed for this characteristic, which
        // enableNotification needs.
        gatt.allowCharacteristicNotification(characteristic)
        // Announcing the connection makes BleClient start discovery; the idle that follows
        // delivers onConnected and the discovered services.
        gatt.notifyConnection(device.address)
        shadowOf(Looper.getMainLooper()).idle()

        // target is copied through its text for each request that adds a field, so the read sends
        // only the two UUIDs.
        val target = JSONObject().put("serviceUUID", serviceUUID).put("characteristicUUID", characteristicUUID)
        send("requestMtu", JSONObject().put("mtu", 185))
        send("writeDataToUUID", JSONObject(target.toString()).put("data", "hello"))
        send("readDataFromUUID", target)
        send("enableNotification", JSONObject(target.toString()).put("enable", true))
        characteristic.setValue("ping")
        // Acts as the device notifying a new value. The idle that follows lets the change event
        // reach Dart.
        gatt.gattCallback.onCharacteristicChanged(shadowOf(device).bluetoothGatts.last(), characteristic, characteristic.value)
        shadowOf(Looper.getMainLooper()).idle()
        send("queryDeviceBondState")
        send("disconnectBleDevice")
        println("send   a message with no action")
        // A message with no action, which is answered "failed".
        send(JSONObject().put("content", JSONObject()))
    }
}
