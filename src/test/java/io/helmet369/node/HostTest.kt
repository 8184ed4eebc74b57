package io.helmet369.node

import android.os.Looper
import android.view.View
import android.widget.EditText
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.Platform

/**
 * A platform stand-in for each test, with the process-wide state of Node and VpnTunService reset
 * as for a new process.
 */
abstract class HostTest {
    val platform = Platform()

    @Before
    fun newProcess() {
        Node::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(Node, null)
        VpnTunService.running = false
        VpnTunService.blocked = false
        VpnTunService.lastError = null
    }

    @After
    fun closePlatform() = platform.close()

    /** Runs the main looper until the condition holds, while the worker threads do their part. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; last toast: " + ShadowToast.getTextOfLatestToast() }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Opens MainActivity and signs in through its form, against the platform stand-in. */
    fun signIn(email: String, password: String): MainActivity {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.etEmail).setText(email)
        a.findViewById<EditText>(R.id.etPassword).setText(password)
        a.findViewById<EditText>(R.id.etApi).setText(platform.apiUrl())
        a.findViewById<EditText>(R.id.etGateway).setText(platform.gatewayUrl())
        a.findViewById<View>(R.id.btnLogin).performClick()
        waitFor { a.findViewById<View>(R.id.btnLogin).isEnabled }
        return a
    }
}
