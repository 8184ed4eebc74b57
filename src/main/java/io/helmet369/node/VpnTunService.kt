/*
 * Routes all device traffic except this app's into a TUN interface, which the native Brirozo
 * library forwards to the SOCKS5 proxy named in the start intent, over TLS when a cert_sha extra
 * is present. onStartCommand builds and establishes the interface on the calling thread, then
 * hands the native start to a single-thread executor. stopVpn queues the native stop and the fd
 * close on that same executor, so they run after any pending start. A generation counter, bumped
 * by every start and stop, lets a stale start's late failure be dropped, and status is published
 * through the companion flags.
 */
package io.helmet369.node

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import java.net.URI
import java.util.concurrent.Executors
import brirozo.Brirozo

/**
 * VPN/TUN: traffic → TUN fd → brirozo → SOCKS5 proxy (raw hoặc TLS khi có cert_sha).
 * App này tự loại khỏi VPN (addDisallowedApplication).
 *
 * Fail-closed:
 *  - Lỗi build/establish → lastError + stopVpn() (KHÔNG set blocked).
 *  - Lỗi native start → blocked=true (kill-switch: TUN vẫn giữ, KHÔNG leak),
 *    đổ lỗi ra lastError + notification.
 */
class VpnTunService : VpnService() {

    /**
     * This is set only after establish succeeds; stopVpn takes it and clears it, so the fd is
     * closed once, on the executor.
     */
    private var pfd: ParcelFileDescriptor? = null

    // MỌI lời gọi Brirozo.* (kể cả stop()) CHỈ chạy trên đây → tuần tự, không race.
    private val io = Executors.newSingleThreadExecutor()
    // Mỗi lần start/stop tăng gen → start cũ lỗi SAU stopVpn() không ghi đè trạng thái.
    @Volatile private var gen = 0

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopVpn(); return START_NOT_STICKY
        }
        val socks = intent?.getStringExtra(EXTRA_SOCKS)
        val certSha = intent?.getStringExtra(EXTRA_CERT_SHA) ?: ""
        // A missing or empty proxy URL stops the service without ever entering the foreground.
        if (socks.isNullOrEmpty()) { stopSelf(); return START_NOT_STICKY }
        // Service do startForegroundService gọi PHẢI startForeground trước khi làm gì khác.
        startForeground(7, buildNotif())
        // A repeated start while running only reposts the notification; the proxy and cert extras
        // of the new intent are ignored.
        if (running) return START_STICKY // idempotent — đã chạy, không tạo lại
        try {
            val b = Builder().setSession("ProxyEarn VPN").setMtu(1500)
                .addAddress("10.0.0.2", 32).addRoute("0.0.0.0", 0).addDnsServer("1.1.1.1")
            // IPv6 best-effort: thiết bị không hỗ trợ thì bỏ qua.
            try {
                // Failures here are swallowed, so the interface comes up IPv4-only instead of
                // failing the whole build.
                b.addAddress("fd00:1:1:1::1", 64); b.addRoute("::", 0)
                b.addDnsServer("2606:4700:4700::1111")
            } catch (_: Exception) {}
            // Excluding this package keeps sockets opened by the app itself outside the tunnel.
            try { b.addDisallowedApplication(packageName) } catch (_: Exception) {}
            // VpnService.Builder.establish returns null when the app is not prepared as the VPN or
            // has been revoked.
            val p = b.establish() ?: run {
                lastError = getString(R.string.vpn_err_establish_null); stopVpn()
                return START_NOT_STICKY
            }
            // gen is bumped before myGen is captured, so the check inside the task passes only
            // until the next start or stop.
            pfd = p; lastError = null; blocked = false; running = true; gen++
            val myGen = gen
            io.execute {
                // Bỏ nếu đã có start/stop MỚI hơn.
                if (myGen != gen) return@execute
                try {
                    if (certSha.isNotEmpty()) {
                        // For userInfo "u:p" the user is "u" and the password "p"; userInfo
                        // without a colon becomes the whole user with an empty password.
                        val u = URI(socks) // user:pass@host:port
                        val userInfo = u.userInfo ?: ""
                        Brirozo.startTLS(p.fd.toLong(), "${u.host}:${u.port}",
                            userInfo.substringBefore(':'), if (userInfo.contains(':')) userInfo.substringAfter(':') else "", certSha, 1500L)
                    } else {
                        Brirozo.start(p.fd.toLong(), socks, 1500L)
                    }
                } catch (e: Exception) {
                    if (myGen != gen) return@execute // bản start cũ lỗi SAU stop() → bỏ, chống ghi đè
                    Log.e("VpnTunService", "brirozo.start lỗi — kill-switch CHẶN", e)
                    lastError = e.message ?: getString(R.string.vpn_err_start_failed)
                    // running stays true and the fd stays open, so traffic enters a tunnel nothing
                    // reads instead of leaving unprotected; later starts return early until a
                    // stop.
                    blocked = true
                    updateNotif()
                }
            }
        } catch (e: Exception) {
            // Build or establish failures tear the service down and never set blocked.
            lastError = e.message ?: getString(R.string.vpn_err_build_failed); stopVpn()
        }
        return START_STICKY
    }

    private fun stopVpn() {
        // stopVpn can run twice, from ACTION_STOP and then onDestroy; the second run finds pfd
        // null and only queues Brirozo.stop again.
        running = false
        blocked = false
        gen++
        val toClose = pfd
        pfd = null
        // Đóng fd SAU Brirozo.stop(), cùng executor → không đóng fd khi native còn dùng.
        io.execute {
            try { Brirozo.stop() } catch (_: Exception) {}
            try { toClose?.close() } catch (_: Exception) {}
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        stopVpn()
        // The queued stop and fd close still run; then the worker thread ends.
        io.shutdown()
        super.onDestroy()
    }

    /**
     * The system calls this when the VPN is taken away, for example by another VPN app.
     */
    override fun onRevoke() {
        stopVpn()
    }

    private fun updateNotif() {
        try {
            // Reposting under the foreground id replaces the shown notification, switching it to
            // the blocked text.
            getSystemService(NotificationManager::class.java).notify(7, buildNotif())
        } catch (_: Exception) {}
    }

    private fun buildNotif(): Notification {
        val chId = "vpn"
        // Notification channels exist only from API 26; creating an existing channel again leaves
        // it unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)
                .createNotificationChannel(NotificationChannel(chId, "VPN", NotificationManager.IMPORTANCE_LOW))
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // FLAG_IMMUTABLE is required on recent Android; tapping opens MainActivity.
        val tap = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), flags)
        val title = getString(if (blocked) R.string.vpn_notif_title_blocked else R.string.vpn_notif_title_on)
        val text = if (blocked) getString(R.string.vpn_notif_text_blocked) else getString(R.string.vpn_notif_text_on)
        return NotificationCompat.Builder(this, chId)
            .setContentTitle(title).setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setSmallIcon(R.drawable.ic_node).setOngoing(true).setContentIntent(tap).build()
    }

    companion object {
        const val ACTION_STOP = "io.helmet369.node.VPN_STOP"
        const val EXTRA_SOCKS = "socks_url"
        const val EXTRA_CERT_SHA = "cert_sha"

        /**
         * These are process-wide and volatile so other components can read state written from the
         * executor thread.
         */
        @Volatile var running = false
        @Volatile var blocked = false
        @Volatile var lastError: String? = null
    }
}
