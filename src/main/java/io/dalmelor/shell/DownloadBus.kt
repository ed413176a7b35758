/*
 * A process-wide hub that passes JSON events to registered callbacks, guarded by the object's
 * lock.
 */
package io.dalmelor.shell

import org.json.JSONObject

object DownloadBus {
    private val listeners = mutableListOf<(JSONObject) -> Unit>()

    @Synchronized
    fun subscribe(cb: (JSONObject) -> Unit) {
        listeners.add(cb)
    }

    @Synchronized
    fun unsubscribe(cb: (JSONObject) -> Unit) {
        listeners.remove(cb)
    }

    @Synchronized
    fun emit(event: JSONObject) {
        // Iterates over a copy so that callbacks may unsubscribe during emit; exceptions from
        // callbacks are swallowed.
        for (cb in listeners.toList()) {
            try { cb(event) } catch (_: Throwable) {}
        }
    }
}
