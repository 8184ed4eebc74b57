// Stand-in for the native (Go) side of cydeto.Client, the platform client, under Robolectric: a
// shadow that takes the place of its native methods (robolectric.properties instruments the
// package cydeto and lists this shadow). It does the client's work over HTTP against the platform
// API: sign-in with the token kept and sent, the state as JSON, earnings, get and post, and the
// connection to the gateway, which stays open while the node is connected.
package standin;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import cydeto.Client;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(Client.class)
public class ShadowClient {
    private static final AtomicInteger nextRefnum = new AtomicInteger(1);

    @RealObject private Client real;
    private String gateway = "";
    private String api = "";
    private volatile String email = "";
    private volatile String token = "";
    private volatile HttpURLConnection tunnel;

    @Implementation
    protected void __constructor__(String gateway, String api) {
        this.gateway = gateway;
        this.api = api;
        Shadow.invokeConstructor(Client.class, real, from(String.class, gateway), from(String.class, api));
    }

    @Implementation
    protected static int __NewClient(String gateway, String api) {
        return nextRefnum.getAndIncrement();
    }

    @Implementation
    protected void restoreState(String blob) {
        try {
            JSONObject o = new JSONObject(blob);
            email = o.optString("email");
            token = o.optString("token");
        } catch (Exception e) {
            // A state that does not parse leaves the client signed out.
        }
    }

    @Implementation
    protected String stateJSON() throws Exception {
        return new JSONObject().put("email", email).put("token", token).toString();
    }

    @Implementation
    protected void login(String email, String password) throws Exception {
        token = "";
        String r = call("POST", "/api/login", new JSONObject().put("email", email).put("password", password).toString());
        token = new JSONObject(r).getString("token");
        this.email = email;
    }

    @Implementation
    protected void logout() {
        stop();
        try {
            call("POST", "/api/logout", "{}");
        } catch (Exception e) {
            // Signed out here whatever the server says.
        }
        token = "";
        email = "";
    }

    @Implementation
    protected void start() throws Exception {
        if (token.isEmpty()) throw new Exception("not signed in");
        if (tunnel != null) return;
        // The gateway is reached over HTTP(S) in place of the WebSocket scheme.
        HttpURLConnection c = (HttpURLConnection) new URL(gateway.replaceFirst("^ws", "http")).openConnection();
        c.setConnectTimeout(10_000);
        c.setRequestProperty("Authorization", "Bearer " + token);
        if (c.getResponseCode() >= 400) check(c);
        InputStream in = c.getInputStream();
        tunnel = c;
        Thread reader = new Thread(() -> {
            try {
                while (in.read() >= 0) {
                    // the gateway's keep-alive bytes
                }
            } catch (IOException e) {
                // closed by stop() or by the gateway
            }
            if (tunnel == c) tunnel = null;
        }, "gateway");
        reader.setDaemon(true);
        reader.start();
    }

    @Implementation
    protected void stop() {
        HttpURLConnection c = tunnel;
        tunnel = null;
        if (c != null) c.disconnect();
    }

    @Implementation
    protected boolean loggedIn() {
        return !token.isEmpty();
    }

    @Implementation
    protected boolean connected() {
        return tunnel != null;
    }

    @Implementation
    protected String email() {
        return email;
    }

    @Implementation
    protected String earningsJSON() {
        try {
            return call("GET", "/api/earnings", null);
        } catch (Exception e) {
            return "";
        }
    }

    @Implementation
    protected String get(String path) throws Exception {
        return call("GET", path, null);
    }

    @Implementation
    protected String post(String path, String body) throws Exception {
        return call("POST", path, body);
    }

    private String call(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(api + path).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(10_000);
        c.setReadTimeout(20_000);
        if (!token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        return check(c);
    }

    /** The body of a successful answer; an error status throws with the server's message. */
    private static String check(HttpURLConnection c) throws Exception {
        int status = c.getResponseCode();
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        if (status < 400) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        String message;
        try {
            message = new JSONObject(text).getString("error");
        } catch (Exception e) {
            message = text.isEmpty() ? "HTTP " + status : text;
        }
        throw new Exception(message);
    }
}
