/*
 * Receives the outcome of the Google credential request and reports it to the page through the
 * activity's dispatchPermissionResult under requestCode. A Google ID token credential yields true
 * with the ID token. Any other credential type yields false with "Compte non reconnu". Errors
 * yield false as well.
 */
package R

import android.widget.Toast
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.telrania.app.MainActivity

class CredentialCallback(
    val activity: MainActivity,
    val requestCode: Int
        ) : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {

    override fun onResult(result: GetCredentialResponse) {
        val credential = result.credential
        // Only a CustomCredential whose type is the Google ID token type is parsed, and createFrom
        // reads the token from its data bundle.
        if (credential is CustomCredential && credential.type ==
            GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            activity.dispatchPermissionResult(
                requestCode, true,
                GoogleIdTokenCredential.createFrom(credential.data).idToken
            )
        } else {
            activity.dispatchPermissionResult(
                requestCode, false,
                "Compte non reconnu"
            )
        }
    }

    override fun onError(e: GetCredentialException) {
        val isCancel = e is GetCredentialCancellationException
        // Cancellations show no toast, but every error still reports false, with "annulé"
        // when the message is null.
        if (!isCancel) {
            Toast.makeText(
                activity,
                "Connexion Google indisponible sur ce téléphone." +
                        " Utilise ton numéro ou ton e-mail.",
                Toast.LENGTH_LONG
            ).show()
        }
        activity.dispatchPermissionResult(
            requestCode, false,
            e.message ?: "annulé"
        )
    }
}
