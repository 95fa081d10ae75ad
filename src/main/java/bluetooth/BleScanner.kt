/*
 * Scans for LE devices through a single platform callback object, so stopScan ends the scan that
 * startScan began. Each call first checks that the adapter exists, is enabled and offers an LE
 * scanner; if any check fails, it logs and returns without calling anything. Each scan result is
 * passed on as its device with no filtering, so a device seen again is reported again. Scan
 * failures are only logged.
 */
package bluetooth

import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.content.Context
import ble.util.BleLogger
import android.bluetooth.le.ScanCallback as LeScanCallback

/**
 * Runs an LE scan on the adapter of the [BluetoothManager] and hands each device it sees to the
 * scan callback.
 */
class BleScanner(context: Context) {

    private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private var scanCallback: ScanCallback? = null

    private val leScanCallback = object : LeScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            scanCallback?.onDeviceFound(result.device)
        }

        override fun onScanFailed(errorCode: Int) {
            BleLogger.error("scan failed: $errorCode")
        }
    }

    fun setScanCallback(callback: ScanCallback?) {
        scanCallback = callback
    }

    fun startScan() {
        val scanner = leScanner() ?: return
        BleLogger.info("start scan")
        scanner.startScan(leScanCallback)
    }

    fun stopScan() {
        val scanner = leScanner() ?: return
        BleLogger.info("stop scan")
        scanner.stopScan(leScanCallback)
    }

    /**
     * Looked up on every call, so an adapter switched off between startScan and stopScan is
     * noticed.
     */
    private fun leScanner(): BluetoothLeScanner? {
        val adapter = bluetoothManager.adapter
        if (adapter == null || !adapter.isEnabled) {
            BleLogger.error("Bluetooth is off")
            return null
        }
        val scanner = adapter.bluetoothLeScanner
        if (scanner == null) {
            BleLogger.error("no LE scanner")
        }
        return scanner
    }
}
