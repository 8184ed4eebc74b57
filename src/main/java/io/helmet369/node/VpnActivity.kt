/*
 * Lets a signed-in user spend points on a VPN tunnel. The country list and the proxy request go
 * through Node.client on one background thread. Every reply comes back to the main thread through
 * the ui handler before it touches a view. Connect first needs the system's VPN consent, then
 * checks the balance, asks for a proxy and starts VpnTunService with the socks URL and any
 * certificate hash. The status line never hears from the service directly: while the screen is
 * resumed, a one-second poll reads the service's static flags.
 */
package io.helmet369.node

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Spends points on a VPN: asks the platform for a proxy in the chosen country (or any, for Auto)
 * and hands it to VpnTunService, whose published flags the status line follows.
 */
class VpnActivity : AppCompatActivity() {
    /**
     * One thread, so the countries request and any proxy requests run one at a time, in the order
     * they were queued.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val ui = Handler(Looper.getMainLooper())

    private lateinit var spCountry: Spinner
    private lateinit var tvVpnStatus: TextView

    /** Re-posts itself every second while resumed. */
    private val poll = object : Runnable {
        override fun run() {
            renderStatus()
            ui.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Node.init(this)
        setContentView(R.layout.activity_vpn)
        title = getString(R.string.vpn_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        spCountry = findViewById(R.id.spCountry)
        tvVpnStatus = findViewById(R.id.tvVpnStatus)
        // Fills the spinner with Auto alone, so Connect works before the countries reply arrives,
        // or if it never does.
        setCountries(emptyList())

        findViewById<Button>(R.id.btnConnect).setOnClickListener { connect() }
        findViewById<Button>(R.id.btnDisconnect).setOnClickListener {
            startService(Intent(this, VpnTunService::class.java).setAction(VpnTunService.ACTION_STOP))
        }
        loadCountries()
    }

    override fun onResume() {
        super.onResume()
        // Renders at once on resume, then every second until onPause removes the poll.
        ui.post(poll)
    }

    override fun onPause() {
        super.onPause()
        ui.removeCallbacks(poll)
    }

    override fun onDestroy() {
        // Requests already queued still run, and their replies start no further work; then the
        // worker thread ends.
        io.shutdown()
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()

    /** Auto comes first, then the country codes that the platform offers. */
    private fun setCountries(codes: List<String>) {
        spCountry.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
            listOf(getString(R.string.vpn_country_auto)) + codes)
    }

    private fun loadCountries() {
        // When signed out, no request is made and only Auto is on offer.
        if (!Node.client.loggedIn()) return
        io.execute {
            try {
                val arr = JSONObject(Node.client.get("/api/vpn/countries")).getJSONArray("countries")
                val codes = (0 until arr.length()).map { arr.getString(it) }
                // Views are touched only on the main thread, so the result is posted there.
                ui.post { setCountries(codes) }
            } catch (e: Exception) {
                // Auto alone stays on offer.
            }
        }
    }

    private fun connect() {
        if (!Node.client.loggedIn()) { toast(getString(R.string.vpn_toast_login_first)); return }
        // prepare gives the system's consent screen, or null once this app may run the VPN.
        val consent = VpnService.prepare(this)
        // With consent already given, the proxy is requested at once; otherwise the answer arrives
        // in onActivityResult.
        if (consent != null) startActivityForResult(consent, REQ_VPN) else requestProxy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQ_VPN) return
        if (resultCode == RESULT_OK) requestProxy()
        else toast(getString(R.string.vpn_toast_need_permission))
    }

    private fun requestProxy() {
        // Position 0 is Auto, which leaves the choice of country to the platform.
        val country = if (spCountry.selectedItemPosition > 0) spCountry.selectedItem.toString() else ""
        io.execute {
            try {
                // A reply without a points field counts as 0, so it is refused like an empty
                // balance.
                if (JSONObject(Node.client.get("/api/me")).optLong("points") <= 0) {
                    ui.post { toast(getString(R.string.vpn_toast_no_points)) }
                    return@execute
                }
                // A refused request means that no proxy is on offer.
                val proxy = try {
                    JSONObject(Node.client.post("/api/vpn/proxy",
                        JSONObject().put("country", country).toString()))
                } catch (e: Exception) {
                    null
                }
                // No proxy, or one without a socks_url, leaves socks empty and ends in the
                // no-proxy toast. A missing cert_sha only means no TLS.
                val socks = proxy?.optString("socks_url").orEmpty()
                val certSha = proxy?.optString("cert_sha").orEmpty()
                ui.post {
                    if (socks.isEmpty()) toast(getString(R.string.vpn_toast_no_proxy))
                    else startTunnel(socks, certSha)
                }
            } catch (e: Exception) {
                // Failures of the balance request or of its JSON land here; the exception message
                // is shown when there is one.
                ui.post { toast(e.message ?: getString(R.string.market_toast_network_error)) }
            }
        }
    }

    private fun startTunnel(socks: String, certSha: String) {
        val i = Intent(this, VpnTunService::class.java).putExtra(VpnTunService.EXTRA_SOCKS, socks)
        // The hash is passed only when present, and the toast then says whether a TLS start was
        // asked for.
        if (certSha.isNotEmpty()) i.putExtra(VpnTunService.EXTRA_CERT_SHA, certSha)
        // ContextCompat uses startForegroundService where the platform has it, and plain
        // startService on older versions.
        ContextCompat.startForegroundService(this, i)
        toast(getString(if (certSha.isNotEmpty()) R.string.vpn_toast_starting_tls else R.string.vpn_toast_starting))
    }

    private fun renderStatus() {
        val err = VpnTunService.lastError
        // Blocked is checked before running, since a blocked tunnel also reports running. An error
        // shows only when neither flag is set.
        tvVpnStatus.text = when {
            VpnTunService.blocked -> getString(R.string.vpn_status_blocked)
            VpnTunService.running -> getString(R.string.vpn_status_running)
            err != null -> getString(R.string.vpn_status_error, err)
            else -> getString(R.string.vpn_status_off)
        }
    }

    companion object {
        /**
         * Tags the consent screen's result, so onActivityResult ignores any other result.
         */
        private const val REQ_VPN = 1
    }
}
