/*
 * Runs MarketActivity against the platform, with a second client for each extra user, so one
 * account can list or take orders while the screen under test belongs to another. The seller puts
 * points up for sale through the API. The test then opens the market as buyer or seller through
 * MainActivity's button and waits for the first balance load. Points and prices are counted in
 * millionths, as the asserted texts show: 1_500_000 reads as 1.50 USDT.
 */
package io.helmet369.node

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import cydeto.Cydeto
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.Platform.POINT

@RunWith(RobolectricTestRunner::class)
class MarketTest : HostTest() {
    init {
        platform.addAccount("sam@example.com", "pw", 10 * POINT, 0)
        // One account with 10 points to sell, and one with a single point to buy with.
        platform.addAccount("bea@example.com", "pw", POINT, 0)
    }

    /** Another user of the platform, through a client of its own. */
    private fun user(email: String) =
        Cydeto.newClient(platform.gatewayUrl(), platform.apiUrl()).apply { login(email, "pw") }

    /**
     * Saves a wallet for the seller before posting the order, and returns the new order's id for
     * later take and submit-tx calls.
     */
    private fun listSale(points: Long, price: Long): String {
        val sam = user("sam@example.com")
        sam.post("/api/profile/wallet", """{"address":"TSam","network":"bep20"}""")
        return JSONObject(sam.post("/api/orders", """{"points":$points,"price_usdt":$price}""")).getString("id")
    }

    private fun open(email: String): MarketActivity {
        signIn(email, "pw").findViewById<View>(R.id.btnMarket).performClick()
        val intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedActivity
        val m = Robolectric.buildActivity(MarketActivity::class.java, intent).setup().get()
        // The balance text leaves its default only once the first load has answered.
        waitFor { m.findViewById<TextView>(R.id.balanceText).text != m.getString(R.string.market_balance_default) }
        return m
    }

    /**
     * Collects every Button under a view, depth first, since order rows nest their buttons.
     */
    private fun buttons(v: View): List<Button> =
        if (v is Button) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { buttons(v.getChildAt(it)) } else listOf()

    private fun type(m: MarketActivity, id: Int, s: String) = m.findViewById<EditText>(id).setText(s)

    private fun toastIs(m: MarketActivity, id: Int) = waitFor { ShadowToast.getTextOfLatestToast() == m.getString(id) }

    @Test
    fun balanceAndSavedWalletFillOnce() {
        listSale(2 * POINT, POINT)
        val m = open("sam@example.com")
        // Ten points held, of which two are already listed, leaves eight sellable.
        assertEquals(m.getString(R.string.market_balance, "10", "8"), m.findViewById<TextView>(R.id.balanceText).text.toString())
        assertEquals("TSam", m.findViewById<EditText>(R.id.etWallet).text.toString())
        assertEquals("bep20", m.findViewById<Spinner>(R.id.spNetwork).selectedItem)
        type(m, R.id.etWallet, "TNew")
        m.findViewById<View>(R.id.btnRefresh).performClick()
        waitFor { m.findViewById<ViewGroup>(R.id.myOrdersContainer).childCount > 0 }
        // The saved wallet fills the field only on the first load, so a refresh keeps what was
        // typed.
        assertEquals("TNew", m.findViewById<EditText>(R.id.etWallet).text.toString())
    }

    @Test
    fun buyTakesAnOrderAndSubmitsTheHash() {
        listSale(4 * POINT, 600_000)
        val m = open("bea@example.com")
        waitFor { buttons(m.findViewById(R.id.marketContainer)).isNotEmpty() }
        buttons(m.findViewById(R.id.marketContainer)).single().performClick()
        val pay = m.findViewById<ViewGroup>(R.id.payPanel)
        waitFor { pay.visibility == View.VISIBLE }
        // 600_000 reads as 0.60 USDT, the network is shown in capitals and the seller's saved
        // wallet is the address to pay.
        assertEquals(m.getString(R.string.market_pay_instruction, "0.60", "BEP20", "TSam"), (pay.getChildAt(0) as TextView).text.toString())
        buttons(pay).single().performClick()
        // Pressing submit with an empty hash field is stopped on the device.
        assertEquals(m.getString(R.string.market_toast_paste_txid), ShadowToast.getTextOfLatestToast())
        (pay.getChildAt(1) as EditText).setText("0xabc")
        buttons(pay).single().performClick()
        toastIs(m, R.string.market_toast_tx_sent)
        assertEquals(View.GONE, pay.visibility)
        // The buyer's single point plus the four bought makes five once the hash is sent.
        assertEquals(5 * POINT, JSONObject(Node.client.get("/api/me")).getLong("points"))
    }

    @Test
    fun myOrdersOfferContinueAndCancel() {
        val taken = listSale(POINT, POINT)
        // The buyer takes the first sale, leaving it PENDING; the second sale stays LISTING.
        user("bea@example.com").post("/api/orders/$taken/take", "{}")
        listSale(2 * POINT, POINT)
        val b = open("bea@example.com")
        waitFor { buttons(b.findViewById(R.id.myOrdersContainer)).isNotEmpty() }
        val pay = buttons(b.findViewById(R.id.myOrdersContainer)).single()
        // For the buyer, a taken order offers to continue paying, which reopens the pay panel.
        assertEquals(b.getString(R.string.market_btn_pay_continue), pay.text)
        pay.performClick()
        assertEquals(View.VISIBLE, b.findViewById<View>(R.id.payPanel).visibility)

        // Resets Node so the seller can sign in as if in a fresh process.
        newProcess()
        val s = open("sam@example.com")
        waitFor { buttons(s.findViewById(R.id.myOrdersContainer)).isNotEmpty() }
        // The PENDING sale has no button; the LISTING one can be cancelled.
        buttons(s.findViewById(R.id.myOrdersContainer)).single().performClick()
        toastIs(s, R.string.market_toast_cancelled)
        assertTrue(Node.client.get("/api/orders/mine").contains("CANCELLED"))
    }

    @Test
    fun sellSavesTheWalletAndPostsTheOrder() {
        val m = open("bea@example.com")
        m.findViewById<View>(R.id.tabSell).performClick()
        assertEquals(View.VISIBLE, m.findViewById<View>(R.id.viewSell).visibility)
        assertEquals(View.GONE, m.findViewById<View>(R.id.viewSan).visibility)
        m.findViewById<View>(R.id.btnSell).performClick()
        // An empty form is refused before any request is made.
        assertEquals(m.getString(R.string.market_toast_invalid_sell), ShadowToast.getTextOfLatestToast())
        type(m, R.id.etWallet, "TBea")
        type(m, R.id.etPoints, "5")
        type(m, R.id.etPrice, "1")
        m.findViewById<View>(R.id.btnSell).performClick()
        // The wallet is saved first; then the platform refuses more points than the account has.
        waitFor { ShadowToast.getTextOfLatestToast() == "not enough sellable points" }
        type(m, R.id.etPoints, "0.5")
        m.findViewById<View>(R.id.btnSell).performClick()
        toastIs(m, R.string.market_toast_order_posted)
        val me = JSONObject(Node.client.get("/api/me"))
        assertEquals("TBea", me.getString("wallet_address"))
        // Selling 0.5 of one point leaves 500_000 sellable.
        assertEquals(500_000, me.getLong("sellable_points"))
    }

    @Test
    fun historyListsTradesAndSuggestsThePrice() {
        // A completed sale of ten points for 1.50 USDT, so the history implies 0.15 USDT per
        // point.
        val id = listSale(10 * POINT, 1_500_000)
        user("bea@example.com").apply {
            post("/api/orders/$id/take", "{}")
            post("/api/orders/$id/submit-tx", """{"tx_hash":"0x0123456789abcdef0123"}""")
        }
        val m = open("bea@example.com")
        val rows = m.findViewById<ViewGroup>(R.id.historyContainer)
        waitFor { rows.childCount > 0 }
        val row = rows.getChildAt(0) as ViewGroup
        assertTrue((row.getChildAt(0) as TextView).text.endsWith("10 points · 1.50 USDT · BEP20"))
        // The row's second child opens a block explorer page for the transaction, built from the
        // hash.
        row.getChildAt(1).performClick()
        assertEquals("https://bscscan.com/tx/0x0123456789abcdef0123",
            shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)

        type(m, R.id.etPoints, "20")
        // Twenty points at 0.15 each suggests a price of 3.
        assertEquals("3", m.findViewById<EditText>(R.id.etPrice).text.toString())
        // In a decimal-comma locale, a non-whole suggested price is still one the sale accepts.
        val locale = Locale.getDefault()
        // Three points suggest 0.45, which this locale would print with a comma.
        Locale.setDefault(Locale.GERMANY)
        try {
            type(m, R.id.etWallet, "TBea")
            type(m, R.id.etPoints, "3")
            m.findViewById<View>(R.id.btnSell).performClick()
            toastIs(m, R.string.market_toast_order_posted)
        } finally { Locale.setDefault(locale) }
        type(m, R.id.etPrice, "5")
        type(m, R.id.etPoints, "30")
        // A price typed by hand is kept; thirty points would otherwise suggest 4.5.
        assertEquals("5", m.findViewById<EditText>(R.id.etPrice).text.toString())
    }
}
