package app.restart

/** Thrown by FileTreeIterator.newNode for a TraversalOrder it has no node for. */
class UnknownDirectionException : RuntimeException()
