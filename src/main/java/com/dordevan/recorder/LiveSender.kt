/*
 * Takes raw input chunks and passes them to a LiveTracker, which decides when a live reading
 * occurs. Each live reading is logged as a signal and then POSTed on a single-thread executor.
 * Signals wait in a concurrent queue until a timer drains them into batched siglog POSTs. The
 * config is stored in SharedPreferences and held in a volatile field, so setCfg can replace it
 * while both background threads read it. While the config is null, nothing is sent and signals
 * stay queued.
 */
package com.dordevan.recorder

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * 라이브 송신 코어.
 * 입력원의 원시 청크를 feed()로 넣으면 LiveTracker가 검출 →
 * 조건 통과 시 /api/channels/{ch}/live POST.
 * 신호는 큐에 모아 siglog로 별도 POST.
 */
class LiveSender(ctx: Context) {

    data class Cfg(
        val base: String,                  // 수신기 base URL (비면 기본값, 끝 슬래시 보정)
        val channel: String,
        val key: String,                   // 발신 키(헤더 아님, body)
        val min: Double,                   // 발신 하한
        val unit: String,
        val pitcher: String,
        val kind: String,
        val player: String,
    )

    private val prefs = ctx.getSharedPreferences("live", Context.MODE_PRIVATE)
    /**
     * Restored at construction; stored JSON that fails validation yields null.
     */
    @Volatile private var cfg: Cfg? = parse(prefs.getString("cfg", null))
    private val net = Executors.newSingleThreadExecutor()

    /**
     * minSpeed is read through a lambda on each call, so a new config takes effect at once; onLive
     * records the "live" signal before sending.
     */
    private val tracker = LiveTracker(
        minSpeed = { cfg?.min },
        onLive = { v, t ->
            signal("live", t, v, "app")
            send(v, t)
        },
        onSignal = ::signal,
    )

    // ── 신호 수집: 1초마다 모아 siglog 일괄 POST ──
    private val sig = ConcurrentLinkedQueue<JSONObject>()
    private val timer = Executors.newSingleThreadScheduledExecutor()
    init {
        // runCatching matters because a task that throws would stop scheduleWithFixedDelay from
        // running it again.
        timer.scheduleWithFixedDelay({ runCatching { flushSignals() } }, 1, 1, TimeUnit.SECONDS)
    }

    fun setCfg(json: String) {
        val c = parse(json) ?: return
        // Data-class equality skips rewriting unchanged settings; invalid JSON returns early and
        // leaves both prefs and cfg untouched.
        if (c != cfg) prefs.edit().putString("cfg", json).apply()
        cfg = c
    }

    private fun parse(json: String?): Cfg? = try {
        if (json == null) null else {
            val j = JSONObject(json)
            val ch = j.optString("channel"); val key = j.optString("key")
            // Requires a non-empty channel and a key of at least 12 characters, so an 11-character
            // key gives null; min falls back to 30.0.
            if (ch.isEmpty() || key.length < 12) null else Cfg(
                base = j.optString("base"), channel = ch, key = key,
                min = j.optDouble("min", 30.0), unit = j.optString("unit", "km/h"),
                pitcher = j.optString("pitcher"), kind = j.optString("kind"),
                player = j.optString("player"),
            )
        }
    } catch (e: Throwable) { null }

    /** 입력원 공통 진입점. */
    fun feed(src: String, t: Long, chunk: ByteArray) = tracker.feed(src, t, chunk)

    /** siglog 적재 큐 상한. 초과 시 신호 drop. */
    private val SIG_MAX = 2000

    fun signal(k: String, t: Long, v: Double?, m: String) {
        // Once the cap is passed, new signals are dropped and older queued ones are kept.
        if (sig.size > SIG_MAX) return
        val o = JSONObject().put("k", k).put("t", t).put("m", m).put("p", System.currentTimeMillis())
        if (v != null) o.put("v", v)
        sig.add(o)
    }

    private fun flushSignals() {
        val c = cfg ?: return
        if (sig.isEmpty()) return
        val arr = JSONArray()
        // At most 300 events go in each batch, so 700 queued events drain over three ticks as 300,
        // 300 and 100.
        while (arr.length() < 300) { val x = sig.poll() ?: break; arr.put(x) }
        val body = JSONObject().put("key", c.key).put("events", arr)
        post(c, "siglog", body)
    }

    private fun post(c: Cfg, path: String, body: JSONObject) {
        val base = c.base.ifEmpty { "https://live-relay.example/" }.let { if (it.endsWith("/")) it else "$it/" }
        val conn = (URL("${base}api/channels/${c.channel}/$path?src=app").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; connectTimeout = 4000; readTimeout = 4000; doOutput = true
            setRequestProperty("Content-Type", "application/json")
            outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // Reading responseCode makes the request complete; its value is ignored.
        conn.responseCode; conn.disconnect()
    }

    private fun send(speed: Double, t: Long) {
        val c = cfg ?: return
        // Sends run one at a time off the caller's thread, using the config captured when send was
        // called.
        net.execute {
            runCatching {
                val base = c.base.ifEmpty { "https://live-relay.example/" }.let { if (it.endsWith("/")) it else "$it/" }
                val conn = (URL("${base}api/channels/${c.channel}/live?src=app").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; connectTimeout = 4000; readTimeout = 4000; doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
                val body = JSONObject().put("key", c.key).put("speed", speed).put("t", t)
                    .put("unit", c.unit).put("pitcher", c.pitcher).put("kind", c.kind)
                    .put("player", c.player).toString()
                conn.outputStream.use { it.write(body.toByteArray()) }
                conn.responseCode; conn.disconnect()
            }
        }
    }
}
