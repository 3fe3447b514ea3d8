package com.cylerex.lib.language

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until condition holds, for work done off the main thread; 2 s at most. The
 * view model changes its recent codes off the main thread, so a read that meets a change is retried.
 */
fun waitFor(condition: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (try { condition() } catch (e: ConcurrentModificationException) { false }) return
        Thread.sleep(10)
    }
    fail("Condition not met within 2 s")
}
