/*
 * Opens each screen with no platform and no HostTest reset, and checks only the state it starts
 * in: the sign-in form on the main screen, viewSan rather than viewSell on the market screen, and
 * the off status on the VPN screen.
 */
package io.helmet369.node

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @Test
    fun mainShowsSignInForm() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.loginGroup).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.mainGroup).visibility)
    }

    @Test
    fun marketAndVpnOpenWithTheirLayouts() {
        val m = Robolectric.buildActivity(MarketActivity::class.java).setup().get()
        assertEquals(m.getString(R.string.market_title), m.title)
        assertEquals(View.VISIBLE, m.findViewById<View>(R.id.viewSan).visibility)
        assertEquals(View.GONE, m.findViewById<View>(R.id.viewSell).visibility)
        val v = Robolectric.buildActivity(VpnActivity::class.java).setup().get()
        assertEquals(v.getString(R.string.vpn_status_off), v.findViewById<TextView>(R.id.tvVpnStatus).text.toString())
    }
}
