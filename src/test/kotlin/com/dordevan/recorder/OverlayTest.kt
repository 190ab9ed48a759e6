package com.dordevan.recorder

import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    private val key = "key-12345678"

    private fun texts(v: View): List<TextView> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull(v as? TextView)

    private fun ctx(relay: Relay) = relay.latest("game02").getJSONObject("ctx")

    @Test
    fun scoreOverlay() = Relay().use { relay ->
        val h = Host()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(h.app.getSystemService(WindowManager::class.java))

        // Pairing: a bad channel or a short key is refused; without the permission the settings screen opens.
        assertEquals("bad", h.bridge.overlayPair("no!", key))
        assertEquals("bad", h.bridge.overlayPair("game03", "short"))
        shadowOf(h.app).clearNextStartedActivities()
        assertEquals("perm", h.bridge.overlayPair("game03", key))
        h.idle()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(h.app).nextStartedActivity.action)
        assertEquals("game03", h.bridge.overlayTarget())
        h.bridge.overlayUnpair()
        assertEquals("", h.bridge.overlayTarget())

        // The permission granted, the bubble comes on when the app resumes.
        h.bridge.setLive("""{"channel":"game02","key":"$key","base":"${relay.base}"}""")
        relay.post("game02", "ctx", JSONObject().put("key", key).put("ctx",
            JSONObject("""{"inn":3,"half":1,"b":3,"s":0,"o":1,"bases":7,"sa":2,"sh":4}""")))
        ShadowSettings.setCanDrawOverlays(true)
        h.controller.pause().resume(); h.idle()
        assertTrue(h.bridge.overlayOn())
        val bubble = windows.views.single { it is TextView } as TextView

        // The bubble's watcher has the server's state; a tap opens the panel on it, and the panel loads it again.
        h.await { relay.log.any { "game02/latest?wait=" in it } }
        h.idle()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
        val panel = texts(windows.views.single { it is LinearLayout })
        val numbers = { panel.mapNotNull { it.text.toString().toIntOrNull() } }
        assertEquals(listOf(2, 4, 3), numbers())
        val plus = panel.filter { it.text == "+" }            // away, home, inning, then B, S, O

        // A run scored before that load answers stays.
        plus[0].performClick()
        h.await { ctx(relay).optInt("sa") == 3 }
        h.idle()
        assertEquals(listOf(3, 4, 3), numbers())

        // A walk with the bases loaded in the bottom half scores for home.
        plus[3].performClick()
        h.await { ctx(relay).optInt("sh") == 5 }
        assertEquals(listOf(0, 7), listOf(ctx(relay).getInt("b"), ctx(relay).getInt("bases")))
        panel.single { it.text.startsWith("↶") }.performClick()
        h.await { ctx(relay).optInt("sh") == 4 && ctx(relay).optInt("b") == 3 }

        // A strike-out is the second out.
        repeat(3) { plus[4].performClick() }
        h.await { ctx(relay).optInt("o") == 2 && ctx(relay).optInt("s") == 0 }

        // A new pitch, the channel's first, flashes its speed on the bubble.
        relay.post("game02", "live", JSONObject().put("key", key).put("speed", 43.6))
        h.await { bubble.text == "44" }
        h.idle(8000)
        assertEquals("⚾", bubble.text)
        assertEquals("off", h.bridge.overlay(false))
        h.idle()
        assertTrue(windows.views.none { it is TextView || it is LinearLayout })
    }
}
