// Stand-in for androidx.savedstate's SavedStateRegistryOwner, the owner folded into
// app.restart.Restarter: a LifecycleOwner that carries a saved-state registry.
package androidx.savedstate;

import androidx.lifecycle.LifecycleOwner;

/**
 * Declares no getSavedStateRegistry, which the androidx interface requires.
 */
public interface SavedStateRegistryOwner extends LifecycleOwner {
}
