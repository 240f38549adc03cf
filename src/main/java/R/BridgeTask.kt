/*
 * Carries out named commands from the web page and shows the update prompt on behalf of the host
 * activity. The private constructor's kind selects the branch. The String constructor sets kind 0:
 * a command name, its payload text, and the NativeBridge in extra. The MainActivity constructor
 * sets kind 1: an update manifest, with SharedPreferences in extra. Fields are typed Any and cast
 * back in run. Results reach the page through dispatchPermissionResult keyed by callbackId, either
 * inside run or from the objects that callbackId is handed to: MediaClearTask, CredentialCallback,
 * UpdateDialogListener and pendingRequestId.
 */
package R

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.CancellationSignal
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import app.notify.NotificationHelper
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.telrania.app.MainActivity
import org.json.JSONObject

class BridgeTask private constructor(
    val kind: Int,
    val target: Any,
    val callbackId: Int,
    val payload: Any,
    val extra: Any
        ) : Runnable {

    constructor(target: String, host: NativeBridge, callbackId: Int, payload: String) : this(
        0, target, callbackId, payload, host
                                                                                            )

    constructor(target: MainActivity, payload: JSONObject, callbackId: Int, extra: SharedPreferences) : this(
        1, target, callbackId, payload, extra
                                                                                                  )

    override fun run() {
        when (kind) {
            0 -> {
                // These bare casts smart-cast extra and payload for the rest of the branch. Only
                // the kind-0 constructor produces this kind, and it always supplies a NativeBridge
                // and a String.
                extra as NativeBridge
                payload as String

                // Every command reports back through dispatchPermissionResult with callbackId; an
                // unknown name answers false with "inconnu".
                when (target) {
                    /**
                     * Notifications : activées directement si la permission est
                     * accordée, sinon demandées au système.
                     */
                    "notify" -> extra.activity.run {
                        // Without the notification permission, callbackId is kept in
                        // pendingRequestId and the system is asked with request code 12. No result
                        // is dispatched from this branch in that case.
                        if (!canPostNotifications()) {
                            pendingRequestId = callbackId
                            requestPermissions(
                                arrayOf(
                                    Manifest.permission.POST_NOTIFICATIONS
                                       ), 12
                                              )
                        } else {
                            // When the permission is already held, notifications are enabled and
                            // the page gets true with "granted" at once.
                            NotificationHelper.enableNotifications(this)
                            dispatchPermissionResult(callbackId, true, "granted")
                        }
                    }

                    "clearMedia" -> {
                        // Deleting cached media runs on a new thread. MediaClearTask reports true
                        // to the same callbackId after deleting the files.
                        Thread(
                            MediaClearTask(
                                extra,
                                callbackId
                                          )
                              ).start()
                        return
                    }

                    /**
                     * Feuille de partage du système
                     */
                    "share" -> {
                        extra.activity.run {
                            // Payload text that is not valid JSON becomes an empty object, so
                            // every optString below returns empty text instead of throwing.
                            val p = try {
                                JSONObject(payload)
                            } catch (_: Exception) {
                                JSONObject() // JSON invalide : objet vide
                            }
                            // Blank entries are dropped before joining with a newline. For
                            // example, text "Hi" and url "u" give "Hi\nu", a blank text gives just
                            // "u", and both blank give an empty string.
                            val text = listOf(
                                p.optString("text"),
                                p.optString("url")
                                             )
                                .filter { !it.isBlank() }
                                .joinToString("\n")
                            val intent =
                                Intent(Intent.ACTION_SEND).setType(
                                    "text/plain"
                                                                  )
                                    .putExtra(
                                        Intent.EXTRA_TEXT,
                                        text
                                             )

                            // A subject extra is added only when title is non-blank.
                            p.optString("title")
                                .takeUnless { it.isBlank() }
                                ?.let {
                                    intent.putExtra(Intent.EXTRA_SUBJECT, p.optString("title"))
                                }
                            try {
                                // True is reported as soon as the chooser starts, so it means the
                                // sheet opened, not that anything was shared. If startActivity
                                // throws, false with "partage indisponible" is sent instead.
                                startActivity(
                                    Intent.createChooser(
                                        intent,
                                        "Partager"
                                                        )
                                             )
                                dispatchPermissionResult(
                                    callbackId, true, ""
                                                        )
                            } catch (_: Exception) {
                                dispatchPermissionResult(
                                    callbackId, false,
                                    "partage indisponible"
                                                        )
                            }
                        }
                        return
                    }

                    "google" -> extra.activity.run {
                        // Invalid JSON becomes an empty object, which then fails the client id
                        // check below.
                        val cfg = try {
                            JSONObject(payload)
                        } catch (ex: Exception) {
                            JSONObject()
                        }

                        /** Identifiant client OAuth : serverClientId, sinon clientId.
                         */
                        val serverClientId =
                            cfg.optString("serverClientId")
                                .takeUnless { it.isBlank() }
                                ?: cfg.optString("clientId")
                        // When both keys are blank or absent, the page gets false and no
                        // credential request is made.
                        if (serverClientId.isBlank()) {
                            dispatchPermissionResult(
                                callbackId,
                                false,
                                "Connexion Google non configurée"
                                                    )
                            return
                        }

                        // The credential request holds a single option: Sign in with Google, built
                        // from the resolved client id.
                        val googleId =
                            GetSignInWithGoogleOption.Builder(
                                serverClientId
                                                             )
                                .build()

                        val request =
                            GetCredentialRequest(listOf(googleId))
                        val cancellationSignal = CancellationSignal()
                        val callback = CredentialCallback(this, callbackId)
                        // The request runs asynchronously, with permissionCallbackHandler passed
                        // as the executor. CredentialCallback receives the outcome and reports it
                        // under the same callbackId.
                        CredentialManager.create(this).getCredentialAsync(
                            this,
                            request,
                            cancellationSignal,
                            permissionCallbackHandler,
                            callback
                                                       )
                    }

                    else -> extra.activity.dispatchPermissionResult(callbackId, false, "inconnu")
                }
            }

            else -> {

                (target as MainActivity).run {
                    // If the activity is finishing, no dialog is shown and nothing is dispatched
                    // for callbackId.
                    if (isFinishing) return

                    val manifest =
                        payload as JSONObject

                    // A missing size or notes value falls back to a fixed French text. A missing
                    // name leaves an empty slot in the title.
                    val size = manifest.optString(
                        "size",
                        "quelques Mo"
                                                 )

                    val notes = manifest.optString(
                        "notes",
                        "Une nouvelle version de l'application est prête."
                                                  )

                    // The positive button's listener gets the activity with mode 0, and the
                    // negative one gets the preferences with mode 1. Both receive callbackId, so
                    // either button can answer the page.
                    AlertDialog.Builder(
                        this
                                       )

                        .setTitle(
                            "Nova " + manifest.optString(
                                "name"
                                                         ) + " est disponible"
                                 )

                        .setMessage(
                            "$notes\n\nTaille : $size"
                                   )

                        .setPositiveButton(
                            "Mettre à jour",
                            UpdateDialogListener(
                                this,
                                callbackId,
                                0
                                                )
                                          )

                        .setNegativeButton(
                            "Plus tard",
                            UpdateDialogListener(
                                extra as SharedPreferences,
                                callbackId,
                                1
                                                )
                                          )

                        .show()
                }
            }
        }
    }
}
