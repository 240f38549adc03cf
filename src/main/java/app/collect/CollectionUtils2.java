/*
 * Size hint for an iterable: the exact size for collections, otherwise a default of 10.
 */
package app.collect;

import java.util.Collection;

public abstract class CollectionUtils2 extends AbstractReadOnlyCollection {

    public static int sizeOf(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
