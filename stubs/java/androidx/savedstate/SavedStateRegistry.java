// Stand-in for androidx.savedstate's SavedStateRegistry, which app.restart.Restarter makes and
// attaches itself; the real one has no public constructor or attached flag.
package androidx.savedstate;

/**
 * Lacks the androidx registry's provider and restore methods.
 */
public final class SavedStateRegistry {
    public boolean attached;
}
