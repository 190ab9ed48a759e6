package com.dordevan.recorder

import android.content.ComponentName
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts the app as Android would: RadarService's binder registered for MainActivity's bindService. */
class Host {
    val app = RuntimeEnvironment.getApplication()
    val service: RadarService = Robolectric.buildService(RadarService::class.java).create().get()
    init {
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, RadarService::class.java), service.onBind(null))
    }
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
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
}

fun link(src: String, state: String, name: String) =
    "window.__sgNative && __sgNative.link(${q(src)}, ${q(state)}, ${q(name)})"
fun error(text: String) = "window.__sgNative && __sgNative.error(${q(text)})"
private fun q(s: String) = JSONObject.quote(s)
