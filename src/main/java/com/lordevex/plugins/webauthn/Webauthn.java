/*
 * Reports whether the device can verify the user with a weak biometric or the device screen lock,
 * and holds the CredentialManager that WebauthnPlugin stores during load and reads before each
 * credential request.
 */
package com.lordevex.plugins.webauthn;

import android.content.Context;
import android.util.Log;

import androidx.biometric.BiometricManager;
import androidx.credentials.CredentialManager;

public class Webauthn {

    private static final String TAG = "Webauthn";
    /**
     * Stays null until setCredentialManager is called; WebauthnPlugin checks for null before every
     * registration or authentication.
     */
    private CredentialManager credentialManager;

    public boolean isWebAuthnAvailable(Context context) {
        if (context == null) {
            Log.e(TAG, "Context is null in isWebAuthnAvailable");
            return false;
        }
        try {
            // Check if biometrics or device credentials are available
            BiometricManager biometricManager = BiometricManager.from(context);
            int canAuthenticateResult = biometricManager.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_WEAK |
                BiometricManager.Authenticators.DEVICE_CREDENTIAL
            );
            // Any other status, such as missing hardware or nothing enrolled, gives false, and any
            // exception also gives false instead of reaching the caller.
            return canAuthenticateResult == BiometricManager.BIOMETRIC_SUCCESS;
        } catch (Exception e) {
            Log.e(TAG, "Error checking WebAuthn availability", e);
            // Return false instead of crashing
            return false;
        }
    }

    // Setter for CredentialManager
    public void setCredentialManager(CredentialManager credentialManager) {
        this.credentialManager = credentialManager;
    }

    // Getter for CredentialManager
    public CredentialManager getCredentialManager() {
        return credentialManager;
    }
}
