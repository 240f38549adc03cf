/*
 * Sends every WebView download URL to the activity's external opener; a null URL throws
 * NullPointerException.
 */
package R

import android.webkit.DownloadListener
import com.telrania.app.MainActivity

class DownloadHandler(private val activity: MainActivity) : DownloadListener {
    override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimeType: String?, contentLength: Long) {
        activity.openExternalUrl(url!!)
    }
}
