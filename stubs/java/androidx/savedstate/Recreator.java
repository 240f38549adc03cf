// Stand-in for androidx.savedstate's Recreator, the observer app.restart.Restarter adds for its
// owner; the real class is internal to androidx.savedstate.
package androidx.savedstate;

import androidx.lifecycle.LifecycleObserver;

public final class Recreator implements LifecycleObserver {
    public final n.f_2 owner;

    public Recreator(n.f_2 owner) {
        this.owner = owner;
    }
}
