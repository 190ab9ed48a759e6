package com.dordevan.recorder

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.content.FileProvider
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.Closeable
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** Starts the app as Android would: RadarService's binder registered for MainActivity's bindService. */
class Host {
    init {   // a new process: FileProvider keeps the roots of the last test's folders in a static cache
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
    val app = RuntimeEnvironment.getApplication()
    val service: RadarService = Robolectric.buildService(RadarService::class.java).create().get()
    init {
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, RadarService::class.java), service.onBind(null))
    }
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    val bridge = shadowOf(web).getJavascriptInterface("DordeVanNative") as MainActivity.Bridge

    init { idle() }

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    val js: String? get() { idle(); return shadowOf(web).lastEvaluatedJavascript }

    /** Once the page is ready: the pump ticks now, so its next run within 250 ms sends only data. */
    fun afterTick() { Thread.sleep(250); idle(300) }

    /** Waits for work that the app's own threads do. */
    fun await(what: () -> Boolean) {
        repeat(200) { idle(); if (what()) return; Thread.sleep(25) }
        throw AssertionError("timed out")
    }

    /** Bluetooth permitted and switched on. */
    val adapter: BluetoothAdapter by lazy {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.also { shadowOf(it).setEnabled(true) }
    }
    fun device(address: String, name: String) = adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }
}

fun link(src: String, state: String, name: String) =
    "window.__sgNative && __sgNative.link(${q(src)}, ${q(state)}, ${q(name)})"
fun error(text: String) = "window.__sgNative && __sgNative.error(${q(text)})"
private fun q(s: String) = JSONObject.quote(s)

/** The live relay stand-in (stubs/live_relay.py) on a free loopback port, with its request log. */
class Relay : Closeable {
    private val process = ProcessBuilder("python3", "stubs/live_relay.py", "0").redirectErrorStream(true).start()
    private val out = process.inputStream.bufferedReader()
    val base = out.readLine().substringAfter("listening on ")
    val log = CopyOnWriteArrayList<String>()
    init { thread(isDaemon = true) { out.forEachLine { log.add(it) } } }

    fun latest(channel: String) = JSONObject(URL("${base}api/channels/$channel/latest").readText())
    fun post(channel: String, path: String, body: JSONObject) {
        val c = URL("${base}api/channels/$channel/$path").openConnection() as HttpURLConnection
        c.doOutput = true
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        check(c.responseCode == 200)
    }
    override fun close() = process.destroy()
}
