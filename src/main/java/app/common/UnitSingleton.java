/*
 * Single shared marker instance whose string form is kotlin.Unit.
 */
package app.common;

public final class UnitSingleton {
    public static final UnitSingleton instance = new UnitSingleton();

    @Override public final String toString() { return "kotlin.Unit"; }
}
