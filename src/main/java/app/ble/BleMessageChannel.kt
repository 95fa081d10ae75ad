/*
 * Bridges a Flutter engine to native BLE scanning and GATT operations over a single JSON message
 * channel. attachToEngine creates the scanner and client and registers callbacks that turn each
 * device or GATT event into a JSON object. It then opens the channel, whose handler passes each
 * incoming "action" message to handleAction. Events go back to Dart through sendToFlutter, which
 * posts to the main looper and sends them as {action, content}. Most actions reply "succeed" as
 * soon as the native call is made, while write, read and enableNotification reply later from a
 * callback object that holds the pending reply.
 */
package app.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import bluetooth.BleClient
import bluetooth.BleGattCallback
import bluetooth.BleScanner
import bluetooth.ScanCallback
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.JSONMessageCodec
import ble.util.BleLogger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BleMessageChannel {

    /**
     * These three stay null until attachToEngine runs, so before that every null-safe call below
     * does nothing.
     */
    private var channel: BasicMessageChannel<Any>? = null
    private var bleScanner: BleScanner? = null
    private var bleClient: BleClient? = null

    /**
     * sendToFlutter posts through this main-looper handler, so events raised on BLE callback
     * threads are sent on the main thread, which Flutter platform channels require.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * The default of true holds only until the first startBleScan, which always overwrites it. A
     * message whose content has no "filterEmptyName" sets it to false.
     */
    @Volatile
    var filterEmptyName: Boolean = true
        private set
    /**
     * An empty string turns name filtering off.
     */
    @Volatile
    var filterName: String = ""
        private set

    /**
     * Each call builds a new scanner, client and channel and replaces the ones held in the fields.
     * The callbacks are registered before the channel exists, and any event whose posted send runs
     * while the channel is still null is dropped in invokeFlutterMethod.
     */
    fun attachToEngine(context: Context, flutterEngine: FlutterEngine) {
        // Every BleLogger message is routed to LogCallback, which ignores the level.
        BleLogger.setHandler(LogCallback)

        // Initialize scanner and client
        bleScanner = BleScanner(context)

        bleClient = BleClient(context)

        // Set up scan callback
        bleScanner?.setScanCallback(object : ScanCallback {
            // The filters apply the settings from the most recent startBleScan. They run on the
            // callback's thread while the fields are written on the channel's thread, so the
            // fields are volatile.
            override fun onDeviceFound(bleDevice: BluetoothDevice) {
                // Filter device based on local filter settings
                if (filterEmptyName && (bleDevice.name.isNullOrEmpty())) {
                    // With the filter on, a device whose name is null or "" never reaches Flutter.
                    return
                }

                // The match is a case-sensitive substring test. With filterName "Pen", "SmartPen
                // 2" passes but "pen-1" does not. An unnamed device fails whenever filterName is
                // set, because name?.contains yields null and null != true.
                if (filterName.isNotEmpty() && bleDevice.name?.contains(filterName) != true) {
                    return
                }

                // Create JSON object from device info
                val deviceJson = JSONObject()
                // A null name is sent as "", so Dart always receives a string.
                deviceJson.put("name", bleDevice.name ?: "")
                deviceJson.put("address", bleDevice.address)

                sendToFlutter("onDeviceDiscovered", deviceJson)
            }
        })

        bleClient?.setGattCallback(object : BleGattCallback {

            // status and newState are forwarded as raw integers without interpretation, and
            // onDisconnected does the same.
            override fun onConnected(bleDevice: BluetoothDevice, status: Int, newState: Int) {
                val deviceJson = JSONObject()
                deviceJson.put("name", bleDevice.name ?: "")
                deviceJson.put("address", bleDevice.address)
                deviceJson.put("status", status)
                deviceJson.put("newState", newState)

                sendToFlutter("onConnected", deviceJson)
            }

            override fun onDisconnected(bleDevice: BluetoothDevice, status: Int, newState: Int) {
                val deviceJson = JSONObject()
                deviceJson.put("name", bleDevice.name ?: "")
                deviceJson.put("address", bleDevice.address)
                deviceJson.put("status", status)
                deviceJson.put("newState", newState)

                sendToFlutter("onDisconnected", deviceJson)
            }

            override fun onServicesDiscovered(services: List<BluetoothGattService>) {
                val servicesJson = JSONObject()
                // "services" is a JSON array of {uuid, type, characteristics}. Permissions and
                // properties stay as raw bit masks.
                val servicesArray = JSONArray()

                for (service in services) {
                    val serviceJson = JSONObject()
                    serviceJson.put("uuid", service.uuid.toString())
                    // type is the raw integer from BluetoothGattService, not a name.
                    serviceJson.put("type", service.type)

                    // Add characteristics
                    val characteristics = service.characteristics
                    val characteristicsArray = JSONArray()

                    for (characteristic in characteristics) {
                        val charJson = JSONObject()
                        charJson.put("uuid", characteristic.uuid.toString())
                        charJson.put("permissions", characteristic.permissions)
                        charJson.put("properties", characteristic.properties)
                        characteristicsArray.put(charJson)
                    }

                    serviceJson.put("characteristics", characteristicsArray)
                    servicesArray.put(serviceJson)
                }

                servicesJson.put("services", servicesArray)
                sendToFlutter("onServicesDiscovered", servicesJson)
            }

            override fun onServicesDiscoveredNotSucceed(status: Int) {
                val errorJson = JSONObject()
                errorJson.put("status", status)

                sendToFlutter("onServicesDiscoveredNotSucceed", errorJson)
            }

            override fun onCharacteristicRead(
                characteristicUUID: String,
                value: ByteArray,
                status: Int
            ) {
                val readJson = JSONObject()
                readJson.put("characteristicUUID", characteristicUUID)
                // Kotlin's String(ByteArray) decodes the bytes as UTF-8, so Dart receives text
                // rather than a byte list. Sequences that are not valid UTF-8 arrive as
                // replacement characters, and onCharacteristicChanged below works the same way.
                readJson.put("value", String(value))
                readJson.put("status", status)

                sendToFlutter("onCharacteristicRead", readJson)
            }

            override fun onCharacteristicWrite(characteristicUUID: String, status: Int) {
                val writeJson = JSONObject()
                writeJson.put("characteristicUUID", characteristicUUID)
                writeJson.put("status", status)

                sendToFlutter("onCharacteristicWrite", writeJson)
            }

            override fun onCharacteristicChanged(characteristicUUID: String, value: ByteArray) {
                val changeJson = JSONObject()
                changeJson.put("characteristicUUID", characteristicUUID)
                changeJson.put("value", String(value))

                sendToFlutter("onCharacteristicChanged", changeJson)
            }

            override fun onMtuChanged(mtu: Int, status: Int) {
                val mtuJson = JSONObject()
                mtuJson.put("mtu", mtu)
                mtuJson.put("status", status)

                sendToFlutter("onMtuChanged", mtuJson)
            }

            // The device may be null. In that case both name and address are sent as "".
            override fun onQueryDeviceBondState(device: BluetoothDevice?, bondState: Int) {
                val changeJson = JSONObject()
                changeJson.put("name", device?.name ?: "")
                changeJson.put("address", device?.address ?: "")
                changeJson.put("bondState", bondState)
                sendToFlutter("onQueryDeviceBondState", changeJson)
            }
        })

        // With JSONMessageCodec, a map sent from Dart arrives here as a JSONObject, which is why
        // the handler tests for that type. Outgoing JSONObjects are encoded back to JSON.
        channel = BasicMessageChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.seewo.ble.flutter/message",
            JSONMessageCodec.INSTANCE
        )

        // Any message that is not a JSON object, has no "action", or fails to parse gets the plain
        // string "failed" as its reply. A missing "content" is passed on as null. No exception
        // reaches the channel.
        channel?.setMessageHandler { call, result ->
            Log.d(TAG, "android native receive message: $call")
            if (call is JSONObject) {
                try {
                    // get throws JSONException when "action" is absent, which lands in the catch
                    // below. An action that is present but not a string becomes null through as?
                    // and is refused.
                    val action = call.get("action") as? String
                    // opt returns null for a missing key, and as? also turns a non-object
                    // "content" into null.
                    val content = call.opt("content") as? JSONObject
                    if (action.isNullOrEmpty()) {
                        result.reply("failed")
                    } else {
                        handleAction(action, content, result)
                    }
                } catch (e: JSONException) {
                    Log.e(TAG, e.message ?: "failed...")
                    result.reply("failed")
                }
            } else {
                Log.e(TAG, "failed...")
                result.reply("failed")
            }
        }
    }

    /**
     * Holds the channel reply until the client invokes it with the outcome. The reply is a JSON
     * string, not a map, so the Dart side has to decode it.
     */
    private class EnableNotificationCallback(
        private val result: BasicMessageChannel.Reply<Any>,
        private val serviceUUID: String,
        private val characteristicUUID: String
    ) : (Boolean, String) -> Unit {

        override fun invoke(success: Boolean, reason: String) {
            // Create JSON object with the result data
            val resultJson = JSONObject().apply {
                put("succeed", success)
                put("reason", reason)
                put("serviceUUID", serviceUUID)
                put("characteristicUUID", characteristicUUID)
            }

            // Return JSON string as result
            result.reply(resultJson.toString())
        }
    }

    /**
     * Has the same shape as ReadDataCallback. Only the outcome and the UUIDs go back, never the
     * bytes.
     */
    private class WriteDataCallback(
        private val reply: BasicMessageChannel.Reply<Any>,
        private val serviceUUID: String,
        private val characteristicUUID: String
    ) : (Boolean, String) -> Unit {

        override fun invoke(succeed: Boolean, reason: String) {
            // Create JSON object with the result data
            val resultJson = JSONObject().apply {
                put("serviceUUID", serviceUUID)
                put("characteristicUUID", characteristicUUID)
                put("succeed", succeed)
                put("reason", reason)
            }

            // Return JSON string as result
            reply.reply(resultJson.toString())
        }
    }

    /**
     * This reply carries no characteristic value. The only value this class forwards is in the
     * onCharacteristicRead event.
     */
    private class ReadDataCallback(
        private val reply: BasicMessageChannel.Reply<Any>,
        private val serviceUUID: String,
        private val characteristicUUID: String
    ) : (Boolean, String) -> Unit {

        override fun invoke(succeed: Boolean, reason: String) {
            // Create JSON object with the result data
            val resultJson = JSONObject().apply {
                put("serviceUUID", serviceUUID)
                put("characteristicUUID", characteristicUUID)
                put("succeed", succeed)
                put("reason", reason)
            }

            // Return JSON string as result
            reply.reply(resultJson.toString())
        }
    }

    /**
     * Each branch answers the reply at most once. An action that is not listed here gets no reply.
     */
    private fun handleAction(action: String, content: JSONObject?, result: BasicMessageChannel.Reply<Any>) {
        Log.d(TAG, "handleAction: $action")
        when (action) {
            "destroy" -> {
                bleClient?.destroy()
                result.reply("succeed")
            }

            "startBleScan" -> {
                // "== true" turns a null content into false, and optBoolean gives false for a
                // missing key.
                filterEmptyName = content?.optBoolean("filterEmptyName") == true
                filterName = content?.optString("filterName") ?: ""
                // "succeed" means only that the scan was started. Devices come later as
                // onDeviceDiscovered events filtered by the two fields set just above.
                bleScanner?.startScan()
                result.reply("succeed")
            }

            "stopBleScan" -> {
                bleScanner?.stopScan()
                result.reply("succeed")
            }

            "queryDeviceBondState" -> {
                bleClient?.queryBondState()
                result.reply("succeed")
            }

            "connectBleDevice" -> {
                // A missing address is passed on as "".
                val address = content?.optString("address") ?: ""
                bleClient?.connect(address)
                result.reply("succeed")
            }

            "disconnectBleDevice" -> {
                bleClient?.disconnect()
                result.reply("succeed")
            }

            "writeDataToUUID" -> {
                // Extract parameters from content JSONObject
                val serviceUUID = content?.optString("serviceUUID") ?: ""
                val characteristicUUID = content?.optString("characteristicUUID") ?: ""
                // The payload is taken as a string and encoded as UTF-8 by toByteArray, so "AB" is
                // written as the two bytes 0x41 0x42.
                val data = content?.optString("data") ?: ""
                bleClient?.writeData(
                    serviceUUID,
                    characteristicUUID,
                    data.toByteArray(),
                    WriteDataCallback(result, serviceUUID, characteristicUUID)
                )
            }

            "readDataFromUUID" -> {
                // Extract parameters from content JSONObject
                val serviceUUID = content?.optString("serviceUUID") ?: ""
                val characteristicUUID = content?.optString("characteristicUUID") ?: ""
                bleClient?.readData(
                    serviceUUID, characteristicUUID,
                    ReadDataCallback(result, serviceUUID, characteristicUUID)
                )
            }


            "requestMtu" -> {
                // 23 is used only when content itself is null. If content is present but has no
                // "mtu", optInt returns 0 and requestMtu(0) is called.
                val mtu = content?.optInt("mtu") ?: 23
                bleClient?.requestMtu(mtu)
                result.reply("succeed")
            }

            "enableNotification" -> {
                val serviceUUID = content?.optString("serviceUUID") ?: ""
                val characteristicUUID = content?.optString("characteristicUUID") ?: ""
                // A missing "enable" means false, so the request turns notifications off.
                val enable = content?.optBoolean("enable") ?: false
                bleClient?.enableNotification(
                    serviceUUID, characteristicUUID, enable,
                    EnableNotificationCallback(result, serviceUUID, characteristicUUID)
                )
            }
        }
    }

    /**
     * The message is dropped without error while the channel is null. The "content" key is left
     * out entirely when content is null, and any answer from Dart is ignored because send gets no
     * reply callback.
     */
    private fun invokeFlutterMethod(action: String, content: JSONObject?) {
        channel?.let {
            val data = JSONObject().apply {
                put("action", action)
                content?.let { contentVal ->
                    put("content", contentVal)
                }
            }
            it.send(data)
        }
    }

    /**
     * Can be called from any thread. The content object is read later on the main thread, so
     * callers should not change it after passing it in.
     */
    fun sendToFlutter(action: String, content: JSONObject?) {
        handler.post {
            invokeFlutterMethod(action, content)
        }
    }


    /**
     * Every message is logged at debug level under TAG, whatever level it came with.
     */
    private object LogCallback : (String, String) -> Unit {
        override fun invoke(level: String, message: String) {
            Log.d(TAG, message)
        }
    }

    companion object {
        private const val TAG = "BleMessageChannelImpl"
    }
}
