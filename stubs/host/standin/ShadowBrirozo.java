// Stand-in for the native (Go) side of brirozo, which forwards a TUN device's traffic to a SOCKS5
// proxy (or over TLS), under Robolectric. No packet is forwarded here. It checks what it is given
// as the library must: the proxy address has to parse and answer a TCP connection, or the start
// throws, which is what turns on the app's kill switch.
package standin;

import brirozo.Brirozo;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Brirozo.class)
public class ShadowBrirozo {
    @Implementation
    protected static void _init() {}

    @Implementation
    protected static void start(long tunFd, String proxyAddr, long mtu) throws Exception {
        URI u = new URI(proxyAddr);
        reach(u.getHost(), u.getPort());
    }

    @Implementation
    protected static void startTLS(long tunFd, String proxyAddr, String user, String password,
            String certSha, long mtu) throws Exception {
        URI u = new URI("tls://" + proxyAddr);
        reach(u.getHost(), u.getPort());
    }

    @Implementation
    protected static void stop() {}

    private static void reach(String host, int port) throws Exception {
        if (host == null || port <= 0) throw new Exception("bad proxy address");
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), 3000);
        } catch (IOException e) {
            throw new Exception("proxy " + host + ":" + port + " unreachable: " + e.getMessage());
        }
    }
}
