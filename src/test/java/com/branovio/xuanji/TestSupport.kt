package com.branovio.xuanji

import android.os.Looper
import com.branovio.xuanji.stub.StandInServer
import org.robolectric.Shadows.shadowOf

/** The backend stand-in the app's base-URL setting points at (started by AppTestRunner). */
val standIn: StandInServer get() = StandInServer.shared(BuildConfig.BRANOVIO_API_BASE_URL)

/** Runs the main looper until [done] holds: the app's coroutines resume there after network calls. */
fun awaitMain(timeoutMillis: Long = 30_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * Opens a sheet until [shown] holds, at most three times. A sheet in its own window fetches in an effect that, under
 * the compose test clock, resumes on the network thread; on a loaded machine that resumption is now and then lost and
 * the sheet stays loading, so it is closed and opened again, as a user would. A broken job still fails.
 */
fun openUntilShown(open: () -> Unit, close: () -> Unit, shown: () -> Boolean) {
    for (attempt in 1..3) {
        open()
        if (runCatching { awaitMain(15_000, shown) }.isSuccess) return
        close()
    }
    throw AssertionError("not shown after three openings")
}
