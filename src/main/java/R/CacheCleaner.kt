/*
 * Runs one of two jobs chosen by kind: 0 refreshes the web bundle, ignoring errors and always
 * clearing the checking flag; any other value trims the media cache, oldest files first.
 */
package R

class CacheCleaner(private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                try {
                    WebCache.updateBundle()
                } catch (_: Exception) {
                } finally {
                    WebCache.checkingUpdate = false
                }
            }
            else -> {
                val d = WebCache.mediaDir
                val files = d.listFiles() ?: return
                // Supprimer les signaux .part orphelins (téléchargements avortés) d'abord.
                files.filter { it.name.endsWith(".part") }.forEach { it.delete() }
                // Deleted .part files now report length 0 and add nothing to the total.
                var total = files.sumOf { it.length() }
                // Au-delà de 700 Mo, purge jusqu'à repasser sous 550 Mo.
                if (total < 734003200L) return
                files.filter { it.exists() }
                    .sortedBy { it.lastModified() }
                    .forEach {
                        // Example: 800 Mo, with oldest files of 100 and 200 Mo: both go, 500
                        // remains, and run() returns.
                        if (total < 576716800L) return
                        total -= it.length()
                        it.delete()
                    }
            }
        }
    }
}
