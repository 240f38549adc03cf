// Stand-in for androidx.savedstate's Recreator, the observer app.restart.Restarter adds for its
// owner; the real class is internal to androidx.savedstate.
package androidx.savedstate;

import androidx.lifecycle.LifecycleObserver;

/**
 * Reacts to no lifecycle event, unlike the androidx Recreator, which restores auto-recreated
 * components.
 */
public final class Recreator implements LifecycleObserver {
    public final SavedStateRegistryOwner owner;

    public Recreator(SavedStateRegistryOwner owner) {
        this.owner = owner;
    }
}
