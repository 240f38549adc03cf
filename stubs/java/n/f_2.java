// Stand-in for the saved-state owner of the library folded into app.restart.Restarter (a
// LifecycleOwner that carries a saved-state registry); the real one is internal to its library.
package n;

import androidx.lifecycle.LifecycleOwner;

public interface f_2 extends LifecycleOwner {
}
