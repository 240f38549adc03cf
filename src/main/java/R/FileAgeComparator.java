/*
 * Sorts files oldest first by last-modified time, casting both arguments to File.
 */
package R;

import java.io.File;
import java.util.Comparator;

public final class FileAgeComparator implements Comparator {
    @Override public final int compare(Object a, Object b) {
        return Long.compare(((File) a).lastModified(), ((File) b).lastModified());
    }
}
