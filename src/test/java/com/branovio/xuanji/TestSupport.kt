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
