package com.telrania.app

import R.CredentialCallback
import R.NativeBridge
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialResponse
import androidx.credentials.PasswordCredential
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val activity = startMain()
    private val web = activity.shadowWeb()

    @Test
    fun googleWithoutAClientIdIsNotConfigured() {
        val bridge = web.getJavascriptInterface("XooxBridge") as NativeBridge
        bridge.async("google", 1, """{"clientId": " "}""")
        idleMain()
        assertEquals(resolved(1, false, "Connexion Google non configurée"), web.lastEvaluatedJavascript)
        bridge.async("google", 2, "pas du JSON")
        idleMain()
        assertEquals(resolved(2, false, "Connexion Google non configurée"), web.lastEvaluatedJavascript)
    }

    @Test
    fun credentialCallbackAnswersTheGoogleTokenOrTheFailure() {
        val callback = CredentialCallback(activity, 9)
        val google = GoogleIdTokenCredential.Builder().setId("ami@example.com").setIdToken("jwt-token").build()
        callback.onResult(GetCredentialResponse(CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, google.data)))
        idleMain()
        assertEquals(resolved(9, true, "jwt-token"), web.lastEvaluatedJavascript)
        callback.onResult(GetCredentialResponse(PasswordCredential("ami", "secret")))
        idleMain()
        assertEquals(resolved(9, false, "Compte non reconnu"), web.lastEvaluatedJavascript)

        callback.onError(GetCredentialCancellationException())
        idleMain()
        assertEquals(resolved(9, false, "annulé"), web.lastEvaluatedJavascript)
        assertNull(ShadowToast.getLatestToast())
        callback.onError(NoCredentialException("aucun compte"))
        idleMain()
        assertEquals(resolved(9, false, "aucun compte"), web.lastEvaluatedJavascript)
        assertEquals("Connexion Google indisponible sur ce téléphone. Utilise ton numéro ou ton e-mail.", ShadowToast.getTextOfLatestToast())
    }
}
