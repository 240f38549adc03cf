/*
 * Plain JUnit tests, without Robolectric, of the small library types. They cover the file-tree
 * walk built from FileTreeWalker, Restarter's queue and lifecycle hook-up, ReadOnlyIterator and
 * CharsIndexFinder. They also cover the limited and caching streams and media trimming by
 * CacheCleaner. Files go in a TemporaryFolder that the rule creates and deletes around each test.
 * Walks are compared as paths relative to that folder, so the results do not depend on where it
 * is.
 */
package com.telrania.app

import R.CacheCleaner
import R.CachingInputStream
import R.FileAgeComparator
import R.FilePredicate
import R.LimitedInputStream
import R.WebCache
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.savedstate.SavedStateRegistryOwner
import app.collect.IndexedCollection
import app.collect.ReadOnlyIterator
import app.files.FileTreeIterator
import app.files.TraversalOrder
import app.restart.Restarter
import app.restart.TaskHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import text.CharsIndexFinder
import walk.FileTreeWalker
import java.io.File
import java.io.RandomAccessFile

class LibraryTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun names(iterator: Iterator<*>) = iterator.asSequence().map { (it as File).relativeTo(tmp.root).path }.toList()

    private fun walk(start: File, order: TraversalOrder) = names(FileTreeIterator(FileTreeWalker(start, order)))

    @Test
    fun fileWalksVisitDirectoriesBeforeOrAfterTheirEntries() {
        val root = tmp.newFolder("root")
        File(root, "a.txt").writeText("a")
        File(root, "sub").mkdir()
        File(root, "sub/b.txt").writeText("b")
        val all = setOf("root", "root/a.txt", "root/sub", "root/sub/b.txt")

        val topDown = walk(root, TraversalOrder.TOP_DOWN)
        assertEquals(all, topDown.toSet())
        // Top-down puts the start directory first and each directory ahead of its entries.
        assertEquals("root", topDown.first())
        assertTrue(topDown.indexOf("root/sub") < topDown.indexOf("root/sub/b.txt"))

        val bottomUp = walk(root, TraversalOrder.BOTTOM_UP)
        assertEquals(all, bottomUp.toSet())
        // Bottom-up reverses that: entries come first and the start directory comes last.
        assertEquals("root", bottomUp.last())
        assertTrue(bottomUp.indexOf("root/sub/b.txt") < bottomUp.indexOf("root/sub"))

        // A plain file as the start yields only itself.
        assertEquals(listOf("root/a.txt"), walk(File(root, "a.txt"), TraversalOrder.TOP_DOWN))
        // A missing start yields nothing, and next then throws.
        val missing = FileTreeIterator(FileTreeWalker(File(root, "nope"), TraversalOrder.TOP_DOWN))
        assertFalse(missing.hasNext())
        assertThrows(NoSuchElementException::class.java) { missing.next() }

        // Wrapping the walk with a default FilePredicate keeps only the two regular files; both
        // directories drop out.
        val filtered = FileTreeIterator(FileTreeWalker(FileTreeWalker(root, TraversalOrder.TOP_DOWN), FilePredicate()), 0)
        assertEquals(setOf("root/a.txt", "root/sub/b.txt"), names(filtered).toSet())
    }

    @Test
    fun restarterRunsQueuedTasksOneAtATimeInOrder() {
        val restarter = Restarter()
        val host = object : TaskHost {}
        val ran = mutableListOf<String>()
        // Draining an empty queue does nothing.
        restarter.drain(host)
        restarter.enqueue {
            ran += "a"
            // A drain inside a running task returns at once; the outer drain goes on.
            restarter.drain(it)
            // Queued while a is running, c runs after b, which was already waiting.
            restarter.enqueue { ran += "c" }
            ran += "a done"
        }
        restarter.enqueue { ran += "b" }
        restarter.drain(host)
        // The nested drain ran nothing: b comes after a done, not inside a.
        assertEquals(listOf("a", "a done", "b", "c"), ran)
        restarter.enqueue { ran += "d" }
        // Once the outer drain has ended, a later drain runs new tasks again.
        restarter.drain(host)
        assertEquals("d", ran.last())
    }

    @Test
    fun restarterAttachesOnceAndOnlyWhileTheOwnerIsInitializing() {
        var state = Lifecycle.State.INITIALIZED
        val observers = mutableListOf<LifecycleObserver>()
        // A fake owner whose lifecycle reports the local state and only records the observers it
        // is given.
        val owner = object : SavedStateRegistryOwner {
            override val lifecycle = object : Lifecycle() {
                override val currentState get() = state
                override fun addObserver(observer: LifecycleObserver) { observers += observer }
                override fun removeObserver(observer: LifecycleObserver) {}
            }
        }
        val restarter = Restarter.create(owner)
        restarter.attach()
        // The first attach registers two observers.
        assertEquals(2, observers.size)
        // A second attach on the same Restarter throws.
        assertThrows(IllegalStateException::class.java) { restarter.attach() }
        state = Lifecycle.State.CREATED
        // Once past INITIALIZED, even a fresh Restarter refuses to attach.
        assertThrows(IllegalStateException::class.java) { Restarter.create(owner).attach() }
    }

    @Test
    fun readOnlyIteratorFollowsTheSizeAndRefusesRemove() {
        val items = mutableListOf("a")
        val iterator = ReadOnlyIterator(object : IndexedCollection {
            override fun getSize() = items.size
            override fun get(index: Int) = items[index]
        })
        assertEquals("a", iterator.next())
        // Appended after the first next, b is still reached because the size is read at each step.
        items += "b"
        assertEquals("b", iterator.next())
        assertFalse(iterator.hasNext())
        assertThrows(NoSuchElementException::class.java) { iterator.next() }
        assertThrows(UnsupportedOperationException::class.java) { iterator.remove() }
    }

    @Test
    fun charsIndexFinderFindsTheNextOfAnyChar() {
        // Worked: with true, the y at index 2 matches Y regardless of case; searching from index
        // 3, the x matches. The second value is 1 in both cases.
        assertEquals(2 to 1, CharsIndexFinder(charArrayOf('x', 'Y'), true)("abyx", 0))
        assertEquals(3 to 1, CharsIndexFinder(charArrayOf('x', 'Y'), true)("abyx", 3))
        // With false, case counts, so y does not match Y and the result is null.
        assertNull(CharsIndexFinder(charArrayOf('Y'), false)("aby", 0))
    }

    @Test
    fun limitedStreamStopsAfterItsLimit() {
        val file = tmp.newFile().apply { writeText("0123456789") }
        val raf = RandomAccessFile(file, "r").apply { seek(2) }
        val stream = LimitedInputStream(3, raf)
        // Worked: starting at offset 2 with a limit of 3 gives 234, then the end of the stream.
        assertEquals("234", String(stream.readBytes()))
        assertEquals(-1, stream.read())
    }

    @Test
    fun cachingStreamCommitsOnlyAFullRead() {
        val tmpFile = File(tmp.root, "x.part")
        val dest = File(tmp.root, "x")
        CachingInputStream("full body".byteInputStream(), tmpFile, dest).use { assertEquals("full body", String(it.readBytes())) }
        // A read to the end commits: dest gets the whole body and the temporary file is gone.
        assertEquals("full body", dest.readText())
        assertFalse(tmpFile.exists())

        // Bytes the reader skips still reach the cached copy.
        dest.delete()
        CachingInputStream("full body".byteInputStream(), tmpFile, dest).use { it.skip(5); assertEquals("body", String(it.readBytes())) }
        assertEquals("full body", dest.readText())

        dest.delete()
        CachingInputStream("full body".byteInputStream(), tmpFile, dest).use { it.read(ByteArray(4)) }
        // Closing after only 4 of the 9 bytes commits nothing and still removes the temporary
        // file.
        assertFalse(dest.exists())
        assertFalse(tmpFile.exists())
    }

    @Test
    fun mediaCleanupDropsPartialFilesAndTrimsOldestFirstPast700MiB() {
        // mediaDir is global state, pointed at a fresh folder for this test.
        WebCache.mediaDir = tmp.newFolder("media")
        fun media(name: String, mib: Long, age: Long) = File(WebCache.mediaDir, name).also {
            // setLength sets the size to mib shifted left by 20 bits, that is mib MiB.
            RandomAccessFile(it, "rw").use { raf -> raf.setLength(mib shl 20) }
            it.setLastModified(age)
        }
        val part = media("a.part", 1, 500_000)
        val newest = media("c.mp3", 300, 3_000_000)
        val middle = media("b.mp3", 300, 2_000_000)
        val oldest = media("a.mp3", 300, 1_000_000)
        // FileAgeComparator orders files by last-modified time, oldest first.
        assertEquals(listOf(oldest, middle, newest), listOf(newest, oldest, middle).sortedWith(FileAgeComparator()))
        CacheCleaner(1).run()
        // Worked: 900 MiB of finished files exceed 700, and the run keeps only the newest, c.mp3;
        // the 1 MiB part file goes as well.
        assertEquals(listOf("c.mp3"), WebCache.mediaDir.list()!!.toList())

        media("d.mp3", 300, 4_000_000)
        CacheCleaner(1).run()
        // 600 MiB stays under 700, so both files remain.
        assertEquals(setOf("c.mp3", "d.mp3"), WebCache.mediaDir.list()!!.toSet())
        assertFalse(part.exists())
    }
}
