/*
 * Tests live sending of pitch speeds to a relay, and the LiveTracker that decides which readings
 * to send. liveSending plays a classic plug through its socket feeder, sets live options through
 * the bridge as JSON, and checks the relay's latest state and its request log. The other two tests
 * call LiveTracker directly. parseMessage turns a text line or a binary frame into speeds, and
 * feed gathers bytes per source, follows a pitch's peak and reports it through the callback given
 * to the constructor.
 */
package com.dordevan.recorder

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class LiveTest {
    @Test
    fun liveSending() = Relay().use { relay ->
        val h = Host()
        val plug = h.device("00:11:22:33:44:02", "Free2move WU")
        shadowOf(h.adapter).setBondedDevices(setOf(plug))
        h.bridge.pickClassic(); h.idle()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val gun = shadowOf(plug.createRfcommSocketToServiceRecord(RadarService.SPP)).inputStreamFeeder

        // A key under 12 characters: nothing is sent.
        h.bridge.setLive("""{"channel":"game01","key":"short","base":"${relay.base}"}""")
        gun.write("41\r".toByteArray())
        h.await { h.service.queue.isNotEmpty() }
        // A fixed wait gives the app time to post anything before the check that nothing about the
        // channel reached the relay.
        Thread.sleep(1500)
        assertTrue(relay.log.none { "game01" in it })

        h.bridge.setLive("""{"channel":"game01","key":"key-12345678","base":"${relay.base}","min":30,"pitcher":"Kim"}""")
        // Three readings arrive in one write, and the relay's latest pitch settles on 46.5, the
        // highest.
        gun.write("44.0\r46.5\r45.0\r".toByteArray())
        h.await { relay.latest("game01").optJSONObject("pitch")?.optDouble("speed") == 46.5 }
        assertEquals("Kim", relay.latest("game01").getJSONObject("pitch").getString("pitcher"))
        // The siglog request carries the raw reading as a quoted string.
        h.await { relay.log.any { it.startsWith("POST /api/channels/game01/siglog") && "\"46.5\"" in it } }
        h.bridge.disconnectAll()
        h.await { h.service.states["serial"] == "off" }
    }

    /**
     * A frame is the 0x88 marker, a flags byte with 0x10 as the tenth flag, four zero bytes and
     * the block count as an ASCII digit. Each block follows, padded to 15 ISO-8859-1 characters,
     * so two blocks give '2' and 30 block bytes.
     */
    private fun frame(tenth: Boolean, vararg blocks: String) =
        byteArrayOf(0x88.toByte(), if (tenth) 0x10 else 0, 0, 0, 0, 0, ('0' + blocks.size).code.toByte()) +
            blocks.joinToString("") { it.padEnd(15) }.toByteArray(Charsets.ISO_8859_1)

    @Test
    fun trackerReadsMessages() {
        // Units after the number are accepted. Zero and blank give an empty list, while text that
        // does not read as a speed gives null.
        assertEquals(listOf(41.5), LiveTracker.parseMessage("41.5 km/h".toByteArray()))
        assertEquals(emptyList<Double>(), LiveTracker.parseMessage("0".toByteArray()))
        assertEquals(emptyList<Double>(), LiveTracker.parseMessage("  ".toByteArray()))
        assertNull(LiveTracker.parseMessage("E1 x".toByteArray()))
        // 0x88 frames: with the tenth flag the last digit is the tenth; sids 7+ have 5 digits; 6 and 9 are left out.
        assertEquals(listOf(123.4, 456.7), LiveTracker.parseMessage(frame(true, "1 1234", "7 04567", "6 0999")))
        // Without the tenth flag " 85 " reads as 85.0, and an all-blank block adds nothing.
        assertEquals(listOf(85.0), LiveTracker.parseMessage(frame(false, "2  85 ", "3     ")))
        // A frame one byte short gives null.
        assertNull(LiveTracker.parseMessage(frame(true, "1 1234").dropLast(1).toByteArray()))
    }

    @Test
    fun trackerFollowsOneSourceAndPeaks() {
        val sent = mutableListOf<Double>()
        // The minimum is 30, and each send records only the speed.
        val tracker = LiveTracker({ 30.0 }, { v, _ -> sent += v })
        fun feed(src: String, at: Long, text: String) = tracker.feed(src, at, text.toByteArray())
        feed("ble", 0, "25\r")           // under the minimum: never sent
        // A reading split across calls is joined, so "\n4" and then "1\r" make 41.
        feed("ble", 100, "\n4"); feed("ble", 100, "1\r")
        feed("ble", 200, "44.5\r")       // a higher peak is sent again
        // 43 is below the 44.5 peak, so nothing is sent.
        feed("ble", 300, "43\r")
        feed("serial", 600, "50\r")      // another source within 700 ms: ignored
        feed("ble", 2500, "42\r")        // a new pitch
        feed("serial", 3300, "47\r")     // 800 ms after the active source: it takes over
        // 25, 43 and the early serial 50 are absent.
        assertEquals(listOf(41.0, 44.5, 42.0, 47.0), sent)
    }
}
