/*
 * Drives Google sign-in through the page bridge and through CredentialCallback, then reads the
 * script each call leaves in the WebView after the main looper is idled. Each answer carries the
 * id it was asked with, so it must match resolved exactly. Device accounts come from the
 * SignInService shadow, which has none until a test calls signIn.
 */
package com.telrania.app

import R.CredentialCallback
import R.NativeBridge
import androidx.credentials.GetCredentialResponse
import androidx.credentials.PasswordCredential
import androidx.credentials.exceptions.GetCredentialCancellationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.SignInService

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * JUnit builds a new instance for each test, so every test starts its own MainActivity and
     * WebView.
     */
    private val activity = startMain()
    private val web = activity.shadowWeb()

    @Test
    fun googleWithoutAClientIdIsNotConfigured() {
        val bridge = web.getJavascriptInterface("XooxBridge") as NativeBridge
        // A blank clientId and a body that is not JSON at all both get the same not-configured
        // failure.
        bridge.async("google", 1, """{"clientId": " "}""")
        idleMain()
        assertEquals(resolved(1, false, "Connexion Google non configurée"), web.lastEvaluatedJavascript)
        bridge.async("google", 2, "pas du JSON")
        idleMain()
        assertEquals(resolved(2, false, "Connexion Google non configurée"), web.lastEvaluatedJavascript)
    }

    @Test
    fun googleAnswersTheDeviceAccountsTokenOrThatThereIsNone() {
        val bridge = web.getJavascriptInterface("XooxBridge") as NativeBridge
        bridge.async("google", 3, """{"clientId": "1234-abc.apps.example"}""")
        idleMain()
        // Without an account, the failure carries the shadow's no-credential message and a toast
        // is also shown.
        assertEquals(resolved(3, false, "Aucun compte Google sur cet appareil"), web.lastEvaluatedJavascript)
        assertEquals("Connexion Google indisponible sur ce téléphone. Utilise ton numéro ou ton e-mail.", ShadowToast.getTextOfLatestToast())

        // Once an account is present, a serverClientId key works as well as clientId, and the
        // answer is ok with the account's ID token.
        SignInService.signIn("ami@example.com", "jwt-token")
        bridge.async("google", 4, """{"serverClientId": "1234-abc.apps.example"}""")
        idleMain()
        assertEquals(resolved(4, true, "jwt-token"), web.lastEvaluatedJavascript)
    }

    @Test
    fun credentialCallbackRefusesOtherCredentialsAndCancelsWithoutAToast() {
        val callback = CredentialCallback(activity, 9)
        callback.onResult(GetCredentialResponse(PasswordCredential("ami", "secret")))
        idleMain()
        assertEquals(resolved(9, false, "Compte non reconnu"), web.lastEvaluatedJavascript)
        // Cancelling gives the cancel message, and neither failure in this test showed a toast.
        callback.onError(GetCredentialCancellationException())
        idleMain()
        assertEquals(resolved(9, false, "annulé"), web.lastEvaluatedJavascript)
        assertNull(ShadowToast.getLatestToast())
    }
}
