package text

import common.IndexPair
import kotlin.jvm.internal.Lambda

// Finds the next occurrence of any of [chars] from the given index, paired with a match length of 1.
class CharsIndexFinder(val chars: CharArray, val ignoreCase: Boolean) :
    Lambda<IndexPair?>(2), (CharSequence, Int) -> IndexPair? {
    override fun invoke(text: CharSequence, currentIndex: Int): IndexPair? {
        val index: Int = StringUtils.indexOfAny(text, chars, currentIndex, ignoreCase)
        // A negative index means no match, so null ends the search instead of yielding a pair.
        return if (index < 0) null else IndexPair(index, 1)
    }
}
