package R

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

internal object WebCache {

    lateinit var app: Context
    lateinit var webDir: File
    lateinit var bridgeJs: String
    lateinit var bundleV: String
    private val missingAssets = ConcurrentHashMap.newKeySet<String>()

    // ── Média cross-origin ──────────────────────────────────────────────────────
    lateinit var mediaDir: File
    val downloadExecutor = Executors.newFixedThreadPool(2)
    val pendingDownloads = ConcurrentHashMap.newKeySet<String>()

    // Version active du bundle servi — suivie par updateBundle()
    @Volatile var currentVersion = "0"

    private val reservedRoutes: Set<String> = setOf(
        "api", "boutique", "communaute", "quiz", "", "", "createurs",
        "packs-prives", "guide", "legal", "entreprises", "examen-etat-rdc", "culture-generale-rdc",
        "jeux-educatifs", "tests-psychotechniques", "media", "uploads", "assets", "app", "", "",
        "share.php", "", "", "boutique.php", "communaute.php"
    )

    private val mimeTypes = mapOf(
        "" to "text/javascript", "" to "text/javascript",
        "css" to "text/css",
        "html" to "text/html",
        "json" to "application/json", "webmanifest" to "application/manifest+json",
        "svg" to "image/svg+xml",
        "png" to "image/png",
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "" to "", "gif" to "image/gif", "ico" to "image/x-icon",
        "woff2" to "font/woff2", "woff" to "font/woff",
        "" to "", "" to "audio/mpeg", "weba" to "", "ogg" to "audio/ogg", "" to "audio/mp4",
        "wav" to "audio/wav", "" to "",
        "" to "video/mp4",
        "txt" to "text/plain"
    )

    fun openAsset(path: String): InputStream? {
        if (path in missingAssets) return null
        return try {
            app.assets.open(path)
        } catch (_: FileNotFoundException) {
            missingAssets.add(path)
            null
        } catch (_: Exception) {
            null
        }
    }

    fun readIndexHtml(): String? = openAsset("web/index.html")?.use { String(it.readBytes(), Charsets.UTF_8) }

    fun isNavigationRoute(path: String): Boolean {
        val firstSegment = path.trim('/').substringBefore('/')
        if (firstSegment in reservedRoutes) return false
        // Une route de navigation n'a pas d'extension dans son dernier segment
        return !path.substringAfterLast('/', path).contains('.')
    }

    /** Vrai si `path` pointe vers un fichier média (musique, écoute). */
    fun isMediaPath(path: String): Boolean =
        path.startsWith("/media/") || path.startsWith("/uploads/") ||
        path.startsWith("/assets/music/") || path.startsWith("/assets/store/")

    /**
     * Programme le téléchargement en arrière-plan d'une URL média si elle n'est
     * pas encore dans le cache.
     */
    fun prefetchAsset(url: String) {
        val path = if (url.startsWith("http")) {
            val parsed = java.net.URL(url)
            if (parsed.host != "") return
            parsed.path
        } else url
        if (!isMediaPath(path)) return
        // /media/ est déjà offline dans les assets : rien à faire
        if (path.startsWith("/media/") && openAsset("web$path")?.close() != null) return
        val cacheFile = cacheFileFor(path)
        if (!cacheFile.isFile && pendingDownloads.add(path)) {
            downloadExecutor.execute(HostTask(cacheFile, path))
        }
    }

    private fun cacheFileFor(path: String): File {
        val ext = path.substringAfterLast('.', "").take(5).lowercase()
        // SHA-1 du path → nom de fichier déterministe et stable
        val h = MessageDigest.getInstance("SHA-1")
            .digest(path.toByteArray())
            .joinToString("") { "".format(it) }
        return File(mediaDir, "$h${if (ext.isNotEmpty()) ".$ext" else ""}")
    }

    private fun getMimeType(path: String): String =
        mimeTypes[path.substringAfterLast('.', "").lowercase()] ?: "application/octet-stream"

    /** Vrai si `file` reste à l'intérieur du dossier `base` une fois le chemin résolu. */
    private fun isWithin(base: File, file: File): Boolean = try {
        val basePath = base.canonicalPath
        val filePath = file.canonicalPath
        filePath == basePath || filePath.startsWith(basePath + File.separator)
    } catch (_: Exception) {
        false
    }

    /** Compare deux versions `maj.min.pat` : true si `a` est plus récente que `b`. */
    fun isNewerVersion(a: String, b: String): Boolean {
        val pa = a.split(".").map { it.toIntOrNull() ?: 0 }
        val pb = b.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val diff = (pa.getOrElse(i) { 0 }) - (pb.getOrElse(i) { 0 })
            if (diff != 0) return diff > 0
        }
        return false
    }

    /**
     * Ouvre une connexion HTTP générique.
     * Les appelants sont responsables de lire la réponse ET de déconnecter.
     */
    private fun openHttpConnection(url: String): HttpURLConnection? {
        return try {
            val conn = java.net.URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) ExampleApp/2.2.0")
            conn.instanceFollowRedirects = true
            conn.connect()
            conn
        } catch (_: Exception) {
            null
        }
    }

    // Écouteur optionnel appelé avec la nouvelle version après une mise à jour du bundle.
    @Volatile var updateListener: ((String) -> Unit)? = null
    // Cadence de vérification : toutes les 10 min maximum
    @Volatile private var lastCheckTime = 0L
    @Volatile var checkingUpdate = false

    fun maybeCheckForUpdate() {
        val now = System.currentTimeMillis()
        if (checkingUpdate || now - lastCheckTime < 10 * 60 * 1000L) return
        lastCheckTime = now
        checkingUpdate = true
        Thread(CacheCleaner(0)).start()
    }

    /** Construit une réponse WebResourceResponse avec les en-têtes standard.
     *  contentLength : si fourni (>= 0), envoyé comme Content-Length au WebView. */
    fun buildResponse(path: String, stream: InputStream, contentLength: Long = -1): WebResourceResponse {
        val mimeType = getMimeType(path)
        val headers = mutableMapOf(
            "Access-Control-Allow-Origin" to "*",
            "Cache-Control" to "no-cache"
        )
        if (contentLength >= 0) headers["Content-Length"] = contentLength.toString()
        if (mimeType.startsWith("audio/") || mimeType.startsWith("video/")) {
            headers["Accept-Ranges"] = "bytes"
        }
        val encoding = if (mimeType.startsWith("text/") || mimeType.endsWith("json") || mimeType.endsWith("javascript")) "utf-8" else null
        return WebResourceResponse(mimeType, encoding, 200, "", headers, stream)
    }

    /** Lit le contenu de `path` depuis les assets, le cache ou le réseau.
     *  version null = ressource non versionnée (assets, puis cache static/). */
    fun resolveWebResource(path: String, version: String?): WebResourceResponse? {
        val assetPath = path.removePrefix("/")
        return when {
            version != null -> {
                // Bundle embarqué : sert directement depuis les assets
                if (version == bundleV) openAsset("web/$assetPath")?.let { return buildResponse(assetPath, it) }
                // Bundle versionne : cherche dans le cache webDir/<version>/
                val cached = File(webDir, "" + version + "/" + assetPath)
                when {
                    !isWithin(webDir, cached) -> openAsset("web/$assetPath")?.let { buildResponse(assetPath, it) }
                    cached.isFile -> buildResponse(assetPath, cached.inputStream())
                    else -> {
                        downloadToFile(cached, "" + path + "" + version)?.let {
                            buildResponse(assetPath, it.inputStream())
                        } ?: openAsset("web/$assetPath")?.let { buildResponse(assetPath, it) }
                    }
                }
            }
            else -> {
                openAsset("web/$assetPath")?.let { return buildResponse(assetPath, it) }
                // Sinon : cache webDir/static/
                val cached = File(webDir, "static/$assetPath")
                when {
                    !isWithin(webDir, cached) -> null
                    cached.isFile -> buildResponse(assetPath, cached.inputStream())
                    else -> downloadToFile(cached, "" + path)?.let {
                        buildResponse(assetPath, it.inputStream())
                    }
                }
            }
        }
    }

    /** Télécharge {@code url} dans {@code target} via un fichier temporaire atomique.
     *  Retourne le fichier cible ou null en cas d'erreur. */
    fun downloadToFile(target: File, url: String): File? {
        val conn = openHttpConnection(url) ?: return null
        return try {
            if (conn.responseCode != 200) return null
            target.parentFile?.mkdirs()
            val tmp = File("${target.path}.part")
            conn.inputStream.use { input ->
                tmp.outputStream().use { out -> input.copyTo(out, 32 * 1024) }
            }
            if (!tmp.renameTo(target)) return null
            target
        } catch (_: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    /** Construit la réponse pour la navigation index.html, avec bridge.js injecté.
     *  Déclenche en arrière-plan la vérification d'une version plus récente. */
    fun buildIndexResponse(): WebResourceResponse {
        val cachedIndex = File(webDir, "index.html")
        val html = when {
            currentVersion != bundleV && cachedIndex.isFile -> cachedIndex.readText()
            else -> readIndexHtml()
        } ?: ""
        val injected = "<script>$bridgeJs</script>"
        val idx = html.indexOf("<meta charset=\"utf-8\">")
        val insertAt = if (idx >= 0) idx + 22 else (html.indexOf("<head>").let { if (it >= 0) it + 6 else 0 })
        val htmlWithBridge = html.substring(0, insertAt) + injected + html.substring(insertAt)
        maybeCheckForUpdate()
        return WebResourceResponse("text/html", "utf-8", 200, "",
            Collections.singletonMap("Cache-Control", "no-store"),
            ByteArrayInputStream(htmlWithBridge.toByteArray()))
    }

    /**
     * Intercepte une requête média :
     *  1. Fichiers /media/ et fichiers déjà téléchargés → ressource locale (lecture offline).
     *  2. Requêtes avec header Range → pass-through au réseau + prefetch en arrière-plan.
     *  3. Sinon → proxy + téléchargement complet + cache disque asynchrone.
     */
    fun interceptRequest(
        request: WebResourceRequest,
        path: String
    ): WebResourceResponse? {
        val cacheFile = cacheFileFor(path)
        val requestHeaders = request.requestHeaders
        val hasRange = requestHeaders.keys.any { it.equals("Range", ignoreCase = true) }

        // 1. Lecture locale si disponible
        if (cacheFile.isFile && cacheFile.length() > 0) {
            cacheFile.setLastModified(System.currentTimeMillis()) // marque comme récemment utilisé
            // Supporte les requêtes Range pour la lecture audio progressive
            val rangeHeader = requestHeaders.entries
                .firstOrNull { it.key.equals("Range", ignoreCase = true) }?.value
            return if (rangeHeader != null) {
                // Réponse HTTP 206 Partial Content lue directement dans le fichier
                val fileLen = cacheFile.length()
                val match = Regex("""bytes=(\d*)-(\d*)""").find(rangeHeader)
                var start = match?.groupValues?.get(1)?.toLongOrNull() ?: 0L
                var end = match?.groupValues?.get(2)?.toLongOrNull() ?: (fileLen - 1L)
                // Suffix range : bytes=-N → les N derniers octets (tout le fichier si N le dépasse)
                if (match != null && match.groupValues[1].isEmpty() && match.groupValues[2].isNotEmpty()) {
                    start = (fileLen - end).coerceAtLeast(0L)
                    end = fileLen - 1
                }
                end = end.coerceAtMost(fileLen - 1)
                if (start > end || start >= fileLen) start = 0L
                val len = end - start + 1
                val raf = RandomAccessFile(cacheFile, "")
                raf.seek(start)
                WebResourceResponse(
                    getMimeType(path), null, 206, "Partial Content",
                    mapOf(
                        "Content-Range" to "bytes $start-$end/$fileLen",
                        "Content-Length" to len.toString(),
                        "Accept-Ranges" to "bytes",
                        "Access-Control-Allow-Origin" to "*"
                    ),
                    LimitedInputStream(len, raf)
                )
            } else {
                buildResponse(path, cacheFile.inputStream(), cacheFile.length())
            }
        }

        if (path.startsWith("/media/")) {
            openAsset("web$path")?.let { return buildResponse(path, it) }
        }

        // 2. Requêtes avec Range : ne pas interférer avec la lecture audio
        // en cours de streaming. On ne prefetch que si le fichier n'existe
        // pas encore sur disque (cas où l'utilisateur avance par saut dans
        // une chanson dont rien n'est en cache). Download en arrière-plan
        // pour le replay suivant.
        if (hasRange) {
            prefetchAsset(path)
            return null
        }

        // 3. Téléchargement complet + cache
        val query = request.url.encodedQuery?.let { "?$it" } ?: ""
        val conn = openHttpConnection("" + path + query) ?: return null
        return try {
            if (conn.responseCode == 200) {
                val contentLength = conn.contentLengthLong
                val tmpFile = File(mediaDir, "${cacheFile.name}.part")
                val wrapped = CachingInputStream(conn.inputStream, tmpFile, cacheFile)
                buildResponse(path, wrapped, contentLength)
            } else {
                conn.disconnect()
                null
            }
        } catch (_: Exception) {
            conn.disconnect()
            null
        }
    }

    // ── Mise à jour du bundle (OTA) ─────────────────────────────────────────────
    // Extrait la version de la réponse, télécharge le nouveau HTML et les assets
    // dans webDir. Les fichiers sont prêts au prochain redémarrage.

    /** Extrait la version d'une réponse HTML (window.XV). */
    fun extractVersion(html: String): String? {
        val match = Regex("""window\.XV = '([^']+)'""").find(html)
        return match?.groupValues?.get(1)
    }

    /** Récupère une ressource textuelle depuis l'URL distante. */
    fun fetchText(url: String): String? {
        val conn = openHttpConnection(url) ?: return null
        return try {
            if (conn.responseCode == 200) conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) } else null
        } catch (_: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    /** Appelé silencieusement au chargement de la page (window.XV dans index.html).
     *  Télécharge le nouveau bundle en arrière-plan si une version plus récente
     *  est disponible. Les fichiers sont prêts au prochain lancement de l'app. */
    fun updateBundle() {
        // 1. Vérifie si une version plus récente est disponible
        val remoteHtml = fetchText("") ?: return
        val remoteVersion = extractVersion(remoteHtml) ?: return
        if (remoteVersion == currentVersion || !isNewerVersion(remoteVersion, currentVersion)) return

        // 2. Vérifie que le manifeste distant annonce cette version avant de
        // toucher au filesystem
        val swContent = fetchText("") ?: return
        val manifestVersion = Regex("""const V = '([^']+)'""").find(swContent)?.groupValues?.get(1)
        if (manifestVersion != remoteVersion) return

        // 3. Télécharge le SHELL et l'écrit dans webDir
        val shellSection = swContent.substringAfter("const SHELL = [", "").substringBefore("];")
        Regex("""'(assets/[^']+)'""").findAll(shellSection)
            .map { it.groupValues[1] }
            .forEach { assetPath ->
                if (assetPath.startsWith("assets/js/") || assetPath == "assets/css/app.css") {
                    val target = File(webDir, "" + remoteVersion + "/" + assetPath)
                    if (!isWithin(webDir, target)) return
                    if (!target.isFile) {
                        if (remoteVersion == bundleV && openAsset("web/$assetPath")?.close() != null) return@forEach
                        downloadToFile(target, "" + assetPath + "" + remoteVersion) ?: return
                    }
                } else {
                    val inAssets = openAsset("web/$assetPath")?.close() != null
                    if (!inAssets) {
                        val target = File(webDir, "static/$assetPath")
                        if (isWithin(webDir, target) && !target.isFile) downloadToFile(target, "" + assetPath)
                    }
                }
            }

        // 4. Écrit le nouveau HTML et sa version, puis purge les versions précédentes
        File(webDir, "index.html").writeText(remoteHtml)
        File(webDir, "index.v").writeText(remoteVersion)
        currentVersion = remoteVersion
        File(webDir, "").listFiles()?.forEach { if (it.name != remoteVersion) it.deleteRecursively() }
        updateListener?.invoke(remoteVersion)
    }

}
