// Starts the app in its host here: Robolectric opens MainActivity with the stand-ins of stubs/,
// beside a platform stand-in on a free loopback port with one account, and prints what the screen
// shows. Run: mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
package standin;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import io.helmet369.node.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void start() throws Exception {
        try (Platform platform = new Platform()) {
            platform.addAccount("demo@example.com", "demo", 5 * Platform.POINT, 0);
            System.out.println("platform: " + platform.apiUrl() + "  gateway: " + platform.gatewayUrl()
                    + "  account: demo@example.com / demo");
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            print(a.getWindow().getDecorView());
        }
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            System.out.println(v.getClass().getSimpleName() + ": " + (t.getText().length() > 0 ? t.getText() : "[" + t.getHint() + "]"));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
