// Stand-in for the saved-state registry's lifecycle observer that app.restart.Restarter adds.
package androidx.savedstate;

import androidx.lifecycle.LifecycleObserver;

public final class SavedStateRegistryObserver implements LifecycleObserver {
    public final SavedStateRegistry registry;

    public SavedStateRegistryObserver(SavedStateRegistry registry) {
        this.registry = registry;
    }
}
