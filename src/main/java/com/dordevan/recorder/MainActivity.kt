/*
 * Hosts one WebView page as the whole UI and ties it to a bound background service that delivers
 * radar readings received over Bluetooth. The service reports link state and errors through
 * callbacks that call page functions via js(). The pump runnable drains the service queue on the
 * main thread and sends batches as JSON once the page has called Bridge.ready. The page calls back
 * through Bridge to pick BLE or paired classic devices, toggle the overlay, store settings in the
 * "live" preferences, copy, share, export files and start updates. Permissions are requested at
 * creation, and battery-optimisation exemption is asked for afterwards, at most once.
 */
package com.dordevan.recorder

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Request codes that separate the permission result in onRequestPermissionsResult from the
     * file chooser result in onActivityResult.
     */
    companion object {
        private const val REQ_PERM = 10
        private const val REQ_FILE = 11
    }

    private lateinit var web: WebView
    /**
     * The page's pending file chooser callback: only one is held at a time, and it is answered in
     * onActivityResult or with null when a newer chooser replaces it.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Non-null only while bound, so every use goes through a safe call and does nothing before
     * binding completes.
     */
    private var service: RadarService? = null
    /**
     * Gates the pump: cleared in onPageStarted on every navigation and set again only when the new
     * page calls Bridge.ready, so frames stay queued across reloads instead of being sent to a
     * page without handlers.
     */
    private var pageReady = false
    /**
     * Bridge methods run on a WebView background thread, so they post here before touching views,
     * dialogs or activity fields.
     */
    val main = Handler(Looper.getMainLooper())
    /**
     * Created on first use; onResume is the first caller of both this and scoreOverlay.
     */
    private val updater by lazy { Updater(this) }
    private val scoreOverlay by lazy { ScoreOverlay(this) }

    // ── 서비스 바인딩: 연결 상태·오류를 페이지로 전달 ──
    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // The callbacks set here may be invoked off the main thread; they only call js(),
            // which posts to the main looper.
            service = (binder as RadarService.LocalBinder).service
            service!!.onState = { src, state, txt ->
                js("window.__sgNative && __sgNative.link(${q(src)}, ${q(state)}, ${q(txt)})")
            }
            service!!.onError = { txt -> js("window.__sgNative && __sgNative.error(${q(txt)})") }
            // Replays the current link states, because the page may have loaded before binding
            // finished.
            pushStates()
        }
        override fun onServiceDisconnected(name: ComponentName?) { service = null }
    }

    // 수신 데이터를 묶어서 페이지로 전달하고, 250ms마다 tick을 보낸다.
    private var lastTick = 0L
    /**
     * Each run moves at most 400 frames. For example, 1000 queued frames go out as 400, 400 and
     * 200 over three runs spaced 50 ms apart, because the queue stays non-empty until the last
     * run. With an empty queue it reschedules every 300 ms.
     */
    private val pump = object : Runnable {
        override fun run() {
            val s = service
            // 페이지가 준비되기 전엔 받은 데이터를 큐에 남겨 두었다가 준비 후 전달.
            if (pageReady && s != null) {
                val arr = JSONArray()
                var n = 0
                while (n < 400) {
                    // poll returns null on an empty queue, which ends the batch early.
                    val df = s.queue.poll() ?: break
                    // Each frame becomes {s: source, t: time, b: payload}. NO_WRAP keeps the
                    // base64 free of line breaks.
                    arr.put(JSONObject().put("s", df.src).put("t", df.t)
                        .put("b", Base64.encodeToString(df.bytes, Base64.NO_WRAP)))
                    n++
                }
                // The array is sent as a quoted JSON string, so the page receives text it must
                // parse itself. No call is made when nothing was drained.
                if (n > 0) js("window.__sgNative && __sgNative.data(${q(arr.toString())})")
                val now = System.currentTimeMillis()
                // At the 300 ms idle interval every run sends a tick. At the 50 ms busy interval,
                // only about every fifth run passes the 250 ms check.
                if (now - lastTick >= 250) {
                    lastTick = now
                    js("window.__sgNative && __sgNative.tick()")
                }
            }
            // 큐에 쌓여 있으면 빠르게(50ms), 아니면 여유있게(300ms) 폴링.
            main.postDelayed(this, if ((service?.queue?.size ?: 0) > 0) 50 else 300)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Remote debugging of page script is enabled only for builds flagged debuggable.
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        web = WebView(this)              // 레이아웃 XML 없이 코드로
        setContentView(web)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Lets the page start media without a user tap.
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
            // Appends the app version name, so requests from this WebView carry it.
            userAgentString = userAgentString + " DordeVanApp/${BuildConfig.VERSION_NAME}"
        }
        // The false argument keeps the important priority even while the WebView is not visible.
        web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
        // Every @JavascriptInterface method of Bridge is reachable from page script as
        // window.DordeVanNative.
        web.addJavascriptInterface(Bridge(), "DordeVanNative")

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                val u = req.url
                // 앱 호스트의 페이지만 WebView에서 열고, 다른 주소와 .apk는 기기 브라우저로.
                val sameHost = u.host == Uri.parse("https://dordevan.example/").host && !(u.path ?: "").endsWith(".apk")
                // Returning false lets the WebView load the app host itself. Anything else goes to
                // an external viewer, and returning true cancels the in-WebView load even when no
                // activity could be started.
                if (sameHost) return false
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, u)) }
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Stops the pump from sending until the newly started page calls ready.
                pageReady = false
            }
        }
        // 다운로드는 WebView가 직접 받지 않고 기기 브라우저로 넘긴다.
        web.setDownloadListener { url, _, _, _, _ -> openExternal(url) }
        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView, cb: ValueCallback<Array<Uri>>, params: FileChooserParams,
            ): Boolean {
                // An earlier unanswered callback is completed with null before it is replaced.
                fileCallback?.onReceiveValue(null)
                fileCallback = cb
                // If no activity can handle the intent, the callback is dropped and false tells
                // WebView that no chooser was shown.
                return try {
                    @Suppress("DEPRECATION")
                    startActivityForResult(
                        params.createIntent().addCategory(Intent.CATEGORY_OPENABLE), REQ_FILE,
                    )
                    true
                } catch (e: Exception) { fileCallback = null; false }
            }
        }

        // 뒤로: 페이지 히스토리 우선 → 2초 안에 한 번 더 누르면 종료할지 묻는다.
        // '종료'는 서비스·연결을 모두 끄고, '뒤에서 계속'은 앱을 백그라운드로 보낸다.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            private var lastBack = 0L
            // With no page history, a press at 0 ms shows the toast, and a press at 1500 ms opens
            // the dialog. A press at 2500 ms would only show the toast again. Resetting lastBack
            // to 0 means the next press after the dialog needs a fresh double press.
            override fun handleOnBackPressed() {
                if (web.canGoBack()) { web.goBack(); return }
                val now = System.currentTimeMillis()
                if (now - lastBack > 2000) {
                    lastBack = now
                    Toast.makeText(this@MainActivity, "한 번 더 누르면 종료할지 물어봐요", Toast.LENGTH_SHORT).show()
                    return
                }
                lastBack = 0
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Diego Stalker를 종료할까요?")
                    .setMessage("종료하면 스피드건 연결이 끊기고 구속 기록과 방송 자막이 멈춰요.\n방송·기록 중이면 '뒤에서 계속'을 누르세요.")
                    .setPositiveButton("종료") { _, _ -> exitApp() }
                    .setNeutralButton("뒤에서 계속") { _, _ -> moveTaskToBack(true) }
                    .setNegativeButton("취소", null)
                    .show()
            }
        })

        // Binding with BIND_AUTO_CREATE creates the service for the binding. It is started in the
        // foreground only later, through startRadarService, when a device is picked.
        bindService(Intent(this, RadarService::class.java), conn, BIND_AUTO_CREATE)
        askPermissions()
        web.loadUrl("https://dordevan.example/")
        // Starts the pump loop. It reposts itself on every run until onDestroy removes it.
        main.post(pump)
    }

    // 완전 종료: 연결을 모두 끊고, 잠시 뒤 서비스를 멈추고 태스크를 닫는다.
    private fun exitApp() {
        // A final tick is sent and every link disconnected. 400 ms later the service is stopped
        // (failures ignored) and the task removed.
        js("window.__sgNative && __sgNative.tick()")
        service?.disconnectAll()
        main.postDelayed({
            runCatching { stopService(Intent(this, RadarService::class.java)) }
            finishAndRemoveTask()
        }, 400)
    }

    override fun onDestroy() {
        // Removing the pump first stops it reposting. Nulling the callbacks means the service no
        // longer holds lambdas that reference this activity.
        main.removeCallbacks(pump)
        service?.onState = null; service?.onError = null
        // Activity와 함께 오버레이도 숨긴다. 오버레이 토글 설정은 남아 다음 실행 때 복원.
        scoreOverlay.hide()
        // 이미 풀린 경우의 예외는 무시.
        try { unbindService(conn) } catch (_: Throwable) {}
        web.destroy()
        super.onDestroy()
    }

    /**
     * Does nothing beyond the superclass; the pump keeps running while paused.
     */
    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // 돌아오면 업데이트 확인 + 오버레이 복원 + 페이지에 오버레이 상태 알림
        updater.onResume()
        // The flag is written by Bridge.overlay, so a choice made before a permission grant takes
        // effect on the next resume.
        if (getSharedPreferences("live", MODE_PRIVATE).getBoolean("overlay", false)) {
            scoreOverlay.show()
        }
        // The extra __sgNative.overlay check skips the call when the page does not define that
        // handler.
        js("window.__sgNative && __sgNative.overlay && __sgNative.overlay()")
    }

    @Deprecated("startActivityForResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // parseResult turns the chooser result into a Uri array, or null when cancelled. The
        // callback is cleared so it is answered once.
        if (requestCode == REQ_FILE) {
            fileCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            fileCallback = null
        }
    }

    /** 어떤 스레드에서든 페이지에 JS 실행. */
    private fun js(code: String): Boolean = main.post {
        // Runs asynchronously with no result callback. The returned Boolean is Handler.post's
        // result, not the script's.
        web.evaluateJavascript(code, null)
    }

    /**
     * JSONObject.quote adds double quotes and escapes quotes, backslashes and control characters,
     * so a"b becomes "a\"b", which can be spliced into a JS call as a string literal.
     */
    private fun q(s: String) = JSONObject.quote(s)

    private fun pushStates() {
        val s = service ?: return
        // Sends one link call per source. A source with no entry in names gets an empty label.
        s.states.forEach { (src, st) ->
            js("window.__sgNative && __sgNative.link(${q(src)}, ${q(st)}, ${q(s.names[src] ?: "")})")
        }
    }

    /** URL을 기기 기본 브라우저로(다운로드 포함) 연다. 열지 못하면 안내. */
    private fun openExternal(url: String) {
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure {
                Toast.makeText(this, "브라우저를 열지 못했어요: $url", Toast.LENGTH_LONG).show()
            }
    }

    // ── 권한 ───────────────────────────────────────────
    private fun needed(): Array<String> {
        val l = mutableListOf<String>()
        // From API 31, BLE scan and connect have their own permissions. Below that, scanning needs
        // fine location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            l += Manifest.permission.BLUETOOTH_SCAN; l += Manifest.permission.BLUETOOTH_CONNECT
        } else l += Manifest.permission.ACCESS_FINE_LOCATION   // API 31 미만은 BLE 스캔에 위치 필요
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) l += Manifest.permission.POST_NOTIFICATIONS
        // Returns only the permissions not yet granted, so an empty array means nothing is left to
        // ask.
        return l.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
            .toTypedArray()
    }

    private fun askPermissions() {
        val need = needed()
        // Battery exemption is asked either right away or after the permission result, whatever
        // the user answered.
        if (need.isNotEmpty()) requestPermissions(need, REQ_PERM) else askBattery()
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_PERM) askBattery()
    }
    /**
     * True when every missing permission is POST_NOTIFICATIONS. For example, a denied notification
     * permission alone still allows device picking.
     */
    private fun hasBtPermission() =
        needed().none { it != Manifest.permission.POST_NOTIFICATIONS }

    private fun askBattery() {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        if (pm.isIgnoringBatteryOptimizations(packageName)) return
        // 한 번만 묻는다.
        val prefs = getSharedPreferences("app", MODE_PRIVATE)
        // The flag is written before the dialog shows, so choosing "later" or dismissing it also
        // counts as asked.
        if (prefs.getBoolean("askedBattery", false)) return
        prefs.edit().putBoolean("askedBattery", true).apply()
        // 안내 다이얼로그에서 사용자가 '다음'을 눌렀을 때만 시스템 설정 화면을 띄운다.
        AlertDialog.Builder(this)
            .setTitle("배터리 사용 제한 풀기")
            .setMessage("화면이 꺼지거나 전화가 와도 구속을 계속 받으려면, 다음 화면에서 '허용'을 눌러 주세요.")
            .setPositiveButton("다음") { _, _ ->
                runCatching {
                    startActivity(
                        Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:$packageName"),
                        )
                    )
                }
            }
            .setNegativeButton("나중에", null)
            .show()
    }

    // ── 기기 선택 ──────────────────────────────────────
    @SuppressLint("MissingPermission")
    private fun pickBleDevice() {
        // Without Bluetooth permissions this re-requests them and returns, so the page must call
        // pickBle again.
        if (!hasBtPermission()) { askPermissions(); return }
        val adapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
        if (adapter == null || !adapter.isEnabled) { toast("휴대폰 블루투스를 켜 주세요"); return }
        val scanner = adapter.bluetoothLeScanner
        if (scanner == null) { toast("이 휴대폰은 블루투스 검색을 할 수 없어요"); return }

        // Insertion order is kept, so found.values can be indexed by the tapped list position.
        val found = LinkedHashMap<String, BluetoothDevice>() // 이름 있는 것만 주소 기준 중복 제거
        val labels = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1)
        val cb = object : BleScanCallback(found, this, labels) {
            override fun onScanFailed(errorCode: Int) { toast("블루투스 검색 실패 ($errorCode)") }
        }
        val dlg = AlertDialog.Builder(this)
            .setTitle("스피드건·TD400 찾는 중…")
            .setAdapter(labels) { _, which ->
                runCatching { scanner.stopScan(cb) }
                // elementAtOrNull returns null for an index outside found, and then nothing is
                // connected.
                found.values.elementAtOrNull(which)?.let {
                    // The service is started in the foreground before connecting. If binding has
                    // not completed yet, service is null and no connection is made.
                    startRadarService(); service?.connectBle(it)
                }
            }
            .setNegativeButton("취소") { _, _ -> runCatching { scanner.stopScan(cb) } }
            .setOnDismissListener { runCatching { scanner.stopScan(cb) } }
            .show()
        // Scanning is stopped by a pick, cancel, dismissal, or the 8-second timeout below.
        // Repeated stopScan calls are wrapped in runCatching.
        scanner.startScan(cb)
        main.postDelayed({
            runCatching { scanner.stopScan(cb) }
            // The title changes only if the dialog is still open, telling the user whether any
            // device turned up.
            if (dlg.isShowing) dlg.setTitle(
                if (found.isEmpty()) "찾지 못했어요 · 스피드건 전원과 어댑터 스위치(S)를 확인해 주세요"
                else "연결할 기기를 고르세요"
            )
        }, 8000)
    }

    // ── 휴대폰 블루투스에 페어링된 기기로 클래식 연결 ──
    // '설정 > 블루투스'에서 먼저 페어링한 기기 목록에서 고른다.
    @SuppressLint("MissingPermission")
    private fun pickClassicDevice() {
        if (!hasBtPermission()) { askPermissions(); return }
        val adapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
        if (adapter == null || !adapter.isEnabled) { toast("휴대폰 블루투스를 켜 주세요"); return }
        // Sorted with Free2moveFirstComparator. The same list backs both the labels and the index
        // lookup in the click handler.
        val bonded = adapter.bondedDevices   // non-null (빈 Set 가능)
            .sortedWith(Free2moveFirstComparator())
        if (bonded.isEmpty()) {
            toast("휴대폰 블루투스 설정에서 'Free2move WU'를 먼저 페어링해 주세요 (PIN 0000)"); return
        }
        AlertDialog.Builder(this)
            .setTitle("무선 플러그 고르기")
            .setItems(bonded.map { it.name ?: it.address }.toTypedArray()) { _, which ->
                startRadarService()
                // which indexes the same sorted list the item labels came from. A device without a
                // name is shown by its address.
                service?.connectClassic(bonded[which])
            }
            .setNegativeButton("취소", null)
            .show()
    }

    private fun startRadarService() {
        // Each device pick calls this before asking the service to connect.
        startForegroundService(Intent(this, RadarService::class.java))
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    // ── 페이지 ↔ 네이티브 브리지 ───────────────────────
    inner class Bridge {
        @JavascriptInterface
        fun ready(): Boolean = main.post {
            pageReady = true
            pushStates()   // 페이지에 현재 연결 상태 동기화
        }

        // 라이브 설정(JSON 문자열 그대로)을 저장하고 서비스의 라이브 전송에도 넘긴다.
        @JavascriptInterface
        fun setLive(json: String) {
            // The JSON is stored unchecked. If the service is not bound, it is only saved and not
            // passed on.
            getSharedPreferences("live", MODE_PRIVATE).edit().putString("cfg", json).apply()
            service?.live?.setCfg(json)
        }

        @JavascriptInterface fun pickBle(): Boolean = main.post { pickBleDevice() }
        @JavascriptInterface fun pickClassic(): Boolean = main.post { pickClassicDevice() }
        @JavascriptInterface fun disconnectAll(): Boolean = main.post { service?.disconnectAll() }
        @JavascriptInterface fun version(): String = BuildConfig.VERSION_NAME

        // ── 라이브 자막 오버레이(타 앱 위에 점수판) ──
        // 오버레이 토글(on/off). 설정은 저장해 다음 실행 때 복원.
        // 돌려주는 값: 'on'(켬) | 'off'(끔) | 'perm'(권한 필요 → 권한창 띄움).
        @JavascriptInterface
        fun overlay(on: Boolean): String {
            // The flag is saved even when overlay permission is missing. If the user grants it in
            // settings, the next onResume sees the flag and calls show.
            getSharedPreferences("live", MODE_PRIVATE).edit().putBoolean("overlay", on).apply()
            if (on && !scoreOverlay.allowed()) {
                main.post {
                    runCatching {
                        startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:$packageName"),
                            )
                        )
                    }
                }
                return "perm"
            }
            main.post { if (on) scoreOverlay.show() else scoreOverlay.hide() }
            return if (on) "on" else "off"
        }

        // 오버레이가 구독할 방송 채널과 키를 저장한다.
        @JavascriptInterface
        fun overlayPair(channel: String, key: String): String {
            // The channel must be 6 to 40 letters, digits, underscores or hyphens, and the key at
            // least 12 characters. Otherwise "bad" is returned and nothing is stored.
            if (!channel.matches(Regex("^[A-Za-z0-9_-]{6,40}$")) || key.length < 12) return "bad"
            getSharedPreferences("live", MODE_PRIVATE).edit()
                .putString("overlay_cfg", JSONObject().put("channel", channel).put("key", key).toString())
                .apply()
            // Returns overlay's answer: "on", or "perm" when permission is still needed.
            return overlay(true)   // 등록과 동시에 오버레이 켜기 시도
        }
        @JavascriptInterface
        fun overlayTarget(): String = runCatching {
            JSONObject(getSharedPreferences("live", MODE_PRIVATE).getString("overlay_cfg", null) ?: "")
                .optString("channel")
        }.getOrDefault("")
        @JavascriptInterface
        fun overlayUnpair() {
            getSharedPreferences("live", MODE_PRIVATE).edit().remove("overlay_cfg").apply()
        }
        // 오버레이 현재 상태(설정+권한).
        @JavascriptInterface
        fun overlayOn(): Boolean =
            getSharedPreferences("live", MODE_PRIVATE).getBoolean("overlay", false) && scoreOverlay.allowed()

        // 페이지가 넘긴 URL을 기기 기본 브라우저로 연다.
        @JavascriptInterface
        fun openExternal(url: String) { main.post { this@MainActivity.openExternal(url) } }

        // 업데이트 APK를 내려받아 설치.
        @JavascriptInterface
        fun installUpdate(url: String) { main.post { updater.start(url) } }

        // 클립보드 복사. 메인 스레드에서 처리하고 최대 2초까지 결과를 기다린다.
        @JavascriptInterface
        fun copyText(text: String): Boolean {
            val done = CountDownLatch(1)
            var ok = false
            main.post {
                ok = runCatching {
                    val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("Diego Stalker", text))
                    // From API 33 the toast is skipped, because the system shows its own clipboard
                    // confirmation there.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                        Toast.makeText(this@MainActivity, "복사했어요", Toast.LENGTH_SHORT).show()
                }.isSuccess
                done.countDown()
            }
            done.await(2, TimeUnit.SECONDS)
            return ok
        }

        // 텍스트를 공유시트(ACTION_SEND text/plain)로 내보낸다.
        @JavascriptInterface
        fun share(text: String) {
            // The chooser is started on the main thread. A failure to start it is ignored.
            main.post {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text)
                runCatching { startActivity(Intent.createChooser(send, "주소 보내기")) }
            }
        }

        // 기록 파일 저장·내보내기: 앱 캐시(export/)에 파일을 쓰고 그 파일을 ACTION_SEND로 공유한다.
        @JavascriptInterface
        fun saveFile(name: String, text: String, mime: String): Boolean = runCatching {
            val dir = File(cacheDir, "export").apply { mkdirs() }
            // Replaces \ / : * ? " < > | with underscores, so "a/b.csv" becomes "a_b.csv". A blank
            // name falls back to the default.
            val safe = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "기록.json" }
            val f = File(dir, safe)
            f.writeText(text, Charsets.UTF_8)
            // Uses the FileProvider authority "<package>.files" to expose the cached file as a
            // content URI.
            val uri = FileProvider.getUriForFile(this@MainActivity, "$packageName.files", f)
            main.post {
                val send = Intent(Intent.ACTION_SEND).setType(mime.ifBlank { "application/octet-stream" })
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_TITLE, safe)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                runCatching { startActivity(Intent.createChooser(send, "기록 파일 저장·보내기")) }
            }
            // True means the file was written and the chooser posted, not that the user saved or
            // sent it. Any exception returns false.
            true
        }.getOrDefault(false)
    }
}
