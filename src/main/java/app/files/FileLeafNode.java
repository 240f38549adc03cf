/*
 * Yields its root file on the first nextFile call and null from then on, so a single file forms a
 * one-element walk.
 */
package app.files;

import java.io.File;

/** A plain file as the start of a walk: that file once. */
public final class FileLeafNode extends FileNodeBase {
    private boolean visited;

    public FileLeafNode(File root) {
        super(root);
    }

    @Override public File nextFile() {
        if (visited) return null;
        visited = true;
        return root;
    }
}
