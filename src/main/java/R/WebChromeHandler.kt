/*
 * Posts page permission requests to the main handler as HostTask kind 2 and opens file choosers
 * through an activity intent.
 */
package R

import android.content.Intent
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.telrania.app.MainActivity

class WebChromeHandler(private val activity: MainActivity) : WebChromeClient() {
    override fun onPermissionRequest(request: PermissionRequest) {
        activity.mainHandler.post(HostTask(request, activity, 2))
    }
    override fun onShowFileChooser(webView: WebView, cb: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
        // An earlier unanswered chooser callback is answered with null before it is replaced.
        activity.filePathCallback?.onReceiveValue(null)
        activity.filePathCallback = cb
        val intent = params.createIntent()
        if (params.mode == FileChooserParams.MODE_OPEN_MULTIPLE) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        return try {
            activity.startActivityForResult(intent, 11)
            true
        } catch (_: Exception) {
            // If starting the chooser throws, the callback is cleared and false tells WebView that
            // no chooser opened.
            activity.filePathCallback = null
            false
        }
    }
}
