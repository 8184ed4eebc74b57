// Stand-in for the native (Go) side of the package cydeto under Robolectric: newClient makes a
// Client, whose own native side is ShadowClient; the package init has nothing to set up.
package standin;

import cydeto.Client;
import cydeto.Cydeto;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Cydeto.class)
public class ShadowCydeto {
    @Implementation
    protected static void _init() {}

    @Implementation
    protected static Client newClient(String gatewayURL, String platformAPIURL) {
        return new Client(gatewayURL, platformAPIURL);
    }
}
