// Stand-in for the device's sign-in service: a Robolectric shadow of android.credentials.CredentialManager,
// which androidx.credentials asks on SDK 34 and up. The device has no account until a test's own call
// to signIn puts one there; the answer then is a Google ID token credential for that account.
package stubs;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.concurrent.Executor;

@Implements(value = CredentialManager.class, minSdk = 34)
public class SignInService {
    private static GoogleIdTokenCredential account;

    /** Puts a Google account on the device for the rest of the test. */
    public static void signIn(String email, String idToken) {
        account = new GoogleIdTokenCredential.Builder().setId(email).setIdToken(idToken).build();
    }

    @Resetter
    public static void reset() {
        account = null;
    }

    /**
     * Unlike the platform CredentialManager, ignores the request, the context and the cancellation
     * signal and shows no UI. Any request gets the one stored account or the no-credential error.
     */
    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        GoogleIdTokenCredential signedIn = account;
        executor.execute(() -> {
            if (signedIn == null) {
                callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL,
                        "Aucun compte Google sur cet appareil"));
            } else {
                callback.onResult(new GetCredentialResponse(new Credential(signedIn.getType(), signedIn.getData())));
            }
        });
    }
}
