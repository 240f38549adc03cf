/*
 * Base for the levels of a walk: subclasses read the final root and implement nextFile, returning
 * null once they run out.
 */
package app.files;

import java.io.File;

/**
 * One level of a walk: nextFile() hands out the files of this level in order, then null.
 */
public abstract class FileNodeBase {
    public final File root;

    public FileNodeBase(File root) {
        this.root = root;
    }

    public abstract File nextFile();
}
