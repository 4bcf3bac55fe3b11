import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.lordevex.plugins.webauthn.WebauthnPlugin;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does what Capacitor's bridge does: loads the plugin into an activity and makes each call of the
 * file named by -Dcalls (a method's name and its options as JSON, one a line) through the
 * plugin method of that name, then prints how the call settled.
 * Run: mvn test -Dtest=WebauthnExample [-Dcalls=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class WebauthnExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebauthnPlugin plugin = new WebauthnPlugin();
        plugin.setHost(activity, activity);
        plugin.load();
        String name = WebauthnPlugin.class.getAnnotation(CapacitorPlugin.class).name();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            String[] parts = line.trim().split("\\s+", 2);
            if (parts[0].isEmpty()) {
                continue;
            }
            Method method = WebauthnPlugin.class.getMethod(parts[0], PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) {
                throw new IllegalArgumentException(parts[0] + " is not a plugin method");
            }
            PluginCall call = new PluginCall(new JSObject(parts.length > 1 ? parts[1] : "{}"));
            method.invoke(plugin, call);
            shadowOf(Looper.getMainLooper()).idle();
            String settled = call.getResolved() != null ? "resolved " + call.getResolved()
                    : call.getRejected() != null ? "rejected " + call.getRejected() : "not settled";
            System.out.println(name + "." + parts[0] + ": " + settled);
        }
    }
}
