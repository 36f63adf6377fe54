package com.branovio.xuanji.archive

import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric starts a new Application per test while WorkManager keeps its first instance in a
 * static; the app's WorkManager must be the one of this test's Application, as on a phone.
 */
fun freshWorkManager() {
    listOf("sDefaultInstance", "sDelegatedInstance").forEach { name ->
        WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
    WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build())
}
