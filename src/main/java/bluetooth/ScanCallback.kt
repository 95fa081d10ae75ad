/*
 * Receives each device that a BleScanner scan reports.
 */
package bluetooth

import android.bluetooth.BluetoothDevice

interface ScanCallback {
    fun onDeviceFound(bleDevice: BluetoothDevice)
}
