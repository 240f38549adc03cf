/*
 * Runs one of four host jobs chosen by kind, casting target and data to the types each branch
 * expects. Kind 0 opens data as an external URL. Kind 1, set by the File constructor, downloads a
 * site path into that file. Kind 2 answers a WebView permission request. Any other kind fetches
 * notifications inside a NotifyJob and then finishes that job.
 */
package R

import android.Manifest
import android.app.job.JobParameters
import android.content.pm.PackageManager
import android.net.Uri
import app.notify.NotificationHelper
import com.telrania.app.MainActivity
import com.telrania.app.NotifyJob
import java.io.File

class HostTask(
    val target: Any,
    val data: Any,
    val kind: Int
        ) : Runnable {

    constructor(file: File, path: String) : this(file, path, 1)

    override fun run() {
        when (kind) {
            0 -> {
                (target as NativeBridge).activity.openExternalUrl(
                    data as String
                                                                   )
            }

            1 -> {
                val path = data as String
                val file = target as File

                try {
                    WebCache.downloadToFile(file, "https://webapp.example$path")
                } finally {
                    // The path is removed from pendingDownloads in finally, so the entry is
                    // cleared whether the download succeeds or throws.
                    WebCache.pendingDownloads.remove(path)
                }
            }

            2 -> {
                val request = target as android.webkit.PermissionRequest
                val originHost = Uri.parse(request.origin.toString())
                    .host
                val isTrustedOrigin = "webapp.example" == originHost
                // A request passes only if its origin host equals the site host and it asks for
                // audio capture. Requests from another host, or asking only for other resources,
                // are denied outright.
                val wantsAudio = isTrustedOrigin &&
                        request.resources.any {
                            "android.webkit.resource.AUDIO_CAPTURE" == it
                        }
                if (!wantsAudio) {
                    request.deny()
                    return
                }

                val activity = data as MainActivity
                if (activity.checkSelfPermission(
                        Manifest.permission.RECORD_AUDIO
                    ) ==
                    PackageManager.PERMISSION_GRANTED) {
                    // Only the audio resource is granted, even if other resources were requested
                    // alongside it.
                    request.grant(
                        arrayOf(
                            "android.webkit.resource.AUDIO_CAPTURE"
                               )
                                 )
                } else {
                    // Demande la permission micro au système ; la requête est
                    // conservée en attendant la réponse.
                    activity.pendingPermissionRequest = request
                    activity.requestPermissions(
                        arrayOf(Manifest.permission.RECORD_AUDIO),
                        13
                                              )
                }
            }

            else -> {
                val service = target as NotifyJob
                try {
                    NotificationHelper.fetchAndShowNotifications(
                        service,
                        false
                                                                 )
                } catch (e: Exception) {

                }
                // jobFinished runs after the fetch whether or not the fetch threw. Passing false
                // asks the system not to reschedule the job.
                service.jobFinished(
                    data as JobParameters, false
                                   )
            }
        }
    }
}
