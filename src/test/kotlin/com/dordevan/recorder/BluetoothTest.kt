/*
 * Drives the app's Bluetooth paths under Robolectric: BLE scanning and picking, GATT connection
 * and notification setup, retry timing after a failed link, classic RFCOMM links, and the
 * foreground service that runs while a link is up. Each test builds a fresh Host and calls the
 * bridge as the page would. It then plays the device side through shadows: scan callbacks,
 * discoverable services, connection events and socket input. pickBle must run before connect,
 * because connect takes the GATT that the pick's connection created on the device. Results are
 * read from the last evaluated JavaScript, the service's chunk queue and its per-source state map.
 */
package com.dordevan.recorder

import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
import android.os.Looper
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BluetoothTest {
    /** A GATT service holding one notifying characteristic, with or without its CCCD. */
    private fun channel(pair: Pair<UUID, UUID>, cccd: Boolean = true) =
        BluetoothGattCharacteristic(pair.second, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).also {
            if (cccd) it.addDescriptor(BluetoothGattDescriptor(RadarService.CCCD, 0))
            // Adding the characteristic to a service sets its service, which connect reads back
            // through it.service to register the whole service on the shadow GATT.
            BluetoothGattService(pair.first, BluetoothGattService.SERVICE_TYPE_PRIMARY).addCharacteristic(it)
        }

    /** Scans as the page asks, sees the given devices and picks the first one listed. */
    private fun pickBle(h: Host, vararg seen: BluetoothDevice): List<Any> {
        // The scan starts through the main looper, so idle() must run before the scanner shadow
        // holds a callback, and single() also asserts that only one scan is active.
        h.bridge.pickBle(); h.idle()
        val cb = shadowOf(h.adapter.bluetoothLeScanner).scanCallbacks.single()
        // Each device is reported with callback type 1 and RSSI -40. The dialog then lists only
        // the devices the app keeps, so the returned list shows that filtering: in bleSpeedGun the
        // device named Phone is left out.
        seen.forEach { cb.onScanResult(1, ScanResult(it, null, -40, 0)) }
        h.idle()
        val dlg = ShadowAlertDialog.getLatestAlertDialog()
        val listed = (0 until dlg.listView.adapter.count).map { dlg.listView.adapter.getItem(it) }
        // Clicking item 0 starts the connection to that device. When nothing is listed, no click
        // happens and the caller gets an empty list.
        if (listed.isNotEmpty()) { shadowOf(dlg).clickOnItem(0); h.idle() }
        return listed
    }

    private fun connect(d: BluetoothDevice, vararg services: BluetoothGattCharacteristic): BluetoothGatt {
        // last() takes the GATT from the newest connection attempt, so repeated picks and retries
        // in one test act on the latest one.
        val gatt = shadowOf(d).bluetoothGatts.last()
        services.forEach { shadowOf(gatt).addDiscoverableService(it.service) }
        // Services are added before the connection is reported, so the discovery that follows the
        // connection finds them.
        shadowOf(gatt).notifyConnection(d.address)
        return gatt
    }

    @Test
    fun bleSpeedGun() {
        val h = Host()
        val gun = h.device("00:11:22:33:44:55", "Stalker Pro")
        // A label is the name plus the last two address bytes, so 00:11:22:33:44:55 gives
        // "(44:55)".
        assertEquals(listOf("Stalker Pro  (44:55)"), pickBle(h, h.device("00:11:22:33:44:66", "Phone"), gun))
        val ch = channel(RadarService.STALKER)
        val gatt = connect(gun, ch)
        assertEquals(link("ble", "on", "Stalker Pro"), h.js)

        // ready() then afterTick() lets the pump's first tick go out, so the next evaluated
        // JavaScript inside the 300 ms window carries only data.
        h.bridge.ready(); h.afterTick()
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, ch, "42.5\r".toByteArray())
        // The notification bytes reach the service queue unchanged, carriage return included.
        assertEquals("42.5\r", String(h.service.queue.single().bytes))
        h.idle(300)
        // Within 300 ms the pump hands the queued chunk to the page Base64-encoded without line
        // wraps.
        assertTrue(h.js!!.contains(Base64.encodeToString("42.5\r".toByteArray(), Base64.NO_WRAP)))
    }

    @Test
    fun bleScanToldAndTimed() {
        val h = Host()
        // With the adapter off, no scan starts and a toast is shown instead.
        shadowOf(h.adapter).setEnabled(false)
        h.bridge.pickBle(); h.idle()
        assertEquals("휴대폰 블루투스를 켜 주세요", ShadowToast.getTextOfLatestToast())
        shadowOf(h.adapter).setEnabled(true)
        h.bridge.pickBle(); h.idle()
        val scanner = shadowOf(h.adapter.bluetoothLeScanner)
        // The scan failure code, 2 here, is carried into the toast text.
        scanner.scanCallbacks.single().onScanFailed(2)
        assertEquals("블루투스 검색 실패 (2)", ShadowToast.getTextOfLatestToast())
        // After 8 s the scan has been stopped, since no callbacks remain, and a dialog reports
        // that nothing was found.
        h.idle(8000)
        assertTrue(scanner.scanCallbacks.isEmpty())
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.startsWith("찾지 못했어요"))
    }

    @Test
    fun bleUuidOrderMissingUuidAndRetry() {
        val h = Host()
        // A TD400 name tries the TD400 pair first, any other name the other pair.
        for ((name, td400First) in listOf("TD400-A" to true, "Stalker 2" to false)) {
            // A distinct address for each round keeps each device's GATT list separate.
            val d = h.device("00:11:22:33:44:${if (td400First) 77 else 88}", name)
            pickBle(h, d)
            val stalker = channel(RadarService.STALKER); val td400 = channel(RadarService.TD400)
            connect(d, stalker, td400)
            assertEquals(link("ble", "on", name), h.js)
            val chosen = if (td400First) td400 else stalker
            // Only the chosen characteristic's CCCD was written with ENABLE_NOTIFICATION_VALUE.
            // The other pair's descriptor was never written, so its value stays null.
            assertTrue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE.contentEquals(chosen.getDescriptor(RadarService.CCCD).value))
            assertNull((if (td400First) stalker else td400).getDescriptor(RadarService.CCCD).value)
        }

        // Neither pair: the error reaches the page, then the link retries after 3 s, 5 s, 10 s.
        val gun = h.device("00:11:22:33:44:88", "Stalker 2")
        pickBle(h, gun)
        // Random UUIDs match neither known pair, so the data channel is missing.
        connect(gun, channel(UUID.randomUUID() to UUID.randomUUID()))
        // Main-looper tasks run one at a time until the page gets something other than the
        // connecting state. This catches the error message before the retry state replaces it.
        while (shadowOf(h.web).lastEvaluatedJavascript == link("ble", "connecting", "Stalker 2"))
            shadowOf(Looper.getMainLooper()).runOneTask()
        // dropLast(2) removes the closing quote and parenthesis, so only the start of the quoted
        // message is matched, whatever detail the app appends.
        assertTrue(shadowOf(h.web).lastEvaluatedJavascript!!.startsWith(error("블루투스 연결: 데이터").dropLast(2)))
        assertEquals(link("ble", "retry", "Stalker 2"), h.js)
        // Each round checks that the retry fires at exactly its delay: one ms early there is no
        // new GATT, and at the delay there is one more. The delays grow 3, 5 and 10 s, then stay
        // at 10 s, as the fourth entry shows.
        for (wait in listOf(3000L, 5000L, 10000L, 10000L)) {
            val tries = shadowOf(gun).bluetoothGatts.size
            h.idle(wait - 1); assertEquals(tries, shadowOf(gun).bluetoothGatts.size)
            h.idle(1); assertEquals(tries + 1, shadowOf(gun).bluetoothGatts.size)
            // Each retry fails the same way, so the next delay can be measured.
            connect(gun, channel(UUID.randomUUID() to UUID.randomUUID()))
        }
        // disconnectAll stops the retries: the page last gets serial off with an empty name, ble
        // is off, and 20 s later no new GATT has been made.
        h.bridge.disconnectAll()
        assertEquals(link("serial", "off", ""), h.js)
        assertEquals("off", h.service.states["ble"])
        val tries = shadowOf(gun).bluetoothGatts.size
        h.idle(20000); assertEquals(tries, shadowOf(gun).bluetoothGatts.size)
    }

    @Test
    fun classicPlug() {
        val h = Host()
        val plug = h.device("00:11:22:33:44:02", "Free2move WU")
        // The bonded set is given as Phone then plug, but the dialog lists the plug first, so item
        // 0 is the plug.
        shadowOf(h.adapter).setBondedDevices(linkedSetOf(h.device("00:11:22:33:44:01", "Phone"), plug))
        h.bridge.pickClassic(); h.idle()
        val dlg = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(listOf("Free2move WU", "Phone"), shadowOf(dlg).items.map { it.toString() })
        shadowOf(dlg).clickOnItem(0)
        // The shadow socket for the SPP UUID is the one the app opens, so writing to its input
        // feeder plays the device sending data.
        val spp = shadowOf(plug.createRfcommSocketToServiceRecord(RadarService.SPP))
        spp.inputStreamFeeder.write("55\r".toByteArray())
        // The socket is read on the app's own thread, so the check polls with await instead of a
        // single idle.
        h.await { h.service.queue.any { it.src == "serial" && String(it.bytes) == "55\r" } }
        assertEquals(link("serial", "on", "Free2move WU"), h.js)
        h.bridge.disconnectAll()
        h.await { h.js == link("serial", "off", "Free2move WU") }

        // When the SPP socket does not connect, RFCOMM channel 1 does.
        spp.setConnectException(java.io.IOException("refused"))
        // A new pick is needed because disconnectAll ended the first link.
        h.bridge.pickClassic(); h.idle()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        h.await { h.js == link("serial", "on", "Free2move WU") }
        h.bridge.disconnectAll()
        h.await { h.js == link("serial", "off", "Free2move WU") }
    }

    @Test
    fun recordingService() {
        val h = Host()
        val gun = h.device("00:11:22:33:44:55", "Stalker Pro")
        pickBle(h, gun)
        connect(gun, channel(RadarService.STALKER))
        h.idle()
        val service = shadowOf(h.service)
        // The service's notification is looked up under id 7, and its text shows the connected
        // state.
        val n = shadowOf(h.app.getSystemService(NotificationManager::class.java)).getNotification(7)
        assertEquals("블루투스 연결됨", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // A wake lock is held while a link is up.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

        // The notification's stop action ends every link and leaves the foreground.
        h.service.onStartCommand(shadowOf(n.actions[0].actionIntent).savedIntent, 0, 2)
        h.idle()
        assertEquals("off", h.service.states["ble"])
        assertTrue(service.isForegroundStopped)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)

        // disconnectAll() from the page does the same.
        pickBle(h, gun)
        connect(gun, channel(RadarService.STALKER))
        h.idle()
        // Reconnecting puts the service back into the foreground before the page-side disconnect
        // is tested.
        assertFalse(service.isForegroundStopped)
        h.bridge.disconnectAll()
        h.idle()
        assertTrue(service.isForegroundStopped)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }
}
