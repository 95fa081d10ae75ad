/*
 * Tests the plug-in end to end under Robolectric. The plug-in is attached to an engine, the test
 * plays Dart on a JSON message channel, and Bluetooth shadows play the adapter, the scanner and
 * the remote device. Each request is a JSON object with an action and a content. Every helper
 * idles the main looper, so the reply and any events are in place before the assertions run.
 * Events the plug-in sends are collected in received and read back by action. connect has to come
 * before any GATT request.
 */
package app.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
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
import ble.util.BleLogger
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.JSONMessageCodec
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BleMessageChannelTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * The shadow adapter starts disabled, which the first scan step relies on.
     */
    private val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
    private val engine = FlutterEngine()
    /**
     * Dart's end of the message channel: the plug-in's events arrive here, and its replies come
     * back to send.
     */
    private val dart = BasicMessageChannel(engine.dartExecutor.dartMessenger, "com.seewo.ble.flutter/message", JSONMessageCodec.INSTANCE)
    /**
     * Every event the plug-in sends, in the order it arrived.
     */
    private val received = mutableListOf<JSONObject>()

    /**
     * Readable, writable and notifying, with a configuration descriptor that enableNotification
     * can write.
     */
    private val characteristic = BluetoothGattCharacteristic(CHARACTERISTIC, PROPERTY_READ or PROPERTY_WRITE or PROPERTY_NOTIFY, PERMISSION_READ or PERMISSION_WRITE).apply {
        addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIG, PERMISSION_WRITE))
    }
    private val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(characteristic)
        // A second characteristic with a random UUID, so the discovery event has to list two.
        addCharacteristic(BluetoothGattCharacteristic(UUID.randomUUID(), PROPERTY_READ, PERMISSION_READ))
    }

    @Before
    fun attach() {
        LibBleConnectorPlugin().onAttachedToEngine(FlutterPluginBinding(context, engine))
        // Each event is recorded and then answered with null.
        dart.setMessageHandler { message, reply ->
            received += message as JSONObject
            reply.reply(null)
        }
    }

    /**
     * Idling the main looper runs anything the plug-in posted, so answer holds the reply when it
     * is read. It stays null if no reply came.
     */
    private fun sendRaw(message: Any): Any? {
        var answer: Any? = null
        dart.send(message) { answer = it }
        shadowOf(Looper.getMainLooper()).idle()
        return answer
    }

    /**
     * The pairs become the content object; send("x") sends an empty content.
     */
    private fun send(action: String, vararg content: Pair<String, Any>): Any? =
        sendRaw(JSONObject().put("action", action).put("content", JSONObject(content.toMap())))

    /**
     * Adds the service and characteristic UUID text to the content. The reply is a JSON string,
     * parsed here, that holds succeed and, on failure, reason.
     */
    private fun request(action: String, characteristicUUID: UUID = CHARACTERISTIC, vararg content: Pair<String, Any>) =
        JSONObject(send(action, "serviceUUID" to SERVICE.toString(), "characteristicUUID" to characteristicUUID.toString(), *content) as String)

    /**
     * The contents of the recorded events with that action, oldest first.
     */
    private fun events(action: String) = received.filter { it.getString("action") == action }.map { it.getJSONObject("content") }

    /**
     * A null name gives a nameless device.
     */
    private fun device(address: String, name: String?): BluetoothDevice =
        adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }

    /**
     * The services must be added before notifyConnection, because BleClient starts discovery as
     * soon as the connected state arrives. With no services, discovery is reported as
     * GATT_FAILURE, which the second connect in connectDiscoversServicesAndDisconnects checks.
     */
    private fun connect(vararg services: BluetoothGattService): BluetoothGatt {
        val device = device(ADDRESS, "SmartPen-01")
        assertEquals("succeed", send("connectBleDevice", "address" to ADDRESS))
        // The newest gatt on the shadow device is the one the plug-in has just opened.
        val gatt = shadowOf(device).bluetoothGatts.last()
        services.forEach { shadowOf(gatt).addDiscoverableService(it) }
        shadowOf(gatt).notifyConnection(ADDRESS)
        shadowOf(Looper.getMainLooper()).idle()
        return gatt
    }

    @Test
    fun scanSendsTheDevicesThatPassTheFilters() {
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // Three devices: one whose name contains "Pen", one that has "pen" only in lower case, and
        // one with no name.
        listOf("SmartPen-01" to "00:11:22:33:44:01", "smartpen" to "00:11:22:33:44:02", null to "00:11:22:33:44:03").forEach {
            scanner.addScanResult(ScanResult(device(it.second, it.first), null, -50, 0L))
        }

        // With the adapter off, startScan returns before scanning, so no scan is left active.
        send("startBleScan")
        assertTrue(scanner.activeScans.isEmpty())

        shadowOf(adapter).setEnabled(true)
        // With both filters, only the first device passes. "smartpen" is left out, so the name
        // match heeds case, and the nameless device is dropped as empty.
        assertEquals("succeed", send("startBleScan", "filterEmptyName" to true, "filterName" to "Pen"))
        assertEquals(listOf("SmartPen-01"), events("onDeviceDiscovered").map { it.getString("name") })
        assertEquals("succeed", send("stopBleScan"))
        assertTrue(scanner.activeScans.isEmpty())

        received.clear()
        // Without filters, every device is sent, and the null name arrives as an empty string.
        send("startBleScan")
        assertEquals(setOf("SmartPen-01", "smartpen", ""), events("onDeviceDiscovered").map { it.getString("name") }.toSet())
    }

    @Test
    fun connectDiscoversServicesAndDisconnects() {
        val gatt = connect(service)
        val connected = events("onConnected").single()
        // Status 0 is GATT_SUCCESS, and state 2 is BluetoothProfile.STATE_CONNECTED.
        assertEquals(listOf(ADDRESS, "SmartPen-01", 0, 2), listOf("address", "name", "status", "newState").map { connected.get(it) })
        val services = events("onServicesDiscovered").single().getJSONArray("services")
        assertEquals(SERVICE.toString(), services.getJSONObject(0).getString("uuid"))
        val characteristics = services.getJSONObject(0).getJSONArray("characteristics")
        assertEquals(2, characteristics.length())
        assertEquals(CHARACTERISTIC.toString(), characteristics.getJSONObject(0).getString("uuid"))
        // properties carries the platform bit mask unchanged.
        assertEquals(PROPERTY_READ or PROPERTY_WRITE or PROPERTY_NOTIFY, characteristics.getJSONObject(0).getInt("properties"))

        assertEquals("succeed", send("disconnectBleDevice"))
        // State 0 is STATE_DISCONNECTED.
        assertEquals(0, events("onDisconnected").single().getInt("newState"))
        assertTrue(!shadowOf(gatt).isConnected)

        connect()
        assertEquals(BluetoothGatt.GATT_FAILURE, events("onServicesDiscoveredNotSucceed").single().getInt("status"))
    }

    @Test
    fun writeAndReadAreAnsweredAndReported() {
        val gatt = connect(service)
        // The data text "AB" is written as its bytes, and the reply echoes both UUIDs with succeed
        // set to true.
        val write = request("writeDataToUUID", CHARACTERISTIC, "data" to "AB")
        assertEquals(listOf(true, SERVICE.toString(), CHARACTERISTIC.toString()), listOf("succeed", "serviceUUID", "characteristicUUID").map { write.get(it) })
        assertArrayEquals("AB".toByteArray(), shadowOf(gatt).latestWrittenBytes)
        assertEquals(CHARACTERISTIC.toString(), events("onCharacteristicWrite").single().getString("characteristicUUID"))

        // The shadow read returns the value stored in this characteristic object.
        characteristic.value = "hi".toByteArray()
        assertTrue(request("readDataFromUUID").getBoolean("succeed"))
        val read = events("onCharacteristicRead").single()
        // The read event carries the value as text, so the bytes of "hi" come back as "hi", with
        // status 0.
        assertEquals(listOf(CHARACTERISTIC.toString(), "hi", 0), listOf("characteristicUUID", "value", "status").map { read.get(it) })
    }

    @Test
    fun notificationWritesTheConfigDescriptorAndForwardsChanges() {
        val gatt = connect(service)
        // Until the shadow allows notification for this characteristic,
        // setCharacteristicNotification fails and the request answers "request refused".
        assertEquals("request refused", request("enableNotification", CHARACTERISTIC, "enable" to true).getString("reason"))

        shadowOf(gatt).allowCharacteristicNotification(characteristic)
        assertTrue(request("enableNotification", CHARACTERISTIC, "enable" to true).getBoolean("succeed"))
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)

        characteristic.value = "42".toByteArray()
        // Calls the callback the plug-in registered, as an incoming notification would. Idling
        // then lets the change event reach Dart.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, characteristic.value)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("42", events("onCharacteristicChanged").single().getString("value"))

        assertTrue(request("enableNotification", CHARACTERISTIC, "enable" to false).getBoolean("succeed"))
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)
    }

    @Test
    fun requestsThatCannotBeMadeAnswerFalseWithAReason() {
        val early = request("writeDataToUUID", CHARACTERISTIC, "data" to "AB")
        // No gatt exists before connect, so the first check answers.
        assertEquals(listOf(false, "not connected"), listOf(early.get("succeed"), early.get("reason")))

        connect(service)
        val unknown = UUID.randomUUID()
        // A random characteristic UUID inside a known service fails at the characteristic step,
        // and the reason names that UUID.
        assertEquals("characteristic not found: $unknown", request("readDataFromUUID", unknown).getString("reason"))
        // With no UUIDs in the content, the service UUID arrives as empty text. It fails to parse
        // and is reported as not found, with nothing after the colon.
        val noService = JSONObject(send("readDataFromUUID") as String)
        assertEquals(listOf(false, "service not found: "), listOf(noService.get("succeed"), noService.get("reason")))
    }

    @Test
    fun mtuBondStateAndDestroy() {
        send("queryDeviceBondState")
        val none = events("onQueryDeviceBondState").single()
        // With no device yet, the bond state is BOND_NONE, and the name and address are sent as
        // empty strings.
        assertEquals(listOf("", "", BluetoothDevice.BOND_NONE), listOf("name", "address", "bondState").map { none.get(it) })

        val gatt = connect(service)
        // The bond state is set on the shadow device that the client holds, and queryBondState
        // reads it there.
        shadowOf(adapter.getRemoteDevice(ADDRESS)).setBondState(BluetoothDevice.BOND_BONDED)
        send("requestMtu", "mtu" to 185)
        // The shadow answers the MTU request with the value that was asked for.
        assertEquals(185, events("onMtuChanged").single().getInt("mtu"))
        send("queryDeviceBondState")
        val bonded = events("onQueryDeviceBondState").last()
        assertEquals(listOf(ADDRESS, BluetoothDevice.BOND_BONDED), listOf("address", "bondState").map { bonded.get(it) })

        // destroy closes the gatt and clears it, so a request afterwards answers "not connected".
        assertEquals("succeed", send("destroy"))
        assertTrue(shadowOf(gatt).isClosed)
        assertEquals("not connected", request("readDataFromUUID").getString("reason"))
    }

    @Test
    fun malformedMessagesAreAnsweredFailedAndLogsReachTheHook() {
        // A plain string instead of a JSON object is answered "failed", and so is a message with
        // no action.
        assertEquals("failed", sendRaw("startBleScan"))
        assertEquals("failed", sendRaw(JSONObject().put("content", JSONObject())))
        // The reply only says that the message was handled: connect with no address still answers
        // "succeed".
        assertEquals("succeed", send("connectBleDevice"))
        // A message with no content is accepted for an action that needs no fields.
        assertEquals("succeed", sendRaw(JSONObject().put("action", "stopBleScan")))

        // After attach, BleLogger output reaches a handler that logs it under the tag
        // "BleMessageChannelImpl".
        BleLogger.info("hello")
        assertEquals("hello", ShadowLog.getLogsForTag("BleMessageChannelImpl").last().msg)
    }

    companion object {
        /**
         * Uppercase, as BluetoothAdapter.checkBluetoothAddress requires.
         */
        const val ADDRESS = "00:11:22:33:44:55"
        val SERVICE: UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
        val CHARACTERISTIC: UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
        val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
