package R;

import java.io.File;
import java.util.Comparator;

public final class FileAgeComparator implements Comparator {
    /**
     * Sorts oldest first; files whose time reads as 0 come first.
     */
    @Override public final int compare(Object a, Object b) {
        Long ta = ((File) a).lastModified();
        Long tb = ((File) b).lastModified();
        if (ta == tb) return 0;
        return ta.compareTo(tb);
    }
}
