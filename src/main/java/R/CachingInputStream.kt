/*
 * Copies each byte read from the wrapped stream into tmp; at end of stream the copy is closed and
 * renamed to dest, while a write error or a close before end of stream deletes tmp. If tmp cannot
 * be opened, out stays null and data just passes through.
 */
package R

import java.io.File
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.InputStream

class CachingInputStream(`in`: InputStream, private val tmp: File, private val dest: File) : FilterInputStream(`in`) {
    private var out: FileOutputStream? = try { FileOutputStream(tmp) } catch (_: Exception) { null }
    /**
     * Set at end of stream, so commit runs once and close keeps the finished copy.
     */
    private var done = false
    private fun discard() {
        try { out?.close() } catch (_: Exception) {}
        // With out null, later writes and commit skip the cache.
        out = null
        tmp.delete()
    }
    private fun commit() {
        if (done) return
        done = true
        try {
            out?.close()
            if (out != null) tmp.renameTo(dest) // écrit complètement -> renommé vers dest
        } catch (_: Exception) {
            tmp.delete()
        }
        out = null
    }
    override fun read(): Int {
        val c = super.read()
        if (c < 0) commit() else try { out?.write(c) } catch (_: Exception) { discard() }
        return c
    }
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val n = super.read(b, off, len)
        if (n < 0) commit() else try { out?.write(b, off, n) } catch (_: Exception) { discard() }
        return n
    }
    // Skipped bytes go through read() too, so the cache copy stays whole.
    override fun skip(n: Long): Long {
        val buf = ByteArray(8192)
        var left = n
        while (left > 0) {
            val r = read(buf, 0, minOf(left, buf.size.toLong()).toInt())
            if (r < 0) break
            left -= r
        }
        return n - left
    }
    override fun close() {
        if (!done) discard() // fermeture avant EOF (avortement/erreur) -> fichier jeté
        super.close()
    }
}
