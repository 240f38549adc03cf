package R

import android.widget.Toast
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.telrania.app.MainActivity

class CredentialCallback(
    val activity: MainActivity,
    val requestCode: Int
        ) : f.i_2<f.r_2, g.e_2> {

    /**
     * Only the Google ID token credential type reports success with the token; any other
     * credential reports failure.
     */
    override fun b(o: f.r_2) {
        val c = o.a
        if (c is f.p_2 && c.type ==
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL") {
            activity.dispatchPermissionResult(
                requestCode, true,
                GoogleIdTokenCredential.createFrom(c.data).idToken
            )
        } else {
            activity.dispatchPermissionResult(
                requestCode, false,
                "Compte non reconnu"
            )
        }
    }

    override fun a(o: g.e_2) {
        val isCancel = o is g.c_2
        // Errors of type g.c_2 show no toast, but every error still reports false, with "annulé"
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
            o.message ?: "annulé"
        )
    }
}
