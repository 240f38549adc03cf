/*
 * Two calls define a sequence: how many elements there are, and each element by its position.
 */
package app.collect;

/** What ReadOnlyIterator walks: a size read on every step and elements by index. */
public interface IndexedCollection {
    int getSize();

    Object get(int index);
}
