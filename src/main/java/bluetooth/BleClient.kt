/*
 * Wraps one Android GATT connection and turns its platform events into BleGattCallback calls.
 * connect closes any earlier BluetoothGatt and opens a new one, and every connection uses the one
 * platform callback object held in callback. When that object sees the connected state, it reports
 * onConnected and then starts service discovery. Read, write and notification requests all pass
 * through request, which resolves the current gatt, the service and the characteristic from UUID
 * text before anything is started. gattCallback and gatt are shared by all methods, and events
 * that arrive while no gattCallback is set are dropped.
 */
package bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import ble.util.BleLogger
import java.util.UUID

/**
 * A GATT client for one remote device at a time. Requests answer their callback once: false with
 * a reason when the request can't be made, else true; results arrive through [BleGattCallback].
 */
@Suppress("DEPRECATION")
class BleClient(private val context: Context) {

    /**
     * Looked up once, at construction. connect reads the adapter from it on each call, so the
     * adapter's state at that moment is what counts.
     */
    private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private var gattCallback: BleGattCallback? = null
    /**
     * The device that connect last resolved. destroy does not clear it, so queryBondState still
     * reports that device afterwards.
     */
    private var device: BluetoothDevice? = null
    /**
     * Null before the first connect and after destroy. disconnect leaves it set.
     */
    private var gatt: BluetoothGatt? = null

    /**
     * One platform callback serves every connection this client opens. Each handler passes on the
     * event's device, or the characteristic UUID as lowercase text.
     */
    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            BleLogger.debug("connection state $newState, status $status")
            // Only the connected and disconnected states are forwarded; any other state is just
            // logged.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Discovery starts only after onConnected has been delivered, so the receiver sees
                // the connection before any service result.
                gattCallback?.onConnected(gatt.device, status, newState)
                if (!gatt.discoverServices()) {
                    // A refused discoverServices call has no status of its own. It is reported as
                    // the same event as a failed discovery, with GATT_FAILURE.
                    gattCallback?.onServicesDiscoveredNotSucceed(BluetoothGatt.GATT_FAILURE)
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gattCallback?.onDisconnected(gatt.device, status, newState)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                gattCallback?.onServicesDiscovered(gatt.services)
            } else {
                gattCallback?.onServicesDiscoveredNotSucceed(status)
            }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // characteristic.value can be null, so an empty array is passed on in that case.
            gattCallback?.onCharacteristicRead(characteristic.uuid.toString(), characteristic.value ?: ByteArray(0), status)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            gattCallback?.onCharacteristicWrite(characteristic.uuid.toString(), status)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            gattCallback?.onCharacteristicChanged(characteristic.uuid.toString(), characteristic.value ?: ByteArray(0))
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            gattCallback?.onMtuChanged(mtu, status)
        }
    }

    fun setGattCallback(callback: BleGattCallback?) {
        gattCallback = callback
    }

    /**
     * The address is checked before any connection is opened. An invalid one, such as a lowercase
     * "00:aa:22:33:44:55", is logged and dropped with no callback, because checkBluetoothAddress
     * accepts only uppercase hex. The earlier gatt is closed first, so only one connection is ever
     * held; autoConnect false asks for a direct connection.
     */
    fun connect(address: String) {
        val adapter = bluetoothManager.adapter
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            BleLogger.error("can't connect to \"$address\"")
            return
        }
        BleLogger.info("connect $address")
        gatt?.close()
        device = adapter.getRemoteDevice(address).also {
            gatt = it.connectGatt(context, false, callback)
        }
    }

    /**
     * Only asks the device to disconnect. The result comes back as onDisconnected through the
     * shared callback.
     */
    fun disconnect() {
        gatt?.disconnect()
    }

    /**
     * Clearing gatt makes later requests answer "not connected".
     */
    fun destroy() {
        gatt?.disconnect()
        gatt?.close()
        gatt = null
    }

    /**
     * Answers through the event callback, not a return value. Before any connect, it reports a
     * null device and BOND_NONE.
     */
    fun queryBondState() {
        gattCallback?.onQueryDeviceBondState(device, device?.bondState ?: BluetoothDevice.BOND_NONE)
    }

    /**
     * A refused request, or a request made with no connection, is only logged. An accepted one is
     * answered later through onMtuChanged.
     */
    fun requestMtu(mtu: Int) {
        if (gatt?.requestMtu(mtu) != true) {
            BleLogger.error("MTU $mtu not requested")
        }
    }

    /**
     * The data is stored in the characteristic object before the write is queued. True from
     * writeCharacteristic only means the write was started; its result arrives through
     * onCharacteristicWrite.
     */
    fun writeData(serviceUUID: String, characteristicUUID: String, data: ByteArray, callback: (Boolean, String) -> Unit) {
        request(serviceUUID, characteristicUUID, callback) { gatt, characteristic ->
            characteristic.value = data
            gatt.writeCharacteristic(characteristic)
        }
    }

    /**
     * The value read arrives later, through onCharacteristicRead.
     */
    fun readData(serviceUUID: String, characteristicUUID: String, callback: (Boolean, String) -> Unit) {
        request(serviceUUID, characteristicUUID, callback) { gatt, characteristic ->
            gatt.readCharacteristic(characteristic)
        }
    }

    /**
     * Turns notification on or off locally, then writes the characteristic's Client
     * Characteristic Configuration descriptor so that the device starts or stops sending.
     */
    fun enableNotification(serviceUUID: String, characteristicUUID: String, enable: Boolean, callback: (Boolean, String) -> Unit) {
        // setCharacteristicNotification runs first. If it returns false, no descriptor write
        // happens. If the descriptor is missing, the answer is "request refused" even though local
        // notification has already been switched.
        request(serviceUUID, characteristicUUID, callback) { gatt, characteristic ->
            val descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG)
            gatt.setCharacteristicNotification(characteristic, enable) && descriptor != null && run {
                descriptor.value = if (enable) {
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                } else {
                    BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                }
                gatt.writeDescriptor(descriptor)
            }
        }
    }

    /**
     * Resolves the gatt, then the service, then the characteristic, and answers false naming the
     * first one that is missing. A malformed UUID text counts as not found: an empty serviceUUID,
     * for example, gives "service not found: ". Only when all three resolve does start run, and
     * its result chooses between true with an empty reason and "request refused".
     */
    private fun request(
        serviceUUID: String,
        characteristicUUID: String,
        callback: (Boolean, String) -> Unit,
        start: (BluetoothGatt, BluetoothGattCharacteristic) -> Boolean
    ) {
        val gatt = gatt ?: return callback(false, "not connected")
        val service = uuidOf(serviceUUID)?.let { gatt.getService(it) }
            ?: return callback(false, "service not found: $serviceUUID")
        val characteristic = uuidOf(characteristicUUID)?.let { service.getCharacteristic(it) }
            ?: return callback(false, "characteristic not found: $characteristicUUID")
        if (start(gatt, characteristic)) {
            callback(true, "")
        } else {
            callback(false, "request refused")
        }
    }

    /**
     * UUID.fromString throws on malformed text; runCatching turns that into null.
     */
    private fun uuidOf(text: String): UUID? = runCatching { UUID.fromString(text) }.getOrNull()

    companion object {
        // Looked up on each characteristic in enableNotification.
        private val CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
