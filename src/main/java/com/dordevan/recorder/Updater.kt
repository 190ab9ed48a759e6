/*
 * Downloads an APK on a background thread and then opens the system installer. start shows a
 * non-cancellable progress dialog and streams the response into a fixed cache file. It posts
 * progress updates and the final outcome to a main-looper handler. On success, install either
 * opens the installer or, when installs are not yet allowed, saves the file in waitingFile. In
 * that case the host activity must call onResume after returning from settings so the install
 * continues.
 */
package com.dordevan.recorder

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** 지정된 URL에서 APK를 다운로드하고 시스템 설치 확인 화면을 띄운다. */
class Updater(private val act: Activity) {
    /**
     * Set in start and cleared only in posted main-thread blocks, so taps during a download are
     * ignored until it finishes or fails.
     */
    private var busy = false
    private var waitingFile: File? = null          // 설치 권한 설정 후 돌아왔을 때 이어서 진행
    private val main = Handler(Looper.getMainLooper())

    fun start(url: String) {
        if (busy) return
        busy = true
        // 진행 바가 달린 모달
        val pad = (20 * act.resources.displayMetrics.density).toInt()
        val bar = ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100; isIndeterminate = true
        }
        val text = TextView(act).apply {
            text = "새 앱을 받는 중이에요…"; textSize = 16f; gravity = Gravity.CENTER
            setPadding(0, 0, 0, pad / 2)
        }
        val box = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad)
            addView(text); addView(bar)
        }
        val dlg = AlertDialog.Builder(act).setTitle("📲 업데이트").setView(box)
            .setCancelable(false).create()
        dlg.show()

        Thread {
            try {
                // The path is fixed, so each download overwrites the previous APK.
                val out = File(act.cacheDir, "update/dordevan-recorder.apk")
                out.parentFile?.mkdirs()
                val con = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15000; readTimeout = 30000
                    setRequestProperty("Cache-Control", "no-cache")
                }
                // Any status other than 200 aborts, and the message reaches the failure dialog.
                if (con.responseCode != HttpURLConnection.HTTP_OK) { con.disconnect(); throw Exception("서버 응답 ${con.responseCode}") }
                val total = con.contentLengthLong; var got = 0L; var lastPct = -1; var lastMb = ""
                con.inputStream.use { inp -> out.outputStream().use { o ->
                    val buf = ByteArray(64 * 1024)
                    var n: Int
                    while (inp.read(buf).also { n = it } >= 0) {
                        o.write(buf, 0, n); got += n
                        // pct stays -1 without a Content-Length; for example, 3,000,000 of
                        // 12,000,000 bytes gives 25.
                        val pct = if (total > 0) (got * 100 / total).toInt() else -1
                        val mb = "%.1f".format(got / 1048576.0)
                        // Without a Content-Length the text follows the megabytes.
                        if (pct != lastPct || (pct < 0 && mb != lastMb)) { lastPct = pct; lastMb = mb
                            // Posting happens only when the percent changes, or when the
                            // one-decimal MB text changes if the length is unknown, so the main
                            // thread gets roughly one update per percent.
                            main.post {
                                if (pct >= 0) { bar.isIndeterminate = false
                                    bar.progress = pct; text.text = "업데이트 받는 중 $pct% (${mb} MB)" }
                                else text.text = "업데이트 받는 중 (${mb} MB)"
                            } }
                    } } }
                // Content-Length가 있으면 끝까지 받았는지 확인한다
                if (total > 0 && got != total) throw Exception("다 받지 못했어요")
                // The dialog, busy and install are touched only on the main thread.
                main.post { dlg.dismiss(); busy = false; install(out) }
            } catch (e: Exception) {
                // Connect, read, write and length-check failures all end here, and busy is reset
                // so a retry works.
                main.post { dlg.dismiss(); busy = false
                    AlertDialog.Builder(act).setTitle("업데이트를 받지 못했어요")
                        .setMessage("인터넷 연결을 확인하고 다시 눌러 주세요.\n(${e.message ?: "알 수 없는 오류"})")
                        .setPositiveButton("확인", null).show() }
            }
        }.start()
    }

    private fun install(file: File) {
        // 출처 불명 앱 설치 권한이 없으면 설정을 열어 주고, 돌아오면(onResume) 이어서 설치한다
        if (!act.packageManager.canRequestPackageInstalls()) {
            waitingFile = file
            AlertDialog.Builder(act).setTitle("설치 허용이 필요해요")
                .setMessage("다음 화면에서 '이 출처 허용'(또는 '알 수 없는 앱 설치 허용')을 켜고 뒤로 돌아오면 바로 설치돼요. 처음 한 번만 하면 돼요.")
                .setPositiveButton("설정 열기") { _, _ ->
                    runCatching { act.startActivity(
                        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${act.packageName}"))) }
                }.setNegativeButton("나중에") { _, _ -> waitingFile = null }.show()
            return
        }
        // getUriForFile needs a provider registered under this authority whose paths cover the
        // cache file.
        val uri = FileProvider.getUriForFile(act, "${act.packageName}.files", file)
        val i = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The read grant lets the installer open the content URI, and a failed launch shows a
        // toast.
        if (runCatching { act.startActivity(i) }.isFailure)
            Toast.makeText(act, "설치 화면을 열지 못했어요", Toast.LENGTH_LONG).show()
    }

    fun onResume() {   // 권한 허용 후 복귀 시 대기 중이던 설치 재개
        // waitingFile is kept while permission is still missing, so a later resume can retry.
        val f = waitingFile ?: return
        if (!act.packageManager.canRequestPackageInstalls()) return
        waitingFile = null; install(f)
    }
}
