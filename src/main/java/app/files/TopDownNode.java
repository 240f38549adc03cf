/*
 * The first nextFile call both lists the directory and returns the directory itself, so a
 * directory always comes before its entries; later calls return the listed entries in listFiles
 * order, then null indefinitely.
 */
package app.files;

import java.io.File;

/** A directory visited before its entries. */
public final class TopDownNode extends FileTreeNode {
    private File[] entries;
    private int index;

    public TopDownNode(FileTreeIterator iterator, File root) {
        super(root);
    }

    @Override public File nextFile() {
        if (entries == null) {
            // An unreadable directory is still visited, with no entries.
            File[] listed = root.listFiles();
            entries = listed != null ? listed : new File[0];
            return root;
        }
        return index < entries.length ? entries[index++] : null;
    }
}
