/*
 * Acts either as a saved-state attachment helper or as a lock-guarded task queue, depending on the
 * constructor. With an owner, queue holds a SavedStateRegistry, and attach wires it and a
 * Recreator to the owner's lifecycle. Without one, a plain object is the lock and enqueue builds
 * an ArrayDeque lazily. The registered flag marks either an attached registry or a drain in
 * progress.
 */
package app.restart

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.savedstate.Recreator
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryObserver
import androidx.savedstate.SavedStateRegistryOwner
import java.util.ArrayDeque

class Restarter {
    var registered = false

    // The saved-state owner, or a plain lock object when used as a task queue
    val owner: Any

    // The owner's saved-state registry, or the queue of pending tasks
    var queue: Any? = null

    constructor() {
        owner = Any()
    }

    constructor(owner: SavedStateRegistryOwner) {
        this.owner = owner
        queue = SavedStateRegistry()
    }

    fun attach() {
        val lifecycle = (owner as LifecycleOwner).lifecycle
        // attach must run while the lifecycle is still INITIALIZED, and only once per registry.
        // Otherwise either check throws IllegalStateException.
        check(lifecycle.currentState == Lifecycle.State.INITIALIZED) {
            "Restarter must be created only during owner's initialization stage"
        }
        lifecycle.addObserver(Recreator(owner as SavedStateRegistryOwner))
        val registry = queue as SavedStateRegistry
        check(!registry.attached) { "SavedStateRegistry was already attached." }
        lifecycle.addObserver(SavedStateRegistryObserver(registry))
        registry.attached = true
        registered = true
    }

    @Suppress("UNCHECKED_CAST")
    fun enqueue(task: PendingTask) {
        synchronized(owner) {
            if (queue == null) {
                queue = ArrayDeque<PendingTask>()
            }
            (queue as ArrayDeque<PendingTask>).add(task)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun drain(host: TaskHost) {
        synchronized(owner) {
            // A call made while a drain is running returns at once. The running drain still polls
            // any tasks enqueued meanwhile.
            if (queue == null || registered) return
            registered = true
        }

        // Tasks run outside the lock, one at a time, until the queue is empty
        while (true) {
            val task = synchronized(owner) {
                (queue as ArrayDeque<PendingTask>).poll() ?: run {
                    // The flag is reset under the lock when the poll comes back empty, so a task
                    // enqueued after that needs a new drain call.
                    registered = false
                    return
                }
            }
            task.execute(host)
        }
    }

    companion object {
        @JvmStatic
        fun create(owner: SavedStateRegistryOwner) = Restarter(owner)
    }
}
