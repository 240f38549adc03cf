// Stand-in for the saved-state registry's lifecycle observer that app.restart.Restarter adds.
package n;

import androidx.lifecycle.LifecycleObserver;

public final class b_2 implements LifecycleObserver {
    public final e_2 registry;

    public b_2(e_2 registry) {
        this.registry = registry;
    }
}
