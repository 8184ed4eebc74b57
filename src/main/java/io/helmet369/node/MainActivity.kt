/*
 * Drives the main screen: a login form that, once the client reports a session, gives way to a
 * panel for consent, sharing on or off, logout and links to other screens. Login and the stats
 * fetch run on a one-thread executor, and their results are posted back to the main-thread
 * handler, where the views are updated. A three-second poll repeats the stats fetch only between
 * onResume and onPause. render picks which group is shown and starts a fetch, and updateNode then
 * paints the status from the sharing flag, the connection state and the points earned.
 */
package io.helmet369.node

import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import java.util.concurrent.Executors

import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * render keeps exactly one of loginGroup and mainGroup visible, chosen by whether the client
     * is logged in.
     */
    private lateinit var loginGroup: View
    private lateinit var mainGroup: View
    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText
    private lateinit var etApi: EditText
    private lateinit var etGateway: EditText
    private lateinit var btnLogin: Button
    private lateinit var tvLoginErr: TextView
    private lateinit var tvEmail: TextView
    private lateinit var tvPoints: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvSub: TextView
    private lateinit var vRing: View
    private lateinit var cbConsent: CheckBox
    private lateinit var btnToggle: Button
    private lateinit var btnLogout: Button

    /**
     * One worker thread, so a login and any stats fetches run one after another, never at the same
     * time, and never block the main thread.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Refreshes stats, then reposts itself, so fetches repeat every 3000 ms until onPause removes
     * the pending post.
     */
    private val poll = object : Runnable {
        override fun run() {
            refreshStats()
            ui.postDelayed(this, 3000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Node is initialised before the code below reads the saved server values from it.
        Node.init(this)
        setContentView(R.layout.activity_main)

        loginGroup = findViewById(R.id.loginGroup)
        mainGroup = findViewById(R.id.mainGroup)
        etEmail = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)
        etApi = findViewById(R.id.etApi)
        etGateway = findViewById(R.id.etGateway)
        btnLogin = findViewById(R.id.btnLogin)
        tvLoginErr = findViewById(R.id.tvLoginErr)
        tvEmail = findViewById(R.id.tvEmail)
        tvPoints = findViewById(R.id.tvPoints)
        tvStatus = findViewById(R.id.tvStatus)
        tvSub = findViewById(R.id.tvSub)
        vRing = findViewById(R.id.vRing)
        cbConsent = findViewById(R.id.cbConsent)
        btnToggle = findViewById(R.id.btnToggle)
        btnLogout = findViewById(R.id.btnLogout)

        etApi.setText(Node.getApiBase())
        etGateway.setText(Node.getGatewayUrl())

        btnLogin.setOnClickListener { doLogin() }

        findViewById<Button>(R.id.btnLang).setOnClickListener {
            LocaleHelper.showPicker(this)
        }

        // This also fires when render sets isChecked programmatically and the value changes, which
        // just writes back the value render read. Once the box is checked it is hidden, so consent
        // cannot be withdrawn from this screen.
        cbConsent.setOnCheckedChangeListener { _, checked ->
            Node.setConsented(checked)
            if (checked) cbConsent.visibility = View.GONE
        }

        btnToggle.setOnClickListener { toggleSharing() }

        // The order matters: the session is ended and saved, the sharing flag is cleared and the
        // service is stopped before render switches back to the login form.
        btnLogout.setOnClickListener {
            Node.client.logout()
            Node.saveState()
            Node.setSharing(false)
            stopService(Intent(this, NodeService::class.java))
            render()
        }

        findViewById<Button>(R.id.btnMarket).setOnClickListener {
            startActivity(Intent(this, MarketActivity::class.java))
        }

        findViewById<Button>(R.id.btnVpn).setOnClickListener {
            startActivity(Intent(this, VpnActivity::class.java))
        }

        findViewById<Button>(R.id.btnWeb).setOnClickListener { openWeb() }

        maybeAskNotificationPermission()
    }

    override fun onResume() {
        super.onResume()
        render()
        // Starts the poll right away; paired with removeCallbacks in onPause so no fetch is
        // scheduled while the screen is hidden.
        ui.post(poll)
    }

    override fun onPause() {
        super.onPause()
        ui.removeCallbacks(poll)
    }

    private fun render() {
        val loggedIn = Node.client.loggedIn()
        loginGroup.visibility = if (loggedIn) View.GONE else View.VISIBLE
        mainGroup.visibility = if (loggedIn) View.VISIBLE else View.GONE
        if (loggedIn) {
            tvEmail.text = Node.client.email()
            cbConsent.isChecked = Node.getConsented()
            cbConsent.visibility = if (Node.getConsented()) View.GONE else View.VISIBLE
            // Only a logged-in client gets a fetch, matching the guard inside refreshStats.
            refreshStats()
        }
    }

    private fun doLogin() {
        val email = etEmail.text.toString().trim()
        // The password is not trimmed, so spaces in it are kept, while the email is trimmed.
        val pass = etPassword.text.toString()
        if (email.isEmpty() || pass.isEmpty()) {
            showErr(getString(R.string.msg_enter_email_password))
            return
        }
        // Blank server fields fall back to built-in defaults, and the chosen values are stored
        // through Node.setServer before the login call uses them.
        val api = etApi.text.toString().trim().ifEmpty { "https://app.example" }
        val gw = etGateway.text.toString().trim().ifEmpty { "wss://tunnel.app.example/tunnel" }
        Node.setServer(api, gw)
        // Disabled while the request is in flight so a second tap cannot start another login; both
        // the success path and the failure path re-enable it.
        btnLogin.isEnabled = false
        tvLoginErr.visibility = View.GONE
        io.execute {
            try {
                Node.client.login(email, pass)
                Node.saveState()
                ui.post {
                    btnLogin.isEnabled = true
                    render()
                }
            } catch (e: Exception) {
                ui.post {
                    btnLogin.isEnabled = true
                    // An exception with no message falls back to the generic login-failed text.
                    showErr(e.message ?: getString(R.string.msg_login_failed))
                }
            }
        }
    }

    private fun toggleSharing() {
        // Sharing can't be switched either way until consent is given.
        if (!Node.getConsented()) {
            Toast.makeText(this, getString(R.string.msg_consent_first), Toast.LENGTH_SHORT).show()
            return
        }
        val svc = Intent(this, NodeService::class.java)
        if (Node.getSharing()) {
            Node.setSharing(false)
            stopService(svc)
        } else {
            Node.setSharing(true)
            ContextCompat.startForegroundService(this, svc)
            // The battery prompt is shown only when sharing is switched on, not when it is
            // switched off.
            ensureBatteryExempt()
        }
        // The visible status changes only after refreshStats completes on the worker thread and
        // updateNode runs.
        render()
    }

    private fun openWeb() {
        // Keeps only the scheme, host and port of the API base, dropping any path or query.
        // Uri.port is -1 when the base has none, so no port suffix is added; a null scheme or host
        // falls back to the defaults.
        val base = Node.getApiBase().ifBlank { "https://app.example" }
        val web = try {
            val u = Uri.parse(base)
            val scheme = u.scheme ?: "https"
            val host = u.host ?: "app.example"
            val port = if (u.port > 0) ":${u.port}" else ""
            "$scheme://$host$port"
        } catch (e: Exception) {
            "https://app.example"
        }
        try {
            // Without an app that can view the address, startActivity throws, and a toast is shown
            // instead.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(web)))
        } catch (e: Exception) {
            Toast.makeText(this, getString(R.string.msg_no_browser), Toast.LENGTH_SHORT).show()
        }
    }

    private fun refreshStats() {
        if (!Node.client.loggedIn()) return
        io.execute {
            val stats = Node.client.earningsJSON()
            val connected = Node.client.connected()
            var earned = 0L
            // An empty reply, bad JSON or a missing points_earned key all leave earned at 0, which
            // updateNode treats like earning nothing.
            if (stats.isNotEmpty()) {
                try {
                    earned = JSONObject(stats).optLong("points_earned", 0)
                } catch (e: Exception) {
                    // ignore
                }
            }
            ui.post { updateNode(connected, earned) }
        }
    }

    private fun updateNode(connected: Boolean, earned: Long) {
        tvPoints.text = getString(R.string.main_points_earned, fmtPoints(earned))

        val green = 0xFF10B981.toInt()
        val gray = 0xFF9CA3C4.toInt()
        val amber = 0xFFF59E0B.toInt()

        val label: String
        val status: String
        val color: Int
        val sub: String
        // Branches are checked in order: sharing off wins whatever the connection state; then
        // connected with points, connected without, and finally sharing on but not yet connected,
        // shown as connecting.
        when {
            !Node.getSharing() -> {
                label = getString(R.string.main_toggle_on)
                status = getString(R.string.main_status_off)
                color = gray
                sub = getString(R.string.main_sub_off)
            }
            connected && earned > 0 -> {
                label = getString(R.string.main_toggle_off)
                status = getString(R.string.main_status_sharing)
                color = green
                sub = getString(R.string.main_sub_serving)
            }
            connected -> {
                label = getString(R.string.main_toggle_off)
                status = getString(R.string.main_status_sharing)
                color = green
                sub = getString(R.string.main_sub_online_idle)
            }
            else -> {
                label = getString(R.string.main_toggle_off)
                status = getString(R.string.main_status_connecting)
                color = amber
                sub = getString(R.string.main_sub_connecting)
            }
        }

        btnToggle.text = label
        btnToggle.backgroundTintList = ColorStateList.valueOf(color)
        // Same hue as the status color, at about 20% opacity
        vRing.backgroundTintList = ColorStateList.valueOf((color and 0xFFFFFF) or 0x33000000)
        tvStatus.text = status
        tvStatus.setTextColor(color)
        tvSub.text = sub
    }

    private fun ensureBatteryExempt() {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // Already exempt means no dialog at all.
        if (pm.isIgnoringBatteryOptimizations(packageName)) return
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.main_battery_title))
            .setMessage(getString(R.string.main_battery_msg))
            .setPositiveButton(getString(R.string.main_battery_allow)) { _, _ ->
                try {
                    val i = Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:$packageName")
                    )
                    startActivity(i)
                } catch (e: Exception) {
                    try {
                        // If the per-app request screen can't be opened, the general battery
                        // optimisation list is tried; if that fails too, nothing happens.
                        startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                    } catch (e2: Exception) {
                        // ignore
                    }
                }
            }
            .setNegativeButton(getString(R.string.main_battery_later), null)
            .show()
    }

    private fun showErr(msg: String) {
        tvLoginErr.text = msg
        tvLoginErr.visibility = View.VISIBLE
    }

    private fun maybeAskNotificationPermission() {
        // The runtime notification permission exists only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    companion object {
        // Points are counted in millionths
        fun fmtPoints(micro: Long): String {
            // Example: 1_500_000 gives 1.5, formatted as "1.5000", with the trailing zeros trimmed
            // to "1.5"; 2_000_000 is whole and prints "2".
            val v = micro / 1_000_000.0
            return if (v == v.toLong().toDouble()) {
                v.toLong().toString()
            } else {
                // Trimming both '.' and ',' also handles locales with a comma decimal separator; a
                // value such as 1.00001 formats to "1.0000", then "1.", then "1".
                String.format("%.4f", v).trimEnd('0').trimEnd('.', ',')
            }
        }

        fun fmtBytes(b: Long): String {
            // Values under 1024, negatives included, are shown as plain bytes.
            if (b < 1024) return "$b B"
            val units = arrayOf("KB", "MB", "GB", "TB")
            var v = b / 1024.0
            var i = 0
            // Example: 5 × 1024³ bytes starts at 5 × 1024² KB, and two divisions give "5.00 GB".
            // The loop stops at TB, so larger values stay in TB.
            while (v >= 1024 && i < units.size - 1) {
                v /= 1024
                i++
            }
            return String.format("%.2f %s", v, units[i])
        }
    }
}
