/*
 * Receives everything BleClient learns from the platform: connection changes with the raw status
 * and state, discovered services or a failure status, read values, write results, notified values,
 * the MTU and bond-state answers. Byte values are never null; an empty array means there was no
 * value.
 */
package bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattService

/**
 * Connection, discovery and characteristic events of [BleClient]. UUIDs are given as text.
 */
interface BleGattCallback {
    fun onConnected(bleDevice: BluetoothDevice, status: Int, newState: Int)

    fun onDisconnected(bleDevice: BluetoothDevice, status: Int, newState: Int)

    fun onServicesDiscovered(services: List<BluetoothGattService>)

    fun onServicesDiscoveredNotSucceed(status: Int)

    fun onCharacteristicRead(characteristicUUID: String, value: ByteArray, status: Int)

    fun onCharacteristicWrite(characteristicUUID: String, status: Int)

    fun onCharacteristicChanged(characteristicUUID: String, value: ByteArray)

    fun onMtuChanged(mtu: Int, status: Int)

    /**
     * device is null when no connect has resolved a device yet.
     */
    fun onQueryDeviceBondState(device: BluetoothDevice?, bondState: Int)
}
