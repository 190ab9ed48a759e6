package com.dordevan.recorder

/**
 * 속도총에서 들어오는 바이트 스트림을 소스별로 메시지 단위로 잘라 속도를 읽고,
 * 실시간 피크를 추적해 onLive로 알린다.
 * 활성 소스가 700ms 안에 메시지를 보냈으면 다른 소스의 메시지는 무시한다.
 */
class LiveTracker(
    private val minSpeed: () -> Double?,
    private val onLive: (speed: Double, atMs: Long) -> Unit,
    private val onSignal: (kind: String, atMs: Long, speed: Double, text: String) -> Unit = { _, _, _, _ -> }
) {
    private val bufs = HashMap<String, ByteArray>()
    private val lastAt = HashMap<String, Long>()
    private var active: String? = null
    private var peak: Double? = null
    private var peakT = 0L
    private var seen = 0L
    private var liveSent = 0.0
    private var liveT = Long.MIN_VALUE / 2

    /** CR로 메시지를 끊고 앞쪽 LF는 건너뛴다. 남은 조각이 4096바이트를 넘으면 버린다. */
    @Synchronized
    fun feed(src: String, t: Long, chunk: ByteArray) {
        val data = (bufs[src] ?: ByteArray(0)) + chunk
        var start = 0
        for (i in data.indices) {
            if (data[i] == CR) {
                var s = start
                while (s < i && data[s] == LF) s++
                if (i > s) onMessage(src, t, data.copyOfRange(s, i))
                start = i + 1
            }
        }
        bufs[src] = data.copyOfRange(start, data.size).let { if (it.size > 4096) ByteArray(0) else it }
    }

    private fun onMessage(src: String, t: Long, msg: ByteArray) {
        val speeds = parseMessage(msg) ?: return    // null = 해당 없음/판독 불가
        lastAt[src] = t
        if (active != src) {
            val a = active
            // 활성 소스의 마지막 메시지가 700ms 안에 있었으면 이 소스의 메시지는 버린다
            if (a != null && t - (lastAt[a] ?: 0L) <= 700L) return
            active = src                             // 타임아웃/첫 기기 -> 스위치
        }
        val valid = speeds.maxOrNull()
        if (valid != null)
            onSignal("msg", t, valid,
                String(msg, Charsets.ISO_8859_1).map { if (it.code in 32..126) it else '.' }.joinToString("").take(40))
        val mn = minSpeed()
        val v = if (valid != null && mn != null && valid >= mn) valid else null
        track(v, t)
    }

    private fun track(v: Double?, t: Long) {
        if (peak != null && t - seen > GAP_MS) peak = null               // 무신호가 0.5초 넘으면 피치 끝
        // 새 값이 없거나 현재 피크의 절반 미만이면 피치가 끝난 것으로 본다
        val pk = peak
        if (pk != null && (v == null || v < pk / 2)) peak = null
        if (v != null) {                                                 // 최저 속도를 넘은 값만 피크 갱신에 사용
            if (peak == null || v > peak!!) { peak = v; peakT = t }
            seen = t
        }
        val p = peak ?: return
        // 직전 라이브 알림 뒤 1.5초가 넘게 지난 피크는 새 피치로 보고 다시 알린다
        if (peakT - liveT > SAME_PITCH_MS) liveSent = 0.0
        if (p <= liveSent) return
        liveSent = p; liveT = peakT
        onLive(p, peakT)
    }

    companion object {
        private const val CR: Byte = 13
        private const val LF: Byte = 10
        private const val GAP_MS = 500L
        private const val SAME_PITCH_MS = 1500L
        private val A_MSG = Regex("^(\\d+(?:\\.\\d+)?):?\\s*([A-Za-z/]*)$")
        private val BE_HIT = setOf(6, 9)   // 결과에서 제외하는 sid

        /** null=비해당/판독불가. []=빈 메시지나 0 값 등 명시적 "속도 없음". */
        fun parseMessage(b: ByteArray): List<Double>? {
            val i = b.lastIndexOf(0x88.toByte())
            if (i >= 0) return parseBE(b.copyOfRange(i, b.size))   // 0x88 헤더 프레임
            val s = String(b, Charsets.ISO_8859_1).trim()
            if (s.isEmpty()) return emptyList()
            val m = A_MSG.matchEntire(s) ?: return null
            return m.groupValues[1].toDoubleOrNull()?.let { if (it != 0.0) listOf(it) else emptyList() }
        }

        private fun parseBE(b: ByteArray): List<Double>? {
            if (b.size < 7) return null
            val nsp = b[6] - '0'.code
            if (nsp !in 1..3 || b.size != 7 + 15 * nsp) return null    // 블록 수나 길이가 맞지 않는 프레임
            val tenth = (b[1].toInt() and 0x10) != 0                   // 마지막 자리가 소수 첫째 자리
            return (0 until nsp).mapNotNull { k ->
                val f = b.copyOfRange(7 + 15 * k, 7 + 15 * (k + 1))
                val sid = f[0] - '0'.code
                val w = if (sid >= 7) 5 else 4                          // sid 7 이상은 5자리
                val raw = String(f.copyOfRange(2, 2 + w), Charsets.ISO_8859_1)
                var ip = raw.dropLast(1).trim()
                val frac = raw.last()
                if (ip.isEmpty() && frac.isWhitespace()) return@mapNotNull null
                if (ip.isEmpty()) ip = "0"
                val v = ip.toDoubleOrNull() ?: return@mapNotNull null
                val vv = if (tenth && frac.isDigit()) v + (frac - '0') / 10.0 else v
                if (sid in BE_HIT) null else Math.round(vv * 10) / 10.0
            }
        }
    }
}
