/*
 * Lazily walks a file tree, or filters another walk. The first constructor keeps a stack of
 * directory nodes, each yielding its own entries. Directories it finds are pushed so the walk
 * descends, exhausted nodes are popped, and files and a node's own root are returned. The second
 * constructor wraps a walk of the walker's source and returns only files its predicate accepts.
 * hasNext computes and caches the next element, and next hands it out and clears the cache.
 */
package app.files;

import walk.FileTreeWalker;

import R.FilePredicate;

import app.restart.UnknownDirectionException;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class FileTreeIterator implements Iterator {

    /**
     * 0 walks and 1 filters; it is fixed by which constructor ran.
     */
    public final int kind;
    public final FileTreeWalker walker;
    /**
     * Used differently by kind: it holds the node stack while walking and the pending accepted
     * element while filtering, null once that element is handed out.
     */
    public Object stack;
    public int state;
    /**
     * Holds the last file found while walking and the inner walking iterator while filtering.
     */
    public Object current;

    public FileTreeIterator(FileTreeWalker walker) {
        this.kind = 0;
        this.walker = walker;
        ArrayDeque<FileNodeBase> ad = new ArrayDeque<>();
        this.stack = ad;
        // A directory starts with a traversal node, and a plain file starts with a leaf node so
        // only that file is yielded; a path that is neither, e.g. a missing one, starts finished.
        if (((File) walker.source).isDirectory()) {
            ad.push(newNode((File) walker.source));
        } else if (((File) walker.source).isFile()) {
            ad.push(new FileLeafNode((File) walker.source));
        } else {
            this.state = 2;
        }
    }

    public FileTreeIterator(FileTreeWalker walker, byte marker) {
        this.kind = 1;
        this.walker = walker;
        // Here walker.source is itself a walker, and this walker's option is the predicate
        // computeNext applies.
        this.current = new FileTreeIterator((FileTreeWalker) walker.source);
        this.state = -1;
    }

    @Override
    public final Object next() {
        switch (kind) {
            case 0: {
                // A file cached by hasNext is returned without walking further, so hasNext
                // followed by next yields each file once.
                int i = this.state;
                if (i == 1) {
                    this.state = 0;
                    return (File) this.current;
                }
                if (i == 2 || !computeNextFile()) {
                    throw new NoSuchElementException();
                }
                this.state = 0;
                return (File) this.current;
            }
            default: {
                // Reuses an element hasNext already found; otherwise it searches now.
                if (this.state == -1) computeNext();
                if (this.state == 0) throw new NoSuchElementException();
                Object result = this.stack;
                // Clearing the cache and returning to -1 makes the following call search again.
                this.stack = null;
                this.state = -1;
                return result;
            }
        }
    }

    @Override
    public final boolean hasNext() {
        switch (kind) {
            case 0: {
                int i = this.state;
                boolean result = true;
                if (i != 0) {
                    if (i == 1) {
                        result = true;
                    } else if (i == 2) {
                        result = false;
                    } else {
                        // Reached when an earlier computeNextFile did not finish, e.g. because an
                        // exception escaped a node's nextFile.
                        throw new IllegalArgumentException("hasNext called when the iterator is in the FAILED state.");
                    }
                } else {
                    result = computeNextFile();
                }
                return result;
            }
            default: {
                if (this.state == -1) computeNext();
                return this.state == 1;
            }
        }
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    /**
     * Pulls from the inner walk until an element passes the predicate; e.g. with inner files a.txt
     * then b.log and a predicate accepting .log, it skips a.txt and caches b.log.
     */
    public void computeNext() {
        while (true) {
            Iterator iterator = (Iterator) current;
            if (!iterator.hasNext()) break;
            Object result = iterator.next();
            FilePredicate predicate = (FilePredicate) walker.option;
            if ((Boolean) predicate.invoke((File) result)) {
                stack = result;
                state = 1;
                return;
            }
        }
        state = 0;
    }

    public FileTreeNode newNode(File file) {
        // The walker's option, a TraversalOrder here, picks the node type by ordinal: TOP_DOWN is
        // 0 and BOTTOM_UP is 1.
        int t = ((TraversalOrder) walker.option).ordinal();
        switch (t) {
            case 0: return new TopDownNode(this, file);
            case 1: return new BottomUpNode(this, file);
        }
        throw new UnknownDirectionException();
    }

    public boolean computeNextFile() {
        File next;
        // Marked failed first, so an exception thrown mid-search leaves the iterator failed rather
        // than in a stale state.
        state = 3;
        while (true) {
            ArrayDeque stack = (ArrayDeque) this.stack;
            // The top node is the deepest directory still being read.
            FileNodeBase node = (FileNodeBase) stack.peek();
            if (node == null) {
                next = null;
                break;
            }
            next = node.nextFile();
            if (next == null) {
                // An exhausted node is dropped, and its parent resumes on the next pass.
                stack.pop();
            } else if (next.equals(node.root) || !next.isDirectory()) {
                break;
            } else {
                int size = stack.size();
                if (size >= Integer.MAX_VALUE) break;
                // The child directory's node is read to the end before its parent continues.
                stack.push(newNode(next));
            }
        }
        if (next != null) {
            current = next;
            state = 1;
        } else {
            state = 2;
        }
        return state == 1;
    }

// state while walking (kind 0): 0 = needs computing, 1 = ready, 2 = done, 3 = failed;
// state while filtering (kind 1): -1 = needs computing, 0 = done, 1 = ready
}
