/*
 * Exposes passkey registration, passkey sign-in and an availability check to the Capacitor web
 * layer. On load it creates a CredentialManager from the plugin context and stores it in the
 * Webauthn helper, and both start methods reject until that has happened. Each start method hands
 * the call's whole JSON payload to Credential Manager unchanged and shows the system prompt over
 * the current activity. The callback then resolves the call with the authenticator's JSON response
 * or rejects it with a message. Failures are reported as rejections rather than thrown.
 */
package com.lordevex.plugins.webauthn;

import android.os.CancellationSignal;
import android.util.Log;

import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Webauthn")
public class WebauthnPlugin extends Plugin {

    private static final String TAG = "WebauthnPlugin";
	/**
	 * Helper shared by every plugin method; its CredentialManager is the only state that load sets
	 * and the start methods read.
	 */
	private Webauthn implementation = new Webauthn();

	@Override
	public void load() {
		super.load();
		// If the context is null or creation throws, the manager stays null, so both start methods
		// reject with "not initialized"; isWebAuthnAvailable keeps working because it needs only
		// the context.
		try {
            if (getContext() != null) {
                // Create CredentialManager from the plugin context
                implementation.setCredentialManager(
                    CredentialManager.create(getContext())
                );
            } else {
                Log.e(TAG, "Context is null during plugin load. CredentialManager not initialized.");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error initializing CredentialManager during plugin load", e);
        }
	}

	@PluginMethod
	public void isWebAuthnAvailable(PluginCall call) {
		try {
            if (getContext() == null) {
                call.reject("Context is not available.");
                return;
            }
			JSObject ret = new JSObject();
			// Resolves with {"value": true} or {"value": false}; false also covers errors that
			// Webauthn.isWebAuthnAvailable logs and swallows.
			boolean available = implementation.isWebAuthnAvailable(getContext());
			ret.put("value", available);
			call.resolve(ret);
		} catch (Exception e) {
			Log.e(TAG, "Error in isWebAuthnAvailable", e);
			call.reject("Failed to check WebAuthn availability: " + e.getMessage());
		}
	}

    @PluginMethod
    public void startRegistration(final PluginCall call) {
        try {
            if (implementation.getCredentialManager() == null) {
                call.reject("CredentialManager is not initialized.");
                return;
            }
            if (call.getData() == null) {
                call.reject("Request data is missing.");
                return;
            }

            // The entire call payload, serialized to JSON, is used as the WebAuthn creation
            // options, so the JavaScript side must pass that options object itself (challenge, rp,
            // user and so on) as the call data.
            String requestJson = call.getData().toString();
            CreatePublicKeyCredentialRequest createRequest = new CreatePublicKeyCredentialRequest(
                    requestJson,
                    null,
                    true
            );

            // With no cancellation signal, a prompt once shown cannot be cancelled from here; the
            // call settles only through the callback.
            CancellationSignal cancellationSignal = null;
            // Checked before the async call because the prompt is anchored to the activity and the
            // callback executor comes from the context.
            if (getActivity() == null || getContext() == null) {
                call.reject("Activity or Context is not available.");
                return;
            }
            // The callbacks run on the main executor, so resolve and reject happen on the UI
            // thread.
            implementation.getCredentialManager().createCredentialAsync(
                    getActivity(),
                    createRequest,
                    cancellationSignal,
                    getContext().getMainExecutor(), // Use plugin's context for executor
                    new CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>() {
                        @Override
                        public void onResult(CreateCredentialResponse result) {
                            try {
                                if (result == null || result.getData() == null) {
                                    call.reject("Received null result or data from createCredentialAsync.");
                                    return;
                                }
                                // The result is a Bundle; the attestation JSON is read under the
                                // library's registration-response key, and a missing value rejects
                                // the call.
                                String registrationResponseJson = result.getData().getString(CreatePublicKeyCredentialResponse.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON);
                                if (registrationResponseJson == null) {
                                     call.reject("Registration response JSON is null.");
                                     return;
                                }
                                // Parses the JSON into an object for JavaScript; malformed JSON
                                // throws and is rejected by the catch below.
                                JSObject ret = new JSObject(registrationResponseJson);
                                call.resolve(ret);
                            } catch (Exception e) {
                                Log.e(TAG, "Unexpected error processing registration result", e);
                                call.reject("Unexpected error processing registration result: " + e.getMessage());
                            }
                        }

                        @Override
                        public void onError(CreateCredentialException e) {
                            Log.e(TAG, "Registration failed", e);
                            // The message combines the exception type and text, so the JavaScript
                            // side can tell cases such as user cancellation apart.
                            call.reject("Registration failed: " + e.getType() + " - " + e.getMessage());
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "Error in startRegistration", e);
            // Catches synchronous failures before the prompt starts, for example the request
            // constructor refusing invalid JSON.
            call.reject("Failed to start registration: " + e.getMessage());
        }
    }

    @PluginMethod
    public void startAuthentication(final PluginCall call) {
        try {
            if (implementation.getCredentialManager() == null) {
                call.reject("CredentialManager is not initialized.");
                return;
            }
            if (call.getData() == null) {
                call.reject("Request data is missing.");
                return;
            }

            // As in registration, the whole payload is passed as the request options (challenge,
            // rpId, allowCredentials and so on).
            String requestJson = call.getData().toString();
            GetPublicKeyCredentialOption getPublicKeyCredentialOption =
                    new GetPublicKeyCredentialOption(requestJson, null);

            // The request holds only a public-key option, so saved passwords or other credential
            // types are not offered.
            GetCredentialRequest getCredRequest = new GetCredentialRequest.Builder()
                    .addCredentialOption(getPublicKeyCredentialOption)
                    .build();

            CancellationSignal cancellationSignal = null;
            if (getActivity() == null || getContext() == null) {
                call.reject("Activity or Context is not available.");
                return;
            }
            implementation.getCredentialManager().getCredentialAsync(
                    getActivity(),
                    getCredRequest,
                    cancellationSignal,
                     getContext().getMainExecutor(), // Use plugin's context for executor
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override
                        public void onResult(GetCredentialResponse result) {
                            try {
                                if (result == null || result.getCredential() == null) {
                                    call.reject("Received null result or credential from getCredentialAsync.");
                                    return;
                                }
                                Credential credential = result.getCredential();
                                // Only a public-key option was requested, but any other returned
                                // type is still rejected, with its class name, rather than cast.
                                if (credential instanceof PublicKeyCredential) {
                                    PublicKeyCredential publicKeyCredential = (PublicKeyCredential) credential;
                                    String responseJson = publicKeyCredential.getAuthenticationResponseJson();
                                    if (responseJson == null) {
                                        call.reject("Authentication response JSON is null.");
                                        return;
                                    }
                                    // The assertion JSON is parsed and returned as an object; a
                                    // parse failure falls to the catch below.
                                    JSObject ret = new JSObject(responseJson);
                                    call.resolve(ret);
                                } else {
                                     Log.w(TAG, "Unexpected credential type: " + credential.getClass().getName());
                                     call.reject("Unexpected credential type: " + credential.getClass().getName());
                                }
                            } catch (Exception e) {
                                 Log.e(TAG, "Unexpected error processing authentication result", e);
                                 call.reject("Unexpected error processing authentication result: " + e.getMessage());
                            }
                        }

                        @Override
                        public void onError(GetCredentialException e) {
                            Log.e(TAG, "Authentication failed", e);
                            // Same type-plus-message format as registration errors.
                            call.reject("Authentication failed: " + e.getType() + " - " + e.getMessage());
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "Error in startAuthentication", e);
            // Covers errors raised while building the request or starting the prompt, before any
            // callback runs.
            call.reject("Failed to start authentication: " + e.getMessage());
        }
    }
}
