package io.helmet369.node

import android.content.Context
import android.content.SharedPreferences

import cydeto.Client
import cydeto.Cydeto

/**
 * The process-wide node: one platform client and the settings kept in SharedPreferences.
 * init runs once per process, before any screen or service reads from here.
 */
object Node {
    private lateinit var prefs: SharedPreferences

    /** Replaced by setServer when the endpoints change; read it again after that. */
    @Volatile lateinit var client: Client
        private set

    @Synchronized
    fun init(context: Context) {
        if (::prefs.isInitialized) return
        prefs = context.applicationContext.getSharedPreferences("node", Context.MODE_PRIVATE)
        client = Cydeto.newClient(getGatewayUrl(), getApiBase())
        // The saved state carries the sign-in, so a new start of the app stays signed in.
        prefs.getString("state", null)?.let { client.restoreState(it) }
    }

    fun saveState() {
        prefs.edit().putString("state", client.stateJSON()).apply()
    }

    /** Empty until a server is set; the callers fall back to their defaults. */
    fun getApiBase(): String = prefs.getString("api", "") ?: ""

    fun getGatewayUrl(): String = prefs.getString("gateway", "") ?: ""

    /**
     * Stores both endpoints and gives the client the new ones. The client is made anew only when
     * they change, since it takes its endpoints when it is created.
     */
    @Synchronized
    fun setServer(api: String, gw: String) {
        if (api == getApiBase() && gw == getGatewayUrl()) return
        prefs.edit().putString("api", api).putString("gateway", gw).apply()
        client = Cydeto.newClient(gw, api)
    }

    fun getConsented(): Boolean = prefs.getBoolean("consented", false)

    fun setConsented(consented: Boolean) {
        prefs.edit().putBoolean("consented", consented).apply()
    }

    fun getSharing(): Boolean = prefs.getBoolean("sharing", false)

    fun setSharing(sharing: Boolean) {
        prefs.edit().putBoolean("sharing", sharing).apply()
    }
}
