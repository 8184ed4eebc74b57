/*
 * Drives MainActivity and NodeService through sign-in, consent, sharing, sign-out, restart,
 * language, browser and notification cases against the platform from HostTest. Most tests sign in
 * through the real form, so Node gets its endpoints and session the way the app does. waitFor lets
 * the client's worker threads finish before the views are checked. Robolectric only records
 * started services. A test that needs NodeService to run builds it from the recorded intent.
 */
package io.helmet369.node

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.Platform.POINT

@RunWith(RobolectricTestRunner::class)
class AccountTest : HostTest() {
    private val app = RuntimeEnvironment.getApplication()

    init {
        // As the tests below trace, the third argument is the points balance and the fourth the
        // points earned. So the first account has 2.5 points earned and the second has nothing.
        platform.addAccount("ann@example.com", "pw ann", 0, 2_500_000)
        platform.addAccount("bob@example.com", "pw bob", 0, 0)
    }

    private fun text(a: MainActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun signInShowsTheEmail() {
        val a = signIn("bob@example.com", "pw bob")
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.mainGroup).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.loginGroup).visibility)
        assertEquals("bob@example.com", text(a, R.id.tvEmail))
        // The API address typed into the form is what Node now returns.
        assertEquals(platform.apiUrl(), Node.getApiBase())
    }

    @Test
    fun signInRefusals() {
        // An empty password is refused on the device with the app's own message. A wrong one
        // reaches the platform, whose error text is shown as it comes.
        val a = signIn("ann@example.com", "")
        assertEquals(a.getString(R.string.msg_enter_email_password), text(a, R.id.tvLoginErr))
        val b = signIn("ann@example.com", "wrong")
        assertEquals("wrong email or password", text(b, R.id.tvLoginErr))
        assertEquals(View.VISIBLE, b.findViewById<View>(R.id.loginGroup).visibility)
    }

    @Test
    fun consentIsStoredAndNeededForSharing() {
        val a = signIn("bob@example.com", "pw bob")
        // Without consent, the toggle only shows a toast and leaves sharing off.
        a.findViewById<View>(R.id.btnToggle).performClick()
        assertEquals(a.getString(R.string.msg_consent_first), ShadowToast.getTextOfLatestToast())
        assertFalse(Node.getSharing())
        a.findViewById<CheckBox>(R.id.cbConsent).performClick()
        assertTrue(Node.getConsented())
        assertEquals(View.GONE, a.findViewById<View>(R.id.cbConsent).visibility)
    }

    @Test
    fun toggleStartsAndStopsSharing() {
        val a = signIn("bob@example.com", "pw bob")
        a.findViewById<CheckBox>(R.id.cbConsent).performClick()
        a.findViewById<View>(R.id.btnToggle).performClick()
        assertEquals(NodeService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(Node.getSharing())
        assertEquals(a.getString(R.string.main_battery_msg),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        // The start was only recorded, so nothing connects and the screen stays at connecting.
        waitFor { text(a, R.id.tvStatus) == a.getString(R.string.main_status_connecting) }

        a.findViewById<View>(R.id.btnToggle).performClick()
        assertEquals(NodeService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        waitFor { text(a, R.id.tvStatus) == a.getString(R.string.main_status_off) }
        assertEquals(a.getString(R.string.main_toggle_on), text(a, R.id.btnToggle))
    }

    @Test
    fun statusAndPointsRefreshWhileSharing() {
        val a = signIn("ann@example.com", "pw ann")
        a.findViewById<CheckBox>(R.id.cbConsent).performClick()
        a.findViewById<View>(R.id.btnToggle).performClick()
        // Runs the service's first start command from the recorded intent, which begins its 3 s
        // tick on a worker thread.
        Robolectric.buildService(NodeService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitFor { Node.client.connected() }
        // Only the 3 s poll sees the new connection.
        shadowOf(a.mainLooper).idleFor(java.time.Duration.ofSeconds(3))
        waitFor { text(a, R.id.tvSub) == a.getString(R.string.main_sub_serving) }
        assertEquals(a.getString(R.string.main_status_sharing), text(a, R.id.tvStatus))
        // 2_500_000 earned is shown as 2.5 points.
        assertEquals(a.getString(R.string.main_points_earned, "2.5"), text(a, R.id.tvPoints))
    }

    @Test
    fun signOutStopsSharing() {
        val a = signIn("bob@example.com", "pw bob")
        // Sets consent directly in Node, without using the checkbox.
        Node.setConsented(true)
        a.findViewById<View>(R.id.btnToggle).performClick()
        // Signing out must also turn sharing off and stop NodeService.
        a.findViewById<View>(R.id.btnLogout).performClick()
        assertFalse(Node.client.loggedIn())
        assertFalse(Node.getSharing())
        assertEquals(NodeService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.loginGroup).visibility)
    }

    @Test
    fun sessionSurvivesARestart() {
        signIn("ann@example.com", "pw ann")
        // Clears Node's prefs field, so the next Node.init reads the saved state back, as a new
        // process would.
        newProcess()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("ann@example.com", text(a, R.id.tvEmail))
        // The restored token is still accepted.
        assertTrue(Node.client.get("/api/earnings").contains("points_earned"))
    }

    @Test
    fun languagePickerSetsTheLocale() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<View>(R.id.btnLang).performClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // The first language entry is checked at start; picking the second one sets Vietnamese.
        assertEquals(0, dialog.listView.checkedItemPosition)
        shadowOf(dialog.listView).performItemClick(1)
        assertEquals("vi", AppCompatDelegate.getApplicationLocales().toLanguageTags())
    }

    @Test
    fun openWebShowsTheApiHost() {
        val a = signIn("bob@example.com", "pw bob")
        a.findViewById<View>(R.id.btnWeb).performClick()
        assertEquals(platform.apiUrl(), shadowOf(app).nextStartedActivity.dataString)
        // From here on, Robolectric only starts activities that something can handle, so the
        // second press finds no browser.
        shadowOf(app).checkActivities(true)
        a.findViewById<View>(R.id.btnWeb).performClick()
        assertEquals(a.getString(R.string.msg_no_browser), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun asksForNotificationPermission() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The permission request is made on launch, before any sign-in.
        assertTrue(shadowOf(a).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
    }

    @Test
    fun notificationFollowsTheNodeAndStops() {
        signIn("bob@example.com", "pw bob")
        Node.setSharing(true)
        val controller = Robolectric.buildService(NodeService::class.java, Intent(app, NodeService::class.java))
        val service = controller.create().startCommand(0, 1).get()
        // Only its Stop action is used; the status text is read from the notification manager
        // below.
        val notif = { shadowOf(service).lastForegroundNotification }
        val idle = app.getString(R.string.node_notif_text, app.getString(R.string.node_status_online_idle))
        waitFor { shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications
            .any { it.extras.getString(Notification.EXTRA_TEXT) == idle } }
        assertTrue(Node.client.connected())
        val stop = notif().actions.single { it.title == app.getString(R.string.node_btn_stop) }
        // Delivers the Stop action's own intent, which carries ACTION_STOP, as a second start
        // command.
        controller.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)
        assertFalse(Node.getSharing())
        assertTrue(shadowOf(service).isStoppedBySelf)
        // destroy only queues client.stop on the worker, so the disconnect is waited for rather
        // than checked at once.
        controller.destroy()
        waitFor { !Node.client.connected() }
    }

    @Test
    fun formatsPointsAndBytes() {
        assertEquals("2", MainActivity.fmtPoints(2 * POINT))
        assertEquals("1.5", MainActivity.fmtPoints(1_500_000))
        // 10 is far below one point and prints as 0.
        assertEquals("0", MainActivity.fmtPoints(10))
        assertEquals("512 B", MainActivity.fmtBytes(512))
        // 1536 bytes is 1.5 KB, shown with two decimals. 1 shl 50 bytes stays in TB as 1024.00, so
        // TB is the largest unit used.
        assertEquals("1.50 KB", MainActivity.fmtBytes(1536))
        assertEquals("1024.00 TB", MainActivity.fmtBytes(1L shl 50))
    }
}
