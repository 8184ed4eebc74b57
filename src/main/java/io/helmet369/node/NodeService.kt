package io.helmet369.node

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Keeps the node connected to the gateway while sharing is on. The client runs on one worker
 * thread, which also re-checks the connection every 3 s, reconnects when it has dropped and keeps
 * the notification's status current. The notification's Stop action turns sharing off.
 */
class NodeService : Service() {
    private val worker = Executors.newSingleThreadScheduledExecutor()
    private var started = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Node.init(this)
        if (intent?.action == ACTION_STOP) {
            Node.setSharing(false)
            stopSelf()
            return START_NOT_STICKY
        }
        // A service started with startForegroundService must call startForeground at once.
        startForeground(NOTIF_ID, buildNotif(getString(R.string.node_status_connecting_dots)))
        if (!started) {
            started = true
            worker.scheduleWithFixedDelay({ tick() }, 0, 3, TimeUnit.SECONDS)
        }
        return START_STICKY
    }

    private fun tick() {
        val client = Node.client
        if (!client.connected()) {
            try {
                client.start()
            } catch (e: Exception) {
                Log.w("NodeService", "gateway connection failed", e)
            }
        }
        val earned = try {
            JSONObject(client.earningsJSON()).optLong("points_earned", 0)
        } catch (e: Exception) {
            0L
        }
        // The same order as the main screen: serving needs a connection and points earned.
        val status = when {
            client.connected() && earned > 0 -> getString(R.string.node_status_online_serving)
            client.connected() -> getString(R.string.node_status_online_idle)
            else -> getString(R.string.node_status_connecting)
        }
        getSystemService(NotificationManager::class.java).notify(NOTIF_ID, buildNotif(status))
    }

    override fun onDestroy() {
        // The periodic check ends with shutdown; the stop still runs after any tick in progress.
        worker.execute { Node.client.stop() }
        worker.shutdown()
        super.onDestroy()
    }

    private fun buildNotif(status: String): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(CHANNEL_ID, getString(R.string.node_channel_name),
                NotificationManager.IMPORTANCE_LOW)
            ch.description = getString(R.string.node_channel_desc)
            getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val tap = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), flags)
        val stop = PendingIntent.getService(this, 1,
            Intent(this, NodeService::class.java).setAction(ACTION_STOP), flags)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.node_notif_text, status))
            .setSmallIcon(R.drawable.ic_stat_node).setOngoing(true).setContentIntent(tap)
            .addAction(0, getString(R.string.node_btn_stop), stop)
            .build()
    }

    companion object {
        const val ACTION_STOP = "io.helmet369.node.NODE_STOP"
        const val CHANNEL_ID = "node"
        const val NOTIF_ID = 3
    }
}
