// Stand-in for the platform that the app signs in to: its HTTP API and its gateway, on the JDK's
// com.sun.net.httpserver, bound to a free loopback port. Accounts, tokens, earnings, market
// orders and VPN proxies live in memory and change only through requests (and the set-up calls
// addAccount and addProxy). Amounts are in millionths, as the app reads them. A refused request
// answers with an error status and {"error": message}. The gateway holds a signed-in node's
// connection open, sending a keep-alive byte every half second; a node earns one point for each
// whole minute that it stays connected.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Platform implements AutoCloseable {
    public static final long POINT = 1_000_000;
    private static final Pattern ORDER_ACTION = Pattern.compile("POST /api/orders/(\\d+)/(take|submit-tx|cancel)");

    private static final class Account {
        final String password;
        long points;
        long earned;
        String wallet = "";
        String network = "trc20";
        int online;
        long onlineSince;

        Account(String password) {
            this.password = password;
        }
    }

    private static final class Order {
        final int id;
        final Account seller;
        final long points;
        final long price;
        String status = "LISTING";
        Account buyer;
        String payTo = "";
        String network = "";
        String txHash = "";
        long completedAt;

        Order(int id, Account seller, long points, long price) {
            this.id = id;
            this.seller = seller;
            this.points = points;
            this.price = price;
        }
    }

    private static final class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private final List<String[]> proxies = new ArrayList<>();
    private int proxyTurn;
    private volatile boolean closed;

    public Platform() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", this::api);
        server.createContext("/tunnel", this::tunnel);
        server.setExecutor(threads);
        server.start();
    }

    public String apiUrl() {
        InetSocketAddress a = server.getAddress();
        return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort();
    }

    public String gatewayUrl() {
        return apiUrl().replaceFirst("^http", "ws") + "/tunnel";
    }

    public synchronized void addAccount(String email, String password, long points, long earned) {
        Account a = new Account(password);
        a.points = points;
        a.earned = earned;
        accounts.put(email, a);
    }

    /** A proxy on offer to VPN users; certSha empty for a plain SOCKS5 proxy. */
    public synchronized void addProxy(String country, String socksUrl, String certSha) {
        proxies.add(new String[] {country, socksUrl, certSha});
    }

    @Override
    public void close() {
        closed = true;
        server.stop(0);
        threads.shutdownNow();
    }

    private static String token(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth == null ? "" : auth.replaceFirst("^Bearer ", "");
    }

    private void api(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject out;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject in = body.isBlank() ? new JSONObject() : new JSONObject(body);
            synchronized (this) {
                out = route(ex.getRequestMethod() + " " + ex.getRequestURI().getPath(), in, token(ex));
            }
        } catch (Refused e) {
            status = e.status;
            out = error(e.getMessage());
        } catch (Exception e) {
            status = 400;
            out = error("bad request: " + e.getMessage());
        }
        send(ex, status, out);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private JSONObject route(String request, JSONObject in, String token) throws Exception {
        if (request.equals("POST /api/login")) {
            Account a = accounts.get(in.optString("email"));
            if (a == null || !a.password.equals(in.optString("password"))) {
                throw new Refused(401, "wrong email or password");
            }
            String issued = UUID.randomUUID().toString();
            tokens.put(issued, a);
            return new JSONObject().put("token", issued);
        }
        Account me = tokens.get(token);
        if (me == null) throw new Refused(401, "sign in first");
        switch (request) {
            case "POST /api/logout":
                tokens.remove(token);
                return new JSONObject();
            case "GET /api/earnings":
                return new JSONObject().put("points_earned", earned(me));
            case "GET /api/me":
                return new JSONObject().put("points", balance(me)).put("sellable_points", sellable(me))
                        .put("wallet_address", me.wallet).put("wallet_network", me.network);
            case "POST /api/profile/wallet":
                String network = in.optString("network");
                if (in.optString("address").isBlank() || !(network.equals("trc20") || network.equals("bep20"))) {
                    throw new Refused(400, "a wallet address and a network of trc20 or bep20 are needed");
                }
                me.wallet = in.getString("address").trim();
                me.network = network;
                return new JSONObject();
            case "GET /api/orders":
                JSONArray open = new JSONArray();
                for (Order o : orders) {
                    if (o.status.equals("LISTING") && o.seller != me) {
                        open.put(new JSONObject().put("id", o.id).put("points", o.points).put("price_usdt", o.price));
                    }
                }
                return new JSONObject().put("orders", open);
            case "POST /api/orders":
                long points = in.optLong("points");
                long price = in.optLong("price_usdt");
                if (points <= 0 || price <= 0) throw new Refused(400, "points and price must be above zero");
                if (me.wallet.isEmpty()) throw new Refused(400, "set a wallet address first");
                if (points > sellable(me)) throw new Refused(400, "not enough sellable points");
                Order order = new Order(orders.size() + 1, me, points, price);
                orders.add(order);
                return new JSONObject().put("id", order.id);
            case "GET /api/orders/mine":
                JSONArray buys = new JSONArray();
                JSONArray sells = new JSONArray();
                for (Order o : orders) {
                    if (o.buyer == me) {
                        buys.put(new JSONObject().put("id", o.id).put("points", o.points).put("status", o.status)
                                .put("pay_to", o.payTo).put("network", o.network).put("price_usdt", o.price));
                    }
                    if (o.seller == me) {
                        sells.put(new JSONObject().put("id", o.id).put("points", o.points)
                                .put("price_usdt", o.price).put("status", o.status));
                    }
                }
                return new JSONObject().put("as_buyer", buys).put("as_seller", sells);
            case "GET /api/market/history":
                JSONArray trades = new JSONArray();
                for (int i = orders.size() - 1; i >= 0; i--) {
                    Order o = orders.get(i);
                    if (o.status.equals("COMPLETED")) {
                        trades.put(new JSONObject().put("points", o.points).put("price_usdt", o.price)
                                .put("network", o.network).put("tx_hash", o.txHash).put("completed_at", o.completedAt));
                    }
                }
                return new JSONObject().put("trades", trades);
            case "GET /api/vpn/countries":
                TreeSet<String> countries = new TreeSet<>();
                for (String[] p : proxies) countries.add(p[0]);
                return new JSONObject().put("countries", new JSONArray(countries));
            case "POST /api/vpn/proxy":
                if (balance(me) <= 0) throw new Refused(402, "not enough points");
                String country = in.optString("country");
                List<String[]> offered = new ArrayList<>();
                for (String[] p : proxies) {
                    if (country.isEmpty() || p[0].equals(country)) offered.add(p);
                }
                if (offered.isEmpty()) throw new Refused(404, "no proxy available");
                String[] p = offered.get(proxyTurn++ % offered.size());
                JSONObject proxy = new JSONObject().put("country", p[0]).put("socks_url", p[1]);
                return p[2].isEmpty() ? proxy : proxy.put("cert_sha", p[2]);
            default:
                Matcher m = ORDER_ACTION.matcher(request);
                if (m.matches()) return orderAction(Integer.parseInt(m.group(1)), m.group(2), in, me);
                throw new Refused(404, "not found: " + request);
        }
    }

    private JSONObject orderAction(int id, String action, JSONObject in, Account me) throws Exception {
        if (id < 1 || id > orders.size()) throw new Refused(404, "no such order");
        Order o = orders.get(id - 1);
        switch (action) {
            case "take":
                if (!o.status.equals("LISTING")) throw new Refused(409, "the order is no longer open");
                if (o.seller == me) throw new Refused(409, "you cannot buy your own order");
                o.status = "PENDING";
                o.buyer = me;
                o.payTo = o.seller.wallet;
                o.network = o.seller.network;
                return new JSONObject().put("pay_to", o.payTo).put("network", o.network).put("amount_micro_usdt", o.price);
            case "submit-tx":
                if (!o.status.equals("PENDING") || o.buyer != me) throw new Refused(409, "no payment is awaited from you");
                String tx = in.optString("tx_hash").trim();
                if (tx.isEmpty()) throw new Refused(400, "tx_hash is required");
                o.status = "COMPLETED";
                o.txHash = tx;
                o.completedAt = System.currentTimeMillis() / 1000;
                o.seller.points -= o.points;
                me.points += o.points;
                return new JSONObject();
            default:
                if (!o.status.equals("LISTING") || o.seller != me) throw new Refused(409, "only your listed orders can be cancelled");
                o.status = "CANCELLED";
                return new JSONObject();
        }
    }

    private long accrued(Account a) {
        return a.online > 0 ? (System.currentTimeMillis() - a.onlineSince) / 60_000 * POINT : 0;
    }

    private long earned(Account a) {
        return a.earned + accrued(a);
    }

    private long balance(Account a) {
        return a.points + earned(a);
    }

    /** The balance less the points in the account's sales that are listed or awaiting payment. */
    private long sellable(Account a) {
        long held = 0;
        for (Order o : orders) {
            if (o.seller == a && (o.status.equals("LISTING") || o.status.equals("PENDING"))) held += o.points;
        }
        return balance(a) - held;
    }

    private void tunnel(HttpExchange ex) throws IOException {
        Account a;
        synchronized (this) {
            a = tokens.get(token(ex));
        }
        if (a == null) {
            send(ex, 401, error("sign in first"));
            return;
        }
        synchronized (this) {
            if (a.online++ == 0) a.onlineSince = System.currentTimeMillis();
        }
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            while (!closed) {
                out.write('\n');
                out.flush();
                Thread.sleep(500);
            }
        } catch (IOException | InterruptedException e) {
            // the node has gone
        } finally {
            synchronized (this) {
                a.earned += accrued(a);
                a.online--;
                a.onlineSince = System.currentTimeMillis();
            }
        }
    }
}
