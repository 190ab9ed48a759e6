/*
 * Keeps Bluetooth links open in the background and collects every byte the connected devices send.
 * connectBle starts a GATT session and connectClassic starts an RFCOMM reader thread. Both send
 * incoming data through push, which timestamps it into the shared queue and forwards it to live.
 * Each transport reports progress through setState, which updates states, posts the UI callbacks
 * and decides whether the service stays in the foreground with a wake lock. Each transport
 * reconnects on its own until a disconnect call sets its stopping flag.
 */
package com.dordevan.recorder

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

import androidx.core.app.NotificationCompat

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong

// 무선 연결(BLE / Classic SPP)을 소유하고, 받은 자료를 모으는 전면 서비스.
// onDestroy()가 두 transport를 모두 닫아요.
class RadarService : Service() {

    /** transport가 밀어 넣은 한 묶음 — 출처 + 휴대폰 시각 + 바이트. */
    data class Chunk(val src: String, val t: Long, val bytes: ByteArray)

    // transport에서 받은 묶음. 오래된 것부터 버려 크기를 제한해요.
    val queue = ConcurrentLinkedQueue<Chunk>()

    // UI 콜백. 메인 스레드에서 호출돼요.
    var onState: ((String, String, String) -> Unit)? = null
    /**
     * Called on the main thread with a user-facing message. Both transports report connection
     * failures here.
     */
    var onError: ((String) -> Unit)? = null

    /**
     * A transport counts as active while its value is anything but "off", so an empty map means
     * nothing is active.
     */
    val states = ConcurrentHashMap<String, String>()      // transport: "ble" | "serial" → 상태
    /**
     * Device name per transport, falling back to the MAC address. It is appended to state signals
     * and UI callbacks.
     */
    val names = ConcurrentHashMap<String, String>()
    // transport에서 받은 묶음 개수.
    private val received = AtomicLong(0)

    /**
     * Only the newest GATT handle is kept. Callbacks from an older handle leave this field alone.
     */
    private var gatt: BluetoothGatt? = null
    private var bleDevice: BluetoothDevice? = null
    /**
     * Set by disconnectBle and cleared by connectBle. While set, a disconnect ends in "off"
     * instead of a retry.
     */
    private var bleStopping = false
    /**
     * Index into RETRY_MS. It grows with each failed attempt and resets to 0 once notifications
     * are on.
     */
    private var bleRetry = 0

    /**
     * Volatile because the reader thread writes it and disconnectClassic closes it from another
     * thread.
     */
    @Volatile private var socket: BluetoothSocket? = null
    private var classicThread: Thread? = null
    /**
     * Generation counter. A reader thread exits once this no longer matches the value it captured,
     * so an older thread stops after a newer connectClassic.
     */
    @Volatile private var classicGen = 0
    @Volatile private var classicStopping = false

    /**
     * Read and written only inside main-thread posts, so it needs no synchronization.
     */
    private var inForeground = false
    // 처음 쓸 때 만들어지는 실시간 송출기.
    val live by lazy { LiveSender(this) }
    private var wakeLock: PowerManager.WakeLock? = null
    private val main = Handler(Looper.getMainLooper())

    private val adapter: BluetoothAdapter?
        get() = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter

    // ---- 바인딩 -------------------------------------------------

    inner class LocalBinder : Binder() {
        /**
         * Lets an in-process client that binds get the service instance directly.
         */
        val service: RadarService get() = this@RadarService
    }
    override fun onBind(intent: Intent?): IBinder = binder
    private val binder = LocalBinder()

    /**
     * START_STICKY can restart the service with a null intent. The safe call then skips the stop
     * action.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) disconnectAll()
        return START_STICKY
    }

    /**
     * Closes both transports before the service goes away.
     */
    override fun onDestroy() {
        disconnectAll()
        super.onDestroy()
    }

    // ---- 상태 / 포그라운드 ------------------------------------

    private fun setState(src: String, s: String) {
        states[src] = s
        // Every state change also goes out as a "link" signal. That first call also creates live
        // lazily.
        val nm = names[src] ?: ""
        // "link" 신호: 출처 + 상태 + 기기 이름. 송출 실패는 무시해요.
        runCatching { live.signal("link", System.currentTimeMillis(), null, "$src:$s $nm".trim()) }
        main.post { onState?.invoke(src, s, nm) }
        // Every state change re-checks the foreground state, so the notification text stays
        // current.
        updateForeground()
    }

    private fun error(msg: String) { main.post { onError?.invoke(msg) } }

    private fun anyActive(): Boolean = states.values.any { it != "off" }

    /**
     * Posted to the main thread, so inForeground and wakeLock are only touched there.
     */
    private fun updateForeground() = main.post {
        val active = anyActive()
        if (active) {
            val n = buildNotification()
            if (!inForeground) {
                // From API 29 the connected-device foreground type is passed explicitly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    startForeground(NOTI_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
                else startForeground(NOTI_ID, n)
                inForeground = true
            } else (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                .notify(NOTI_ID, n)
            // The wake lock is taken once on the first active state and kept until every transport
            // is "off".
            if (wakeLock?.isHeld != true) {
                val p = getSystemService(POWER_SERVICE) as PowerManager
                wakeLock = p.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dordevan:radar")
                    .apply { acquire() }
            }
        } else {
            if (inForeground) { stopForeground(STOP_FOREGROUND_REMOVE); inForeground = false }
            // The wake lock reference is cleared whether or not it was still held.
            if (wakeLock?.isHeld == true) wakeLock?.release(); wakeLock = null
        }
    }

    private fun buildNotification(): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only if it is missing, so repeated updates are cheap.
        if (nm.getNotificationChannel(CHANNEL) == null)
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "구속 기록", NotificationManager.IMPORTANCE_LOW))
        // Request codes 0 and 1 keep the open and stop pending intents distinct.
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val stop = PendingIntent.getService(this, 1,
            Intent(this, RadarService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // One entry per active transport, with the state translated through STATE_KO or shown raw.
        // For example, ble "retry" plus serial "on" gives two entries joined by a dot.
        val txt = states.filterValues { it != "off" }
            .map { (s, v) -> "${if (s == "ble") "블루투스" else "무선 플러그"} ${STATE_KO[v] ?: v}" }
            .joinToString(" · ")
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle("구속 기록 중")
            .setContentText(txt.ifEmpty { "연결 준비 중" })
            .setOngoing(true).setOnlyAlertOnce(true)
            .setContentIntent(open)
            .addAction(0, "기록 멈춤", stop)
            .build()
    }

    // ---- BLE ---------------------------------------------------

    @SuppressLint("MissingPermission")
    fun connectBle(device: BluetoothDevice) {
        // Any previous session is dropped first. A quiet disconnect still publishes "off" here if
        // ble has reported a state before.
        disconnectBle(quiet = true)
        bleStopping = false; bleRetry = 0
        bleDevice = device
        names["ble"] = device.name ?: device.address
        setState("ble", "connecting")
        openBle()
    }

    @SuppressLint("MissingPermission")
    private fun openBle() {
        // Reuses the remembered device, so retries reconnect to the same peer.
        val d = bleDevice ?: return
        gatt?.close()
        gatt = d.connectGatt(this, false, bleCallback, BluetoothDevice.TRANSPORT_LE)
    }

    private val bleCallback = object : BluetoothGattCallback() {
        // GATT setup runs as a chain: connect, then MTU request, then service discovery, then the
        // notification descriptor write, then bleOn.
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> g.requestMtu(247)
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // The handle is closed on every disconnect. The field is cleared only if it
                    // still refers to this handle, so a newer session is unaffected.
                    g.close(); if (gatt === g) gatt = null
                    if (bleStopping) setState("ble", "off") else retryBle()
                }
            }
        }
        // Discovery proceeds whatever MTU status comes back.
        @SuppressLint("MissingPermission")
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) { g.discoverServices() }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            // The two service/characteristic UUID pairs are tried in order. A device whose name
            // starts with "TD400" tries the TD400 pair first; otherwise STALKER goes first.
            val order = if ((g.device.name ?: "").startsWith("TD400"))
                listOf(TD400, STALKER) else listOf(STALKER, TD400)
            var ch: BluetoothGattCharacteristic? = null
            for ((svc, data) in order) {
                // A missing service or characteristic moves on to the next pair.
                ch = g.getService(svc)?.getCharacteristic(data) ?: continue
                break
            }
            if (ch == null) {
                error("블루투스 연결: 데이터 통로(UUID)를 찾지 못했어요 — 스피드건 또는 TD400 어댑터가 맞는지 확인해 주세요")
                // The disconnect will reach onConnectionStateChange and, unless stopping, trigger
                // a retry.
                g.disconnect(); return
            }
            g.setCharacteristicNotification(ch, true)
            // Without the CCCD descriptor there is nothing to write, so the link is treated as up
            // immediately.
            val cccd = ch.getDescriptor(CCCD) ?: run { bleOn(); return }
            // API 33 takes the value as an argument. Older versions need it set on the descriptor
            // first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            else { cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                   g.writeDescriptor(cccd) }
        }
        @SuppressLint("MissingPermission")
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            // Only a successful descriptor write marks the link "on".
            if (status == BluetoothGatt.GATT_SUCCESS) bleOn()
            else { error("블루투스 연결: 알림 켜기 실패 ($status)"); g.disconnect() }
        }
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic,
                                             value: ByteArray) { push("ble", value) }
        @Deprecated("Android 12 이하")
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) {
            // The older callback reads the characteristic's stored value, so it is copied before
            // being queued.
            ch.value?.let { push("ble", it.copyOf()) }
        }
    }

    private fun retryBle() {
        if (bleStopping) return
        setState("ble", "retry")
        // The delay backs off and then stays at the last step. Attempts 0, 1, 2, 3 wait 3000,
        // 5000, 10000 and 10000 ms.
        val wait = RETRY_MS[minOf(bleRetry, RETRY_MS.size - 1)]; bleRetry++
        main.postDelayed({ if (!bleStopping && states["ble"] != "on") openBle() }, wait)
    }
    private fun bleOn() { bleRetry = 0; setState("ble", "on") }

    @SuppressLint("MissingPermission")
    fun disconnectBle(quiet: Boolean = false) {
        // Set before closing so that any disconnect callback ends in "off" rather than a retry.
        bleStopping = true
        gatt?.disconnect(); gatt?.close(); gatt = null
        if (!quiet || states["ble"] != null) setState("ble", "off")
    }

    // ---- Classic SPP ------------------------------------------

    @SuppressLint("MissingPermission")
    fun connectClassic(device: BluetoothDevice) {
        disconnectClassic(quiet = true)
        // Bumping the generation makes any older reader thread leave its loops without publishing
        // "off".
        classicStopping = false; classicGen++
        val gen = classicGen
        names["serial"] = device.name ?: device.address
        setState("serial", "connecting")
        val t = Thread {
            var firstTry = true
            // The outer loop reconnects until a newer connect or a disconnect.
            while (classicGen == gen && !classicStopping) {
                // This pass's own socket: a failed one is closed, and a newer thread's is left alone.
                var s: BluetoothSocket? = null
                try {
                    // Discovery is cancelled because it slows RFCOMM connects.
                    adapter?.cancelDiscovery()
                    try {
                        s = device.createRfcommSocketToServiceRecord(SPP)
                        s.connect()
                    } catch (e: Exception) {
                        try { s?.close() } catch (_: Exception) {}
                        // 표준 SPP 연결이 실패하면 채널 1로 직접 RFCOMM 소켓을 열어요.
                        @Suppress("DiscouragedPrivateApi")
                        val m = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                        s = m.invoke(device, 1) as BluetoothSocket
                        s.connect()
                    }
                    if (classicGen == gen && !classicStopping) { socket = s; setState("serial", "on") }
                    // The buffer is reused for every read, so each chunk is copied down to the n
                    // bytes actually read.
                    val ins = s!!.inputStream; val buf = ByteArray(1024)
                    while (classicGen == gen && !classicStopping) {
                        // End of stream leaves the inner loop, closes the socket and falls through
                        // to a retry.
                        val n = ins.read(buf); if (n < 0) break
                        if (n > 0) push("serial", buf.copyOf(n))
                    }
                } catch (e: Exception) {
                    // The message is shown only during the first pass, so repeated retries do not
                    // repeat it.
                    if (firstTry && classicGen == gen && !classicStopping)
                        error("무선 플러그 연결 실패 — 플러그 초록불, 휴대폰 블루투스 설정에서 'Free2move WU' 페어링(PIN 0000)을 확인해 주세요")
                } finally {
                    try { s?.close() } catch (_: Exception) {}
                    if (socket === s) socket = null
                }
                firstTry = false
                if (classicGen == gen && !classicStopping) {
                    setState("serial", "retry")
                    // An interrupt from disconnectClassic ends the sleep and the thread.
                    try { Thread.sleep(3000) } catch (_: InterruptedException) { break }
                }
            }
            // Only the current generation publishes "off". A thread replaced by a newer connect
            // stays silent.
            if (classicGen == gen) setState("serial", "off")
        }.apply { isDaemon = true }
        t.start(); classicThread = t
    }

    fun disconnectClassic(quiet: Boolean = false) {
        classicStopping = true
        // Closing the socket makes a blocked read throw, which wakes the reader thread.
        try { socket?.close() } catch (_: Exception) {}
        classicThread?.interrupt(); classicThread = null
        if (!quiet) setState("serial", "off")
    }

    fun disconnectAll() { disconnectBle(); disconnectClassic() }

    /**
     * Called from the GATT callback thread and from the reader thread.
     */
    private fun push(src: String, bytes: ByteArray) {
        val t = System.currentTimeMillis(); queue.add(Chunk(src, t, bytes))
        // 실시간 송출 실패는 기록에 영향을 주지 않아요.
        runCatching { live.feed(src, t, bytes) }
        // 오래된 것부터 버려 최대 600000개까지만 보관해요.
        while (queue.size > 600000) queue.poll()
        // Counts every chunk received, including chunks later dropped from the queue.
        received.incrementAndGet()
    }

    companion object {
        const val ACTION_STOP = "com.dordevan.recorder.STOP"
        private const val CHANNEL = "radar"; private const val NOTI_ID = 7
        /**
         * Backoff steps for BLE reconnects, indexed by bleRetry.
         */
        private val RETRY_MS = longArrayOf(3000, 5000, 10000)
        val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        val STALKER = UUID.fromString("4880c12c-fdcb-4077-8920-a450d7f9b907") to
                      UUID.fromString("fec26ec4-6d71-4442-9f81-55bc21d658d6")
        val TD400 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb") to
                    UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")
        val BLE_NAMES = listOf("Stalker", "TD400")
        private val STATE_KO = mapOf("on" to "연결됨", "connecting" to "연결 중", "retry" to "다시 연결 중")
    }
}
