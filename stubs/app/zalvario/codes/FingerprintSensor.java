package app.zalvario.codes;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the fingerprint sensor, as a shadow of BiometricPrompt: a touch is a match that
 * hands back the prompt's own CryptoObject, unless an error code was set for the next touch.
 */
@Implements(BiometricPrompt.class)
public final class FingerprintSensor {

    /** The BiometricPrompt error code that the next touch ends with, or null for a match. */
    static Integer nextError;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
            Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        Integer error = nextError;
        nextError = null;
        executor.execute(() -> {
            if (error != null) {
                callback.onAuthenticationError(error, "stand-in sensor");
            } else {
                callback.onAuthenticationSucceeded(ReflectionHelpers.callConstructor(
                        BiometricPrompt.AuthenticationResult.class,
                        ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto),
                        ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
            }
        });
    }
}
