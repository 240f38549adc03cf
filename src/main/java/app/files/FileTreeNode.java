/*
 * Shared base of the directory traversal nodes that newNode creates; it adds nothing to
 * FileNodeBase.
 */
package app.files;

import java.io.File;

public abstract class FileTreeNode extends FileNodeBase {
    public FileTreeNode(File root) {
        super(root);
    }
}
