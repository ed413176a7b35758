/*
 * Checks that DownloadBus and NetworkBus hand each emitted event to every current subscriber and
 * stop delivering once a subscriber is removed. Both buses are shared singletons, so each test
 * removes what it added.
 */
package io.dalmelor.shell

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BusTest {
    @Test
    fun downloadBusDeliversToEachSubscriberUntilUnsubscribed() {
        val seen = mutableListOf<String>()
        val failing: (JSONObject) -> Unit = { throw IllegalStateException("boom") }
        val listener: (JSONObject) -> Unit = { seen.add(it.getString("id")) }
        // The throwing subscriber is added first, so the test passes only if emit does not let its
        // exception stop delivery to the listener or escape emit.
        DownloadBus.subscribe(failing)
        DownloadBus.subscribe(listener)
        DownloadBus.emit(JSONObject().put("id", "d1"))
        DownloadBus.unsubscribe(listener)
        DownloadBus.unsubscribe(failing)
        // After both unsubscribes this event must reach nobody, so seen stays at the single "d1".
        DownloadBus.emit(JSONObject().put("id", "d2"))
        assertEquals(listOf("d1"), seen)
    }

    @Test
    fun networkBusDeliversToEachSubscriberUntilUnsubscribed() {
        var count = 0
        val failing: () -> Unit = { throw IllegalStateException("boom") }
        val listener: () -> Unit = { count++ }
        NetworkBus.subscribe(failing)
        NetworkBus.subscribe(listener)
        NetworkBus.emit()
        NetworkBus.unsubscribe(listener)
        NetworkBus.unsubscribe(failing)
        NetworkBus.emit()
        assertEquals(1, count)
    }
}
