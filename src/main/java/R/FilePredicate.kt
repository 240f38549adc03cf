/*
 * Predicate that accepts only regular files, excluding directories and missing paths.
 */
package R

import java.io.File

class FilePredicate : Function1<File, Boolean> {
    override fun invoke(p1: File): Boolean {
        return p1.isFile
    }
}
