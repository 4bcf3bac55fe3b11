/*
 * Tests WebauthnPlugin's availability check, registration and sign-in under Robolectric, each with
 * a freshly built activity. Each test loads a plugin into the activity, wraps JSON options in a
 * PluginCall and invokes a plugin method. Where the result comes through a callback, the test
 * idles the main looper before reading how the call settled. Registration and sign-in results are
 * checked by decoding clientDataJSON and comparing its challenge with the one in the request.
 */
package com.lordevex.plugins.webauthn;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

@RunWith(RobolectricTestRunner.class)
public class WebauthnPluginTest {

    /**
     * The challenge and user id are base64url text that the plugin passes along as it stands; the
     * tests compare the echoed challenge with this same text.
     */
    private static final String REGISTRATION = "{\"challenge\":\"cmVnaXN0ZXI\","
            + "\"rp\":{\"id\":\"example.com\",\"name\":\"Example\"},"
            + "\"user\":{\"id\":\"dXNlcg\",\"name\":\"ada\",\"displayName\":\"Ada\"},"
            + "\"pubKeyCredParams\":[{\"type\":\"public-key\",\"alg\":-7}]}";
    /**
     * There is no allowCredentials, so any passkey kept for example.com can answer.
     */
    private static final String SIGN_IN = "{\"challenge\":\"c2lnbi1pbg\",\"rpId\":\"example.com\"}";

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Creates and loads the plugin as its host does. */
    private WebauthnPlugin loaded(Activity hostActivity) {
        WebauthnPlugin plugin = new WebauthnPlugin();
        // The field activity is always the context, and hostActivity is only the activity, so
        // loaded(null) gives a plugin with a context but no activity.
        plugin.setHost(activity, hostActivity);
        plugin.load();
        return plugin;
    }

    private static PluginCall call(String options) throws Exception {
        return new PluginCall(new JSObject(options));
    }

    /**
     * Idling first runs the callbacks posted to the main looper; asserting no rejection makes a
     * failed call fail the test with its message, not return null.
     */
    private static JSObject resolved(PluginCall call) {
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(call.getRejected());
        return call.getResolved();
    }

    /**
     * clientDataJSON is unpadded base64url JSON; the URL decoder accepts it without padding.
     */
    private static String challengeOf(JSONObject credential) throws Exception {
        String clientData = credential.getJSONObject("response").getString("clientDataJSON");
        return new JSONObject(new String(Base64.getUrlDecoder().decode(clientData), UTF_8)).getString("challenge");
    }

    @Test
    public void availabilityFollowsTheDevicesBiometricOrScreenLock() throws Exception {
        WebauthnPlugin plugin = loaded(activity);
        PluginCall available = call("{}");
        plugin.isWebAuthnAvailable(available);
        assertEquals("{\"value\":true}", resolved(available).toString());

        // The same plugin is asked again after this change, so the test expects availability to be
        // read on each call, not fixed at load.
        ShadowBiometricManager biometrics = Shadow.extract(activity.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(false);
        PluginCall unavailable = call("{}");
        plugin.isWebAuthnAvailable(unavailable);
        assertEquals("{\"value\":false}", resolved(unavailable).toString());
    }

    @Test
    public void registrationResolvesWithANewPasskeyForTheChallenge() throws Exception {
        PluginCall registration = call(REGISTRATION);
        loaded(activity).startRegistration(registration);
        JSObject response = resolved(registration);
        assertEquals("public-key", response.getString("type"));
        assertEquals("cmVnaXN0ZXI", challengeOf(response));
    }

    @Test
    public void signInResolvesWithThePasskeyRegisteredBefore() throws Exception {
        // One plugin serves both calls, so the sign-in finds the passkey that the registration
        // made.
        WebauthnPlugin plugin = loaded(activity);
        PluginCall registration = call(REGISTRATION);
        plugin.startRegistration(registration);
        String id = resolved(registration).getString("id");

        PluginCall signIn = call(SIGN_IN);
        plugin.startAuthentication(signIn);
        JSObject assertion = resolved(signIn);
        assertEquals(id, assertion.getString("id"));
        assertEquals("c2lnbi1pbg", challengeOf(assertion));
    }

    @Test
    public void callsRejectWithTheirCause() throws Exception {
        // setHost without load is expected to reject, so the manager must be set up in load.
        WebauthnPlugin notLoaded = new WebauthnPlugin();
        notLoaded.setHost(activity, activity);
        PluginCall withoutManager = call(SIGN_IN);
        notLoaded.startAuthentication(withoutManager);
        // No looper idling precedes these three checks, so each rejection must happen
        // synchronously inside the call.
        assertEquals("CredentialManager is not initialized.", withoutManager.getRejected());

        PluginCall withoutActivity = call(REGISTRATION);
        loaded(null).startRegistration(withoutActivity);
        assertEquals("Activity or Context is not available.", withoutActivity.getRejected());

        // Only the user object contains "name":"ada",, so rp.name stays and only user.name is
        // removed.
        PluginCall withoutUserName = call(REGISTRATION.replace("\"name\":\"ada\",", ""));
        loaded(activity).startRegistration(withoutUserName);
        assertEquals("Failed to start registration: user.name must be defined in requestJson",
                withoutUserName.getRejected());

        PluginCall withoutPasskey = call(SIGN_IN);
        loaded(activity).startAuthentication(withoutPasskey);
        // This rejection comes through the credential callback, so it is visible only after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();
        String message = withoutPasskey.getRejected();
        assertTrue(message, message.startsWith("Authentication failed: ") && message.contains("TYPE_NO_CREDENTIAL - "));
    }
}
