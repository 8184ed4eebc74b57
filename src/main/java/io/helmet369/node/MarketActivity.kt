/*
 * Runs a screen where points are traded for USDT. It loads the balance, open orders, the user's
 * own orders and completed trades from the server, and rebuilds each section as rows of views. The
 * user can list points for sale, take an order, and submit a payment transaction hash. Every
 * request goes through apiGet or apiPost, which run the call on one background thread and post the
 * response text back to the main thread, so all view work happens there. Amounts travel as whole
 * micro-units (1,000,000 per point or per USDT), and renderHistory feeds the average price per
 * point that suggestPrice writes into the price field.
 */
package io.helmet369.node

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButtonToggleGroup
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class MarketActivity : AppCompatActivity() {
    /**
     * Requests queue on one thread and run one at a time, so the four loads started by loadAll
     * finish in the order they were submitted.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Results are posted to the main looper because the callbacks create and change views.
     */
    private val ui = Handler(Looper.getMainLooper())

    private lateinit var balanceText: TextView
    private lateinit var subTabs: MaterialButtonToggleGroup
    private lateinit var viewSan: View
    private lateinit var viewSell: View
    private lateinit var viewHistory: View
    private lateinit var marketContainer: LinearLayout
    private lateinit var myOrdersContainer: LinearLayout
    private lateinit var historyContainer: LinearLayout
    private lateinit var payPanel: LinearLayout
    private lateinit var etWallet: EditText
    private lateinit var spNetwork: Spinner
    private lateinit var etPoints: EditText
    private lateinit var etPrice: EditText
    private lateinit var tvPriceHint: TextView

    /**
     * savedWallet and savedNet mirror the wallet last read from /api/me or last saved by doSell,
     * which compares against them to skip a redundant save. prefilled makes only the first /api/me
     * response fill the input fields, so later refreshes keep the user's edits.
     */
    private var savedWallet = ""
    private var savedNet = "trc20"
    private var prefilled = false

    // Αυτόματη τιμή από ιστορικό: μέση τιμή USDT ανά πόντο· priceManual = ο χρήστης άλλαξε την τιμή
    private var avgPerPoint = 0.10
    /**
     * avgHasData is false while avgPerPoint holds the 0.10 default rather than a value from
     * history. settingPrice is true only while suggestPrice writes etPrice.
     */
    private var avgHasData = false
    private var priceManual = false
    private var settingPrice = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before loadAll, which reaches Node.client through apiGet and apiPost.
        Node.init(this)
        setContentView(R.layout.activity_market)
        title = getString(R.string.market_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        balanceText = findViewById(R.id.balanceText)
        subTabs = findViewById(R.id.subTabs)
        viewSan = findViewById(R.id.viewSan)
        viewSell = findViewById(R.id.viewSell)
        viewHistory = findViewById(R.id.viewHistory)
        marketContainer = findViewById(R.id.marketContainer)
        myOrdersContainer = findViewById(R.id.myOrdersContainer)
        payPanel = findViewById(R.id.payPanel)
        historyContainer = findViewById(R.id.historyContainer)
        etWallet = findViewById(R.id.etWallet)
        spNetwork = findViewById(R.id.spNetwork)
        etPoints = findViewById(R.id.etPoints)
        etPrice = findViewById(R.id.etPrice)
        tvPriceHint = findViewById(R.id.tvPriceHint)

        // Both loadAll and doSell rely on this exact list of network names.
        spNetwork.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
            listOf("trc20", "bep20"))

        // The listener is registered before the check below, so checking tabSan runs showSubTab
        // and sets the initial visibility.
        subTabs.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (isChecked) showSubTab(checkedId)
        }
        subTabs.check(R.id.tabSan)

        // Προτείνει τιμή από το ιστορικό όταν ο χρήστης βάζει πόντους (εκτός αν άλλαξε την τιμή)
        etPoints.addTextChangedListener(simpleWatcher { if (!priceManual) suggestPrice() })
        // Any price edit not made by suggestPrice sets priceManual. This stops further suggestions
        // until a successful sell resets it.
        etPrice.addTextChangedListener(simpleWatcher { if (!settingPrice) priceManual = true })

        findViewById<Button>(R.id.btnSell).setOnClickListener { doSell() }
        findViewById<Button>(R.id.btnRefresh).setOnClickListener { loadAll() }

        // Until history arrives, the hint shows the 0.10 default with its default note.
        updatePriceHint()
        loadAll()
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    /**
     * Exactly one of the three views stays visible for a known tab id; an unknown id hides all
     * three.
     */
    private fun showSubTab(checkedId: Int) {
        viewSan.visibility = if (checkedId == R.id.tabSan) View.VISIBLE else View.GONE
        viewSell.visibility = if (checkedId == R.id.tabSell) View.VISIBLE else View.GONE
        viewHistory.visibility = if (checkedId == R.id.tabHistory) View.VISIBLE else View.GONE
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()
    /**
     * Only afterTextChanged forwards to the callback; the other two hooks do nothing.
     */
    private fun simpleWatcher(after: () -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, changed: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) { after() }
    }

    /**
     * On failure, onOk is not called. The user sees the exception message, or a generic network
     * error if there is no message.
     */
    private fun apiGet(path: String, onOk: (String) -> Unit) {
        io.execute {
            try {
                val r = Node.client.get(path)
                ui.post { onOk(r) }
            } catch (e: Exception) {
                ui.post { toast(e.message ?: getString(R.string.market_toast_network_error)) }
            }
        }
    }
    private fun apiPost(path: String, body: String, onOk: (String) -> Unit) {
        io.execute {
            try {
                val r = Node.client.post(path, body)
                ui.post { onOk(r) }
            } catch (e: Exception) {
                ui.post { toast(e.message ?: getString(R.string.market_toast_network_error)) }
            }
        }
    }

    /**
     * For example, 2,000,000 gives "2" and 1,500,000 gives "1.50". Whole values drop their
     * decimals.
     */
    private fun fmtPts(micro: Long): String {
        val v = micro / 1_000_000.0
        return if (v == v.toLong().toDouble()) v.toLong().toString() else "%.2f".format(v)
    }
    /**
     * For example, 2,345,678 micro-USDT gives "2.35".
     */
    private fun fmtUsdt(micro: Long) = "%.2f".format(micro / 1_000_000.0)
    /**
     * "1.5" gives 1,500,000. Blank or unparsable text gives 0, which doSell rejects.
     */
    private fun micro(s: String) = Math.round((s.trim().toDoubleOrNull() ?: 0.0) * 1_000_000)
    /**
     * Shows up to four decimals with trailing zeros removed, for example 2.0 gives "2", 0.1500
     * gives "0.15" and 0.333333 gives "0.3333". The decimal sign is "." in every locale, so that
     * micro reads the text back.
     */
    private fun trimNum(v: Double): String = if (v == v.toLong().toDouble()) v.toLong().toString()
        else "%.4f".format(Locale.US, v).trimEnd('0').trimEnd('.')

    /**
     * Each of the four callbacks replaces only its own section or state, so one failed request
     * leaves the others intact.
     */
    private fun loadAll() {
        apiGet("/api/me") { txt ->
            val o = JSONObject(txt)
            // Shows both the total points and the portion that can be sold.
            balanceText.text = getString(R.string.market_balance, fmtPts(o.optLong("points")),
                fmtPts(o.optLong("sellable_points")))
            savedWallet = o.optString("wallet_address")
            // An empty network from the server falls back to trc20.
            savedNet = o.optString("wallet_network").ifEmpty { "trc20" }
            if (!prefilled) {
                prefilled = true
                if (savedWallet.isNotEmpty()) etWallet.setText(savedWallet)
                // A network outside the spinner's list leaves the current selection unchanged.
                val idx = listOf("trc20", "bep20").indexOf(savedNet)
                if (idx >= 0) spNetwork.setSelection(idx)
            }
        }
        apiGet("/api/orders") { txt ->
            val arr = JSONObject(txt).optJSONArray("orders") ?: JSONArray()
            renderMarket(arr)
        }
        apiGet("/api/orders/mine") { txt -> renderMine(JSONObject(txt)) }
        apiGet("/api/market/history") { txt ->
            renderHistory(JSONObject(txt).optJSONArray("trades") ?: JSONArray())
        }
    }

    private fun updatePriceHint() {
        tvPriceHint.text = getString(R.string.market_price_hint, trimNum(avgPerPoint)) +
            (if (!avgHasData) getString(R.string.market_price_hint_default) else "")
    }

    /**
     * Blank, unparsable or non-positive points leave the price untouched. For example, 50 points
     * at 0.12 per point writes "6". setText fires the price watcher synchronously, so settingPrice
     * is raised around it to keep priceManual false.
     */
    private fun suggestPrice() {
        val pts = etPoints.text.toString().trim().toDoubleOrNull() ?: 0.0
        if (pts <= 0.0) return
        settingPrice = true
        etPrice.setText(trimNum(pts * avgPerPoint))
        settingPrice = false
    }

    /**
     * Builds grey placeholder text for empty sections.
     */
    private fun hint(s: String) = TextView(this).apply {
        text = s; setTextColor(0xFF888888.toInt()); textSize = 13f; setPadding(0, 8, 0, 8)
    }

    /**
     * Clears and rebuilds the list on every refresh. The text has weight 1, so the Buy button sits
     * at the row's right edge.
     */
    private fun renderMarket(arr: JSONArray) {
        marketContainer.removeAllViews()
        if (arr.length() == 0) { marketContainer.addView(hint(getString(R.string.market_empty_orders))); return }
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, 14, 0, 14)
            }
            val tv = TextView(this).apply {
                text = getString(R.string.market_order_row,
                    fmtPts(o.optLong("points")), fmtUsdt(o.optLong("price_usdt")))
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            val btn = Button(this).apply {
                text = getString(R.string.market_btn_buy)
                setOnClickListener {
                    val id = o.optString("id")
                    // Taking an order returns the address, network and amount to pay, which open
                    // the pay panel.
                    apiPost("/api/orders/$id/take", "{}") { res ->
                        val j = JSONObject(res)
                        showPayPanel(id, j.optString("pay_to"), j.optString("network"),
                            j.optLong("amount_micro_usdt"))
                    }
                }
            }
            row.addView(tv); row.addView(btn)
            marketContainer.addView(row)
        }
    }

    /**
     * Rebuilds the panel each time, so only the latest order's payment details are shown. The
     * instruction text is selectable so the address can be copied.
     */
    private fun showPayPanel(id: String, payTo: String, network: String, amount: Long) {
        payPanel.removeAllViews(); payPanel.visibility = View.VISIBLE
        payPanel.addView(TextView(this).apply {
            text = getString(R.string.market_pay_instruction,
                fmtUsdt(amount), network.uppercase(), payTo)
            setTextIsSelectable(true); textSize = 14f
        })
        val inp = EditText(this).apply { hint = getString(R.string.market_hint_txid); setPadding(0, 16, 0, 0) }
        payPanel.addView(inp)
        payPanel.addView(Button(this).apply {
            text = getString(R.string.market_btn_submit_tx)
            setOnClickListener {
                val tx = inp.text.toString().trim()
                // An empty hash is rejected here without a request.
                if (tx.isEmpty()) { toast(getString(R.string.market_toast_paste_txid)); return@setOnClickListener }
                apiPost("/api/orders/$id/submit-tx",
                    JSONObject().put("tx_hash", tx).toString()) { _ ->
                    toast(getString(R.string.market_toast_tx_sent))
                    // On success, the panel is hidden and every section reloads to show the new
                    // status.
                    payPanel.visibility = View.GONE
                    loadAll()
                }
            }
        })
    }

    /**
     * For example, "10" points and "1.2" USDT become 10,000,000 and 1,200,000. Both must be
     * positive.
     */
    private fun doSell() {
        val pts = micro(etPoints.text.toString())
        val price = micro(etPrice.text.toString())
        if (pts <= 0 || price <= 0) { toast(getString(R.string.market_toast_invalid_sell)); return }
        val w = etWallet.text.toString().trim()
        // With no selection, the network falls back to trc20.
        val net = spNetwork.selectedItem?.toString() ?: "trc20"

        // Kept as a lambda so it can run at once, or only after the wallet save succeeds.
        val post = {
            apiPost("/api/orders",
                JSONObject().put("points", pts).put("price_usdt", price).toString()) {
                toast(getString(R.string.market_toast_order_posted))
                // Clearing etPoints runs suggestPrice, which returns early on zero points.
                // Clearing etPrice sets priceManual through its watcher, so the reset on the next
                // line must come after.
                etPoints.text.clear(); etPrice.text.clear()
                priceManual = false
                loadAll()
            }
        }
        // The wallet is saved first only when an address is entered and it differs from the saved
        // address or network. If that save fails, the order is not posted.
        if (w.isNotEmpty() && (w != savedWallet || net != savedNet)) {
            apiPost("/api/profile/wallet",
                JSONObject().put("address", w).put("network", net).toString()) {
                savedWallet = w; savedNet = net; post()
            }
        } else post()
    }

    /**
     * Besides rendering rows, sums points and USDT over all trades to set the suggested price.
     */
    private fun renderHistory(arr: JSONArray) {
        historyContainer.removeAllViews()
        var totP = 0L; var totU = 0L
        if (arr.length() == 0) {
            historyContainer.addView(hint(getString(R.string.market_empty_history)))
        } else {
            // Formats in the device locale. completed_at is in seconds, so it is multiplied by
            // 1000 for Date.
            val fmt = SimpleDateFormat("dd/MM HH:mm", Locale.getDefault())
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val net = o.optString("network")
                val tx = o.optString("tx_hash")
                val price = o.optLong("price_usdt"); totU += price
                val pts = o.optLong("points"); totP += pts
                val whenStr = if (o.optLong("completed_at") > 0)
                    fmt.format(Date(o.optLong("completed_at") * 1000)) else "—"
                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL; setPadding(0, 12, 0, 12)
                }
                row.addView(TextView(this).apply {
                    text = getString(R.string.market_history_row,
                        whenStr, fmtPts(pts), fmtUsdt(price), net.uppercase())
                    textSize = 13f
                })
                if (tx.isNotEmpty()) {
                    // A hash longer than 18 characters shows its first 10 and last 6 characters
                    // around an ellipsis; shorter hashes show in full.
                    val short = if (tx.length > 18) tx.substring(0, 10) + "…" + tx.substring(tx.length - 6) else tx
                    row.addView(TextView(this).apply {
                        text = getString(R.string.market_txid_row, short)
                        textSize = 12f; setTextColor(0xFF3F51B5.toInt())
                        setOnClickListener {
                            try {
                                // If no app can open the link, the exception leads to a toast.
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(explorerUrl(net, tx))))
                            } catch (e: Exception) { toast(getString(R.string.market_toast_no_explorer)) }
                        }
                    })
                }
                historyContainer.addView(row)
                historyContainer.addView(View(this).apply {
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
                    setBackgroundColor(0xFFEEEEEE.toInt())
                })
            }
        }
        // Πρόταση τιμής = μέσος όρος από το ιστορικό ανά πόντο (αλλιώς 0.10)
        if (totP > 0) { avgPerPoint = totU / totP.toDouble(); avgHasData = true }
        else { avgPerPoint = 0.10; avgHasData = false }
        // For example, trades of 10 points for 1.5 USDT and 5 points for 0.6 USDT give 2,100,000 /
        // 15,000,000 = 0.14 per point. Both sums are in micro-units, so the ratio is USDT per
        // point.
        updatePriceHint()
        // The price is re-suggested with the new average unless the user has typed one.
        if (!priceManual) suggestPrice()
    }

    /**
     * Any network other than bep20 opens the Tron explorer.
     */
    private fun explorerUrl(network: String, tx: String) =
        if (network == "bep20") "https://bscscan.com/tx/$tx" else "https://tronscan.org/#/transaction/$tx"

    /**
     * Buyer rows come first, then seller rows. A single hint appears only when both lists are
     * empty.
     */
    private fun renderMine(d: JSONObject) {
        myOrdersContainer.removeAllViews()
        val buys = d.optJSONArray("as_buyer") ?: JSONArray()
        val sells = d.optJSONArray("as_seller") ?: JSONArray()
        if (buys.length() == 0 && sells.length() == 0) {
            myOrdersContainer.addView(hint(getString(R.string.market_empty_mine))); return
        }
        for (i in 0 until buys.length()) {
            val o = buys.getJSONObject(i)
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL; setPadding(0, 12, 0, 12) }
            row.addView(TextView(this).apply {
                text = getString(R.string.market_my_buy_row,
                    fmtPts(o.optLong("points")), o.optString("status"))
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })
            // A PENDING purchase gets a button that reopens the pay panel, passing price_usdt as
            // the amount.
            if (o.optString("status") == "PENDING") {
                row.addView(Button(this).apply {
                    text = getString(R.string.market_btn_pay_continue)
                    setOnClickListener { showPayPanel(o.optString("id"), o.optString("pay_to"),
                        o.optString("network"), o.optLong("price_usdt")) }
                })
            }
            myOrdersContainer.addView(row)
        }
        for (i in 0 until sells.length()) {
            val o = sells.getJSONObject(i)
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL; setPadding(0, 12, 0, 12) }
            row.addView(TextView(this).apply {
                text = getString(R.string.market_my_sell_row,
                    fmtPts(o.optLong("points")), fmtUsdt(o.optLong("price_usdt")),
                    o.optString("status"))
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })
            // Only LISTING sell orders get a cancel button. A successful cancel reloads every
            // section.
            if (o.optString("status") == "LISTING") {
                row.addView(Button(this).apply {
                    text = getString(R.string.market_btn_cancel)
                    setOnClickListener { apiPost("/api/orders/${o.optString("id")}/cancel", "{}") {
                        toast(getString(R.string.market_toast_cancelled)); loadAll() } }
                })
            }
            myOrdersContainer.addView(row)
        }
    }
}
