/*
 * Checks what the app does at launch and how service state reaches the page. This covers the start
 * URL, binding, the permission request, the battery-optimisation prompt, and the pump that moves
 * queued chunks to the page in batches with periodic ticks. pageSync shows ready() sending the
 * current link states, and later state and error callbacks reaching the page as JavaScript.
 */
package com.dordevan.recorder

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launch() {
        val h = Host()
        assertEquals("https://dordevan.example/", shadowOf(h.web).lastLoadedUrl)
        assertTrue(h.service.onState != null)          // bound: the page callbacks are set
        val asked = shadowOf(h.activity).lastRequestedPermission
        assertTrue(asked.requestedPermissions.toList().containsAll(listOf(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.POST_NOTIFICATIONS)))

        // After the permission answer, the battery question comes once.
        h.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        shadowOf(h.app).clearNextStartedActivities()
        // Button -1 is AlertDialog.BUTTON_POSITIVE, which opens the battery-optimisation request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick()
        h.idle()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            shadowOf(h.app).nextStartedActivity.action)
        ShadowAlertDialog.reset()
        // A second answer, even an empty one, shows no dialog.
        h.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(0))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // The pump: at most 400 chunks a run, then 50 ms later the rest; a tick every 250 ms.
        h.bridge.ready()
        h.afterTick()
        // 401 one-byte chunks with times 0 to 400, one more than a run takes.
        repeat(401) { h.service.queue.add(RadarService.Chunk("ble", it.toLong(), byteArrayOf(65))) }
        while (h.service.queue.size == 401) h.idle(10)
        assertEquals(1, h.service.queue.size)
        h.idle(50)
        // The leftover chunk, time 400, goes out as a JSON array string with its byte
        // Base64-encoded: 65 gives QQ==.
        assertEquals("window.__sgNative && __sgNative.data(\"[{\\\"s\\\":\\\"ble\\\",\\\"t\\\":400,\\\"b\\\":\\\"QQ==\\\"}]\")", h.js)
        h.afterTick()
        assertEquals("window.__sgNative && __sgNative.tick()", h.js)
    }

    @Test
    fun pageSync() {
        val h = Host()
        h.service.states["ble"] = "on"; h.service.names["ble"] = "Stalker 1"
        h.bridge.ready()
        assertEquals(link("ble", "on", "Stalker 1"), h.js)
        // onError is the callback set on bind, and calling it sends the message to the page.
        h.service.onError!!("boom")
        assertEquals(error("boom"), h.js)
        // disconnectBle reports off but keeps the last name.
        h.service.disconnectBle()
        assertEquals(link("ble", "off", "Stalker 1"), h.js)
    }

    @Test
    fun version() = assertEquals("2.1.3", Host().bridge.version())
}
