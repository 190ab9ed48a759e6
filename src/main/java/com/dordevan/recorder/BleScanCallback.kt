/*
 * Keeps only scan results whose name starts with a known prefix, stores each device once by
 * address, and posts a short label to the adapter through activity.main.
 */
package com.dordevan.recorder

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.widget.ArrayAdapter

/** BLE 스캔 결과 콜백 — 광고 이름이 알려진 접두사와 일치하면 발견 목록과 UI에 추가한다. */
open class BleScanCallback(
    private val found: LinkedHashMap<String, BluetoothDevice>,
    private val activity: MainActivity,
    private val labels: ArrayAdapter<String>,
) : ScanCallback() {
    @SuppressLint("MissingPermission")
    override fun onScanResult(callbackType: Int, r: ScanResult) {
        // The advertised name wins over the device name, and results with neither are dropped.
        val name = r.scanRecord?.deviceName ?: r.device.name ?: return
        if (RadarService.BLE_NAMES.none { name.startsWith(it) }) return
        // put returns null only for a new address, so repeat results add no second label.
        if (found.put(r.device.address, r.device) == null)
            activity.main.post {
                labels.add("$name  (${r.device.address.takeLast(5)})")
            }
    }
}
