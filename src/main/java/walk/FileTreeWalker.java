/*
 * Describes a walk as an untyped pair that one of two constructors sets once: a start File with
 * its TraversalOrder, or an inner walker with a FilePredicate, so a filter can wrap another walk.
 */
package walk;

import R.FilePredicate;

import app.files.TraversalOrder;

import java.io.File;

/**
 * What FileTreeIterator walks: a start file and its order, or another walker and the predicate
 * that filters its output.
 */
public final class FileTreeWalker {
    public final Object source;
    public final Object option;

    public FileTreeWalker(File start, TraversalOrder order) {
        this.source = start;
        this.option = order;
    }

    public FileTreeWalker(FileTreeWalker inner, FilePredicate predicate) {
        this.source = inner;
        this.option = predicate;
    }
}
