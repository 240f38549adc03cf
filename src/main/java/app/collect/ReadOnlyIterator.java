/*
 * Forward-only iterator that reads an IndexedCollection by position, starting at 0. Each check
 * reads getSize() again, so it follows size changes made during iteration. Removal is always
 * rejected.
 */
package app.collect;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ReadOnlyIterator implements Iterator {
    public int index;
    public final IndexedCollection source;

    public ReadOnlyIterator(IndexedCollection collection) {
        this.source = collection;
    }

    @Override public final boolean hasNext() {
        return index < source.getSize();
    }

    @Override public final Object next() {
        if (!hasNext()) throw new NoSuchElementException();
        // Post-increment returns the current element and moves to the next position.
        return source.get(index++);
    }

    @Override public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
