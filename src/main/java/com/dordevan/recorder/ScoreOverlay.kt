/*
 * Keeps a draggable floating button and an expandable scoreboard panel over other apps, both
 * driven by one JSON game state held in c. Each panel tap runs change, which copies c, edits the
 * copy, stores the old JSON for undo, and hands the result to apply to repaint and post it to the
 * channel's ctx endpoint on a single network thread. A daemon thread started by show long-polls
 * the channel's latest endpoint, flashes a new pitch's speed on the bubble and passes the server
 * ctx to adopt, which ignores it for two seconds after any local edit. The panel can only open
 * from a bubble tap, and hide bumps a generation counter so the polling loop stops.
 */
package com.dordevan.recorder

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PointF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * 화면 위에 떠 있는 동그라미와 게임 상태(이닝·볼·스트라이크·아웃·주자·점수) 판.
 *
 * 버튼은 **이 기기** 상태를 곧장 바꾼 뒤 /ctx 에 보낸다(응답은 기다리지 않는다).
 * 한편 /latest 를 지켜 새 투구의 구속을 동그라미에 띄우고, 서버가 보낸 ctx 로 상태를 맞춘다.
 */
class ScoreOverlay(context: Context) {
    private val ctx = context.applicationContext
    private val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread serves every request call, so ctx posts and latest reads run in the order they
     * were submitted; the long-poll loop uses its own thread.
     */
    private val net = Executors.newSingleThreadExecutor()
    private val dp = ctx.resources.displayMetrics.density

    /**
     * Converts dp to pixels and truncates, so 56 dp at density 2.75 gives 154.
     */
    private fun Int.px(): Int = (this * dp).toInt()

    private var bubble: TextView? = null
    private var panel: LinearLayout? = null
    private var bubbleLp: WindowManager.LayoutParams? = null

    val shown get() = bubble != null
    /**
     * TYPE_APPLICATION_OVERLAY windows need this permission, which is why show returns early
     * without it.
     */
    fun allowed() = Settings.canDrawOverlays(ctx)

    /**
     * Windows are non-focusable unless asked, so key input keeps going to the app underneath, and
     * FLAG_LAYOUT_NO_LIMITS lets them be positioned partly off screen.
     */
    private fun lp(w: Int, h: Int, focusable: Boolean = false) = WindowManager.LayoutParams(
        w, h, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        (if (focusable) 0 else WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP or Gravity.START }

    private fun round(color: Int, r: Int) = GradientDrawable().apply {
        setColor(color); cornerRadius = r.px().toFloat()
    }

    // ── 동그라미 ────────────────────────────────────────────────────────────

    fun show() {
        if (bubble != null || !allowed()) return
        val b = TextView(ctx).apply {
            text = "⚾"; textSize = 24f; gravity = Gravity.CENTER
            background = round(Color.argb(230, 15, 21, 32), 28)
            elevation = 6.px().toFloat()
        }
        val p = lp(56.px(), 56.px())
        // The bubble starts 72 dp in from the right edge (its 56 dp width plus 16 dp) and 220 dp
        // from the top.
        p.x = ctx.resources.displayMetrics.widthPixels - 72.px(); p.y = 220.px()
        val slop = ViewConfiguration.get(ctx).scaledTouchSlop
        var sx = 0f; var sy = 0f; var ox = 0; var oy = 0; var moved = false
        b.setOnTouchListener { _, e ->
            when (e.action) {
                MotionEvent.ACTION_DOWN -> {
                    sx = e.rawX; sy = e.rawY; ox = p.x; oy = p.y; moved = false
                }
                MotionEvent.ACTION_MOVE -> {
                    // Once a move passes the touch slop, moved stays true until the next
                    // ACTION_DOWN, so the finger lifting after a drag does not count as a tap.
                    if (kotlin.math.abs(e.rawX - sx) > slop || kotlin.math.abs(e.rawY - sy) > slop) moved = true
                    if (moved) {
                        // The new position is the position at ACTION_DOWN plus the total finger
                        // travel, not a sum of per-event steps.
                        p.x = ox + (e.rawX - sx).toInt()
                        p.y = oy + (e.rawY - sy).toInt()
                        // updateViewLayout throws if the view is no longer attached, for example
                        // after hide during a drag, and that failure is ignored here.
                        runCatching { wm.updateViewLayout(b, p) }
                    }
                }
                MotionEvent.ACTION_UP -> if (!moved) togglePanel()
            }
            // Returning true claims the whole gesture, so this listener alone decides between
            // dragging and toggling the panel.
            true
        }
        wm.addView(b, p)
        bubble = b; bubbleLp = p
        // Polling starts only when the bubble is added; opening the panel adds a one-off load on
        // top of it.
        watch()
    }

    fun hide() {
        // Bumping the generation makes the watch loop exit at its next check, though a request
        // already in flight still runs until it returns or times out.
        watchGen++
        closePanel()
        bubble?.let { runCatching { wm.removeView(it) } }
        bubble = null
    }

    // ── 판 ──────────────────────────────────────────────────────────────────

    private val labels = HashMap<String, TextView>()   // 키별 글자 뷰 — paint 가 찾아 고친다
    private val dots = HashMap<String, List<View>>()   // 카운트 점
    private var basesView: BasesView? = null
    /**
     * Starting state; sa and sh are absent and read as 0 through optInt until first set.
     */
    private var c = JSONObject("""{"inn":1,"half":0,"b":0,"s":0,"o":0,"bases":0}""")

    private val dotOn = mapOf("b" to Color.rgb(76, 195, 138), "s" to Color.rgb(255, 194, 51), "o" to Color.rgb(255, 80, 80))
    private val OFF = Color.rgb(38, 48, 68)
    private val ACC = Color.rgb(255, 159, 26)

    private fun togglePanel() = if (panel != null) closePanel() else openPanel()
    private fun closePanel() {
        panel?.let { runCatching { wm.removeView(it) } }
        panel = null
    }

    private fun View.tap(click: () -> Unit) = setOnClickListener { click() }

    /** 가운데 정렬 글자 뷰 — 따로 말하지 않으면 굵게. */
    private fun text(size: Float, color: Int, bold: Boolean = true) = TextView(ctx).apply {
        textSize = size; setTextColor(color); gravity = Gravity.CENTER
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    private fun stepper(label: String, key: String, lo: Int, hi: Int) =
        LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(text(12f, Color.rgb(154, 165, 184)).apply {
                text = label
                layoutParams = LinearLayout.LayoutParams(30.px(), 44.px())
            })
            addView(stepperButton(key, lo, hi, "−", -1))
            addView(text(22f, Color.WHITE).apply {
                // The value view is registered under the state key, so paint can write c's number
                // into it.
                labels[key] = this
                layoutParams = LinearLayout.LayoutParams(34.px(), 44.px())
            })
            addView(stepperButton(key, lo, hi, "+", 1))
        }

    private fun stepperButton(key: String, lo: Int, hi: Int, t: String, d: Int) = text(20f, Color.WHITE).apply {
        text = t
        background = round(OFF, 8)
        layoutParams = LinearLayout.LayoutParams(36.px(), 38.px()).apply { setMargins(2.px(), 3.px(), 2.px(), 3.px()) }
        // A missing key counts as lo and the sum is clamped, so pressing + on inn at 99 leaves the
        // JSON unchanged and change sends nothing.
        tap { change { n -> n.put(key, (n.optInt(key, lo) + d).coerceIn(lo, hi)) } }
    }

    private fun openPanel() {
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = round(Color.argb(242, 10, 14, 20), 16)
            setPadding(10.px(), 8.px(), 10.px(), 4.px())
            elevation = 8.px().toFloat()
        }
        // Each opening builds new views, so the maps drop the previous ones before the new ones
        // register.
        labels.clear(); dots.clear()

        // 이닝 줄 (초/말 + 원정/홈)
        val halves = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            for ((h, t) in listOf(0 to "초", 1 to "말")) addView(text(16f, Color.WHITE).apply {
                text = t
                // Registered as half0 and half1 so paint can highlight the current half.
                labels["half$h"] = this
                layoutParams = LinearLayout.LayoutParams(66.px(), 38.px()).apply { setMargins(2.px(), 3.px(), 2.px(), 3.px()) }
                // 다른 쪽으로 바꿀 때만 카운트·주자를 비운다.
                tap { change { n -> if (n.optInt("half") != h) n.put("half", h).put("b", 0).put("s", 0).put("o", 0).put("bases", 0) } }
            })
        }
        box.addView(row(
            column(stepper("원정", "sa", 0, 99), stepper("홈", "sh", 0, 99)),
            column(
                stepper("이닝", "inn", 1, 99),
                row(
                    View(ctx).apply { layoutParams = LinearLayout.LayoutParams(30.px(), 1) },
                    halves,
                ),
            ).apply { setPadding(8.px(), 0, 0, 0) },
        ))

        // 카운트 줄 — 점을 누르면 그 개수로 맞추고, 마지막으로 채워진 점을 다시 누르면 하나 뺀다.
        val countCol = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; setPadding(12.px(), 0, 0, 0)
        }
        listOf("b" to 3, "s" to 2, "o" to 2).forEach { (k, n) ->
            countCol.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(text(13f, Color.rgb(154, 165, 184)).apply {
                    text = k.uppercase()
                    layoutParams = LinearLayout.LayoutParams(18.px(), 34.px())
                })
                dots[k] = (1..n).map { i ->
                    View(ctx).apply {
                        layoutParams = LinearLayout.LayoutParams(34.px(), 34.px())
                        // With b at 2, tapping dot 2 gives 1 and tapping dot 3 gives 3.
                        tap { change { x -> x.put(k, if (x.optInt(k) == i) i - 1 else i) } }
                    }.also { addView(it) }
                }
                addView(text(18f, Color.WHITE).apply {
                    text = "+"
                    background = round(OFF, 8)
                    layoutParams = LinearLayout.LayoutParams(34.px(), 30.px()).apply { setMargins(4.px(), 2.px(), 0, 2.px()) }
                    // The + button goes through plus, which turns a fourth ball, third strike or
                    // third out into a walk, strikeout or side change.
                    tap { change { x -> plus(x, k) } }
                })
            })
        }

        basesView = BasesView().apply {
            layoutParams = LinearLayout.LayoutParams(120.px(), 100.px())
        }
        box.addView(row(basesView!!, countCol))

        // 결과 줄 — 방금 뭘 했는지 / 되돌리기 / 닫기
        val msgView = text(11f, Color.rgb(154, 165, 184), false).apply {
            gravity = Gravity.CENTER_VERTICAL
            labels["msg"] = this
            layoutParams = LinearLayout.LayoutParams(0, 30.px(), 1f)
        }
        box.addView(row(
            msgView,
            text(14f, Color.WHITE).apply {
                text = "↶ 되돌리기"
                background = round(OFF, 8)
                labels["undo"] = this
                layoutParams = LinearLayout.LayoutParams(92.px(), 34.px()).apply { setMargins(0, 2.px(), 6.px(), 2.px()) }
                tap { undo() }
            },
            text(13f, Color.rgb(255, 128, 128)).apply {
                text = "닫기"
                layoutParams = LinearLayout.LayoutParams(52.px(), 34.px())
                tap { closePanel() }
            },
        ))

        // 동그라미 아래에 펼친다.
        val bp = bubbleLp
        val p = lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // The panel's left edge sits 274 dp left of the bubble's, but never under 8 dp, and its
        // top is 62 dp below the bubble's top, leaving 6 dp under the 56 dp bubble.
        p.x = ((bp?.x ?: 0) - 330.px() + 56.px()).coerceAtLeast(8.px()); p.y = (bp?.y ?: 220.px()) + 62.px()
        wm.addView(box, p); panel = box

        // Local c is shown at once, then replaced by the server's ctx if load gets one.
        paint(); load()
    }

    private fun row(vararg v: View) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        v.forEach(::addView)
    }
    private fun column(vararg v: View) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        v.forEach(::addView)
    }

    // ── 상태 그리기 / 바꾸기 ───────────────────────────────────────────────

    /** c 를 판의 숫자·점·주자·되돌리기 버튼에 반영한다. */
    private fun paint() {
        val half = c.optInt("half")
        labels["inn"]?.text = c.optInt("inn", 1).toString()
        (0..1).forEach { h -> labels["half$h"]?.let { it.background = round(if (half == h) ACC else OFF, 8) } }
        labels["sa"]?.text = c.optInt("sa").toString()
        labels["sh"]?.text = c.optInt("sh").toString()
        for ((k, views) in dots) {
            views.forEachIndexed { i, v ->
                v.background = InsetDrawable(GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    // Dot i lights while i is below the count, so s=1 lights only the first strike
                    // dot; getValue cannot fail because dots only holds b, s and o.
                    setColor(if (i < c.optInt(k)) dotOn.getValue(k) else OFF)
                }, 4.px())
            }
        }
        // BasesView reads c in onDraw, so invalidating it is enough to redraw the runners.
        basesView?.invalidate()
        // 되돌릴 게 없으면 버튼이 흐리다.
        labels["undo"]?.alpha = if (history.isEmpty()) 0.4f else 1f
    }

    // 직전 상태들 — 되돌리기용, 최대 30개.
    private val history = ArrayDeque<String>()

    /** 한 단계 되돌린다. */
    private fun undo() {
        val prev = history.removeLastOrNull()
        if (prev == null) { msg("되돌릴 게 없어요"); return }
        // The restored state goes through apply, so it is repainted and sent like an edit, and it
        // is not pushed back onto history.
        apply(JSONObject(prev), "되돌렸어요")
    }

    /**
     * Request callbacks run on the network thread, so the label update is posted to the main
     * thread.
     */
    private fun msg(s: String) = main.post { labels["msg"]?.text = s }

    private var event: String? = null   // change() 안의 편집이 사건명(볼넷·삼진 등)을 얹는다
    /** 이 기기에서 마지막으로 바꾼 시각 — 이 뒤 2초는 서버 /latest 의 ctx 로 c 를 덮지 않는다. */
    private var editAt = 0L

    /** 버튼 하나를 이 기기 c 에 반영하고 서버에 보낸다. 바뀐 게 있으면 전 상태를 쌓는다. */
    private fun change(edit: (JSONObject) -> Unit) {
        // Cleared first so the message names only what this edit did.
        event = null
        val before = c.toString()
        val n = JSONObject(before)
        edit(n)
        // An edit that leaves the JSON text as it was, such as a clamped stepper, adds no history
        // entry and sends no request.
        if (n.toString() == before) return // 바뀐 게 없으면 보내지 않는다.
        history.addLast(before)
        // The oldest states are dropped once more than 30 are stored.
        while (history.size > 30) history.removeFirst()
        val msg = event?.let { "$it — 되돌리려면 ↶" } ?: "보냄"
        apply(n, msg)
    }

    /** n 을 c 로 들이고 paint 한 뒤 서버에 보낸다. 응답은 기다리지 않는다. */
    private fun apply(n: JSONObject, done: String) {
        // Setting editAt here also covers undo, so adopt leaves either kind of local change alone
        // for two seconds.
        editAt = System.currentTimeMillis()
        c = n
        paint()
        val sit = JSONObject()
        // The server receives a fixed set of eight keys, with inn defaulting to 1 and every other
        // key to 0 when absent.
        for (k in listOf("inn", "half", "b", "s", "o", "bases", "sa", "sh")) sit.put(k, n.optInt(k, if (k == "inn") 1 else 0))
        // The callback runs on the network thread; t is null when the request failed or no target
        // exists, and then the done text is not shown.
        request("ctx", JSONObject().put("ctx", sit)) { t ->
            // 실패 문구는 request 가 이미 띄웠다.
            if (t != null) msg(done)
        }
    }

    private fun plus(n: JSONObject, k: String) {
        val x = n.optInt(k) + 1
        when {
            k == "b" && x == 4 -> {
                // 볼넷 — 만루면 밀어내기 1점.
                val b = n.optInt("bases")
                // The forced run is credited to the batting side: sh in the bottom half, sa in the
                // top.
                if (b == 7) { val who = if (n.optInt("half") == 1) "sh" else "sa"; n.put(who, n.optInt(who) + 1) }
                // Runners advance only when forced, so bases 0 becomes 1, 1 becomes 3, 4 becomes
                // 5, 5 becomes 7, and 2 becomes 3.
                n.put("bases", if ((b and 1) == 0) b or 1 else if ((b and 2) == 0) b or 3 else 7)
                    .put("b", 0).put("s", 0)
                event = if (b == 7) "볼넷 · 밀어내기 1점" else "볼넷"
            }
            // out sets event only when the side changes, so "삼진" shows for the first two outs.
            k == "s" && x == 3 -> { out(n); if (event == null) event = "삼진" } // 이닝이 끝났으면 그쪽 사건명이 남는다
            k == "o" -> out(n) // 이닝이 끝나면 half 가 사건명을 얹는다
            else -> n.put(k, x)
        }
    }

    private fun out(n: JSONObject) {
        // Two outs already recorded means this is the third, so the half inning advances instead
        // of o reaching 3.
        if (n.optInt("o") >= 2) half(n, 1) else n.put("o", n.optInt("o") + 1).put("b", 0).put("s", 0)
    }

    /** 반 이닝을 d 만큼 넘기고 카운트·주자를 비운다. */
    private fun half(n: JSONObject, d: Int) {
        // Halves are counted from zero, so inning 3 bottom with d=1 gives 6, which is inning 4
        // top; the clamp caps it at inning 99 bottom.
        val x = (((n.optInt("inn", 1) - 1) * 2 + n.optInt("half")) + d).coerceIn(0, 197)
        n.put("inn", x / 2 + 1).put("half", x % 2).put("b", 0).put("s", 0).put("o", 0).put("bases", 0)
        event = "공수 교대 → ${x / 2 + 1}회${if (x % 2 == 1) "말" else "초"}"
    }

    /**
     * A single fetch without wait, used when the panel opens; a failed fetch leaves c unchanged
     * and request shows the error.
     */
    private fun load() = request("latest", null) { t ->
        val snapCtx = t?.optJSONObject("ctx")
        if (snapCtx != null) { adopt(snapCtx); msg("") }
    }

    /** 서버 ctx 를 c 로 들인다. 방금 이 기기에서 바꾼 뒤 2초 동안은 덮지 않는다. */
    private fun adopt(snapCtx: JSONObject) = main.post {
        // The check runs on the main thread, where apply also sets editAt, so the two do not race.
        if (System.currentTimeMillis() - editAt > 2000) {
            c = snapCtx
            if (panel != null) paint() // 판이 열렸을 때만 그린다
        }
    }

    /**
     * Written on the main thread and read by the polling thread, which keeps looping while its own
     * generation still matches.
     */
    @Volatile
    private var watchGen = 0
    /** /latest 를 롱폴링해 새 투구면 동그라미에 구속을 띄우고, 서버 ctx 로 c 를 맞춘다. */
    private fun watch() {
        val gen = ++watchGen
        Thread {
            var ver = ""; var ch = ""; var lastPid: String? = null
            while (gen == watchGen) {
                val t = target()
                if (t == null) { Thread.sleep(5000); continue }
                // Switching channels resets the version and the last pitch, so the next request is
                // again a plain first read.
                if (t.second != ch) { ch = t.second; ver = ""; lastPid = null }
                val r = runCatching {
                    // The first request has no version and returns at once; later ones pass v and
                    // wait=20 for a long poll, with a 30-second read timeout to outlast it.
                    http((t.first + "api/channels/" + ch + "/latest" + if (ver.isEmpty()) "" else "?wait=20&v=" + ver), null, timeoutMs = 30_000)
                }.getOrNull() ?: run { Thread.sleep(10_000); continue }
                // The version is taken from this response before the next request, and kept when
                // the response has none.
                val first = ver.isEmpty(); ver = r.optString("v", ver)
                val pitch = r.optJSONObject("pitch")
                val pid = pitch?.optString("pid")
                if (pid != null && pid != lastPid) {
                    // 첫 응답의 pitch 는 이미 있던 것이라 띄우지 않는다.
                    if (!first) main.post { flash(pitch!!.optDouble("speed")) }
                    lastPid = pid
                }
                // 방금 이 기기에서 바꾼 뒤 2초 동안은 서버 ctx 로 덮지 않는다.
                val snapCtx = r.optJSONObject("ctx")
                if (snapCtx != null) adopt(snapCtx)
            }
        }.apply { isDaemon = true; start() }
    }

    /** 동그라미에 8초 동안 구속을 띄운다. */
    private fun flash(speed: Double) {
        val b = bubble ?: return
        // optDouble gives NaN when speed is missing, which shows a dot; otherwise the speed is
        // rounded, so 142.6 shows 143.
        b.text = if (speed.isNaN()) "●" else Math.round(speed).toString()
        b.textSize = 18f; b.setTextColor(Color.rgb(27, 18, 3)); b.background = round(ACC, 28)
        main.removeCallbacks(unflash)
        // Each new pitch restarts the eight seconds, so rapid pitches keep the bubble lit until
        // eight seconds after the last one.
        main.postDelayed(unflash, 8000)   // 직전 복원 예약을 지우고 새로 8초
    }
    private val unflash = Runnable {
        bubble?.let { it.text = "⚾"; it.textSize = 24f; it.setTextColor(Color.WHITE); it.background = round(Color.argb(230, 15, 21, 32), 28) }
    }

    // ── 통신 ────────────────────────────────────────────────────────────────

    /** 저장된 설정에서 서버 주소·채널·키를 읽는다. 없거나 모자라면 null. */
    private fun target(): Triple<String, String, String>? {
        val sp = ctx.getSharedPreferences("live", Context.MODE_PRIVATE)
        // overlay_cfg is preferred over cfg; if neither is stored or the text does not parse,
        // there is no target.
        val cfg = runCatching { JSONObject(sp.getString("overlay_cfg", null) ?: sp.getString("cfg", null) ?: "") }.getOrNull() ?: return null
        val ch = cfg.optString("channel"); val key = cfg.optString("key")
        // A channel is required, and a key shorter than 12 characters counts as missing.
        if (ch.isEmpty() || key.length < 12) return null
        var base = cfg.optString("base").ifEmpty { "https://live-server.example/" }
        // The trailing slash lets callers append "api/channels/..." directly.
        if (!base.endsWith("/")) base += "/"
        return Triple(base, ch, key)
    }

    private fun http(url: String, body: JSONObject?, timeoutMs: Int): JSONObject? {
        val con = URL(url).openConnection() as HttpURLConnection
        con.connectTimeout = 5000; con.readTimeout = timeoutMs
        // A body makes this a JSON POST; without one the default GET is used.
        if (body != null) {
            con.requestMethod = "POST"; con.doOutput = true
            con.setRequestProperty("Content-Type", "application/json")
            con.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // Error bodies are read from errorStream so the server's own error text can be reported.
        val ok = con.responseCode in 200..299
        val s = (if (ok) con.inputStream else con.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
        con.disconnect()
        val j = runCatching { JSONObject(s) }.getOrNull()
        // A non-2xx status throws with the server's "error" field or the status code; a 2xx whose
        // body does not parse returns null.
        if (!ok) throw RuntimeException(j?.optString("error") ?: "서버 오류 ${con.responseCode}")
        return j
    }

    private fun request(path: String, body: JSONObject?, done: (JSONObject?) -> Unit) {
        val t = target()
        // With no target, done runs at once on the caller's thread with null instead of on the
        // network thread.
        if (t == null) { msg("현장 기록 화면을 한 번 열어 주세요"); done(null); return }
        net.execute {
            val r = runCatching {
                // The key is added into the body being sent, so only POSTs carry it; GETs like
                // latest send none.
                http(t.first + "api/channels/" + t.second + "/" + path, body?.put("key", t.third), 5000)
            }
            // The message tells a failed read, which has no body, from a failed send.
            r.onFailure { msg((if (body == null) "지금 상황을 못 받았어요" else "못 보냈어요") + ": " + it.message) }
            done(r.getOrNull())   // 실패면 null
        }
    }

    /** 주자 다이아몬드 — 탭하면 가장 가까운 루가 켜졌다 꺼졌다. */
    private inner class BasesView : View(ctx) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private fun centers(): List<Pair<Int, PointF>> {
            val w = width.toFloat(); val h = height.toFloat()
            // Bit 1 sits at the right, bit 2 at the top and bit 4 at the left, placed as fractions
            // of the view so they scale with its size.
            return listOf(1 to PointF(w * .78f, h * .58f), 2 to PointF(w * .5f, h * .30f), 4 to PointF(w * .22f, h * .58f))
        }
        override fun onDraw(cv: Canvas) {
            // Each base is a rounded square whose half-side is 16% of the smaller view dimension,
            // turned 45 degrees about its centre into a diamond.
            val size = minOf(width, height) * .16f
            for ((bit, p) in centers()) {
                paint.color = if ((c.optInt("bases") and bit) != 0) ACC else OFF
                cv.save(); cv.rotate(45f, p.x, p.y)
                cv.drawRoundRect(p.x - size, p.y - size, p.x + size, p.y + size, size * .25f, size * .25f, paint)
                cv.restore()
            }
        }
        override fun onTouchEvent(e: MotionEvent): Boolean {
            if (e.action == MotionEvent.ACTION_UP) {
                // The nearest centre by squared distance wins, so every tap toggles some base even
                // if it lands far from all three.
                val hit = centers().minByOrNull { (_, p) -> (p.x - e.x) * (p.x - e.x) + (p.y - e.y) * (p.y - e.y) }
                // XOR flips only the tapped bit, so bases 3 tapped near the top becomes 1.
                if (hit != null) change { n -> n.put("bases", n.optInt("bases") xor hit.first) }
            }
            return true
        }
    }
}
