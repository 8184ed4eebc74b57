/*
 * Runs VpnActivity and VpnTunService against the platform, with a local listening socket given as
 * the proxy. The helpers sign in, press Connect and answer the consent screen. They then start
 * VpnTunService by hand from the intent the screen sent, since Robolectric only records it. Each
 * check of the status line opens a new VpnActivity, which reads the service's static flags.
 */
package io.helmet369.node

import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.Platform.POINT

@RunWith(RobolectricTestRunner::class)
class VpnTest : HostTest() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Port 0 takes any free port on loopback; the backlog lets the tunnel connect, although the
     * test never accepts.
     */
    private val proxy = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val proxyUrl = "socks5://u:p@${proxy.inetAddress.hostAddress}:${proxy.localPort}"

    init {
        // One account with 3 points to spend, and one with none.
        platform.addAccount("val@example.com", "pw", 3 * POINT, 0)
        platform.addAccount("zed@example.com", "pw", 0, 0)
    }

    @After
    fun closeProxy() = proxy.close()

    private fun open(email: String?): VpnActivity {
        // With null, the VPN screen is reached without signing in.
        val main = if (email == null) Robolectric.buildActivity(MainActivity::class.java).setup().get() else signIn(email, "pw")
        main.findViewById<View>(R.id.btnVpn).performClick()
        return Robolectric.buildActivity(VpnActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    /** Connects in the given country and runs VpnTunService with what the screen sent it. */
    private fun connect(country: String): VpnTunService {
        platform.addProxy("DE", proxyUrl, "")
        // Only JP carries a certificate hash, so only JP leads to the TLS start.
        platform.addProxy("JP", proxyUrl, "c3a1")
        val v = open("val@example.com")
        val sp = v.findViewById<Spinner>(R.id.spCountry)
        // Auto plus the two countries added above.
        waitFor { sp.count == 3 }
        sp.setSelection((0 until sp.count).first { sp.getItemAtPosition(it) == country })
        connectAs(v, Activity.RESULT_OK)
        // The proxy request runs on the screen's worker thread, so the service start comes later.
        waitFor { shadowOf(app).peekNextStartedService() != null }
        val i = shadowOf(app).nextStartedService
        assertEquals(proxyUrl, i.getStringExtra(VpnTunService.EXTRA_SOCKS))
        // Builds the service from that intent and runs its start command.
        return Robolectric.buildService(VpnTunService::class.java, i).create().startCommand(0, 1).get()
    }

    /** Presses Connect and answers the system's VPN consent screen. */
    private fun connectAs(v: VpnActivity, result: Int) {
        v.findViewById<View>(R.id.btnConnect).performClick()
        shadowOf(v).receiveResult(shadowOf(v).nextStartedActivityForResult.intent, result, null)
    }

    private fun status(v: VpnActivity) = v.findViewById<TextView>(R.id.tvVpnStatus).text.toString()

    @Test
    fun connectRunsTheTunnelAndDisconnectStopsIt() {
        val s = connect("DE")
        assertEquals(app.getString(R.string.vpn_toast_starting), ShadowToast.getTextOfLatestToast())
        assertTrue(VpnTunService.running)
        // A new screen learns the tunnel's state only from the service's static flags.
        val v = open(null)
        assertEquals(v.getString(R.string.vpn_status_running), status(v))
        v.findViewById<View>(R.id.btnDisconnect).performClick()
        val stop = shadowOf(app).nextStartedService
        assertEquals(VpnTunService.ACTION_STOP, stop.action)
        // Delivered straight to the running instance, since the recorded start was never run.
        s.onStartCommand(stop, 0, 2)
        assertFalse(VpnTunService.running)
        assertTrue(shadowOf(s).isStoppedBySelf)
        // One second lets the poll render again.
        shadowOf(v.mainLooper).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals(v.getString(R.string.vpn_status_off), status(v))
    }

    @Test
    fun tlsStartAndRevoke() {
        val s = connect("JP")
        assertEquals(app.getString(R.string.vpn_toast_starting_tls), ShadowToast.getTextOfLatestToast())
        // Gives the tunnel's worker time to report a failure, if there is one.
        Thread.sleep(500)
        assertFalse(VpnTunService.blocked)
        assertNull(VpnTunService.lastError)
        s.onRevoke()
        assertFalse(VpnTunService.running)
    }

    @Test
    fun killSwitchHoldsTheTunnelWhenBrirozoFails() {
        // With the socket closed, the proxy cannot be reached.
        proxy.close()
        val s = connect("DE")
        val text = { shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
            .getNotification(7).extras.getString(Notification.EXTRA_TEXT) }
        // The worker sets blocked and then reposts the notification.
        waitFor { text() == app.getString(R.string.vpn_notif_text_blocked) }
        assertTrue(VpnTunService.blocked)
        assertTrue(VpnTunService.running)
        assertTrue(VpnTunService.lastError!!.contains("unreachable"))
        // A second start while running leaves the blocked tunnel as it is.
        s.onStartCommand(Intent(app, VpnTunService::class.java).putExtra(VpnTunService.EXTRA_SOCKS, proxyUrl), 0, 2)
        assertTrue(VpnTunService.blocked)
        val v = open(null)
        assertEquals(v.getString(R.string.vpn_status_blocked), status(v))
    }

    @Test
    fun connectRefusals() {
        // Signed out, Connect stops before the consent screen.
        var v = open(null)
        v.findViewById<View>(R.id.btnConnect).performClick()
        assertEquals(v.getString(R.string.vpn_toast_login_first), ShadowToast.getTextOfLatestToast())

        v = open("zed@example.com")
        connectAs(v, Activity.RESULT_OK)
        // With no points, the request ends before a proxy is asked for.
        waitFor { ShadowToast.getTextOfLatestToast() == v.getString(R.string.vpn_toast_no_points) }

        // No proxy was added in this test, so the platform has none to give.
        newProcess()
        v = open("val@example.com")
        connectAs(v, Activity.RESULT_OK)
        waitFor { ShadowToast.getTextOfLatestToast() == v.getString(R.string.vpn_toast_no_proxy) }

        // A refused consent only shows a toast and starts no service.
        connectAs(v, Activity.RESULT_CANCELED)
        assertEquals(v.getString(R.string.vpn_toast_need_permission), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).peekNextStartedService())
    }
}
