package R

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.telrania.app.MainActivity
import java.util.regex.Pattern

/**
 * WebViewClient de l'hôte : sert certaines ressources du site depuis le cache
 * local, ouvre les liens externes et les fichiers téléchargeables hors de la
 * WebView, et bascule sur la page hors-ligne si la navigation principale échoue.
 */
class AppWebClient(val activity: MainActivity) : WebViewClient() {

    override fun onPageStarted(view: WebView, url: String, bitmap: Bitmap?) {
        activity.appHost = Uri.parse(url).host
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Navigation principale en échec hors des routes servies localement :
        // afficher la page hors-ligne.
        if (request.isForMainFrame && request.url.host == "webapp.example") {
            // Routes answered by the local index response keep their error page; only other
            // main-frame paths switch to the offline page.
            if (!WebCache.isNavigationRoute(request.url.path ?: "/")) {
                view.loadUrl("https://webapp.example/hors-ligne")
            }
        }
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val url = request.url
        // Returning null lets the WebView load from the network, so only GET requests to this host
        // are ever served locally.
        if (url.host != "webapp.example" || request.method != "GET") return null
        val path = url.path ?: "/"
        // /api/ is checked before the main-frame test, so an API navigation is never answered with
        // the index page.
        if (path.startsWith("/api/")) return null  // API toujours en réseau
        try {
            // Navigations principales : page d'index locale pour les routes
            // connues, sinon réseau.
            if (request.isForMainFrame) {
                if (WebCache.isNavigationRoute(path)) return WebCache.buildIndexResponse()
                return null
            }
            // Médias : cache natif.
            if (WebCache.isMediaPath(path)) return WebCache.interceptRequest(request, path)
            if (path.startsWith("/assets/")) {
                // Assets versionnés : résolus via le cache selon le paramètre v
                return WebCache.resolveWebResource(path, url.getQueryParameter("v"))
            }
            // Fichiers racine : page d'index locale, ou asset ouvert localement
            // pour le manifeste et le favicon
            return when (path) {
                "/", "/index.html" -> WebCache.buildIndexResponse()
                "/manifest.webmanifest", "/favicon.ico" -> {
                    val asset = WebCache.openAsset("web$path")
                    // If the asset cannot be opened, null falls back to the network.
                    if (asset != null) WebCache.buildResponse(path, asset, -1) else null
                }
                else -> null
            }
        } catch (_: Exception) {
            return null // erreur inattendue → laisser passer au réseau
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url
        val scheme = url.scheme ?: ""
        // Any other scheme or host, for example mailto: or tel:, goes to openExternalUrl and never
        // loads in the WebView.
        if ((scheme == "https" || scheme == "http") && url.host == "webapp.example") {
            // Les fichiers téléchargeables sont ouverts hors de la WebView
            if (Pattern.compile("\\.(apk|csv|pdf|zip)$").matcher(url.path ?: "").find()) {
                activity.openExternalUrl(url.toString())
                return true
            }
            return false // navigation interne : charger dans la WebView
        }
        activity.openExternalUrl(url.toString())
        return true
    }
}
