/*
 * Checks the MainActivity bridge and web client outside Bluetooth: which URLs stay in the WebView,
 * downloads, the back and quit flow, the in-app update, the clipboard, sharing, file export and
 * the file chooser. Each test starts a Host and acts as the page or the user. It reads the results
 * from started intents, toasts, dialogs, files in the cache folder and the service state map. The
 * update test runs a loopback HTTP server in the same process, so the download crosses a real
 * socket on the app's own threads.
 */
package com.dordevan.recorder

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * A main-frame GET request with a gesture is enough for shouldOverrideUrlLoading to decide by
     * URL alone.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Dialogs are read as the latest one shown, so each check must come after the action that
     * opened it.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    @Test
    fun navigationAndQuitting() {
        val h = Host()
        val client = shadowOf(h.web).webViewClient
        val started = shadowOf(h.app)
        started.clearNextStartedActivities()
        // false keeps the page's own site in the WebView. Other hosts and the .apk link return
        // true and are handed to an external VIEW intent, as the loop below checks.
        assertFalse(client.shouldOverrideUrlLoading(h.web, request("https://dordevan.example/records")))
        for (url in listOf("https://other.example/", "https://dordevan.example/app.apk")) {
            assertTrue(client.shouldOverrideUrlLoading(h.web, request(url)))
            assertEquals(Uri.parse(url), started.nextStartedActivity.data)
        }
        shadowOf(h.web).downloadListener.onDownloadStart("https://dordevan.example/r.csv", "", "", "text/csv", 9)
        assertEquals(Intent.ACTION_VIEW, started.nextStartedActivity.action)
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // the app's catch shows a toast that names the URL.
        started.checkActivities(true)      // no browser on the device: the user is told
        shadowOf(h.web).downloadListener.onDownloadStart("https://dordevan.example/r.csv", "", "", "text/csv", 9)
        assertEquals("브라우저를 열지 못했어요: https://dordevan.example/r.csv", ShadowToast.getTextOfLatestToast())

        shadowOf(h.web).setCanGoBack(true)
        h.activity.onBackPressed()
        assertEquals(1, shadowOf(h.web).goBackInvocations)
        shadowOf(h.web).setCanGoBack(false)
        // The first back press with no history only warns, and the second opens the quit dialog.
        h.activity.onBackPressed()
        assertEquals("한 번 더 누르면 종료할지 물어봐요", ShadowToast.getTextOfLatestToast())
        h.activity.onBackPressed()
        // The negative button cancels, and the activity keeps running.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); h.idle()
        assertFalse(h.activity.isFinishing)
        h.activity.onBackPressed(); h.activity.onBackPressed()
        // The neutral button moves the task to the back instead of finishing it.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); h.idle()
        assertTrue(shadowOf(h.activity).isTaskMovedToBack)

        // With a link marked on, the positive button turns every link off, stops RadarService and
        // finishes the activity. The 500 ms idle lets its delayed steps run first.
        h.service.states["ble"] = "on"
        h.activity.onBackPressed(); h.activity.onBackPressed()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); h.idle(500)
        assertEquals(mapOf("ble" to "off", "serial" to "off"), h.service.states.toMap())
        assertEquals(RadarService::class.java.name, started.nextStoppedService.component!!.className)
        assertTrue(h.activity.isFinishing)
    }

    @Test
    fun update() {
        // 300,000 bytes in a repeating pattern, so a truncated or reordered download fails
        // contentEquals.
        val apk = ByteArray(300_000) { it.toByte() }
        // Port 0 picks a free port. Only /app.apk is served, so the server answers 404 for other
        // paths.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/app.apk") { ex -> ex.sendResponseHeaders(200, apk.size.toLong()); ex.responseBody.use { it.write(apk) } }
            start()
        }
        try {
            val h = Host()
            val base = "http://127.0.0.1:${server.address.port}"
            h.bridge.installUpdate("$base/old.apk")
            // The download runs off the main thread, so await polls until the failure dialog
            // appears; its message carries the server status.
            h.await { shadowOf(dialog()).title == "업데이트를 받지 못했어요" }
            assertTrue(shadowOf(dialog()).message.contains("서버 응답 404"))

            // Without the install permission it asks, then installs once the app is back with it.
            h.bridge.installUpdate("$base/app.apk")
            h.await { shadowOf(dialog()).title == "설치 허용이 필요해요" }
            // The whole file is already in cache/update when the permission dialog shows.
            assertTrue(apk.contentEquals(File(h.app.cacheDir, "update/dordevan-recorder.apk").readBytes()))
            shadowOf(h.app).clearNextStartedActivities()
            shadowOf(h.app.packageManager).setCanRequestPackageInstalls(true)
            // Pausing and resuming triggers the install check again. Now that it is permitted, the
            // install intent starts with a FileProvider content URI.
            h.controller.pause().resume()
            val install = shadowOf(h.app).nextStartedActivity
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals("content://com.dordevan.recorder.files/update/dordevan-recorder.apk", install.data.toString())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun sharing() {
        val h = Host()
        var copied = false
        // copyText is called from a background thread, as the page's JavaScript would call it.
        // Meanwhile the main looper runs in 10 ms steps, so a call that waits on main-thread work
        // can finish.
        val page = thread { copied = h.bridge.copyText("채널 game01") }
        while (page.isAlive) h.idle(10)
        assertTrue(copied)
        assertEquals("채널 game01", h.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)

        shadowOf(h.app).clearNextStartedActivities()
        // The text is wrapped in a send intent inside a chooser.
        h.bridge.share("https://dordevan.example/c/game01"); h.idle()
        val chooser = shadowOf(h.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("https://dordevan.example/c/game01",
            chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        // Characters such as /, : and ? become underscores, and a blank name falls back to a
        // default file name.
        for ((name, saved) in listOf("a/b:c?.json" to "a_b_c_.json", " " to "기록.json")) {
            assertTrue(h.bridge.saveFile(name, "{\"n\":1}", "application/json")); h.idle()
            assertEquals("{\"n\":1}", File(h.app.cacheDir, "export/$saved").readText())
            val send = shadowOf(h.app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            // The stream URI is the FileProvider path under export, with the saved name passed
            // through Uri.encode.
            assertEquals("content://com.dordevan.recorder.files/export/" + Uri.encode(saved),
                send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        }
    }

    @Test
    fun fileUpload() {
        val h = Host()
        val chrome = shadowOf(h.web).webChromeClient
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val answers = mutableListOf<Array<Uri>?>()
        // true means the app takes the request. It opens a picker for result under request code
        // 11, with the openable category added.
        assertTrue(chrome.onShowFileChooser(h.web, { answers += it }, params))
        val picker = shadowOf(h.activity).nextStartedActivityForResult
        assertEquals(11, picker.requestCode)
        assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE))
        // A second chooser answers the first one's callback with nothing.
        assertTrue(chrome.onShowFileChooser(h.web, { }, params))
        assertEquals(listOf<Array<Uri>?>(null), answers)
    }
}
