/*
 * Lists the directory lazily on the first nextFile call, then hands out each listed entry in
 * listFiles order, then the directory itself exactly once, and after that null on every call.
 */
package app.files;

import java.io.File;

/** A directory visited after its entries. */
public final class BottomUpNode extends FileTreeNode {
    private File[] entries;
    private int index;
    private boolean rootVisited;

    public BottomUpNode(FileTreeIterator iterator, File root) {
        super(root);
    }

    @Override public File nextFile() {
        if (entries == null) {
            File[] listed = root.listFiles();
            // A null listing, as for an unreadable directory, leaves only the directory itself to
            // return.
            entries = listed != null ? listed : new File[0];
        }
        if (index < entries.length) return entries[index++];
        if (rootVisited) return null;
        rootVisited = true;
        return root;
    }
}
