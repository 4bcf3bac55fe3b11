/*
 * Answers registration and sign-in at once, with no prompt, from P-256 key pairs that it makes and
 * keeps per manager instance. It settles each request through the given callback on the given
 * executor.
 */
package com.lordevex.plugins.webauthn;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.content.Context;
import android.credentials.CreateCredentialException;
import android.credentials.CreateCredentialRequest;
import android.credentials.CreateCredentialResponse;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's credential service and its passkey provider: a Robolectric shadow of
 * the framework's CredentialManager. It makes and keeps P-256 passkeys and answers registration
 * and sign-in requests from them, on the executor it is given. Each manager (one a context) keeps
 * its own passkeys.
 */
@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {

    private static final String REQUEST_JSON = "androidx.credentials.BUNDLE_KEY_REQUEST_JSON";
    private final List<Passkey> passkeys = new ArrayList<>();

    private static class Passkey {
        String id;
        String rpId;
        String userId;
        KeyPair keys;
        int counter;
    }

    /**
     * cancellationSignal is ignored here; the framework's CredentialManager uses it to cancel a
     * pending request.
     */
    @Implementation
    protected void createCredential(Context context, CreateCredentialRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            OutcomeReceiver<CreateCredentialResponse, CreateCredentialException> callback) throws Exception {
        JSONObject options = new JSONObject(request.getCredentialData().getString(REQUEST_JSON));
        Passkey passkey = new Passkey();
        byte[] id = new byte[16];
        new SecureRandom().nextBytes(id);
        passkey.id = base64(id);
        passkey.rpId = options.getJSONObject("rp").getString("id");
        passkey.userId = options.getJSONObject("user").getString("id");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        passkey.keys = generator.generateKeyPair();
        passkeys.add(passkey);

        JSONObject response = new JSONObject()
                .put("clientDataJSON", base64(clientData("webauthn.create", options, context)))
                .put("publicKey", base64(passkey.keys.getPublic().getEncoded()));
        Bundle data = new Bundle();
        data.putString("androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON",
                credential(passkey, response).toString());
        executor.execute(() -> callback.onResult(new CreateCredentialResponse(data)));
    }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) throws Exception {
        // Only the first credential option is read; the framework's manager considers every option
        // in the request.
        JSONObject options = new JSONObject(request.getCredentialOptions().get(0)
                .getCredentialRetrievalData().getString(REQUEST_JSON));
        String rpId = options.getString("rpId");
        JSONArray allow = options.optJSONArray("allowCredentials");
        Passkey passkey = null;
        for (Passkey candidate : passkeys) {
            boolean allowed = allow == null || allow.length() == 0;
            for (int i = 0; !allowed && i < allow.length(); i++) {
                allowed = candidate.id.equals(allow.getJSONObject(i).getString("id"));
            }
            // With several matches the last one made wins and no chooser is shown, whereas the
            // framework lets the user pick a credential.
            if (allowed && candidate.rpId.equals(rpId)) {
                passkey = candidate;
            }
        }
        if (passkey == null) {
            executor.execute(() -> callback.onError(new GetCredentialException(
                    GetCredentialException.TYPE_NO_CREDENTIAL, "No passkey for " + rpId)));
            return;
        }

        byte[] clientData = clientData("webauthn.get", options, context);
        // SHA-256 of the rpId, the flags (user present and verified), then the signature counter.
        byte[] authenticatorData = ByteBuffer.allocate(37).put(sha256(rpId.getBytes(UTF_8)))
                .put((byte) 0x05).putInt(++passkey.counter).array();
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(passkey.keys.getPrivate());
        signer.update(authenticatorData);
        signer.update(sha256(clientData));

        JSONObject response = new JSONObject()
                .put("clientDataJSON", base64(clientData))
                .put("authenticatorData", base64(authenticatorData))
                .put("signature", base64(signer.sign()))
                .put("userHandle", passkey.userId);
        Bundle data = new Bundle();
        data.putString("androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON",
                credential(passkey, response).toString());
        executor.execute(() -> callback.onResult(new GetCredentialResponse(
                new Credential("androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL", data))));
    }

    private static byte[] clientData(String type, JSONObject options, Context context) throws JSONException {
        return new JSONObject()
                .put("type", type)
                .put("challenge", options.getString("challenge"))
                .put("origin", "android:apk:" + context.getPackageName())
                .toString().getBytes(UTF_8);
    }

    private static JSONObject credential(Passkey passkey, JSONObject response) throws JSONException {
        return new JSONObject()
                .put("id", passkey.id)
                .put("rawId", passkey.id)
                .put("type", "public-key")
                .put("response", response);
    }

    private static byte[] sha256(byte[] bytes) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(bytes);
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
