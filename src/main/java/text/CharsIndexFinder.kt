package text

// Finds the next occurrence of any of [chars] from the given index, paired with a match length of 1.
class CharsIndexFinder(val chars: CharArray, val ignoreCase: Boolean) :
    (CharSequence, Int) -> Pair<Int, Int>? {
    override fun invoke(text: CharSequence, currentIndex: Int): Pair<Int, Int>? {
        val index: Int = text.indexOfAny(chars, currentIndex, ignoreCase)
        // A negative index means no match, so null ends the search instead of yielding a pair.
        return if (index < 0) null else Pair(index, 1)
    }
}
