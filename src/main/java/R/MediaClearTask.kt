package R

/** Vide le dossier des médias en cache puis signale la réussite. */
class MediaClearTask(
    val host: NativeBridge,
    val callbackId: Int
        ) : Runnable {

    override fun run() {
        // A missing folder gives null and nothing is deleted. Failed deletes, such as non-empty
        // subfolders, are ignored, and success is still reported.
        WebCache.mediaDir.listFiles()?.forEach {
            it.delete()
        }
        host.activity.dispatchPermissionResult(
            callbackId, true, ""
                                              )
    }
}
