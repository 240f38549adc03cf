/*
 * Walk order choices; newNode relies on their ordinals, so reordering them changes which node type
 * is built.
 */
package app.files;

public enum TraversalOrder {
    TOP_DOWN,
    BOTTOM_UP
}
