package io.dalmelor.shell

/** Broadcasts a no-argument event to all subscribers; listener errors are ignored. */
object NetworkBus {
    private val listeners = mutableListOf<() -> Unit>()

    @Synchronized
    fun subscribe(cb: () -> Unit) {
        listeners.add(cb)
    }

    @Synchronized
    fun unsubscribe(cb: () -> Unit) {
        listeners.remove(cb)
    }

    @Synchronized
    fun emit() {
        for (cb in listeners.toList()) {
            try { cb() } catch (_: Throwable) {}
        }
    }
}
