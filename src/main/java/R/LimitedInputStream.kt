/*
 * Reads at most left bytes from the file's current position, then reports end of stream; closing
 * it closes the file.
 */
package R

import java.io.InputStream
import java.io.RandomAccessFile

class LimitedInputStream(private var left: Long, private val raf: RandomAccessFile) : InputStream() {
    override fun read(): Int {
        if (left <= 0) return -1
        val c = raf.read()
        if (c >= 0) left--
        return c
    }
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (left <= 0) return -1
        // Example: left 100 and len 8192 reads up to 100 bytes.
        val toRead = minOf(len.toLong(), left).toInt()
        val n = raf.read(b, off, toRead)
        if (n > 0) left -= n
        return n
    }
    override fun close() { raf.close() }
}
