/*
 * Being a fun interface, it lets enqueue take a lambda that receives the draining host as it.
 */
package app.restart

/** A task queued on a Restarter, run by its drain. */
fun interface PendingTask {
    fun execute(host: TaskHost)
}
